/*
 * Holds the cluster type enum, which names two broker kinds.
 */
package com.asiainfo.msgframe;

public class Clusters {

	public static class Cluster {

		public enum Type {
			ACTIVE_MQ, KAFKA
		}
	}
}
