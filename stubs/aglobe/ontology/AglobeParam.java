// Stands in for the agent platform (in-process only).
package aglobe.ontology;

import java.io.Serializable;

/** A name/value parameter of a command. */
public class AglobeParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public AglobeParam(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
