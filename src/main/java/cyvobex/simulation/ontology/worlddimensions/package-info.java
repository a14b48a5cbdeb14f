/**
 * Sets the default XML namespace that JAXB uses for this package's mapped types.
 */
@XmlSchema(namespace = "cyvobex/simulation/ontology/worlddimensions")
package cyvobex.simulation.ontology.worlddimensions;

import javax.xml.bind.annotation.XmlSchema;
