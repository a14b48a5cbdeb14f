package cyvobex.simulation.ontology;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java element interface generated in the cyvobex.simulation.ontology package:
 * the configuration document and the main-scenario document.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified name of the Configuration root element; its namespace is the same one the
     * package-level XmlSchema gives every element.
     */
    private final static QName _Configuration_QNAME = new QName("cyvobex/simulation/ontology", "Configuration");
    private final static QName _Scenario_QNAME = new QName("cyvobex/simulation/ontology", "Scenario");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: cyvobex.simulation.ontology
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Configuration }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvobex/simulation/ontology", name = "Configuration")
    public JAXBElement<Configuration> createConfiguration(Configuration value) {
        // The null scope makes this a global element declaration, so a Configuration can be
        // marshalled as a document root.
        return new JAXBElement<Configuration>(_Configuration_QNAME, Configuration.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Scenario }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "cyvobex/simulation/ontology", name = "Scenario")
    public JAXBElement<Scenario> createScenario(Scenario value) {
        // Same wrapper for the Scenario root element, also global through the null scope.
        return new JAXBElement<Scenario>(_Scenario_QNAME, Scenario.class, null, value);
    }

}
