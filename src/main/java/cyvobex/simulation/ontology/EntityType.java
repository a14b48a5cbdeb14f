package cyvobex.simulation.ontology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EntityType complex type: a kind of entity, its simulation
 * class (an EntityBehaviour) and its typed parameters, files and objects.
 * 
 * <pre> {@code
 * <complexType name="EntityType">
 *   <sequence>
 *     <element name="Param" type="{cyvobex/simulation/ontology}Param" maxOccurs="unbounded" minOccurs="0"/>
 *     <element name="ConfFile" type="{cyvobex/simulation/ontology}ConfFile" maxOccurs="unbounded" minOccurs="0"/>
 *     <element name="ConfObject" type="{cyvobex/simulation/ontology}ConfObject" maxOccurs="unbounded" minOccurs="0"/>
 *   </sequence>
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="SpecificTypeDescriptorClass" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="SimulationClass" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="VisioTypeName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="CrashRange" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType", propOrder = {
    "param",
    "confFile",
    "confObject"
})
public class EntityType implements Serializable
{

    // Shared 15L value. Changing it breaks reading instances serialized earlier.
    private final static long serialVersionUID = 15L;
    // These lists stay null until the unmarshaller or a getter fills them.
    @XmlElement(name = "Param")
    protected List<Param> param;
    @XmlElement(name = "ConfFile")
    protected List<ConfFile> confFile;
    @XmlElement(name = "ConfObject")
    protected List<ConfObject> confObject;
    // required only marks the schema. An unvalidated input can leave the field null.
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    /**
     * The optional strings stay null when the attribute is absent.
     */
    @XmlAttribute(name = "SpecificTypeDescriptorClass")
    protected String specificTypeDescriptorClass;
    @XmlAttribute(name = "SimulationClass", required = true)
    protected String simulationClass;
    @XmlAttribute(name = "VisioTypeName")
    protected String visioTypeName;
    // Primitive, so an absent CrashRange reads as 0.0.
    @XmlAttribute(name = "CrashRange", required = true)
    protected double crashRange;

    /**
     * Gets the live list of the param property; never null.
     * 
     */
    public List<Param> getParam() {
        // Created on first call and live: additions reach this object and are marshalled.
        if (param == null) {
            param = new ArrayList<Param>();
        }
        return this.param;
    }

    /**
     * Gets the live list of the confFile property; never null.
     * 
     */
    public List<ConfFile> getConfFile() {
        if (confFile == null) {
            confFile = new ArrayList<ConfFile>();
        }
        return this.confFile;
    }

    /**
     * Gets the live list of the confObject property; never null.
     * 
     */
    public List<ConfObject> getConfObject() {
        if (confObject == null) {
            confObject = new ArrayList<ConfObject>();
        }
        return this.confObject;
    }

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the specificTypeDescriptorClass property.
     * 
     */
    public String getSpecificTypeDescriptorClass() {
        // Null when the attribute is absent.
        return specificTypeDescriptorClass;
    }

    /**
     * Gets the value of the simulationClass property.
     * 
     */
    public String getSimulationClass() {
        // Holds a class name as text. Nothing in this class loads it.
        return simulationClass;
    }

    /**
     * Gets the value of the visioTypeName property.
     * 
     */
    public String getVisioTypeName() {
        // Null when VisioTypeName is absent.
        return visioTypeName;
    }

    /**
     * Gets the value of the crashRange property.
     * 
     */
    public double getCrashRange() {
        return crashRange;
    }

}
