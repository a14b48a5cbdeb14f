package cyvobex.simulation.utils.dataupdates;

import aglobe.container.EventReceiver;
import aglobe.platform.Platform;
import aglobe.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A common ancestor for subscribing to topics with opened shells.
 */
public abstract class AbstractTopicsShellSubscriber implements EventReceiver
{
    private boolean DEBUG = false;

    /** States whether some operation (subscription, unsubscription) is in progress. */
    protected Operation operationType = Operation.NO_OP;

    /**
     * Pending listeners in arrival order. Each listener appears at most once, and a null entry
     * stands for unsubscribe all.
     */
    protected LinkedList<DataUpdatesListener> actionQueue = new LinkedList<DataUpdatesListener>();
    /**
     * Holds the action for each queued listener. Only the latest request per listener is kept.
     */
    protected HashMap<DataUpdatesListener, SubscribtionAction> actionsForListeners =
        new HashMap<DataUpdatesListener, SubscribtionAction>();

    /**
     * Set when an action starts and cleared only in processNextAction once the queue is empty.
     * Every *Impl must therefore lead to a processNextAction call, or queued actions never run.
     */
    private boolean processingAction = false;

    protected static final ReentrantLock creationLock = new ReentrantLock();

    protected String currentlySubscribedVia = null;

    /**
     * Simply adds the event to systemExecutor, making sure that only systemExecutor operates on our internal structures.
     */
    @Override
    public void addEvent(Runnable e)
    {
        // addAction and unsubscribeAllAction also post to systemExecutor, so the queue, the map
        // and the flag are only touched there.
        Platform.systemExecutor.execute(e);
    }

    /**
     * Removes all occurrences of the listener from the listeners' queue.<br>
     * This method should be only called if the listener is about to be placed into the queue with a different action.
     * @param listener listener to be removed from the listeners' queue
     */
    private void removeListenerFromQueue(DataUpdatesListener listener)
    {
        // Listeners are compared by identity, not by equals.
        Iterator<DataUpdatesListener> iter = actionQueue.iterator();
        while (iter.hasNext())
        {
            if (listener == iter.next())
                iter.remove();
        }
    }

    /**
     * Performs the action for the listener right away, or queues it if another action is being processed.
     * Method executes on systemExecutor.
     * @param listener listener to act on
     * @param action action to be taken
     */
    protected final void addAction(final DataUpdatesListener listener, final SubscribtionAction action)
    {
        // must wait for the other actions to finish, to keep the invariants
        Platform.systemExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (DEBUG)
                    System.out.println("ATS(" + getClass().getSimpleName() + "): add action " + processingAction
                        + ", queue: " + actionQueue.size());
                // An idle subscriber with a non-empty queue breaks the invariant kept here, so it
                // is only logged and the new action still runs.
                if (!processingAction && !actionQueue.isEmpty())
                    Logger.logSevere("action queue not empty and not processing any action");
                if (!processingAction)
                {
                    if (DEBUG)
                        System.out.println("ATS(" + getClass().getSimpleName()
                            + "): add action processingAction set to true");
                    processingAction = true;
                    switch (action)
                    {
                        case SUBSCRIBE:
                            subscribeImpl(listener);
                            break;
                        case SUBSCRIBE_VISIO:
                            subscribeVisioImpl(listener);
                            break;
                        case UNSUBSCRIBE:
                            unsubscribeImpl(listener);
                            break;
                        default:
                            Logger.logSevere("wrong action: " + action);
                            break;
                    }
                }
                else
                {
                    // remove the listener from the queue in any case
                    removeListenerFromQueue(listener);
                    // A newer request replaces the listener's queued one and moves it to the back
                    // of the queue.
                    actionQueue.add(listener);
                    actionsForListeners.put(listener, action);
                }

            }
        });
    }

    /**
     * Completely clears the queue and adds a single null item to the beginning of queue to indicate the operation.
     * Method executes on ATS systemExecutor.
     */
    protected final void unsubscribeAllAction()
    {
        // must wait for the other actions to finish, to keep the invariants
        Platform.systemExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!processingAction && !actionQueue.isEmpty())
                    Logger.logSevere("action queue not empty and not processing any action");
                if (!processingAction)
                {
                    if (DEBUG)
                        System.out.println("ATS(" + getClass().getSimpleName()
                            + "): unsubscribe all processingAction set to true");
                    processingAction = true;
                    unsubscribeAllImpl();
                }
                else
                {
                    // Unsubscribe all supersedes every pending action. Actions added later queue
                    // behind the null marker and run after it.
                    actionQueue.clear();
                    actionsForListeners.clear();
                    actionQueue.add(null);
                }
            }
        });
    }

    protected final void processNextAction()
    {
        if (DEBUG)
            System.out.println("ATS(" + getClass().getSimpleName() + "): process next action ");
        if (actionQueue.isEmpty())
        {
            if (DEBUG)
                System.out.println("ATS(" + getClass().getSimpleName() + "): next action processingAction set to false");
            processingAction = false;
            return;
        }

        DataUpdatesListener listener = actionQueue.pollFirst();
        // A null entry has no map entry and means unsubscribe all.
        SubscribtionAction action = SubscribtionAction.UNSUBSCRIBE_ALL;
        if (listener != null)
        {
            action = actionsForListeners.get(listener);
            actionsForListeners.remove(listener);
        }
        if (DEBUG)
            System.out.println("ATS(" + getClass().getSimpleName() + "): next action processingAction set to true");
        processingAction = true;

        switch (action)
        {
            case SUBSCRIBE:
                subscribeImpl(listener);
                break;
            case SUBSCRIBE_VISIO:
                subscribeVisioImpl(listener);
                break;
            case UNSUBSCRIBE:
                unsubscribeImpl(listener);
                break;
            case UNSUBSCRIBE_ALL:
                unsubscribeAllImpl();
                break;
            default:
                Logger.logSevere("wrong action: " + action);
                break;
        }
    }

    protected abstract void subscribeImpl(DataUpdatesListener listener);

    protected abstract void subscribeVisioImpl(DataUpdatesListener listener);

    protected abstract void unsubscribeImpl(DataUpdatesListener listener);

    protected abstract void unsubscribeAllImpl();

    public static enum Operation
    {
        NO_OP, VISIO_ONLY_OP, FULL_OP;

        public boolean isInProgress()
        {
            // Only VISIO_ONLY_OP and FULL_OP count as in progress.
            return this == Operation.VISIO_ONLY_OP || this == Operation.FULL_OP ? true : false;
        }
    }

    public static enum SubscribtionAction
    {
        SUBSCRIBE, SUBSCRIBE_VISIO, UNSUBSCRIBE, UNSUBSCRIBE_ALL;
    }

}
