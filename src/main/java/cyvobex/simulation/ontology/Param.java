package cyvobex.simulation.ontology;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Param complex type: a named value, parsed by its Type
 * (String, Double, Integer, Boolean or Long).
 * 
 * <pre> {@code
 * <complexType name="Param">
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="Type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="Value" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Param")
public class Param implements Serializable
{

    /**
     * Shared serial version of the ontology classes; change it when the fields change, or
     * instances serialized before will not deserialize.
     */
    private final static long serialVersionUID = 15L;
    /**
     * JAXB does not enforce required attributes unless the unmarshaller validates against the
     * schema, so this can still be null.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "Type", required = true)
    protected String type;
    /**
     * Kept as the raw attribute text; nothing here checks it against Type.
     */
    @XmlAttribute(name = "Value", required = true)
    protected String value;

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the type property.
     * 
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the value of the value property.
     * 
     */
    public String getValue() {
        return value;
    }

}
