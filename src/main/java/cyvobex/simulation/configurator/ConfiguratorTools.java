package cyvobex.simulation.configurator;

import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_FILES_REQUEST;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_OBJECTS_REQUEST;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_REPLY_PREFIX;

import aglobe.container.transport.Address;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;
import aglobe.service.topics.TopicsShellProvider;
import aglobe.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asks the ConfiguratorAgent for the files and objects of the configuration (paths relative to the configuration
 * file). The calls block until the answer comes; a file or object that cannot be loaded is left out of the result.
 */
public final class ConfiguratorTools {

    /**
     * How long to wait for the answer of the configurator (ms).
     */
    private static final long REPLY_TIMEOUT = 30000;
    /**
     * Makes the reply topics of this platform unique.
     */
    private static final AtomicLong requestCounter = new AtomicLong();

    /**
     * Only static methods; no instances.
     */
    private ConfiguratorTools() {
    }

    /**
     * Gets one configuration object.
     *
     * @param p Provider of the topics shell used for the request.
     * @param filePath Path of the XML file.
     * @param className Class the file is unmarshalled into.
     * @return the object, or null if it cannot be loaded
     */
    public static Object getConfObject(TopicsShellProvider p, String filePath, String className) {
        LinkedHashMap<String, String> request = new LinkedHashMap<String, String>();
        request.put(filePath, className);
        // Null when the object is left out of the reply or no reply came.
        return getConfObjects(p, request).get(filePath);
    }

    /**
     * Gets configuration files.
     *
     * @param p Provider of the topics shell used for the request.
     * @param paths Paths of the files.
     * @return re-readable streams of the files by path; a file that cannot be read is left out
     */
    @SuppressWarnings("unchecked")
    public static Map<String, InputStream> getConfFiles(TopicsShellProvider p, Set<String> paths) {
        LinkedHashMap<String, InputStream> result = new LinkedHashMap<String, InputStream>();
        // The set is copied into an ArrayList because the request content must be Serializable.
        Map<String, byte[]> reply = (Map<String, byte[]>) request(p, TOPIC_CONFIGURATION_FILES_REQUEST,
                new ArrayList<String>(paths));
        if (reply != null) {
            for (Map.Entry<String, byte[]> file : reply.entrySet()) {
                // Each file gets its own ByteArrayInputStream over the received bytes.
                result.put(file.getKey(), new ByteArrayInputStream(file.getValue()));
            }
        }
        return result;
    }

    /**
     * Gets configuration objects, each unmarshalled from its XML file into the class named.
     *
     * @param p Provider of the topics shell used for the request.
     * @param pathToClassName Class names by paths of the files.
     * @return the objects by path; an object that cannot be loaded is left out
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getConfObjects(TopicsShellProvider p, Map<String, String> pathToClassName) {
        Map<String, Object> reply = (Map<String, Object>) request(p, TOPIC_CONFIGURATION_OBJECTS_REQUEST,
                new LinkedHashMap<String, String>(pathToClassName));
        // An empty map rather than null, so callers can look up paths directly.
        return (reply == null) ? new LinkedHashMap<String, Object>() : reply;
    }

    /**
     * Sends the request through a fresh shell of the provider and waits for the answer on a reply topic of its own.
     * The answer is taken on the sender's thread, so the caller's own thread may wait here.
     *
     * @return the answer, or null if there is none
     */
    private static Object request(TopicsShellProvider p, String topic, Serializable content) {
        // Capacity one: only the first answer is kept; offer drops any further one without
        // blocking the delivering thread.
        final ArrayBlockingQueue<Object> reply = new ArrayBlockingQueue<Object>(1);
        // The platform address id makes the topic unique across platforms, and the counter makes
        // it unique across calls on this platform; the seventh request gives the prefix, the id,
        // "_7".
        String replyTopic = TOPIC_CONFIGURATION_REPLY_PREFIX + Address.getLocalPlatformAddress().getAddressId()
                + "_" + requestCounter.incrementAndGet();
        TopicsService.Shell shell = p.getTopicsShell();
        try {
            // Subscribed before the request is sent, so an answer cannot arrive before its handler
            // exists.
            shell.subscribeHandlerSync(replyTopic, new TopicsHandler() {

                public void handleIncomingTopic(String topic, Object content, String reason) {
                    reply.offer(content);
                }

                public void addEvent(Runnable e) {
                    // Run at once on the delivering thread rather than queued, because the thread
                    // that would drain a queue may be the one blocked in poll below.
                    e.run();
                }
            });
            // False means the request was not delivered, so nothing is waited for.
            if (!shell.sendTopic(topic, content, replyTopic)) {
                Logger.logSevere("No configurator answers " + topic);
                return null;
            }
            // Waits at most REPLY_TIMEOUT, 30 s; null means the time ran out.
            Object answer = reply.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            if (answer == null) {
                Logger.logSevere("No answer of the configurator to " + topic);
            }
            return answer;
        } catch (InterruptedException ex) {
            Logger.logSevere("Interrupted while waiting for the configurator: " + ex);
            // The interrupt flag is set again so the caller still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Disposed on every path, including timeout and interruption, so the reply topic
            // subscription does not outlive the call.
            shell.dispose();
        }
    }
}
