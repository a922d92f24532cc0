/*
 * Covers station registration and API-key access. Register returns a key for an authority and
 * alias; calls carrying that key in X-API-KEY reach the authority endpoints, and each adds one to
 * the key's hit count. Update moves a key's station to another authority and alias, keeping the
 * key, unless that pair is taken. Errors answer an error body whose code separates lookup failures
 * (API-001) from key failures (API-002). Smart-ID lookup is checked for one known code and one
 * unknown.
 */
package io.selrotia.dst.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import io.selrotia.dst.commons.domain.entity.Auth;
import io.selrotia.dst.commons.domain.entity.Authority;
import io.selrotia.dst.commons.domain.repository.AuthRepository;
import io.selrotia.dst.commons.dto.api.AuthDTO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class RegistrationTest extends ApiTestBase {

    @Autowired
    private AuthRepository authRepository;

    @Test
    void registeredStationCallsWithItsKeyAndHitsAreCounted() throws Exception {
        Authority authority = authority();
        // Registration is public, so no key header is sent; alias st-1 cannot clash because the
        // authority is new.
        String body = mvc.perform(post("/v1/public/register").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"" + authority.getId() + "\",\"alias\":\"st-1\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authorityId").value(authority.getId()))
                .andExpect(jsonPath("$.alias").value("st-1"))
                .andReturn().getResponse().getContentAsString();
        String key = JsonPath.read(body, "$.key");

        // Authorities are looked up by code, and the answer carries the id.
        mvc.perform(get("/v1/authority/" + authority.getCode()).header("X-API-KEY", key))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(authority.getId()));
        // A key can create an authority; the new id is built from the existing one so it cannot
        // clash with rows from other tests.
        mvc.perform(post("/v1/authority").header("X-API-KEY", key).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"new-" + authority.getId() + "\",\"code\":\"N\",\"name\":\"Νέα\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("Νέα"));

        Auth auth = authRepository.findByKeyIgnoreCaseAndEnabledIsTrue(key).orElseThrow();
        // Two keyed calls were made, the GET and the POST, so hits is 2; the register call carried
        // no key.
        assertThat(auth.getHits()).isEqualTo(2L);
        assertThat(authorityRepository.existsById("new-" + authority.getId())).isTrue();
    }

    @Test
    void updateMovesTheStationOfTheKey() throws Exception {
        AuthDTO station = station();
        Authority other = authority();
        // Update sends no header; the key travels in the body and picks the station to move.
        mvc.perform(put("/v1/public/update").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"" + other.getId() + "\",\"alias\":\"moved\",\"key\":\"" + station.getKey() + "\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authorityId").value(other.getId()))
                .andExpect(jsonPath("$.alias").value("moved"))
                .andExpect(jsonPath("$.key").value(station.getKey()));

        // A second station holds its own authority and alias pair; moving the first key onto it
        // answers 409.
        AuthDTO taken = station();
        mvc.perform(put("/v1/public/update").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"" + taken.getAuthorityId() + "\",\"alias\":\"" + taken.getAlias() + "\",\"key\":\"" + station.getKey() + "\"}"))
                .andExpect(status().isConflict());
    }

    @Test
    void errorsAnswerErrorDTO() throws Exception {
        AuthDTO station = station();
        // An unknown authority on the public lookup gives 404 with API-001.
        mvc.perform(get("/v1/public/authority/unknown"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.code").value("API-001"));
        // Registering under an unknown authority gives 406 with the same code API-001, so only the
        // status tells the two cases apart.
        mvc.perform(post("/v1/public/register").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"unknown\",\"alias\":\"a\"}"))
                .andExpect(status().isNotAcceptable())
                .andExpect(jsonPath("$.code").value("API-001"));
        // Registering the same authority and alias again gives 409.
        mvc.perform(post("/v1/public/register").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"" + station.getAuthorityId() + "\",\"alias\":\"" + station.getAlias() + "\"}"))
                .andExpect(status().isConflict());
        // An unknown key cannot be updated and gives 404.
        mvc.perform(put("/v1/public/update").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"authorityId\":\"" + station.getAuthorityId() + "\",\"alias\":\"x\",\"key\":\"unknown\"}"))
                .andExpect(status().isNotFound());
        // Creating an authority with an id that already exists gives 409.
        mvc.perform(post("/v1/authority").header("X-API-KEY", station.getKey()).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":\"" + station.getAuthorityId() + "\",\"code\":\"D\",\"name\":\"Διπλή\"}"))
                .andExpect(status().isConflict());

        // No header gives 401 with API-002; an unknown key also gives 401.
        mvc.perform(get("/v1/authority"))
                .andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value("API-002"));
        mvc.perform(get("/v1/authority").header("X-API-KEY", "unknown"))
                .andExpect(status().isUnauthorized());
        // The key is disabled directly on its row; the lookup only finds enabled keys, so the same
        // key now answers 401.
        Auth auth = authRepository.findByKeyIgnoreCaseAndEnabledIsTrue(station.getKey()).orElseThrow();
        auth.setEnabled(false);
        authRepository.save(auth);
        mvc.perform(get("/v1/authority").header("X-API-KEY", station.getKey()))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void smartIdAnswersTheDemographicRecordOfItsCodeOnly() throws Exception {
        // Code 123456 returns a fixed record with that id, while 654321 answers 404.
        mvc.perform(get("/v1/public/smartid/getSmartIdApplicationData/123456"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value("123456"))
                .andExpect(jsonPath("$.surNameLatin").value("DOKIMASTIKOS"));
        mvc.perform(get("/v1/public/smartid/getSmartIdApplicationData/654321"))
                .andExpect(status().isNotFound());
    }
}
