package com.ai.aif.msgframe.common.hook;

/**
 * Implemented by the library's caller and registered on a producer; runs before and after each
 * send.
 */
public interface SendMessageHook {

	void sendMessageBefore(SendMsgContext context);

	void sendMessageAfter(SendMsgContext context);
}
