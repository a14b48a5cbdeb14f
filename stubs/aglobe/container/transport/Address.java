// Stands in for the agent platform (in-process only).
package aglobe.container.transport;

import aglobe.util.ConversionTools;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Objects;

/** Address of a platform, a container or an agent, written "platform/container/agent". */
public final class Address implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Address LOCAL_PLATFORM = new Address("platform" + ProcessHandle.current().pid(), null, null);

    private final String platform;
    private final String container;
    private final String agent;

    private Address(String platform, String container, String agent) {
        this.platform = platform;
        this.container = container;
        this.agent = agent;
    }

    /** Used by the platform: the address of a container (agentName null) or an agent on this platform. */
    public Address(String containerName, String agentName) {
        this(LOCAL_PLATFORM.platform, containerName, agentName);
    }

    /** The address of this JVM's platform. */
    public static Address getLocalPlatformAddress() {
        return LOCAL_PLATFORM;
    }

    /** Parses the form written by toString. */
    public static Address getAddress(String address) {
        String[] parts = address.split("/", 3);
        return new Address(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
    }

    /** Reads an address written by serialize. */
    public static Address deserialize(ObjectInput in) throws IOException {
        return new Address(ConversionTools.readString(in), ConversionTools.readString(in),
                ConversionTools.readString(in));
    }

    public void serialize(ObjectOutput out) throws IOException {
        ConversionTools.writeString(out, platform);
        ConversionTools.writeString(out, container);
        ConversionTools.writeString(out, agent);
    }

    /** Unique per agent (per container, per platform). */
    public String getAddressId() {
        return toString();
    }

    public String getContainerName() {
        return container;
    }

    /** The address without its agent part. */
    public Address deriveContainerAddress() {
        return new Address(platform, container, null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address a = (Address) o;
        return platform.equals(a.platform) && Objects.equals(container, a.container) && Objects.equals(agent, a.agent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(platform, container, agent);
    }

    @Override
    public String toString() {
        return platform + (container == null ? "" : "/" + container + (agent == null ? "" : "/" + agent));
    }
}
