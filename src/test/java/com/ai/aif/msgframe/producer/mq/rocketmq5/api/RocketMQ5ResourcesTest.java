/*
 * Tests the per-thread RocketMQ 5 producer cache against a server on loopback port 8081 that is
 * expected to know the topics MsgframeNormal and MsgframeTx but not MsgframeMissing. Every test
 * takes its producers and transactions from the shared resources singleton. The After method
 * clears the JUnit thread's cache so each test starts with none. Deliveries are checked with a
 * simple consumer whose receive long-polls and acknowledges what comes.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq5.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.producer.mq.BaseProducerModel.Broker;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.rocketmq.client.apis.ClientConfiguration;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.consumer.FilterExpression;
import org.apache.rocketmq.client.apis.consumer.SimpleConsumer;
import org.apache.rocketmq.client.apis.message.Message;
import org.apache.rocketmq.client.apis.message.MessageView;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.Transaction;
import org.junit.After;
import org.junit.Test;

/**
 * Against the RocketMQ 5 server that rocketmq/server.sh starts on loopback.
 */
public class RocketMQ5ResourcesTest {

	private static final String ENDPOINT = "127.0.0.1:8081";
	private static final ClientServiceProvider provider = ClientServiceProvider.loadService();
	/**
	 * A singleton whose state is per thread, so clearing it releases only what the calling thread
	 * made.
	 */
	private final RocketMQ5Resources resources = RocketMQ5Resources.getInstance();

	@After
	public void closeProducers() throws Exception {
		// Runs after every test so no producer from one test is reused or left open in the next.
		resources.clearConnResources();
	}

	@Test
	public void cachedProducerSendsAndIsKeptPerThread() throws Exception {
		Producer producer = resources.getProducerByCache(model("MsgframeNormal", "c1"));
		try (SimpleConsumer consumer = consumer("MsgframeNormal")) {
			producer.send(message("MsgframeNormal", "cached"));
			assertEquals(Collections.singletonList("cached"), receive(consumer));
		}
		// The key ignores case, so subject msgframenormal with cluster C1 gets the same producer
		// back.
		assertSame(producer, resources.getProducerByCache(model("msgframenormal", "C1")));

		Producer[] other = new Producer[1];
		// Another thread asking with the same key gets a producer of its own, and clears it before
		// it ends so it is not left open.
		Thread thread = new Thread(() -> {
			try {
				other[0] = resources.getProducerByCache(model("MsgframeNormal", "c1"));
				resources.clearConnResources();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(producer, other[0]);
	}

	@Test
	public void unknownTopicGivesNoProducer() throws Exception {
		// A topic the server does not know yields null rather than an exception.
		assertNull(resources.getProducerByCache(model("MsgframeMissing", "c1")));
	}

	/**
	 * Capped at a minute; each empty receive waits out the consumer's 3-second long poll.
	 */
	@Test(timeout = 60000)
	public void eachTransactionalSendIsDeliveredOnItsCommit() throws Exception {
		RocketMQ5ProducerModel model = model("MsgframeTx", "c1");
		// A plain producer for the same subject and cluster is kept apart from the transactional one.
		Producer plain = resources.getProducerByCache(model);
		try (SimpleConsumer consumer = consumer("MsgframeTx")) {
			for (String body : new String[] { "first", "second" }) {
				// The transactional producer is cached apart from the plain one, so the two are
				// never the same object.
				Producer producer = resources.getProducerTxByCache(model);
				assertNotSame(plain, producer);
				// Another thread's transactional producer for the same key leaves this thread's
				// transaction alone.
				Thread other = new Thread(() -> {
					try {
						resources.getProducerTxByCache(model);
						resources.clearConnResources();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				});
				other.start();
				// join makes the other thread's get and clear finish before this thread sends.
				other.join();
				// The cached transaction belongs to this thread. The message is held until commit,
				// and then one poll brings exactly that body.
				Transaction transaction = resources.getTransactionCache(model);
				producer.send(message("MsgframeTx", body), transaction);
				assertTrue(receive(consumer).isEmpty());
				transaction.commit();
				assertEquals(Collections.singletonList(body), receive(consumer));
			}
		}
	}

	@Test
	public void clearConnResourcesClosesTheThreadsProducers() throws Exception {
		Producer producer = resources.getProducerByCache(model("MsgframeNormal", "c1"));
		// After clearing, the old producer refuses to send with IllegalStateException, and the
		// next request builds a new one.
		resources.clearConnResources();
		try {
			producer.send(message("MsgframeNormal", "closed"));
			fail();
		} catch (IllegalStateException expected) {
		}
		assertNotSame(producer, resources.getProducerByCache(model("MsgframeNormal", "c1")));
	}

	/**
	 * Only the subject, cluster and endpoint are set; the cache key is built from the first two.
	 */
	private static RocketMQ5ProducerModel model(String subject, String clusterName) {
		RocketMQ5ProducerModel model = new RocketMQ5ProducerModel();
		model.setSubject(subject);
		model.setClusterName(clusterName);
		model.setBroker(new Broker(ENDPOINT));
		return model;
	}

	private static Message message(String topic, String body) {
		return provider.newMessageBuilder().setTopic(topic).setBody(body.getBytes(StandardCharsets.UTF_8)).build();
	}

	private static SimpleConsumer consumer(String topic) throws Exception {
		// Group MsgframeTest subscribes to all of the topic's messages; a receive waits at most 3
		// seconds for messages to arrive.
		return provider.newSimpleConsumerBuilder()
				.setClientConfiguration(ClientConfiguration.newBuilder().setEndpoints(ENDPOINT).build())
				.setConsumerGroup("MsgframeTest").setAwaitDuration(Duration.ofSeconds(3))
				.setSubscriptionExpressions(Collections.singletonMap(topic, FilterExpression.SUB_ALL)).build();
	}

	/**
	 * The bodies of what one long poll brings, acknowledged.
	 */
	private static List<String> receive(SimpleConsumer consumer) throws Exception {
		List<String> bodies = new ArrayList<String>();
		// Asks for up to 16 messages; 30 seconds is how long each received message stays invisible
		// to other receives while it waits for its ack.
		for (MessageView view : consumer.receive(16, Duration.ofSeconds(30))) {
			bodies.add(StandardCharsets.UTF_8.decode(view.getBody()).toString());
			// Acked right after reading, so it is not delivered again to a later receive or test.
			consumer.ack(view);
		}
		return bodies;
	}
}
