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
 * <p>Java class for Scenario complex type: the main scenario, the entities
 * started at their times, all in one visibility category.
 * 
 * <pre> {@code
 * <complexType name="Scenario">
 *   <sequence>
 *     <element name="Entity" maxOccurs="unbounded" minOccurs="0">
 *       <complexType>
 *         <attribute name="Name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         <attribute name="EntityType" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         <attribute name="StartTime" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       </complexType>
 *     </element>
 *   </sequence>
 *   <attribute name="VisibilityCategory" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scenario", propOrder = {
    "entity"
})
public class Scenario implements Serializable
{

    private final static long serialVersionUID = 15L;
    // Repeated Entity elements; the field stays null until first read, so getEntity creates the
    // list.
    @XmlElement(name = "Entity")
    protected List<Scenario.Entity> entity;
    /**
     * Name of the configuration's VisibilityCategory used by all the entities.
     */
    @XmlAttribute(name = "VisibilityCategory", required = true)
    protected String visibilityCategory;

    /**
     * Gets the live list of the entity property; never null.
     * 
     */
    public List<Scenario.Entity> getEntity() {
        // Created on first access so callers can add to the returned list directly; an empty list
        // marshals as no Entity elements.
        if (entity == null) {
            entity = new ArrayList<Scenario.Entity>();
        }
        // The live list, not a copy; changes to it show in the next marshal.
        return this.entity;
    }

    /**
     * Gets the value of the visibilityCategory property.
     * 
     */
    public String getVisibilityCategory() {
        return visibilityCategory;
    }


    /**
     * <p>Java class for anonymous complex type: one entity of the scenario, the
     * name of its EntityType and its start time in ms after the scenario start.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Entity implements Serializable
    {

        private final static long serialVersionUID = 15L;
        @XmlAttribute(name = "Name", required = true)
        protected String name;
        @XmlAttribute(name = "EntityType", required = true)
        protected String entityType;
        /**
         * A primitive, so a missing attribute reads as 0, which starts the entity together with
         * the scenario.
         */
        @XmlAttribute(name = "StartTime", required = true)
        protected long startTime;

        /**
         * Gets the value of the name property.
         * 
         */
        public String getName() {
            return name;
        }

        /**
         * Gets the value of the entityType property.
         * 
         */
        public String getEntityType() {
            return entityType;
        }

        /**
         * Gets the value of the startTime property (ms after the scenario start).
         * 
         */
        public long getStartTime() {
            // An offset, not an absolute time: ScenarioPlayerMain adds the scenario start time to
            // it and orders the entities by it.
            return startTime;
        }

    }

}
