package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * Implemented by the library's caller and named in the config; takes each message whose
 * transaction failed to commit.
 */
public interface IExceptionPersitence {

	void processException(MsgFMessage message, String centerName, String subject, Exception e);
}
