/*
 * Integration tests build on this base, which boots the whole application under the "test" profile
 * with an embedded single-partition broker holding the three listed topics. The S3 client and the
 * task scheduler are replaced by Mockito mocks. Before every test it waits until each listener
 * container owns its partition. The first test in the JVM also waits a further fixed pause.
 * Subclasses publish through kafkaTemplate and read replies with consumer() and then next(). The
 * consumer must be opened before the request is sent, because it starts at the end of the topic.
 */
package io.selrotia.dst.central;

import io.minio.MinioClient;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.test.context.ActiveProfiles;

/**
 * The central service as it runs, over H2, an embedded Kafka broker and a mocked S3 client; the
 * scheduler is a mock, so the tests run the scheduled tasks themselves.
 */
@SpringBootTest
@ActiveProfiles("test")
@EmbeddedKafka(partitions = 1, topics = {"dst.icao.check", "dst.icao.response", "dst.printout.request"})
public abstract class CentralTestBase {

    // Source of the bootstrap address that consumer() passes into the test consumer's properties.
    @Autowired
    protected EmbeddedKafkaBroker broker;
    @Autowired
    protected KafkaTemplate<String, Object> kafkaTemplate;
    @Autowired
    private KafkaListenerEndpointRegistry registry;
    // Subclasses stub listObjects and downloadObject on this mock and verify removeObject and
    // putObject. Spring resets @MockBean mocks after each test, so stubs and recorded calls do not
    // carry over between tests.
    @MockBean
    protected MinioClient minioClient;
    @MockBean
    private TaskScheduler taskScheduler;

    // The field is static, so every subclass shares it. The six-second pause is paid once per JVM,
    // not once per test or per class.
    private static boolean settled;

    @BeforeEach
    void waitForListeners() throws InterruptedException {
        // A count of 1 matches partitions = 1, so each container must own its single partition
        // before a test may publish.
        for (MessageListenerContainer container : registry.getListenerContainers()) {
            ContainerTestUtils.waitForAssignment(container, 1);
        }
        if (!settled) {
            // the listeners resolve their positions after the assignment
            Thread.sleep(6000);
            settled = true;
        }
    }

    // A random group id gives every consumer its own offsets, and auto-commit is off. seekToEnd is
    // lazy, so calling position() forces the seek to happen now. Records sent after this call are
    // read; older ones left by earlier tests are skipped.
    protected Consumer<String, String> consumer(String topic) {
        Map<String, Object> props = KafkaTestUtils.consumerProps("test-" + UUID.randomUUID(), "false", broker);
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(),
                new StringDeserializer()).createConsumer();
        broker.consumeFromAnEmbeddedTopic(consumer, true, topic);
        consumer.seekToEnd(consumer.assignment());
        consumer.assignment().forEach(consumer::position);
        return consumer;
    }

    // Blocks for up to 20,000 ms waiting for a record on the topic. Tests that expect several
    // replies call this once for each reply, on the same consumer.
    protected ConsumerRecord<String, String> next(Consumer<String, String> consumer, String topic) {
        return KafkaTestUtils.getSingleRecord(consumer, topic, Duration.ofSeconds(20).toMillis());
    }
}
