package cyvobex.simulation.ontology;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ConfObject complex type: a named XML file, its path relative
 * to the configuration file, unmarshalled into the class DefClass.
 * 
 * <pre> {@code
 * <complexType name="ConfObject">
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="FilePath" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="DefClass" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfObject")
public class ConfObject implements Serializable
{

    /**
     * Shared 15L value. Changing it breaks reading instances serialized earlier.
     */
    private final static long serialVersionUID = 15L;
    /**
     * required affects only the schema. An unvalidated input can leave any of these fields null.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    @XmlAttribute(name = "FilePath", required = true)
    protected String filePath;
    /**
     * Holds a class name as plain text. Nothing in this class loads or checks it.
     */
    @XmlAttribute(name = "DefClass", required = true)
    protected String defClass;

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the filePath property.
     * 
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Gets the value of the defClass property.
     * 
     */
    public String getDefClass() {
        // Null when DefClass was absent and nothing validated the input.
        return defClass;
    }

}
