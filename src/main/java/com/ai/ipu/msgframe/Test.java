/*
 * Prints the string form of the ACTIVE_MQ cluster type to standard output.
 */
package com.ai.ipu.msgframe;

import com.asiainfo.msgframe.Clusters;

public class Test {
    public static void main(String[] args) {
        System.out.println(Clusters.Cluster.Type.ACTIVE_MQ.toString());
    }
}
