/*
 * Base for a producer bound to one model: the url and the real queue come from that model, and the
 * subclass's send0 does the sending. Hooks are held in a copy-on-write list, so a hook can be
 * registered while another thread runs the hooks. Each run sees the list as it was when its loop
 * began, and hooks run in registration order.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.hook.SendMessageHook;
import com.ai.aif.msgframe.common.hook.SendMsgContext;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A producer for one model, with the send hooks registered on it.
 */
public abstract class BaseProducer<M extends BaseProducerModel, T> {

	private final M model;
	private final List<SendMessageHook> sendMessageHooks = new CopyOnWriteArrayList<SendMessageHook>();

	public BaseProducer(M model) {
		this.model = model;
	}

	public M getModelInfo() {
		return model;
	}

	public String getUrl() {
		return model.getUrl();
	}

	public String getRealQueue() {
		return model.getRealQueue();
	}

	public void registerSendMessageHook(SendMessageHook hook) {
		// Duplicates are kept, so a hook registered twice runs twice.
		sendMessageHooks.add(hook);
	}

	public boolean hasSendMessageHook() {
		return !sendMessageHooks.isEmpty();
	}

	public void executeSendMessageHookBefore(SendMsgContext context) {
		// A hook that throws ends the loop, so later hooks are skipped and the exception reaches
		// the caller.
		for (SendMessageHook hook : sendMessageHooks) {
			hook.sendMessageBefore(context);
		}
	}

	public void executeSendMessageHookAfter(SendMsgContext context) {
		// As with the before hooks, a throwing hook stops the later ones.
		for (SendMessageHook hook : sendMessageHooks) {
			hook.sendMessageAfter(context);
		}
	}

	public abstract void send0(T message, CompletionListener completionListener) throws MsgFrameClientException, RemoteException;
}
