package cyvobex.simulation.ontology.worlddimensions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CartesianWorldDimension complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre> {@code
 * <complexType name="CartesianWorldDimension">
 *   <complexContent>
 *     <extension base="{cyvobex/simulation/ontology/worlddimensions}WorldDimension">
 *       <attribute name="WorldMinX" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0" />
 *       <attribute name="WorldMaxX" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMinY" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0" />
 *       <attribute name="WorldMaxY" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMinZ" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0" />
 *       <attribute name="WorldMaxZ" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CartesianWorldDimension")
public class CartesianWorldDimension
    extends WorldDimension
    implements Serializable
{

    /**
     * All three classes in this package share this serialVersionUID; changing it breaks
     * deserialization of streams written with the current value.
     */
    private final static long serialVersionUID = 15L;
    /**
     * The minimum bounds are boxed so that an attribute absent from the XML stays null and can be
     * told apart from an explicit 0.0.
     */
    @XmlAttribute(name = "WorldMinX")
    protected Double worldMinX;
    /**
     * The maximum bounds are primitives and required, so there is no null state; an unset maximum
     * reads as 0.0.
     */
    @XmlAttribute(name = "WorldMaxX", required = true)
    protected double worldMaxX;
    @XmlAttribute(name = "WorldMinY")
    protected Double worldMinY;
    @XmlAttribute(name = "WorldMaxY", required = true)
    protected double worldMaxY;
    @XmlAttribute(name = "WorldMinZ")
    protected Double worldMinZ;
    @XmlAttribute(name = "WorldMaxZ", required = true)
    protected double worldMaxZ;

    /**
     * Gets the value of the worldMinX property.
     * 
     */
    public double getWorldMinX() {
        // A null minimum means the attribute was absent, so the getter supplies the schema default
        // 0.0 rather than failing on unboxing.
        if (worldMinX == null) {
            return  0.0D;
        } else {
            return worldMinX;
        }
    }

    /**
     * Sets the value of the worldMinX property.
     * 
     */
    public void setWorldMinX(Double value) {
        // Passing null clears the value: the getter then reports 0.0 and the attribute is left out
        // when marshalled.
        this.worldMinX = value;
    }

    /**
     * Gets the value of the worldMaxX property.
     * 
     */
    public double getWorldMaxX() {
        return worldMaxX;
    }

    /**
     * Sets the value of the worldMaxX property.
     * 
     */
    public void setWorldMaxX(double value) {
        this.worldMaxX = value;
    }

    /**
     * Gets the value of the worldMinY property.
     * 
     */
    public double getWorldMinY() {
        // The same default applies as for X: absent means 0.0.
        if (worldMinY == null) {
            return  0.0D;
        } else {
            return worldMinY;
        }
    }

    /**
     * Sets the value of the worldMinY property.
     * 
     */
    public void setWorldMinY(Double value) {
        this.worldMinY = value;
    }

    /**
     * Gets the value of the worldMaxY property.
     * 
     */
    public double getWorldMaxY() {
        return worldMaxY;
    }

    /**
     * Sets the value of the worldMaxY property.
     * 
     */
    public void setWorldMaxY(double value) {
        this.worldMaxY = value;
    }

    /**
     * Gets the value of the worldMinZ property.
     * 
     */
    public double getWorldMinZ() {
        // The same default applies as for X: absent means 0.0.
        if (worldMinZ == null) {
            return  0.0D;
        } else {
            return worldMinZ;
        }
    }

    /**
     * Sets the value of the worldMinZ property.
     * 
     */
    public void setWorldMinZ(Double value) {
        // Nothing checks that the minimum stays at or below the matching maximum; callers must
        // keep that ordering.
        this.worldMinZ = value;
    }

    /**
     * Gets the value of the worldMaxZ property.
     * 
     */
    public double getWorldMaxZ() {
        return worldMaxZ;
    }

    /**
     * Sets the value of the worldMaxZ property.
     * 
     */
    public void setWorldMaxZ(double value) {
        this.worldMaxZ = value;
    }

}
