// Stands in for the agent platform (in-process only).
package aglobe.container;

import aglobe.container.agent.Agent;
import aglobe.container.transport.Address;
import aglobe.ontology.AgentInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/** A named container of agents with its properties and services. */
public class AgentContainer {
    /** The timer of the platform (daemon thread). */
    public static final Timer TIMER = new Timer("Container timer", true);

    /** Topics of the command service. */
    public interface CommandService {
        /** Prefix of the topic of a container's command implementor; the container name follows. */
        String TOPIC_COMMAND_IMPLEMENTOR_PREFIX = "COMMAND_IMPLEMENTOR_";
    }

    private final String name;
    private final Map<String, String> properties;
    private final Address address;
    private final ServiceManager serviceManager = new ServiceManager();
    private final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();

    /** Used by the platform, which registers the container. */
    public AgentContainer(String name, Map<String, String> properties) {
        this.name = name;
        this.properties = new HashMap<String, String>(properties);
        this.address = new Address(name, null);
    }

    public String getContainerName() {
        return name;
    }

    /** The container's address. */
    public Address getAddress() {
        return address;
    }

    /** The property value, or null. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Instantiates the class through its no-argument constructor and starts it; init runs on the agent's own
     * thread and this call does not wait for it.
     */
    public Agent createAgent(String agentName, String className) throws Exception {
        final Agent agent = (Agent) Class.forName(className).getDeclaredConstructor().newInstance();
        synchronized (agents) {
            if (agents.containsKey(agentName)) {
                throw new DuplicateNameException("Agent " + agentName + " exists in container " + name);
            }
            agents.put(agentName, agent);
        }
        final AgentInfo info = new AgentInfo();
        info.setName(agentName);
        info.setMainClass(className);
        ((ElementaryEntity) agent).start(this, agentName, () -> agent.init(info, 0));
        return agent;
    }

    /** The running agent of that name, or null. */
    public Agent getAgent(String agentName) {
        synchronized (agents) {
            return agents.get(agentName);
        }
    }

    /** Stops the agent; its finish runs on its own thread afterwards. */
    public void killAgent(String agentName) {
        Agent agent = getAgent(agentName);
        if (agent != null) {
            agent.stop();
        }
    }

    /** Used by the platform: stops every agent and waits for them to finish. */
    public void kill() {
        List<Agent> all;
        synchronized (agents) {
            all = new ArrayList<Agent>(agents.values());
        }
        for (Agent agent : all) {
            agent.stop();
        }
        for (Agent agent : all) {
            ((ElementaryEntity) agent).awaitEnd();
        }
    }

    void entityFinished(ElementaryEntity entity) {
        synchronized (agents) {
            agents.remove(entity.getName(), entity);
        }
    }
}
