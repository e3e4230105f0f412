/*
 * Wraps the config destination that ContainerModel.findDestination matched for a subject.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.asiainfo.msgframe.Cfg;

public class SubjectModel {

	private final Cfg.Destination destination;

	public SubjectModel(Cfg.Destination destination) {
		this.destination = destination;
	}

	public Cfg.Destination getDestination() {
		return destination;
	}
}
