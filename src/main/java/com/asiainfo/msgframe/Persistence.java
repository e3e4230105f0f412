/*
 * Config bean for the persistence settings, filled by JAXB through field access. Its exception
 * settings hold the caller's handler class names.
 */
package com.asiainfo.msgframe;

import javax.xml.bind.annotation.XmlAttribute;

public class Persistence {

	private ExceptionPersistence exceptionPersistence;

	public ExceptionPersistence getExceptionPersistence() {
		return exceptionPersistence;
	}

	/**
	 * Class names of the caller's handlers; either may be left out.
	 */
	public static class ExceptionPersistence {

		/**
		 * Read from XML attributes; an attribute that is left out keeps its field null.
		 */
		@XmlAttribute
		private String producerExceptionClass;

		@XmlAttribute
		private String transactionCheckListener;

		public String getProducerExceptionClass() {
			return producerExceptionClass;
		}

		public String getTransactionCheckListener() {
			return transactionCheckListener;
		}
	}
}
