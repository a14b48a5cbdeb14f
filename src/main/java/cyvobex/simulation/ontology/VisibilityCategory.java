package cyvobex.simulation.ontology;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for VisibilityCategory complex type: a named visibility range and
 * the percentage of failed visibility checks.
 * 
 * <pre> {@code
 * <complexType name="VisibilityCategory">
 *   <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *   <attribute name="VisibilityRange" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *   <attribute name="FailurePct" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VisibilityCategory")
public class VisibilityCategory implements Serializable
{

    private final static long serialVersionUID = 15L;
    /**
     * Matched by exact, case-sensitive name against Scenario.VisibilityCategory; with duplicate
     * names the last category wins in ScenarioPlayerMain.
     */
    @XmlAttribute(name = "Name", required = true)
    protected String name;
    /**
     * A primitive, so a missing attribute reads as 0 when the unmarshaller does not validate.
     */
    @XmlAttribute(name = "VisibilityRange", required = true)
    protected double visibilityRange;
    /**
     * A percentage: 5.0 means five failed checks in a hundred, not 0.05.
     */
    @XmlAttribute(name = "FailurePct", required = true)
    protected double failurePct;

    /**
     * Gets the value of the name property.
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the value of the visibilityRange property.
     * 
     */
    public double getVisibilityRange() {
        return visibilityRange;
    }

    /**
     * Gets the value of the failurePct property.
     * 
     */
    public double getFailurePct() {
        return failurePct;
    }

}
