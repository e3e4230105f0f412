/*
 * The answer a transaction check listener gives when asked to settle a timed-out transaction's
 * messages.
 */
package com.ai.aif.msgframe.common;

public enum TransactionCheckState {
	COMMIT, ROLLBACK, UNKNOW
}
