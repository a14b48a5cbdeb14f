package cyvobex.simulation.ontology.worlddimensions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for WorldDimension complex type.
 * 
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="WorldDimension">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorldDimension")
@XmlSeeAlso({
    // Listing the subclasses here puts them into the JAXB context when only the base class is
    // bound; without them the subclasses could not be marshalled or unmarshalled.
    CartesianWorldDimension.class,
    GPSWorldDimension.class
})
public abstract class WorldDimension implements Serializable
{
    private final static long serialVersionUID = 15L;
}
