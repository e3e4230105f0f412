/*
 * Model for an ActiveMQ producer: it records whether the destination is a queue, and it lazily
 * opens one connection from the inherited user, password and broker url.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import com.ai.aif.msgframe.producer.mq.BaseProducerModel;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQProducerModel extends BaseProducerModel {

	private DestinationInfo destinationInfo;
	private ActiveMQConnection connection;

	public DestinationInfo getDestinationInfo() {
		return destinationInfo;
	}

	public void setDestinationInfo(DestinationInfo destinationInfo) {
		this.destinationInfo = destinationInfo;
	}

	/**
	 * One connection to the broker url, made and started on first use and shared by all sessions.
	 */
	public synchronized ActiveMQConnection getConnection() throws JMSException {
		// Synchronized, so two threads cannot both see null and open two connections. The
		// connection is started before it is stored, so no caller gets an unstarted one. If
		// creation or start throws, the field stays null and the next call tries again.
		if (connection == null) {
			ActiveMQConnection created = (ActiveMQConnection) new ActiveMQConnectionFactory(getUser(), getPassword(), getUrl()).createConnection();
			created.start();
			connection = created;
		}
		return connection;
	}

	public static class DestinationInfo {

		/**
		 * True for a queue; the test models always set true.
		 */
		private final boolean queueType;

		public DestinationInfo(boolean queueType) {
			this.queueType = queueType;
		}

		public boolean isQueueType() {
			return queueType;
		}
	}
}
