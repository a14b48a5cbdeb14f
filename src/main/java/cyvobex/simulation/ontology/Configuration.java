package cyvobex.simulation.ontology;

import cyvobex.simulation.ontology.worlddimensions.WorldDimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Configuration complex type: the whole configuration of the
 * simulation server (time settings, world, global parameters, visibility
 * categories, entity types and the scenarios).
 * 
 * <pre> {@code
 * <complexType name="Configuration">
 *   <sequence>
 *     <element ref="{cyvobex/simulation/ontology/worlddimensions}WorldDim"/>
 *     <element name="Param" type="{cyvobex/simulation/ontology}Param" maxOccurs="unbounded" minOccurs="0"/>
 *     <element name="VisibilityCategory" type="{cyvobex/simulation/ontology}VisibilityCategory" maxOccurs="unbounded" minOccurs="0"/>
 *     <element name="EntityType" type="{cyvobex/simulation/ontology}EntityType" maxOccurs="unbounded" minOccurs="0"/>
 *     <element name="SimulationScenario">
 *       <complexType>
 *         <sequence>
 *           <element name="UserScenario" type="{cyvobex/simulation/ontology}UserScenario" maxOccurs="unbounded" minOccurs="0"/>
 *         </sequence>
 *         <attribute name="MainScenario" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       </complexType>
 *     </element>
 *   </sequence>
 *   <attribute name="SimulationCyclePeriod" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *   <attribute name="SimulationTimeStep" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *   <attribute name="UseFixedTimeStep" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="SpeedUpToKeepWallClockPace" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="CheckCpuLoadAfterTicks" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="FastModeMaxCpuLoad" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="NormalModeMaxCpuLoad" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="SlowestPossibleSpeed" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="FastestPossibleSpeed" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="DefaultSimulationSpeed" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *   <attribute name="AllowAsMuchAsPossibleSpeed" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="AllowFastSimulation" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="AllowReplay" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="ShowUTCTime" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *   <attribute name="StartTimeMs" type="{http://www.w3.org/2001/XMLSchema}long" default="-1" />
 * </complexType>
 * }</pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Configuration", propOrder = {
    "worldDim",
    "param",
    "visibilityCategory",
    "entityType",
    "simulationScenario"
})
public class Configuration implements Serializable
{

