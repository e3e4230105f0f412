/**
 * Configuration beans, filled by JAXB from the config file that ContainerModel reads.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.asiainfo.msgframe;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
