/*
 * Tests the hand-over of encrypted NIST files for applications. Fetch returns the oldest CONVERTED
 * application's file as an attachment and moves it to RETRIEVED, answering 204 when none is left.
 * Delete takes a list of ids, schedules only RETRIEVED ones for deletion and returns those ids.
 * Rows are written straight to the repository with fixed ids, so each test sets up its own states
 * and ages.
 */
package io.selrotia.dst.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.selrotia.dst.commons.config.flow.ApplicationState;
import io.selrotia.dst.commons.domain.entity.Application;
import io.selrotia.dst.commons.domain.repository.ApplicationRepository;

import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class NistTest extends ApiTestBase {

    @Autowired
    private ApplicationRepository applicationRepository;

    private void application(long id, ApplicationState state, long age, byte[] nist) {
        Application application = new Application();
        application.setId(id);
        application.setState(state);
        // Age sets how long ago the row was created, which decides fetch order: a larger age means
        // an older row.
        application.setCreatedOn(new Date(System.currentTimeMillis() - age));
        // The NIST bytes are stored Base64-encoded; fetch answers the decoded bytes.
        application.setNist(Base64.getEncoder().encodeToString(nist));
        applicationRepository.save(application);
    }

    private ApplicationState state(long id) {
        return applicationRepository.findById(id).orElseThrow().getState();
    }

    @Test
    void fetchHandsOverTheOldestConvertedThenAnswersNoContent() throws Exception {
        String key = station().getKey();
        // Row 11 is 1000 ms old and row 12 is 5000 ms old, so 12 is older and comes first; 13 is
        // COMPLETED and is never offered.
        application(11, ApplicationState.CONVERTED, 1000, new byte[]{1, 2, 3});
        application(12, ApplicationState.CONVERTED, 5000, new byte[]{4, 5});
        application(13, ApplicationState.COMPLETED, 9000, new byte[]{6});

        // The file name is the application id with the .an2_encrypted suffix, and the body is row
        // 12's bytes {4, 5}.
        mvc.perform(get("/v1/nist/fetch").header("X-API-KEY", key))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=12.an2_encrypted"))
                .andExpect(content().bytes(new byte[]{4, 5}));
        mvc.perform(get("/v1/nist/fetch").header("X-API-KEY", key))
                .andExpect(header().string("Content-Disposition", "attachment; filename=11.an2_encrypted"));
        // Both CONVERTED rows have been taken and 13 is not eligible, so the third call answers
        // 204.
        mvc.perform(get("/v1/nist/fetch").header("X-API-KEY", key))
                .andExpect(status().isNoContent());
        assertThat(state(11)).isEqualTo(ApplicationState.RETRIEVED);
        assertThat(state(13)).isEqualTo(ApplicationState.COMPLETED);
    }

    @Test
    void deleteSchedulesOnlyRetrievedApplications() throws Exception {
        application(21, ApplicationState.RETRIEVED, 0, new byte[]{1});
        application(22, ApplicationState.COMPLETED, 0, new byte[]{1});

        // Of ids 21, 22 and 404, only 21 is RETRIEVED; 22 is COMPLETED and 404 has no row, and
        // neither causes an error. The answer lists affected ids as strings, and the strict
        // comparison rejects any extra.
        mvc.perform(delete("/v1/nist/delete").header("X-API-KEY", station().getKey())
                        .contentType(MediaType.APPLICATION_JSON).content("[21, 22, 404]"))
                .andExpect(status().isOk())
                .andExpect(content().json("[\"21\"]", true));
        assertThat(state(21)).isEqualTo(ApplicationState.DELETION);
        assertThat(state(22)).isEqualTo(ApplicationState.COMPLETED);
    }
}
