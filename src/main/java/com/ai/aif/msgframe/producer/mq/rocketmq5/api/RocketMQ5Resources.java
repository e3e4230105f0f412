/*
 * Keeps RocketMQ 5 producers per calling thread, cached under a key built from the model's subject
 * and cluster name, so repeated sends on one thread reuse one client. Plain and transactional
 * producers share the same per-thread map under different key suffixes. Transactional lookups also
 * begin a Transaction on each call and store it per thread, and getTransactionCache returns it for
 * the same model. A map shared across threads records each key's broker URL for log messages.
 * clearConnResources closes the calling thread's producers and discards its map, so the next
 * lookup on that thread builds new ones.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientConfigurationBuilder;
import org.apache.rocketmq.client.apis.ClientException;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.StaticSessionCredentialsProvider;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.ProducerBuilder;
import org.apache.rocketmq.client.apis.producer.Transaction;
import org.apache.rocketmq.client.apis.producer.TransactionChecker;
import org.apache.rocketmq.client.apis.producer.TransactionResolution;
import org.jsoup.helper.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQ5Resources {

	private static final Logger log = LoggerFactory.getLogger(RocketMQ5Resources.class);
	/**
	 * Each thread sees its own producer map, created on its first lookup. The ThreadLocal object
	 * itself is shared by all threads and also serves as the lock for creation.
	 */
	private volatile ThreadLocal<ConcurrentHashMap<String, Producer>> PRODUCER_MAP = new ThreadLocal<>();
	/**
	 * Shared by all threads: maps a producer key to its broker URL, used only to name the broker
	 * in the close-failure log. The key carries no thread identity, so threads holding producers
	 * for the same key share one entry.
	 */
	private ConcurrentMap<String, String> servers = new ConcurrentHashMap<>();
	/**
	 * Per-thread map from a transactional producer key to the transaction most recently begun for
	 * it; withInitial means get never returns null here.
	 */
	private ThreadLocal<ConcurrentMap<String, Transaction>> transactions = ThreadLocal.withInitial(ConcurrentHashMap::new);

	/**
	 * The instance is created when LazyHolder is first touched, which happens once, on the first
	 * call.
	 */
	public static final RocketMQ5Resources getInstance() {
		return RocketMQ5Resources.LazyHolder.INSTANCE;
	}

	public Producer getProducerByCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
		// Subject and cluster name are upper-cased, so subject "orders" on cluster "c1" gives
		// PRODUCER_ORDERS_C1_GROUP, and "Orders" maps to the same entry. A null subject or cluster
		// name throws NullPointerException here.
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";

		if (PRODUCER_MAP.get() == null)
			PRODUCER_MAP.set(new ConcurrentHashMap<String, Producer>());
		if (!PRODUCER_MAP.get().containsKey(key)) {
			// Second check inside the lock: the map checked belongs to this thread, but the lock
			// is shared, so creation is serialized across all threads.
			synchronized (PRODUCER_MAP) {
				if (!PRODUCER_MAP.get().containsKey(key)) {
					ClientServiceProvider provider = ClientServiceProvider.loadService();
					String accessKey = model.getUser();
					String secretKey = model.getPassword();
					StaticSessionCredentialsProvider sessionCredentialsProvider = null;
					// 用户名或密码为空，或均为 admin 时不设置凭证
					if (!StringUtils.isBlank(accessKey) && !StringUtils.isBlank(secretKey) && !("admin".equalsIgnoreCase(accessKey) &&
							"admin".equalsIgnoreCase(secretKey))) {
						sessionCredentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
					}
					ClientConfiguration clientConfiguration;
					// Endpoints come from the broker URL in both branches; only the credential
					// provider differs.
					if (sessionCredentialsProvider != null) {
						clientConfiguration = ClientConfiguration.newBuilder().setEndpoints(model.getBroker().getUrl())
								.setCredentialProvider(sessionCredentialsProvider).build();
					} else {
						clientConfiguration = ClientConfiguration.newBuilder().setEndpoints(model.getBroker().getUrl()).build();
					}
					final String                     topic             = model.getSubject();
					Producer producer = null;
					try {
						// If the build throws, only the stack trace is printed and nothing is
						// cached, so the final lookup returns null.
						producer = provider.newProducerBuilder().setClientConfiguration(clientConfiguration).setTopics(topic).build();
						log.info("创建 RocketMQ Producer:" + key);
						this.servers.put(key, model.getBroker().getUrl());
						PRODUCER_MAP.get().put(key, producer);
					} catch (ClientException | IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return PRODUCER_MAP.get().get(key);
	}

	public Producer getProducerTxByCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
		// Same key as getProducerByCache plus _TX, e.g. PRODUCER_ORDERS_C1_GROUP_TX, so one model
		// can hold a plain and a transactional producer side by side.
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP_TX";

		if (PRODUCER_MAP.get() == null)
			PRODUCER_MAP.set(new ConcurrentHashMap<String, Producer>());
		if (!PRODUCER_MAP.get().containsKey(key)) {
			synchronized (PRODUCER_MAP) {
				if (!PRODUCER_MAP.get().containsKey(key)) {

					ClientServiceProvider              provider                = ClientServiceProvider.loadService();
					String                             accessKey               = model.getUser();
					String                             secretKey               = model.getPassword();
					StaticSessionCredentialsProvider sessionCredentialsProvider = null;
					// 用户名或密码为空，或均为 admin 时不设置凭证
					if (!StringUtils.isBlank(accessKey) && !StringUtils.isBlank(secretKey) && !("admin".equalsIgnoreCase(accessKey) &&
							"admin".equalsIgnoreCase(secretKey))) {
						sessionCredentialsProvider = new StaticSessionCredentialsProvider(accessKey, secretKey);
					}

					ClientConfiguration clientConfiguration;
					if (sessionCredentialsProvider != null) {
						clientConfiguration = ClientConfiguration.newBuilder().setEndpoints(model.getBroker().getUrl())
								.setCredentialProvider(sessionCredentialsProvider).build();
					} else {
						clientConfiguration = ClientConfiguration.newBuilder().setEndpoints(model.getBroker().getUrl()).build();
					}
					final String             topic   = model.getSubject();
					// Broker checks of unresolved transactional messages are logged and always
					// answered with COMMIT.
					final TransactionChecker checker = messageView -> {
						log.info("Receive transactional message check, message={}", messageView);
						return TransactionResolution.COMMIT;
					};

					Producer producer = null;
					try {
						producer = provider.newProducerBuilder().setClientConfiguration(clientConfiguration).setTopics(topic)
								.setTransactionChecker(checker).build();
						log.info("创建 RocketMQ Producer:" + key);
						this.servers.put(key, model.getBroker().getUrl());
						// One transaction is begun when the producer is created and kept under the
						// same key. Each thread has its own map, and clearConnResources leaves it
						// untouched.
						Transaction transaction = producer.beginTransaction();
						transactions.get().put(key, transaction);
						PRODUCER_MAP.get().put(key, producer);
					} catch (ClientException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// A transaction takes one message, so each later call begins a new one on the cached
			// producer.
			try {
				// The new transaction replaces the previous one in this thread's map. If
				// beginTransaction fails, the old transaction stays and only the trace is printed.
				transactions.get().put(key, PRODUCER_MAP.get().get(key).beginTransaction());
			} catch (ClientException e) {
				e.printStackTrace();
			}
		}
		// Null when creation failed above.
		return PRODUCER_MAP.get().get(key);
	}

	/**
	 * Builds an uncached producer from model.getUrl() rather than the broker URL. Credentials are
	 * set only when both values are non-blank and neither equals admin ignoring case, so user
	 * admin with any other password gets none.
	 */
	private Producer getProducer(RocketMQ5ProducerModel model) throws ClientException {

		ClientServiceProvider     provider    = ClientServiceProvider.loadService();
		StaticSessionCredentialsProvider credentialsProvider = null;
		if (!StringUtil.isBlank(model.getUser()) && !StringUtil.isBlank(model.getPassword()) && !"admin".equalsIgnoreCase(model.getUser()) && !"admin"
				.equalsIgnoreCase(model.getPassword())) {
			credentialsProvider = new StaticSessionCredentialsProvider(model.getUser(), model.getPassword());
		}
		ClientConfigurationBuilder clientBuilder = ClientConfiguration.newBuilder().setEndpoints(model.getUrl());
		if (credentialsProvider != null)
			clientBuilder.setCredentialProvider(credentialsProvider);
		ClientConfiguration clientConfiguration = clientBuilder.build();

		ProducerBuilder builder = provider.newProducerBuilder().setClientConfiguration(clientConfiguration).setTopics(model.getSubject());
		return builder.build();
	}

	/**
	 * Returns null until getProducerTxByCache has created a producer for this key on this thread.
	 */
	public Transaction getTransactionCache(RocketMQ5ProducerModel model) throws MsgFrameClientException {
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP_TX";
		return transactions.get().get(key);
	}

	/**
	 * Returns true on every path. A failed close is logged with the broker URL and the loop goes
	 * on, so one failing producer does not keep the others open.
	 */
	public boolean clearConnResources() throws MsgFrameClientException {
		// Nothing was created on this thread yet.
		if (PRODUCER_MAP.get() == null) {
			PRODUCER_MAP.remove();
			return true;
		}
		for (Map.Entry<String, Producer> producerEntry : PRODUCER_MAP.get().entrySet()) {
			try {
				producerEntry.getValue().close();
			} catch (Exception e) {
				log.error("生产者" + this.servers.get(producerEntry.getKey()) + "停止失败", e);
			}
			// Removing the URL entry drops it for every thread that uses the same key.
			this.servers.remove(producerEntry.getKey());
		}
		// Dropping the map makes the next lookup on this thread build new producers.
		PRODUCER_MAP.remove();
		return true;
	}

	private static class LazyHolder {
		private static final RocketMQ5Resources INSTANCE = new RocketMQ5Resources();
	}
}
