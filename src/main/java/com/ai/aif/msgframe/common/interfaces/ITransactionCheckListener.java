package com.ai.aif.msgframe.common.interfaces;

import com.ai.aif.msgframe.common.TransactionCheckState;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.util.List;

/**
 * Implemented by the library's caller and named in the config; decides whether a timed-out
 * transaction is committed or rolled back.
 */
public interface ITransactionCheckListener {

	TransactionCheckState checkTransactionState(List<MsgFMessageTX> messages);
}
