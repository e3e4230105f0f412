package com.ai.aif.msgframe.common;

/**
 * A producer that sends in a transaction; hooks find it in SendMsgContext.
 */
public interface IMsgForTxProducerInner {
}
