/*
 * Consumes batches of response messages from four fixed Kafka topics: ICAO photo check, signature,
 * fingerprint and heartbeat replies. Each batch's payload list goes to the matching
 * IntegrationService method. As a ConsumerSeekAware bean, the class keeps the seek callback the
 * container registers for the current consumer thread. Whenever partitions are assigned, it moves
 * every assigned partition to its end, so only records published after assignment are read. The
 * class also implements the seek callback interface itself: its seek and seekToEnd overrides only
 * log, and its other seek methods and onIdleContainer do nothing.
 */
package io.selrotia.dst.api.service;

import io.selrotia.dst.commons.context.TopicContext;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.kafka.listener.ConsumerSeekAware;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class ApiConsumer implements TopicContext, ConsumerSeekAware, ConsumerSeekAware.ConsumerSeekCallback {
    private static final Logger log = LogManager.getLogger(ApiConsumer.class);

    private final IntegrationService integrationService;
    /**
     * Holds one callback per consumer thread. registerSeekCallback stores it for the thread that
     * calls it, and onPartitionsAssigned reads it back on that same thread.
     */
    private final ThreadLocal<ConsumerSeekCallback> seekCallBack = new ThreadLocal<>();

    @Override
    public void registerSeekCallback(final ConsumerSeekCallback consumerSeekCallback) {
        seekCallBack.set(consumerSeekCallback);
    }

    @Override
    public void onPartitionsAssigned(Map<TopicPartition, Long> assignments,
                                     ConsumerSeekCallback callback) {
        // Uses the stored thread-local callback rather than the callback argument, so
        // registerSeekCallback must already have run on this thread or get() returns null. For
        // example, with partitions 0 and 1 of a topic assigned, both jump to their latest offset
        // and any backlog on them is skipped. The offset values in the assignments map play no
        // part.
        assignments.forEach((topicPartition, offset) -> {
            seekCallBack.get().seekToEnd(topicPartition.topic(), topicPartition.partition());
        });
    }

    @Override
    public void onIdleContainer(Map<TopicPartition, Long> map, ConsumerSeekCallback consumerSeekCallback) {

    }

    @Override
    public void seek(String topic, int partition, long offset) {
        log.info("seekToEnd is hit for topic= " + topic + " and partition=" + partition + " and offset =" + offset);
    }

    @Override
    public void seekToBeginning(String topic, int partition) {

    }

    @Override
    public void seekToEnd(String topic, int partition) {
        log.info("seekToEnd is hit for topic= " + topic + " and partition=" + partition);

    }

    @Override
    public void seekRelative(String topic, int partition, long offset, boolean toCurrent) {

    }

    @Override
    public void seekToTimestamp(String topic, int partition, long timestamp) {

    }

    @Override
    public void seekToTimestamp(Collection<TopicPartition> topicPartitions, long timestamp) {

    }

    /**
     * Receives a batch. The payload list and the per-record header lists run parallel, one entry
     * per record, but only the payload list is passed on. The container id is the configured
     * client id plus a per-topic suffix, which gives each of the four listeners a distinct id.
     */
    @KafkaListener(id = "${spring.kafka.consumer.client-id}.icao.response",
            topics = "dst.icao.response",
            containerFactory = "defaultListenerContainerFactory")
    public void icaoResponse(
            @Payload List<String> messages,
            @Header(KafkaHeaders.RECEIVED_MESSAGE_KEY) List<String> keys,
            @Header(KafkaHeaders.RECEIVED_PARTITION_ID) List<Integer> partitions,
            @Header(KafkaHeaders.RECEIVED_TOPIC) String topic,
            @Header(KafkaHeaders.RECEIVED_TIMESTAMP) long ts,
            @Header(KafkaHeaders.OFFSET) List<Long> offsets) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        integrationService.updatePhotoChecks(messages);
    }

    @KafkaListener(id = "${spring.kafka.consumer.client-id}.signature.response",
            topics = "dst.signature.response",
            containerFactory = "defaultListenerContainerFactory")
    public void signatureResponse(
            @Payload List<String> messages,
            @Header(KafkaHeaders.RECEIVED_MESSAGE_KEY) List<String> keys,
            @Header(KafkaHeaders.RECEIVED_PARTITION_ID) List<Integer> partitions,
            @Header(KafkaHeaders.RECEIVED_TOPIC) String topic,
            @Header(KafkaHeaders.RECEIVED_TIMESTAMP) long ts,
            @Header(KafkaHeaders.OFFSET) List<Long> offsets) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        // Signature replies are passed to updateSignature as the raw string payloads of the batch.
        integrationService.updateSignature(messages);
    }

    @KafkaListener(id = "${spring.kafka.consumer.client-id}.fingerprint.response",
            topics = "dst.fingerprint.response",
            containerFactory = "defaultListenerContainerFactory")
    public void fingerprintResponse(@Payload List<String> messages,
                                    @Header(KafkaHeaders.RECEIVED_MESSAGE_KEY) List<String> keys,
                                    @Header(KafkaHeaders.RECEIVED_PARTITION_ID) List<Integer> partitions,
                                    @Header(KafkaHeaders.RECEIVED_TOPIC) String topic,
                                    @Header(KafkaHeaders.RECEIVED_TIMESTAMP) long ts,
                                    @Header(KafkaHeaders.OFFSET) List<Long> offsets) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        // Fingerprint replies follow the same path and are forwarded whole to updateFingerprint.
        integrationService.updateFingerprint(messages);

    }

    @KafkaListener(id = "${spring.kafka.consumer.client-id}.heartbeat",
            topics = "dst.heartbeat",
            containerFactory = "defaultListenerContainerFactory")
    public void heartbeat(@Payload List<String> messages,
                          @Header(KafkaHeaders.RECEIVED_MESSAGE_KEY) List<String> keys,
                          @Header(KafkaHeaders.RECEIVED_PARTITION_ID) List<Integer> partitions,
                          @Header(KafkaHeaders.RECEIVED_TOPIC) String topic,
                          @Header(KafkaHeaders.RECEIVED_TIMESTAMP) long ts,
                          @Header(KafkaHeaders.OFFSET) List<Long> offsets) {

        log.info("Topic {}:: message count -> {}", topic, messages.size());
        // Heartbeat batches use the same container factory and are forwarded unchanged to
        // IntegrationService.heartbeat.
        integrationService.heartbeat(messages);
    }

    /**
     * IntegrationService arrives through constructor injection and is the only collaborator the
     * listeners call.
     */
    public ApiConsumer(IntegrationService integrationService) {
        this.integrationService = integrationService;


    }
}
