package com.ai.aif.msgframe.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ObjectInstanceLoaderHelper {

	private static final ConcurrentMap<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

	/**
	 * One instance per class name, made with its no-argument constructor on first use.
	 */
	@SuppressWarnings("deprecation")
	public static Object getCacheObjectByClassName(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (!INSTANCES.containsKey(className)) {
			INSTANCES.putIfAbsent(className, Class.forName(className).newInstance());
		}
		return INSTANCES.get(className);
	}
}
