/**
 * JAXB package-level settings: elements are namespace-qualified and attributes unqualified under
 * one shared namespace with a fixed prefix, and properties are bound through getters and setters
 * in no defined order.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, attributeFormDefault = XmlNsForm.UNQUALIFIED, namespace = "http://schemas.example/common", xmlns = @XmlNs(namespaceURI = "http://schemas.example/common", prefix = "javasercommon"))
@XmlAccessorOrder(XmlAccessOrder.UNDEFINED)
@XmlAccessorType(XmlAccessType.PROPERTY)
package de.sytavia.sst.shared.text;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
