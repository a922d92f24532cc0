package io.selrotia.dst.api.security;

/**
 * Roles to distinct dst.api role.
 */
public interface ApiAuthority {
    /**
     * Granted to every request that carries an enabled API key.
     */
    String API_KEY = "API_KEY";
    String DEMO = "DEMO";
}
