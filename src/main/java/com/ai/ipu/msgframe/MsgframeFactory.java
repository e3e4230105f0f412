/*
 * Records, per thread, which MQ type each topic uses, so that thread's resources can be released
 * by type later. clearMqResources reads the calling thread's topic-to-type map and calls
 * KafkaResources clear once for each Kafka entry. removeMqType discards the map.
 */
package com.ai.ipu.msgframe;

import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaResources;
import com.asiainfo.msgframe.Clusters;

import java.util.HashMap;
import java.util.Map;

public class MsgframeFactory {

	/**
	 * initialValue gives each thread an empty map on first use.
	 */
	private static ThreadLocal<Map<String, String>> mqTypes = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			return new HashMap<>();
		}
	};

	public static void addMqType(String topic, String type) {
		mqTypes.get().put(topic, type);
	}

	public static void removeMqType() {
		mqTypes.remove();
	}

	public static Map<String, String> takeMqTypes() {
		return mqTypes.get();
	}

	public static void clearMqResources(){
		Map<String, String> types = MsgframeFactory.takeMqTypes();
		types.entrySet().stream().forEach(entry -> {
			// Type names are compared ignoring case; entries of other types are skipped.
			if(Clusters.Cluster.Type.KAFKA.toString().equalsIgnoreCase(entry.getValue())){
				KafkaResources.getInstance().clear();
			}
		});
	}
}
