package com.asiainfo.msgframe;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of the config file: the center's name, the persistence settings and the destinations.
 */
@XmlRootElement(name = "cfg")
public class Cfg {

	@XmlAttribute
	private String name;

	private Persistence persistence;

	@XmlElement(name = "destination")
	private List<Destination> destinations = new ArrayList<Destination>();

	public String getName() {
		return name;
	}

	public Persistence getPersistence() {
		return persistence;
	}

	public List<Destination> getDestinations() {
		return destinations;
	}

	/**
	 * A subject and the center it belongs to.
	 */
	public static class Destination {

		@XmlAttribute
		private String subject;

		@XmlAttribute
		private String belong;

		public String getSubject() {
			return subject;
		}

		public String getBelong() {
			return belong;
		}
	}
}
