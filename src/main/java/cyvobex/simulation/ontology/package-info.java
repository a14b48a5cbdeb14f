/**
 * Local elements of the configuration documents are qualified, so a whole document uses this one namespace (the
 * world dimension element keeps its own).
 */
@XmlSchema(namespace = "cyvobex/simulation/ontology", elementFormDefault = XmlNsForm.QUALIFIED)
package cyvobex.simulation.ontology;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