    // Shared 15L value. Changing it breaks reading instances serialized earlier.
    private final static long serialVersionUID = 15L;
    /**
     * The concrete world dimension is chosen by xsi:type.
     */
    @XmlElement(name = "WorldDim", namespace = "cyvobex/simulation/ontology/worlddimensions", required = true)
    protected WorldDimension worldDim;
    /**
     * Global parameters of the simulation server.
     */
    @XmlElement(name = "Param")
    protected List<Param> param;
    // The lists stay null until the unmarshaller or a getter fills them, so read them through the
    // getters.
    @XmlElement(name = "VisibilityCategory")
    protected List<VisibilityCategory> visibilityCategory;
    @XmlElement(name = "EntityType")
    protected List<EntityType> entityType;
    // Required in the schema, but the field stays null if the element is missing and nothing
    // validated the input.
    @XmlElement(name = "SimulationScenario", required = true)
    protected Configuration.SimulationScenario simulationScenario;
    /**
     * Wall-clock period of one simulation cycle (ms).
     */
    @XmlAttribute(name = "SimulationCyclePeriod", required = true)
    protected long simulationCyclePeriod;
    /**
     * Simulation time advanced by one cycle (ms).
     */
    @XmlAttribute(name = "SimulationTimeStep", required = true)
    protected long simulationTimeStep;
    /**
     * The optional flags are boxed; an absent one reads as false.
     */
    @XmlAttribute(name = "UseFixedTimeStep")
    protected Boolean useFixedTimeStep;
    // Boxed so that an absent attribute stays null. The matching is-getter maps null to false.
    @XmlAttribute(name = "SpeedUpToKeepWallClockPace")
    protected Boolean speedUpToKeepWallClockPace;
    // Primitive, so an absent attribute leaves 0 here instead of failing.
    @XmlAttribute(name = "CheckCpuLoadAfterTicks", required = true)
    protected int checkCpuLoadAfterTicks;
    /**
     * CPU caps in percent.
     */
    @XmlAttribute(name = "FastModeMaxCpuLoad", required = true)
    protected int fastModeMaxCpuLoad;
    // Percent, the same unit waitForDesiredLoad takes. A value of 80 corresponds to a load of
    // 0.80.
    @XmlAttribute(name = "NormalModeMaxCpuLoad", required = true)
    protected int normalModeMaxCpuLoad;
    /**
     * Speed codes: n &gt; 0 is n times faster, n &lt; 0 is -n times slower than the wall clock.
     */
    @XmlAttribute(name = "SlowestPossibleSpeed", required = true)
    protected int slowestPossibleSpeed;
    // Example: -8 is eight times slower and 16 is sixteen times faster than the wall clock.
    @XmlAttribute(name = "FastestPossibleSpeed", required = true)
    protected int fastestPossibleSpeed;
    // Uses the same speed code as the two bounds above.
    @XmlAttribute(name = "DefaultSimulationSpeed", required = true)
    protected int defaultSimulationSpeed;
    @XmlAttribute(name = "AllowAsMuchAsPossibleSpeed")
    protected Boolean allowAsMuchAsPossibleSpeed;
    @XmlAttribute(name = "AllowFastSimulation")
    protected Boolean allowFastSimulation;
    @XmlAttribute(name = "AllowReplay")
    protected Boolean allowReplay;
    // An absent flag leaves the field null, and isShowUTCTime reads that as false.
    @XmlAttribute(name = "ShowUTCTime")
    protected Boolean showUTCTime;
    /**
     * Boxed so that an absent attribute reads as the default -1, the current time.
     */
    @XmlAttribute(name = "StartTimeMs")
    protected Long startTimeMs;

    /**
     * Gets the value of the worldDim property.
     * 
     */
    public WorldDimension getWorldDim() {
        // Null if WorldDim was absent. Otherwise its runtime class is chosen by xsi:type.
        return worldDim;
    }

    /**
     * Gets the live list of the param property; never null.
     * 
     */
    public List<Param> getParam() {
        // Created on first call, so the getter never returns null. The list is live: changes to it
        // reach this object and are marshalled.
        if (param == null) {
            param = new ArrayList<Param>();
        }
        return this.param;
    }

    /**
     * Gets the live list of the visibilityCategory property; never null.
     * 
     */
    public List<VisibilityCategory> getVisibilityCategory() {
        // Same lazy creation as getParam. An empty list means no categories were given.
        if (visibilityCategory == null) {
            visibilityCategory = new ArrayList<VisibilityCategory>();
        }
        return this.visibilityCategory;
    }

    /**
     * Gets the live list of the entityType property; never null.
     * 
     */
    public List<EntityType> getEntityType() {
        // Same lazy creation. An empty list means no entity types were given.
        if (entityType == null) {
            entityType = new ArrayList<EntityType>();
        }
        return this.entityType;
    }

    /**
     * Gets the value of the simulationScenario property.
     * 
     */
    public Configuration.SimulationScenario getSimulationScenario() {
        // May be null; see the field.
        return simulationScenario;
    }

    /**
     * Gets the value of the simulationCyclePeriod property.
     * 
     */
    public long getSimulationCyclePeriod() {
        return simulationCyclePeriod;
    }

    /**
     * Gets the value of the simulationTimeStep property.
     * 
     */
    public long getSimulationTimeStep() {
        return simulationTimeStep;
    }

    /**
     * Gets the value of the useFixedTimeStep property.
     * 
     */
    public boolean isUseFixedTimeStep() {
        // An absent attribute reads as false, the schema default.
        if (useFixedTimeStep == null) {
            return false;
        } else {
            return useFixedTimeStep;
        }
    }

