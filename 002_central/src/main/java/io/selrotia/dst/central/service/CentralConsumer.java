/*
 * Kafka batch listeners for the central program. Each listener receives one batch of text messages
 * from a single topic, logs the topic and the batch size, and hands the whole list to a service.
 * Both listeners run in containers built by defaultListenerContainerFactory, which delivers
 * records in batches. The two services arrive through the constructor and are shared by both
 * listeners.
 */
package io.selrotia.dst.central.service;

import io.selrotia.dst.commons.context.TopicContext;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class CentralConsumer implements TopicContext {
    private static final Logger log = LogManager.getLogger(CentralConsumer.class);

    private final ICAOService icaoService;
    private final PrintoutService printoutService;

    /**
     * The listener id joins the configured client id with a suffix. The topic equals what
     * TopicContext's topic("icao.check") builds by prefixing "dst.".
     */
    @KafkaListener(id = "${spring.kafka.consumer.client-id}.icao.check",
            topics = "dst.icao.check",
            containerFactory = "defaultListenerContainerFactory")
    public void icaoCheck(@Payload List<String> messages,
                          @Header(KafkaHeaders.RECEIVED_TOPIC) String topic) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        icaoService.check(messages);
    }

    /**
     * This is the same pattern as the ICAO listener; the topic matches topic("printout.request"),
     * and the batch goes to the printout service unchanged.
     */
    @KafkaListener(id = "${spring.kafka.consumer.client-id}.printout.request",
            topics = "dst.printout.request",
            containerFactory = "defaultListenerContainerFactory")
    public void printoutRequest(@Payload List<String> messages,
                                @Header(KafkaHeaders.RECEIVED_TOPIC) String topic) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        printoutService.createPrintout(messages);
    }

    /**
     * Spring passes both services when it creates the bean, so neither field can be reassigned
     * later.
     */
    public CentralConsumer(ICAOService icaoService, PrintoutService printoutService) {
        this.icaoService = icaoService;
        this.printoutService = printoutService;
    }
}
