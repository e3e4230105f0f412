/*
 * Carries one send's details to send hooks; BaseProducer hands the context to each registered
 * hook's before and after call. Every field starts at its Java default and changes only through
 * its setter. A hook may therefore see null, zero or false wherever the producer left a value
 * unset.
 */
package com.ai.aif.msgframe.common.hook;

import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * What a send hook is told about one send.
 */
public class SendMsgContext {

	private String brokerAddr;
	private MsgFMessage msg;
	private String centerCode;
	private IMsgForTxProducerInner txProducer;
	private String queue;
	private long costTime;
	/**
	 * Stays false unless the producer sets it; the ActiveMQ tests expect a failed send to leave it
	 * false with the cause in exception.
	 */
	private boolean sendSucess;
	private Exception exception;
	/**
	 * A text tag rather than a boolean; the ActiveMQ test expects "queue" for a queue destination.
	 */
	private String destinationType;

	public String getBrokerAddr() {
		return brokerAddr;
	}

	public void setBrokerAddr(String brokerAddr) {
		this.brokerAddr = brokerAddr;
	}

	public MsgFMessage getMsg() {
		return msg;
	}

	public void setMsg(MsgFMessage msg) {
		this.msg = msg;
	}

	public String getCenterCode() {
		return centerCode;
	}

	public void setCenterCode(String centerCode) {
		this.centerCode = centerCode;
	}

	public IMsgForTxProducerInner getTxProducer() {
		return txProducer;
	}

	public void setTxProducer(IMsgForTxProducerInner txProducer) {
		this.txProducer = txProducer;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public long getCostTime() {
		return costTime;
	}

	public void setCostTime(long costTime) {
		this.costTime = costTime;
	}

	public boolean isSendSucess() {
		return sendSucess;
	}

	public void setSendSucess(boolean sendSucess) {
		this.sendSucess = sendSucess;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}
}
