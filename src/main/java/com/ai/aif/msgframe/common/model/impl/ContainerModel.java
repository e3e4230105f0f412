package com.ai.aif.msgframe.common.model.impl;

import com.asiainfo.msgframe.Cfg;

import javax.xml.bind.JAXB;

/**
 * Holds the configuration, read once from msgframe.xml on the classpath.
 */
public class ContainerModel {

	private static final ContainerModel INSTANCE = new ContainerModel();

	private final Cfg cfg = JAXB.unmarshal(ContainerModel.class.getResource("/msgframe.xml"), Cfg.class);

	public static ContainerModel getInstance() {
		return INSTANCE;
	}

	public static Cfg getCfg() {
		return INSTANCE.cfg;
	}

	/**
	 * Returns null when the config names no destination for the subject.
	 */
	public SubjectModel findDestination(String subject) {
		for (Cfg.Destination destination : cfg.getDestinations()) {
			if (destination.getSubject().equals(subject)) {
				return new SubjectModel(destination);
			}
		}
		return null;
	}
}
