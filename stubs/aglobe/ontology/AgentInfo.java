// Stands in for the agent platform (in-process only).
package aglobe.ontology;

import java.io.Serializable;

/** Name and class of an agent. */
public class AgentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String mainClass;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }
}