    /**
     * Gets the value of the speedUpToKeepWallClockPace property.
     * 
     */
    public boolean isSpeedUpToKeepWallClockPace() {
        if (speedUpToKeepWallClockPace == null) {
            return false;
        } else {
            return speedUpToKeepWallClockPace;
        }
    }

    /**
     * Gets the value of the checkCpuLoadAfterTicks property.
     * 
     */
    public int getCheckCpuLoadAfterTicks() {
        return checkCpuLoadAfterTicks;
    }

    /**
     * Gets the value of the fastModeMaxCpuLoad property.
     * 
     */
    public int getFastModeMaxCpuLoad() {
        return fastModeMaxCpuLoad;
    }

    /**
     * Gets the value of the normalModeMaxCpuLoad property.
     * 
     */
    public int getNormalModeMaxCpuLoad() {
        return normalModeMaxCpuLoad;
    }

    /**
     * Gets the value of the slowestPossibleSpeed property.
     * 
     */
    public int getSlowestPossibleSpeed() {
        return slowestPossibleSpeed;
    }

    /**
     * Gets the value of the fastestPossibleSpeed property.
     * 
     */
    public int getFastestPossibleSpeed() {
        return fastestPossibleSpeed;
    }

    /**
     * Gets the value of the defaultSimulationSpeed property.
     * 
     */
    public int getDefaultSimulationSpeed() {
        return defaultSimulationSpeed;
    }

    /**
     * Gets the value of the allowAsMuchAsPossibleSpeed property.
     * 
     */
    public boolean isAllowAsMuchAsPossibleSpeed() {
        if (allowAsMuchAsPossibleSpeed == null) {
            return false;
        } else {
            return allowAsMuchAsPossibleSpeed;
        }
    }

    /**
     * Gets the value of the allowFastSimulation property.
     * 
     */
    public boolean isAllowFastSimulation() {
        if (allowFastSimulation == null) {
            return false;
        } else {
            return allowFastSimulation;
        }
    }

    /**
     * Gets the value of the allowReplay property.
     * 
     */
    public boolean isAllowReplay() {
        if (allowReplay == null) {
            return false;
        } else {
            return allowReplay;
        }
    }

    /**
     * Gets the value of the showUTCTime property.
     * 
     */
    public boolean isShowUTCTime() {
        if (showUTCTime == null) {
            return false;
        } else {
            return showUTCTime;
        }
    }

    /**
     * Gets the value of the startTimeMs property.
     * 
     */
    public long getStartTimeMs() {
        // -1 is the schema default for an absent StartTimeMs.
        if (startTimeMs == null) {
            return -1L;
        } else {
            return startTimeMs;
        }
    }


    /**
     * <p>Java class for anonymous complex type: the main scenario file (a
     * {@link Scenario}, path relative to the configuration file; may be absent)
     * and the user scenario players.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "userScenario"
    })
    public static class SimulationScenario implements Serializable
    {

        // Shared 15L value. Changing it breaks reading instances serialized earlier.
        private final static long serialVersionUID = 15L;
        // Stays null until the unmarshaller or getUserScenario fills it.
        @XmlElement(name = "UserScenario")
        protected List<UserScenario> userScenario;
        @XmlAttribute(name = "MainScenario")
        protected String mainScenario;

        /**
         * Gets the live list of the userScenario property; never null.
         * 
         */
        public List<UserScenario> getUserScenario() {
            // Created on first call. An empty list means no user scenarios.
            if (userScenario == null) {
                userScenario = new ArrayList<UserScenario>();
            }
            return this.userScenario;
        }

        /**
         * Gets the value of the mainScenario property.
         * 
         */
        public String getMainScenario() {
            // Null when the MainScenario attribute is absent.
            return mainScenario;
        }

    }

}
