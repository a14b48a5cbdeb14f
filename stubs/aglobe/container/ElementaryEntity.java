// Stands in for the agent platform (in-process only).
package aglobe.container;

import aglobe.container.transport.Address;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsShellProvider;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/** An entity of a container with its own thread and FIFO event queue. */
public abstract class ElementaryEntity implements TimerShellOwner, TopicsShellProvider {
    /** How long killing a container waits for each of its entities to end. */
    private static final long END_WAIT_MS = 5000;

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
    private final List<TopicsService.Shell> shells = new ArrayList<TopicsService.Shell>();
    private volatile boolean stopped = false;
    private AgentContainer container;
    private String name;
    private Address address;
    private Thread thread;

    /** Starts the entity's thread, which runs init, then the queue until stop, then finish. */
    void start(AgentContainer container, String name, Runnable init) {
        this.container = container;
        this.name = name;
        this.address = new Address(container.getContainerName(), name);
        thread = new Thread(() -> run(init), name);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(Runnable init) {
        runLogged(init);
        while (!stopped) {
            try {
                runLogged(events.take());
            } catch (InterruptedException ex) {
                break;
            }
        }
        runLogged(this::finish);
        List<TopicsService.Shell> open;
        synchronized (shells) {
            open = new ArrayList<TopicsService.Shell>(shells);
        }
        for (TopicsService.Shell shell : open) {
            shell.dispose();
        }
        container.entityFinished(this);
    }

    private void runLogged(Runnable task) {
        try {
            task.run();
        } catch (Throwable ex) {
            Logger.logSevere(name + ": " + ExceptionPrinter.toStringWithStackTrace(ex));
        }
    }

    void addShell(TopicsService.Shell shell) {
        synchronized (shells) {
            shells.add(shell);
        }
    }

    /** Waits a while for the entity's thread to end, unless called on that thread. */
    void awaitEnd() {
        if (Thread.currentThread() != thread) {
            try {
                thread.join(END_WAIT_MS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Called once on the entity's thread when it ends. Exceptions are logged. */
    protected void finish() {
    }

    /** Ends the queue loop after the running task; queued tasks are dropped, then finish runs. */
    public void stop() {
        stopped = true;
        events.add(() -> { });
    }

    /** Queues the task on the entity's thread (FIFO); dropped once the entity stops. */
    @Override
    public void addEvent(Runnable e) {
        if (!stopped) {
            events.add(e);
        }
    }

    @Override
    public TimerTask scheduleEvent(Runnable e, long delayMs) {
        TimerTask task = toQueue(e);
        AgentContainer.TIMER.schedule(task, delayMs);
        return task;
    }

    /** Queues the task through addEvent after delayMs and then every periodMs, until the result is cancelled. */
    public TimerTask scheduleEvent(Runnable e, long delayMs, long periodMs) {
        TimerTask task = toQueue(e);
        AgentContainer.TIMER.schedule(task, delayMs, periodMs);
        return task;
    }

    private TimerTask toQueue(final Runnable e) {
        return new TimerTask() {
            @Override
            public void run() {
                addEvent(e);
            }
        };
    }

    /** Returns a new topics shell owned by the caller. */
    @Override
    public TopicsService.Shell getTopicsShell() {
        return (TopicsService.Shell) container.getServiceManager().getService(this, "topics");
    }

    @Override
    public AgentContainer getContainer() {
        return container;
    }

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }
}
