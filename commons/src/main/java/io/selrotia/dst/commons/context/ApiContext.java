package io.selrotia.dst.commons.context;

/**
 * Marks the classes of the DST API.
 */
public interface ApiContext {
}
