// Stands in for the agent platform (in-process only).
package aglobe.ontology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The agents to start in a new container. */
public class ContainerStartup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<AgentInfo> agent = new ArrayList<AgentInfo>();

    /** The live list of agents. */
    public List<AgentInfo> getAgent() {
        return agent;
    }
}
