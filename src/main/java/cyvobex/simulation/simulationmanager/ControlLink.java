package cyvobex.simulation.simulationmanager;

import aglobe.service.topics.TopicsService;

/**
 * Link of an entity behaviour back to its entity: it sends topics through the DES server running the behaviour.
 */
public final class ControlLink {

    private final TopicsService.Shell topicsShell;

    /**
     * @param topicsShell topics shell of the DES server running the behaviour
     */
    public ControlLink(TopicsService.Shell topicsShell) {
        this.topicsShell = topicsShell;
    }

    /**
     * Sends a topic, for example to a topic the entity's own agents listen on.
     * @param topic name of the topic
     * @param content content of the topic
     */
    public void sendTopic(String topic, Object content) {
        topicsShell.sendTopic(topic, content);
    }
}
