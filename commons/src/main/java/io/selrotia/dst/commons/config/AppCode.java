/*
 * Pairs each outcome with a code and a message text. OK uses "0", and the errors use an API-
 * prefix with a number.
 */
package io.selrotia.dst.commons.config;

public enum AppCode {
    OK("0", "Επιτυχής εκτέλεση"),
    API_ERROR("API-001", "Σφάλμα κατά την εκτέλεση του αιτήματος"),
    // DstAuthenticationEntryPoint prints this text with ServletOutputStream, which takes ISO-8859-1 only
    API_FORBIDDEN("API-002", "Unauthorized access: a valid API key is required");

    private final String code;
    private final String text;

    AppCode(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String code() {
        return code;
    }

    public String text() {
        return text;
    }
}
