package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread with the prefix and a count. The threads are daemons, so a background task
 * does not keep the caller's JVM alive.
 */
public class ThreadFactoryImpl implements ThreadFactory {

	private final AtomicInteger threadIndex = new AtomicInteger();
	private final String namePrefix;

	public ThreadFactoryImpl(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable, namePrefix + threadIndex.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
