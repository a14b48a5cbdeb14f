// Stands in for the agent platform (in-process only).
package aglobe.ontology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A named command with parameters. */
public class Command implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private final List<AglobeParam> aglobeParam = new ArrayList<AglobeParam>();

    public void setName(String name) {
        this.name = name;
    }

    /** The live list of parameters. */
    public List<AglobeParam> getAglobeParam() {
        return aglobeParam;
    }
}
