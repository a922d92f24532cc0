/*
 * Covers station heartbeats and the my-photo request. Heartbeats published on the heartbeat topic
 * become one row per station, whose delay comes from the message timestamp and whose version is
 * replaced by later beats. A batch with an unknown station still stores the others. The consumer's
 * seek to partition ends is checked directly with a mocked callback, and a my-photo request must
 * reach its topic keyed by protocol and transaction ids.
 */
package io.selrotia.dst.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.gson.Gson;

import io.selrotia.dst.api.service.ApiConsumer;
import io.selrotia.dst.api.service.IntegrationService;
import io.selrotia.dst.commons.domain.entity.Station;
import io.selrotia.dst.commons.domain.repository.HeartbeatRepository;
import io.selrotia.dst.commons.domain.repository.StationRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.kafka.HeartbeatDTO;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.kafka.listener.ConsumerSeekAware.ConsumerSeekCallback;

class HeartbeatTest extends ApiTestBase {

    @Autowired
    private HeartbeatRepository heartbeatRepository;
    @Autowired
    private StationRepository stationRepository;
    @Autowired
    private IntegrationService integrationService;
    @Autowired
    private ApiConsumer apiConsumer;

    private HeartbeatDTO heartbeat(AuthDTO station, String alias, long age, String version) {
        HeartbeatDTO dto = new HeartbeatDTO();
        dto.setAuthorityId(station.getAuthorityId());
        dto.setAlias(alias);
        // Age is subtracted from the current time: age 5000 gives a timestamp five seconds old and
        // a stored delay of at least 5000 ms.
        dto.setTimestamp(System.currentTimeMillis() - age);
        dto.setVersion(version);
        return dto;
    }

    private Station stationOf(AuthDTO dto) {
        // Finds the station row for the registered authority and alias; orElseThrow fails the test
        // if it does not exist.
        return stationRepository.findByAuthorityAndAlias(authorityRepository.findById(dto.getAuthorityId()).orElseThrow(), dto.getAlias()).orElseThrow();
    }

    @Test
    void heartbeatCreatesThenUpdatesTheStationRow() throws Exception {
        AuthDTO station = station();
        send("dst.heartbeat", heartbeat(station, station.getAlias(), 5000, "1.0"));
        // The first beat creates the row, so its appearance is what the test waits for.
        await().atMost(Duration.ofSeconds(20)).until(() -> heartbeatRepository.findByStation(stationOf(station)).isPresent());
        assertThat(heartbeatRepository.findByStation(stationOf(station)).orElseThrow().getDelay()).isGreaterThanOrEqualTo(5000L);

        send("dst.heartbeat", heartbeat(station, station.getAlias(), 0, "1.1"));
        // The row already exists, so the wait watches for the new version to know the second beat
        // was applied.
        await().atMost(Duration.ofSeconds(20))
                .until(() -> "1.1".equals(heartbeatRepository.findByStation(stationOf(station)).orElseThrow().getVersion()));
        // The fresh timestamp drops the delay below 5000 ms, showing the delay is recomputed on
        // each beat.
        assertThat(heartbeatRepository.findByStation(stationOf(station)).orElseThrow().getDelay()).isLessThan(5000L);
    }

    @Test
    void everyAssignedPartitionIsMovedToItsEnd() {
        // Calls the consumer's seek hooks directly with a mock, with no broker involved; the given
        // topic and partition must reach seekToEnd unchanged.
        ConsumerSeekCallback callback = mock(ConsumerSeekCallback.class);
        apiConsumer.registerSeekCallback(callback);
        apiConsumer.onPartitionsAssigned(Map.of(new TopicPartition("dst.heartbeat", 1), 0L), callback);
        verify(callback).seekToEnd("dst.heartbeat", 1);
    }

    @Test
    void unknownStationIsSkippedAndTheRestOfTheBatchCounts() {
        AuthDTO station = station();
        Gson gson = new Gson();
        long before = heartbeatRepository.count();

        // Calls the service directly with a batch of two JSON heartbeats; the first names an alias
        // that was never registered.
        integrationService.heartbeat(List.of(gson.toJson(heartbeat(station, "unknown", 0, "1.0")),
                gson.toJson(heartbeat(station, station.getAlias(), 0, "1.0"))));

        // Only the known station adds a row, so the count grows by exactly one and the unknown
        // entry does not stop the rest.
        assertThat(heartbeatRepository.count()).isEqualTo(before + 1);
        assertThat(heartbeatRepository.findByStation(stationOf(station))).isPresent();
    }

    @Test
    void myPhotoRequestIsSentWithItsKey() throws Exception {
        AuthDTO station = station();
        Consumer<String, String> consumer = consumer("dst.myphoto.request");
        mvc.perform(post("/v1/myphoto/base64").header("X-API-KEY", station.getKey()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"protocolId\":\"P-1\",\"transactionId\":\"T-1\"}"))
                .andExpect(status().isOk());
        ConsumerRecord<String, String> record = next(consumer, "dst.myphoto.request");
        // The key joins protocolId and transactionId with '#', and the value is the request body
        // as sent.
        assertThat(record.key()).isEqualTo("P-1#T-1");
        assertThat(record.value()).isEqualTo("{\"protocolId\":\"P-1\",\"transactionId\":\"T-1\"}");
        consumer.close();
    }
}
