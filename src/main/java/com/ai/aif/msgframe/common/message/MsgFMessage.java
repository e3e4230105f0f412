package com.ai.aif.msgframe.common.message;

import java.util.UUID;

/**
 * A message body with its send settings. Live times (seconds) and priority are strings; a blank
 * one leaves the producer's current value in force.
 */
public class MsgFMessage {

	private final String msgId = UUID.randomUUID().toString();
	private final String body;
	private String sendMode;
	private String liveTimes;
	private String priority;

	public MsgFMessage(String body) {
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getBody() {
		return body;
	}

	public String getSendMode() {
		return sendMode;
	}

	public void setSendMode(String sendMode) {
		this.sendMode = sendMode;
	}

	public String getLiveTimes() {
		return liveTimes;
	}

	public void setLiveTimes(String liveTimes) {
		this.liveTimes = liveTimes;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	@Override
	public String toString() {
		return "MsgFMessage[msgId=" + msgId + ", body=" + body + "]";
	}
}
