package io.selrotia.dst.commons.context;

/**
 * Names of the Kafka topics the programs and the stations exchange.
 */
public interface TopicContext {

    default String topic(String name) {
        return "dst." + name;
    }
}
