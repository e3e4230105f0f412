/*
 * Send modes, each with the string that MsgFMessage stores as its sendMode.
 */
package com.ai.aif.msgframe.common.message;

public enum SendMode {
	ONEWAY("oneway");

	private final String value;

	SendMode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
