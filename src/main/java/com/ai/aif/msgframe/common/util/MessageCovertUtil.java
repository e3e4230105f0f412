/*
 * Turns a library message into an ActiveMQ JMS text message.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQTextMessage;

public class MessageCovertUtil {

	/**
	 * A JMS text message carrying the message's body.
	 */
	public static Message transActiveMQMessage(MsgFMessage message) throws JMSException {
		ActiveMQTextMessage jmsMessage = new ActiveMQTextMessage();
		// Only the body is copied; priority, live time and send mode are not set on the JMS
		// message here.
		jmsMessage.setText(message.getBody());
		return jmsMessage;
	}
}
