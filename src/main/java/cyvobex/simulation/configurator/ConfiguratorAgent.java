package cyvobex.simulation.configurator;

import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_COMPLETED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_FILES_REQUEST;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_OBJECTS_REQUEST;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_CONFIGURATION_PROCESSED_ASYNC;
import static cyvobex.simulation.global.ServerServerTopicConstants.TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC;

import aglobe.container.agent.Agent;
import aglobe.ontology.AgentInfo;
import aglobe.ontology.Message;
import aglobe.service.topics.TopicsHandler;
import aglobe.service.topics.TopicsService;

import cyvobex.simulation.ontology.Configuration;
import cyvobex.simulation.ontology.ObjectFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

/**
 * Configurator agent loads the configuration file named by the container property <code>configuration</code> and
 * serves it: the configuration to its subscribers (the time manager), and the files and objects of the configuration
 * (paths relative to the configuration file's folder) to ConfiguratorTools.
 */
public final class ConfiguratorAgent extends Agent {

    private static final long serialVersionUID = 15L;
    /**
     * Topics service.
     */
    private TopicsService.Shell topicsShell;
    /**
     * The loaded configuration.
     */
    private Configuration configuration;
    /**
     * Folder of the configuration file; the files and objects are resolved against it.
     */
    private Path configurationFolder;

    /**
     * Loads the configuration and subscribes the request topics. Without the topics service, the property or a
     * readable configuration the agent stops.
     */
    public void init(AgentInfo ai, int initState) {
        setThreadPersistence(true);

        topicsShell = (TopicsService.Shell) getContainer().getServiceManager().getService(this, "topics");
        if (topicsShell == null) {
            logSevere("Agent can run only on the topics enabled conatiner.");
            stop();
            return;
        }
        String path = getContainer().getProperty("configuration");
        if (path == null) {
            logSevere("No configuration file given (container property configuration).");
            stop();
            return;
        }
        // Made absolute so that a bare file name still has a parent folder to resolve the files
        // and objects against.
        File file = new File(path).getAbsoluteFile();
        configurationFolder = file.getParentFile().toPath();
        try {
            // Both object factories are given so that the world dimension elements inside the
            // configuration can be unmarshalled too.
            JAXBContext context = JAXBContext.newInstance(ObjectFactory.class,
                    cyvobex.simulation.ontology.worlddimensions.ObjectFactory.class);
            // Unmarshalling with the declared type gives a Configuration whatever the name of the
            // root element is.
            configuration = context.createUnmarshaller().unmarshal(new StreamSource(file), Configuration.class)
                    .getValue();
        } catch (JAXBException ex) {
            logSevere("Cannot load configuration " + file + ": " + ex);
            stop();
            return;
        }

        // Boolean.TRUE subscribes (the configuration is sent to the reply topic in the reason), Boolean.FALSE is
        // the farewell of the subscriber.
        topicsShell.subscribeHandlerAsync(TOPIC_SUBSCRIBE_CONFIGURATION_ASYNC, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Only Boolean.TRUE gets an answer; the farewell and any other content are
                // ignored.
                if (Boolean.TRUE.equals(content)) {
                    topicsShell.sendTopic(reason, configuration);
                }
            }

            public void addEvent(Runnable e) {
                ConfiguratorAgent.this.addEvent(e);
            }
        });

        topicsShell.subscribeHandlerAsync(TOPIC_CONFIGURATION_PROCESSED_ASYNC, new TopicsHandler() {

            public void handleIncomingTopic(String topic, Object content, String reason) {
                // Any message on the processed topic, whatever its content, makes the agent
                // announce completion with null content.
                topicsShell.sendTopic(TOPIC_CONFIGURATION_COMPLETED_ASYNC, null);
            }

            public void addEvent(Runnable e) {
                ConfiguratorAgent.this.addEvent(e);
            }
        });

        topicsShell.subscribeHandlerAsync(TOPIC_CONFIGURATION_FILES_REQUEST, new TopicsHandler() {

            @SuppressWarnings("unchecked")
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // The reply goes to the topic named in the reason. The content is expected to be a
                // collection of paths; ConfiguratorTools sends an ArrayList.
                topicsShell.sendTopic(reason, loadFiles((Collection<String>) content));
            }

            public void addEvent(Runnable e) {
                ConfiguratorAgent.this.addEvent(e);
            }
        });

        topicsShell.subscribeHandlerAsync(TOPIC_CONFIGURATION_OBJECTS_REQUEST, new TopicsHandler() {

            @SuppressWarnings("unchecked")
            public void handleIncomingTopic(String topic, Object content, String reason) {
                // The content is expected to map paths to class names; ConfiguratorTools sends a
                // LinkedHashMap.
                topicsShell.sendTopic(reason, loadObjects((Map<String, String>) content));
            }

            public void addEvent(Runnable e) {
                ConfiguratorAgent.this.addEvent(e);
            }
        });
    }

    /**
     * Reads the files; one that cannot be read is left out.
     *
     * @param paths Paths of the files, relative to the configuration file's folder.
     * @return contents of the files by path
     */
    private LinkedHashMap<String, byte[]> loadFiles(Collection<String> paths) {
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        for (String path : paths) {
            try {
                // Any failure, such as a missing file, drops only this path, and the other files
                // are still read. The insertion order of the result follows the request.
                files.put(path, Files.readAllBytes(configurationFolder.resolve(path)));
            } catch (Exception ex) {
                logSevere("Cannot read configuration file " + path + ": " + ex);
            }
        }
        return files;
    }

    /**
     * Unmarshals the objects, each into its class; one that cannot be loaded is left out.
     *
     * @param pathToClassName Class names by paths of the XML files, relative to the configuration file's folder.
     * @return the objects by path
     */
    private LinkedHashMap<String, Object> loadObjects(Map<String, String> pathToClassName) {
        LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, String> item : pathToClassName.entrySet()) {
            try {
                // The class is loaded through the agent's class loader, and each object gets its
                // own JAXBContext for that class.
                Class<?> c = getClassLoader().loadClass(item.getValue());
                objects.put(item.getKey(), JAXBContext.newInstance(c).createUnmarshaller()
                        .unmarshal(new StreamSource(configurationFolder.resolve(item.getKey()).toFile()), c)
                        .getValue());
            } catch (Exception ex) {
                logSevere("Cannot load configuration object " + item.getKey() + " as " + item.getValue() + ": " + ex);
            }
        }
        return objects;
    }

    protected void finish() {
        // The shell is null when init stopped before getting the topics service.
        if (topicsShell != null) {
            topicsShell.dispose();
            topicsShell = null;
        }
    }

    public void handleIncomingMessage(Message m) {
        // All communication uses topics, so direct messages are only released.
        m.release();
    }
}
