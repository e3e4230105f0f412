/*
 * Checks that MQ types recorded through MsgframeFactory belong to the calling thread. It also
 * checks that clearMqResources closes a cached Kafka producer only when that producer's subject is
 * recorded as Kafka. The @After method removes the thread's types and clears the Kafka cache, so
 * neither carries into the next test.
 */
package com.ai.ipu.msgframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.producer.mq.BaseProducerModel;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Clusters;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.After;
import org.junit.Test;

public class MsgframeFactoryTest {

	@After
	public void forget() {
		MsgframeFactory.removeMqType();
		KafkaResources.getInstance().clear();
	}

	@Test
	public void mqTypesAreKeptPerThread() throws Exception {
		MsgframeFactory.addMqType("events", "kafka");
		Map<String, String> otherThreads = new HashMap<String, String>();
		// The other thread reads its own empty map, not this thread's "events" entry.
		Thread thread = new Thread(() -> otherThreads.putAll(MsgframeFactory.takeMqTypes()));
		thread.start();
		thread.join();
		assertTrue(otherThreads.isEmpty());
		assertEquals(Collections.singletonMap("events", "kafka"), MsgframeFactory.takeMqTypes());
		MsgframeFactory.removeMqType();
		assertTrue(MsgframeFactory.takeMqTypes().isEmpty());
	}

	@Test
	public void clearMqResourcesClosesKafkaProducersOnlyForARecordedKafkaTopic() {
		BaseProducerModel model = new BaseProducerModel();
		model.setSubject("events");
		model.setClusterName("k1");
		model.setBroker(new BaseProducerModel.Broker("127.0.0.1:9092"));
		KafkaProducer<String, String> producer = KafkaResources.getInstance().getProducerByCache(model);
		// An ActiveMQ entry under another subject leaves the cached producer open and cached.
		MsgframeFactory.addMqType("orders", Clusters.Cluster.Type.ACTIVE_MQ.toString());
		MsgframeFactory.clearMqResources();
		assertSame(producer, KafkaResources.getInstance().getProducerByCache(model));

		// The type is spelled "Kafka" here, and the producer is still expected to close.
		MsgframeFactory.addMqType("events", "Kafka");
		MsgframeFactory.clearMqResources();
		try {
			// KafkaProducer throws IllegalStateException when send is called after close.
			producer.send(new ProducerRecord<String, String>("events", "closed"));
			fail();
		} catch (IllegalStateException expected) {
		}
		// The cache now builds a new producer.
		assertNotSame(producer, KafkaResources.getInstance().getProducerByCache(model));
	}
}
