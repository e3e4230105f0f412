/*
 * Runs the library end to end against three brokers. It sends two ActiveMQ messages in one
 * transaction and reads them back through a plain JMS consumer. It sends one RocketMQ 5 message
 * through the thread's cached producer, then clears the cached producers. It records MQ types for
 * the thread so that clearMqResources can close a cached Kafka producer. Each section prints what
 * it observed, and the type map must stay filled until clearMqResources has run.
 */
package com.ai.ipu.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.producer.mq.BaseProducerModel;
import com.ai.aif.msgframe.producer.mq.BaseProducerModel.Broker;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaResources;
import com.ai.aif.msgframe.producer.mq.rocketmq5.RocketMQ5ProducerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq5.api.RocketMQ5Resources;
import com.asiainfo.msgframe.Clusters;

import java.nio.charset.StandardCharsets;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.producer.Producer;

/**
 * The library used as a caller would; the README says how to run it. ActiveMQ's broker starts in
 * this JVM, the RocketMQ server is the one rocketmq/server.sh starts.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// ActiveMQ: two messages in one transaction, committed, then read back.
		ActiveMQProducerModel activeMQ = new ActiveMQProducerModel();
		// With persistence off, the vm URL keeps the broker in this JVM and holds messages only in
		// memory.
		activeMQ.setBroker(new Broker("vm://localhost?broker.persistent=false"));
		activeMQ.setRealQueue("order.queue");
		activeMQ.setDestinationInfo(new ActiveMQProducerModel.DestinationInfo(true));
		ActiveMQMsgForTxProducer txProducer = new ActiveMQMsgForTxProducer(activeMQ);
		// The consumer has its own non-transacted session on the model's connection. It exists
		// before the sends, so it receives both messages once the commit releases them.
		MessageConsumer consumer = activeMQ.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE)
				.createConsumer(new ActiveMQQueue("order.queue"));
		// Both sends use the transaction key "order", and getMessage uses the same key to count
		// the two messages held before commit.
		txProducer.send0(new MsgFMessageTX("order", "order.queue", true, new MsgFMessage("first order")), null);
		txProducer.send0(new MsgFMessageTX("order", "order.queue", true, new MsgFMessage("second order")), null);
		System.out.println("ActiveMQ open transaction: " + txProducer.getMessage("order").size() + " messages");
		System.out.println("ActiveMQ commit: " + txProducer.commit());
		// Each receive waits at most 2000 ms.
		System.out.println("ActiveMQ read back: " + ((TextMessage) consumer.receive(2000)).getText());
		System.out.println("ActiveMQ read back: " + ((TextMessage) consumer.receive(2000)).getText());
		activeMQ.getConnection().close();

		// RocketMQ 5: the thread's cached producer for a subject and cluster.
		RocketMQ5ProducerModel rocketMQ = new RocketMQ5ProducerModel();
		rocketMQ.setSubject("MsgframeNormal");
		rocketMQ.setClusterName("c1");
		rocketMQ.setBroker(new Broker("127.0.0.1:8081"));
		Producer producer = RocketMQ5Resources.getInstance().getProducerByCache(rocketMQ);
		byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
		System.out.println("RocketMQ message id: "
				+ producer.send(ClientServiceProvider.loadService().newMessageBuilder().setTopic("MsgframeNormal").setBody(body).build()).getMessageId());
		System.out.println("RocketMQ producers closed: " + RocketMQ5Resources.getInstance().clearConnResources());

		// The thread's MQ types: a Kafka topic's producer is closed by clearMqResources.
		BaseProducerModel kafka = new BaseProducerModel();
		kafka.setSubject("events");
		kafka.setClusterName("k1");
		kafka.setBroker(new Broker("127.0.0.1:9092"));
		KafkaResources.getInstance().getProducerByCache(kafka);
		// Recording "events" as Kafka is what lets clearMqResources find and close the producer
		// cached above.
		MsgframeFactory.addMqType("events", Clusters.Cluster.Type.KAFKA.toString());
		MsgframeFactory.addMqType("order", Clusters.Cluster.Type.ACTIVE_MQ.toString());
		System.out.println("Recorded MQ types: " + MsgframeFactory.takeMqTypes());
		MsgframeFactory.clearMqResources();
		// removeMqType empties this thread's map, so the last line prints an empty map.
		MsgframeFactory.removeMqType();
		System.out.println("After clearMqResources and removeMqType: " + MsgframeFactory.takeMqTypes());
	}
}
