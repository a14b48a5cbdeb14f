// Stands in for the agent platform (in-process only).
package aglobe.platform;

import aglobe.container.AgentContainer;
import aglobe.container.DuplicateNameException;
import aglobe.container.agent.Agent;
import aglobe.container.transport.Address;
import aglobe.service.topics.ContainerHandler;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The one platform of this JVM: its containers and the system executor. */
public final class Platform {
    /** Name of the container that main and start create. */
    private static final String MAIN = "main";

    /** Runs tasks one at a time in FIFO order on one daemon thread that is no agent's; exceptions are logged. */
    public static final ExecutorService systemExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "System executor");
                t.setDaemon(true);
                return t;
            }) {
        @Override
        public void execute(final Runnable task) {
            super.execute(() -> {
                try {
                    task.run();
                } catch (Throwable ex) {
                    Logger.logSevere(ExceptionPrinter.toStringWithStackTrace(ex));
                }
            });
        }
    };

    private static final Map<String, AgentContainer> containers = new LinkedHashMap<String, AgentContainer>();
    private static final List<ContainerHandler> containerHandlers = new ArrayList<ContainerHandler>();
    private static Map<String, String> properties = Collections.emptyMap();
    private static final CountDownLatch down = new CountDownLatch(1);

    /**
     * name=value arguments are properties of the container main, the others agent class names started in order.
     * Blocks until shutdown, then exits the JVM.
     */
    public static void main(String[] args) throws InterruptedException {
        Map<String, String> props = new HashMap<String, String>();
        List<String> agents = new ArrayList<String>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                props.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                agents.add(arg);
            }
        }
        start(props, agents.toArray(new String[0]));
        down.await();
        System.exit(0);
    }

    /**
     * Creates the container main with the properties on the first call, then starts the agents in it in order,
     * each one's init finished before the next starts. An agent is named by its simple class name.
     */
    public static AgentContainer start(Map<String, String> properties, String... agentClassNames) {
        AgentContainer main = getContainer(MAIN);
        if (main == null) {
            Platform.properties = new HashMap<String, String>(properties);
            main = createContainer(MAIN);
        }
        for (String className : agentClassNames) {
            String name = className.substring(className.lastIndexOf('.') + 1);
            Agent agent;
            try {
                agent = main.createAgent(name, className);
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot start agent " + className, ex);
            }
            // init runs before the queue, so this task marks its end. An agent stopped in init leaves the
            // container without running it.
            CountDownLatch initDone = new CountDownLatch(1);
            agent.addEvent(initDone::countDown);
            try {
                while (!initDone.await(20, TimeUnit.MILLISECONDS) && main.getAgent(name) == agent) {
                    // polls until init is done or the agent has ended
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        return main;
    }

    /** The container, or null. */
    public static AgentContainer getContainer(String name) {
        synchronized (containers) {
            return containers.get(name);
        }
    }

    /** Creates an empty container with the properties of main. */
    public static AgentContainer createContainer(String name) throws DuplicateNameException {
        AgentContainer container;
        List<ContainerHandler> handlers;
        synchronized (containers) {
            if (containers.containsKey(name)) {
                throw new DuplicateNameException("Container " + name + " exists");
            }
            container = new AgentContainer(name, properties);
            containers.put(name, container);
            handlers = new ArrayList<ContainerHandler>(containerHandlers);
        }
        for (ContainerHandler h : handlers) {
            h.containerStarted(container.getAddress());
        }
        return container;
    }

    /** Removes the container and finishes its agents. */
    public static void killContainer(String name) {
        AgentContainer container;
        List<ContainerHandler> handlers;
        synchronized (containers) {
            container = containers.remove(name);
            handlers = new ArrayList<ContainerHandler>(containerHandlers);
        }
        if (container == null) {
            return;
        }
        container.kill();
        for (ContainerHandler h : handlers) {
            h.containerFinished(name);
        }
    }

    /** Kills every container and releases main. */
    public static void shutdown() {
        List<String> names;
        synchronized (containers) {
            names = new ArrayList<String>(containers.keySet());
        }
        for (String name : names) {
            killContainer(name);
        }
        down.countDown();
    }

    /**
     * Used by ContainerMonitor: reports the existing containers to the handler, then every start and end.
     * The handler is called on the thread that starts or kills the container.
     */
    public static void addContainerHandler(ContainerHandler handler) {
        List<Address> existing = new ArrayList<Address>();
        synchronized (containers) {
            containerHandlers.add(handler);
            for (AgentContainer container : containers.values()) {
                existing.add(container.getAddress());
            }
        }
        for (Address address : existing) {
            handler.containerStarted(address);
        }
    }

    /** Used by ContainerMonitor. */
    public static void removeContainerHandler(ContainerHandler handler) {
        synchronized (containers) {
            containerHandlers.remove(handler);
        }
    }
}
