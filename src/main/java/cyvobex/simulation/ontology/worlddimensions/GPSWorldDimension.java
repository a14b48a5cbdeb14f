package cyvobex.simulation.ontology.worlddimensions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GPSWorldDimension complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre> {@code
 * <complexType name="GPSWorldDimension">
 *   <complexContent>
 *     <extension base="{cyvobex/simulation/ontology/worlddimensions}WorldDimension">
 *       <attribute name="WorldMinLongitude" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMaxLongitude" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMinLatitude" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMaxLatitude" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="WorldMinAltitude" type="{http://www.w3.org/2001/XMLSchema}double" default="0.0" />
 *       <attribute name="WorldMaxAltitude" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       <attribute name="EarthRadius" type="{http://www.w3.org/2001/XMLSchema}double" default="6371009.0" />
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GPSWorldDimension")
public class GPSWorldDimension
    extends WorldDimension
    implements Serializable
{

    /**
     * This matches the serialVersionUID of the base class and its sibling class.
     */
    private final static long serialVersionUID = 15L;
    /**
     * Latitude and longitude bounds are required primitives with no default, so an unset bound
     * reads as 0.0.
     */
    @XmlAttribute(name = "WorldMinLongitude", required = true)
    protected double worldMinLongitude;
    @XmlAttribute(name = "WorldMaxLongitude", required = true)
    protected double worldMaxLongitude;
    @XmlAttribute(name = "WorldMinLatitude", required = true)
    protected double worldMinLatitude;
    @XmlAttribute(name = "WorldMaxLatitude", required = true)
    protected double worldMaxLatitude;
    /**
     * Boxed so that an absent attribute stays null; the getter maps null to the schema default.
     */
    @XmlAttribute(name = "WorldMinAltitude")
    protected Double worldMinAltitude;
    @XmlAttribute(name = "WorldMaxAltitude", required = true)
    protected double worldMaxAltitude;
    /**
     * Boxed for the same reason; null means use the schema default radius.
     */
    @XmlAttribute(name = "EarthRadius")
    protected Double earthRadius;

    /**
     * Gets the value of the worldMinLongitude property.
     * 
     */
    public double getWorldMinLongitude() {
        return worldMinLongitude;
    }

    /**
     * Sets the value of the worldMinLongitude property.
     * 
     */
    public void setWorldMinLongitude(double value) {
        this.worldMinLongitude = value;
    }

    /**
     * Gets the value of the worldMaxLongitude property.
     * 
     */
    public double getWorldMaxLongitude() {
        return worldMaxLongitude;
    }

    /**
     * Sets the value of the worldMaxLongitude property.
     * 
     */
    public void setWorldMaxLongitude(double value) {
        this.worldMaxLongitude = value;
    }

    /**
     * Gets the value of the worldMinLatitude property.
     * 
     */
    public double getWorldMinLatitude() {
        return worldMinLatitude;
    }

    /**
     * Sets the value of the worldMinLatitude property.
     * 
     */
    public void setWorldMinLatitude(double value) {
        this.worldMinLatitude = value;
    }

    /**
     * Gets the value of the worldMaxLatitude property.
     * 
     */
    public double getWorldMaxLatitude() {
        return worldMaxLatitude;
    }

    /**
     * Sets the value of the worldMaxLatitude property.
     * 
     */
    public void setWorldMaxLatitude(double value) {
        this.worldMaxLatitude = value;
    }

    /**
     * Gets the value of the worldMinAltitude property.
     * 
     */
    public double getWorldMinAltitude() {
        // A missing minimum altitude reads as 0.0, matching the schema default.
        if (worldMinAltitude == null) {
            return  0.0D;
        } else {
            return worldMinAltitude;
        }
    }

    /**
     * Sets the value of the worldMinAltitude property.
     * 
     */
    public void setWorldMinAltitude(Double value) {
        this.worldMinAltitude = value;
    }

    /**
     * Gets the value of the worldMaxAltitude property.
     * 
     */
    public double getWorldMaxAltitude() {
        return worldMaxAltitude;
    }

    /**
     * Sets the value of the worldMaxAltitude property.
     * 
     */
    public void setWorldMaxAltitude(double value) {
        this.worldMaxAltitude = value;
    }

    /**
     * Gets the value of the earthRadius property.
     * 
     */
    public double getEarthRadius() {
        // When no radius is given, the schema default of 6371009.0 is returned, so a caller never
        // sees null here.
        if (earthRadius == null) {
            return  6371009.0D;
        } else {
            return earthRadius;
        }
    }

    /**
     * Sets the value of the earthRadius property.
     * 
     */
    public void setEarthRadius(Double value) {
        // Setting null restores the default radius on read and leaves the attribute out when
        // marshalled.
        this.earthRadius = value;
    }

/* Serializable */    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the default field restore is done here; nulls in the boxed fields are kept and
        // resolved by the getters.
        in.defaultReadObject();
    }
}
