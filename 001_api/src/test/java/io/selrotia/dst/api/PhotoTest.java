/*
 * Covers photo upload and the ICAO check. A multipart or Base64 text upload creates a SUBMITTED
 * photo row, stores the file in the photos bucket through the S3 client, and publishes a check
 * request naming bucket and file. The stored name is the new id plus the extension of the uploaded
 * filename. Uploads with the wrong part, a gif name or an unknown station answer 406. A response
 * on the ICAO response topic moves the photo to CHECKED; the check endpoint answers 304 before
 * that and the stored result after.
 */
package io.selrotia.dst.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import io.selrotia.dst.commons.config.ObjectState;
import io.selrotia.dst.commons.domain.entity.Photo;
import io.selrotia.dst.commons.domain.repository.PhotoRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;
import io.selrotia.dst.commons.dto.kafka.EvaluationResult;
import io.selrotia.dst.commons.dto.kafka.ICAOResponseDTO;

import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class PhotoTest extends ApiTestBase {

    /**
     * Uploaded as the photo in every test here; assertions compare stored content with these same
     * bytes.
     */
    private static final byte[] JPEG = Base64.getDecoder().decode(
            "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=");

    @Autowired
    private PhotoRepository photoRepository;

    @Test
    void uploadStoresThePhotoAndAsksForTheCheck() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/" + station.getAlias();
        Consumer<String, String> consumer = consumer("dst.icao.check");

        ResponseEntity<String> response = upload(path + "/photo", station.getKey(), "photo", "face.jpg", JPEG);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The upload answers the new photo id in $.data.
        String id = JsonPath.read(response.getBody(), "$.data");

        Photo photo = photoRepository.findById(id).orElseThrow();
        assertThat(photo.getState()).isEqualTo(ObjectState.SUBMITTED);
        // The name is the id plus ".jpg", taken from the uploaded filename face.jpg.
        assertThat(photo.getImage()).isEqualTo(id + ".jpg");
        assertThat(Base64.getDecoder().decode(photo.getImageEncoded())).isEqualTo(JPEG);
        // The file goes under that name into the photos bucket; the client is a mock, so this only
        // checks the call was made.
        verify(minioClient).putObject(argThat(args -> args.bucket().equals("photos") && args.object().equals(id + ".jpg")));
        ConsumerRecord<String, String> message = next(consumer, "dst.icao.check");
        // The check request is keyed by file name, and its value names the bucket and file.
        assertThat(message.key()).isEqualTo(id + ".jpg");
        assertThat(message.value()).isEqualTo("{\"bucket\":\"photos\",\"file\":\"" + id + ".jpg\"}");

        // The same bytes sent as Base64 text/plain to /encoded also create a photo and a check
        // request.
        String encoded = mvc.perform(post(path + "/encoded").header("X-API-KEY", station.getKey())
                        .contentType("text/plain").content(Base64.getEncoder().encodeToString(JPEG)))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        Photo encodedPhoto = photoRepository.findById(JsonPath.read(encoded, "$.data")).orElseThrow();
        assertThat(Base64.getDecoder().decode(encodedPhoto.getImageEncoded())).isEqualTo(JPEG);
        assertThat(encodedPhoto.getImage()).isEqualTo(encodedPhoto.getId() + ".jpg");
        // The same consumer reads the second request, since it stays at its position after the
        // first.
        assertThat(next(consumer, "dst.icao.check").key()).isEqualTo(encodedPhoto.getImage());
        consumer.close();

        // The .jpeg extension is accepted as well as .jpg.
        assertThat(upload(path + "/photo", station.getKey(), "photo", "face.jpeg", JPEG).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void uploadRefusesMissingFileOtherFormatAndUnknownStation() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/";
        // The file is sent under part name "other" instead of "photo", so no photo part is found.
        assertThat(upload(path + station.getAlias() + "/photo", station.getKey(), "other", "face.jpg", JPEG).getStatusCode())
                .isEqualTo(HttpStatus.NOT_ACCEPTABLE);
        // A .gif filename is refused although the bytes are unchanged, so the format is judged by
        // the name.
        assertThat(upload(path + station.getAlias() + "/photo", station.getKey(), "photo", "face.gif", JPEG).getStatusCode())
                .isEqualTo(HttpStatus.NOT_ACCEPTABLE);
        // An unknown alias under a real authority, with a valid key, still answers 406.
        assertThat(upload(path + "unknown/photo", station.getKey(), "photo", "face.jpg", JPEG).getStatusCode())
                .isEqualTo(HttpStatus.NOT_ACCEPTABLE);
    }

    @Test
    void icaoResponseBecomesThePhotoCheck() throws Exception {
        AuthDTO station = station();
        String path = "/v1/integration/" + station.getAuthorityId() + "/" + station.getAlias();
        // Uploaded as face.png, so the stored file is id.png although the bytes are the same; the
        // ICAO response below must name that file.
        String id = JsonPath.read(upload(path + "/photo", station.getKey(), "photo", "face.png", JPEG).getBody(), "$.data");
        // Before any ICAO answer the check endpoint answers 304.
        mvc.perform(get(path + "/photo/check/" + id).header("X-API-KEY", station.getKey()))
                .andExpect(status().isNotModified());

        // The response names bucket photos and file id.png, with a single check, eyesOpen, of
        // quality GOOD.
        ICAOResponseDTO response = new ICAOResponseDTO("photos", id + ".png", true,
                Map.of("eyesOpen", new EvaluationResult(EvaluationResult.Quality.GOOD, 90)), true, null);
        send("dst.icao.response", response);

        // The listener applies the response asynchronously; the wait ends once the photo is
        // CHECKED.
        await().atMost(Duration.ofSeconds(20))
                .until(() -> photoRepository.findById(id).orElseThrow().getState() == ObjectState.CHECKED);
        // The check result comes back as stored: file name, pass flag and per-check quality under
        // checks.
        mvc.perform(get(path + "/photo/check/" + id).header("X-API-KEY", station.getKey()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.file").value(id + ".png"))
                .andExpect(jsonPath("$.pass").value(true))
                .andExpect(jsonPath("$.checks.eyesOpen.quality").value("GOOD"));
    }
}
