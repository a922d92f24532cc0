/*
 * Static helper that copies a servlet request's headers into a map keyed by lower-cased name, so
 * lookups work whatever casing the client used.
 */
package io.selrotia.dst.api.security;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Every header of the request, names lower-cased.
     */
    public static Map<String, String> getHeadersInfo(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            // getHeader returns only the first value of a repeated header, and names differing
            // only in case collapse to one key, with the later one overwriting.
            map.put(name.toLowerCase(), request.getHeader(name));
        }
        return map;
    }
}
