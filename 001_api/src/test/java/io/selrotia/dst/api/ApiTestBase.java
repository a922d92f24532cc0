/*
 * Starts the whole application on a random port for integration tests and gives subclasses shared
 * helpers. Before each test it waits for every Kafka listener to own its partition, and the first
 * test also pauses once so the application's own consumers have moved past earlier records.
 * Helpers build fresh authorities and registered stations with random ids, so tests can share one
 * database without clashing. Other helpers open a test consumer at the end of a topic, read one
 * record from it, send a record and wait for the broker's acknowledgement, or post a multipart
 * upload to the live server.
 */
package io.selrotia.dst.api;

import io.minio.MinioClient;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.repository.AuthorityRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.api.RegisterDTO;
import io.selrotia.dst.commons.service.PublicService;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.ContainerTestUtils;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The API as it runs, over H2, an embedded Kafka broker and a mocked S3 client.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ActiveProfiles("test")
@EmbeddedKafka(partitions = 1, topics = {"dst.icao.check", "dst.icao.response", "dst.signature.request",
        "dst.signature.response", "dst.fingerprint.request", "dst.fingerprint.response", "dst.printout.request",
        "dst.heartbeat", "dst.myphoto.request"})
public abstract class ApiTestBase {

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected EmbeddedKafkaBroker broker;
    @Autowired
    protected KafkaTemplate<String, Object> kafkaTemplate;
    @Autowired
    protected AuthorityRepository authorityRepository;
    @Autowired
    protected PublicService publicService;
    @Autowired
    private KafkaListenerEndpointRegistry registry;
    // Replaces the S3 client bean: its calls do nothing unless a test stubs them, and tests verify
    // uploads against it.
    @MockBean
    protected MinioClient minioClient;

    // Static in the base class, so the one-off pause is paid once per JVM for all subclasses, not
    // once per test or per class.
    private static boolean settled;

    @BeforeEach
    void waitForListeners() throws InterruptedException {
        // Blocks until each container reports its assigned partition; a record sent before that
        // could fall behind the seek to the end and never be read by the application.
        for (MessageListenerContainer container : registry.getListenerContainers()) {
            ContainerTestUtils.waitForAssignment(container, 1);
        }
        if (!settled) {
            // ApiConsumer seeks its partitions to the end after the first poll that follows the assignment (5 s)
            Thread.sleep(6000);
            settled = true;
        }
    }

    protected Authority authority() {
        Authority authority = new Authority();
        // Eight characters of a random UUID give the id, e.g. 3f2a9c1e, with code C-3f2a9c1e and a
        // name ending in it, so each call yields a distinct authority in the shared database.
        authority.setId(UUID.randomUUID().toString().substring(0, 8));
        authority.setCode("C-" + authority.getId());
        authority.setName("Τμήμα " + authority.getId());
        return authorityRepository.save(authority);
    }

    protected AuthDTO station() {
        RegisterDTO dto = new RegisterDTO();
        // Each call creates its own authority and a random alias, so the station pair is unique;
        // the returned AuthDTO carries the authority id, alias and key that tests put into paths
        // and the X-API-KEY header.
        dto.setAuthorityId(authority().getId());
        dto.setAlias("station-" + UUID.randomUUID());
        return publicService.register(dto);
    }

    /**
     * A consumer placed at the end of the topic, so it reads what is sent from now on.
     */
    protected Consumer<String, String> consumer(String topic) {
        // A fresh group id per consumer keeps offsets committed by other tests from applying, and
        // auto-commit is turned off.
        Map<String, Object> props = KafkaTestUtils.consumerProps("test-" + UUID.randomUUID(), "false", broker);
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(props, new StringDeserializer(),
                new StringDeserializer()).createConsumer();
        broker.consumeFromAnEmbeddedTopic(consumer, true, topic);
        // Kafka resolves seekToEnd lazily; asking each partition's position on the next line fixes
        // the end offset now, before the test triggers its send, instead of at the first poll,
        // which could jump past the expected record.
        consumer.seekToEnd(consumer.assignment());
        consumer.assignment().forEach(consumer::position);
        return consumer;
    }

    /**
     * A multipart upload to the running server: the controller reads the multipart request itself.
     */
    protected ResponseEntity<String> upload(String path, String key, String part, String filename, byte[] content) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a filename; without one the part's Content-Disposition
        // carries none and the server sees a plain field instead of a file, and the extension of
        // this name is what the upload tests vary.
        body.add(part, new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return filename;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("X-API-KEY", key);
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    protected ConsumerRecord<String, String> next(Consumer<String, String> consumer, String topic) {
        // Polls for up to 20 seconds and fails the test if no record for the topic arrives in that
        // time.
        return KafkaTestUtils.getSingleRecord(consumer, topic, Duration.ofSeconds(20).toMillis());
    }

    protected void send(String topic, Object message) throws Exception {
        // Every record uses the fixed key "key"; get() blocks until the broker acknowledges, so a
        // later await starts only after the record is stored, and a send failure surfaces as an
        // exception in the test.
        kafkaTemplate.send(new ProducerRecord<>(topic, "key", message)).get();
    }
}
