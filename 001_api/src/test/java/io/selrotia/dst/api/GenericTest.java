/*
 * Checks the application-level endpoints that need no API key: the version with its context path,
 * the license text, and the OpenAPI document with its tag list.
 */
package io.selrotia.dst.api;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

class GenericTest extends ApiTestBase {

    @Test
    void versionAnswersV1WithItsContext() throws Exception {
        mvc.perform(get("/version"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.version").value("v1"))
                .andExpect(jsonPath("$.context").value("/dst/v1"));
    }

    @Test
    void licenseAnswersTheLicenseText() throws Exception {
        mvc.perform(get("/license"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("DST API License")));
    }

    @Test
    void docsAnswerTheOpenApiDocumentWithoutKey() throws Exception {
        // No X-API-KEY header is set, so the docs endpoint must stay reachable without a key.
        mvc.perform(get("/docs"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.info.title").value("DST API"))
                .andExpect(jsonPath("$.tags[*].name").value(containsInAnyOrder(
                        "integration", "public", "nist", "authority", "myPhoto", "generic")));
    }
}
