package cyvobex.simulation.ontology.worlddimensions;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the cyvobex.simulation.ontology.worlddimensions package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups. Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _WorldDim_QNAME = new QName("cyvobex/simulation/ontology/worlddimensions", "WorldDim");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cyvobex.simulation.ontology.worlddimensions
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WorldDimension }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvobex/simulation/ontology/worlddimensions", name = "WorldDim")
    public JAXBElement<WorldDimension> createWorldDim(WorldDimension value) {
        // The declared type is the abstract base class, so the concrete subclass is written with
        // xsi:type to let it be read back as the same subclass.
        return new JAXBElement<WorldDimension>(_WorldDim_QNAME, WorldDimension.class, null, value);
    }

}
