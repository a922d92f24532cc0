package io.selrotia.dst.commons.config.flow;

/**
 * The single document type, whose code is the same text as its constant name.
 */
public enum DocumentType {
    IDENTITY("IDENTITY");

    private final String code;

    DocumentType(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
