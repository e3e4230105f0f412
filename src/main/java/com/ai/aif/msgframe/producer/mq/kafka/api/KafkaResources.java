/*
 * Caches Kafka producers per thread, keyed by subject and cluster name. getProducerByCache builds
 * a producer the first time the calling thread asks for a key, setting only the bootstrap servers
 * and passing string serializers for key and value. clear closes and forgets only the calling
 * thread's producers; other threads' producers are untouched.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.producer.mq.BaseProducerModel;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each thread keeps its own Kafka producers, keyed like RocketMQ5Resources' producers.
 */
public class KafkaResources {

	private static final Logger log = LoggerFactory.getLogger(KafkaResources.class);
	private static final KafkaResources INSTANCE = new KafkaResources();

	private final ThreadLocal<Map<String, KafkaProducer<String, String>>> producers = ThreadLocal.withInitial(HashMap::new);

	public static KafkaResources getInstance() {
		return INSTANCE;
	}

	public KafkaProducer<String, String> getProducerByCache(BaseProducerModel model) {
		// Upper-casing makes the key ignore case: subject "order" with cluster "c1" and subject
		// "ORDER" with cluster "C1" both give PRODUCER_ORDER_C1_GROUP. A null subject or cluster
		// name throws NullPointerException here.
		String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
		// computeIfAbsent builds a producer only on a miss; the map is this thread's own, so no
		// other thread races on it.
		return producers.get().computeIfAbsent(key, k -> {
			Properties props = new Properties();
			props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, model.getBroker().getUrl());
			log.info("创建 Kafka Producer:" + k);
			return new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
		});
	}

	/**
	 * Closes the calling thread's producers and drops its cache.
	 */
	public void clear() {
		producers.get().values().forEach(KafkaProducer::close);
		// Removing the ThreadLocal value means this thread's next call starts from a fresh empty
		// map.
		producers.remove();
	}
}
