package com.ai.aif.msgframe.common.message;

/**
 * A message sent in a transaction, with its subject and the queue or topic it goes to.
 */
public class MsgFMessageTX {

	private final String subject;
	private final String realQueue;
	private final boolean queueType;
	private final MsgFMessage message;

	public MsgFMessageTX(String subject, String realQueue, boolean queueType, MsgFMessage message) {
		this.subject = subject;
		this.realQueue = realQueue;
		this.queueType = queueType;
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public String getRealQueue() {
		return realQueue;
	}

	public boolean isQueueType() {
		return queueType;
	}

	public MsgFMessage getMessage() {
		return message;
	}
}
