package com.ai.aif.msgframe.producer.mq;

/**
 * What every producer model holds: the subject and cluster it sends for, the broker and its
 * credentials, and the real queue or topic name.
 */
public class BaseProducerModel {

	private String subject;
	private String clusterName;
	private String user;
	private String password;
	private String realQueue;
	private Broker broker;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRealQueue() {
		return realQueue;
	}

	public void setRealQueue(String realQueue) {
		this.realQueue = realQueue;
	}

	public Broker getBroker() {
		return broker;
	}

	public void setBroker(Broker broker) {
		this.broker = broker;
	}

	/**
	 * The broker's url.
	 */
	public String getUrl() {
		return broker.getUrl();
	}

	public static class Broker {

		private final String url;

		public Broker(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
