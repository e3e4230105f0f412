package com.ai.aif.msgframe.common;

/**
 * Handed in by the library's caller with a send; the library calls none of its members yet.
 */
public interface CompletionListener {
}
