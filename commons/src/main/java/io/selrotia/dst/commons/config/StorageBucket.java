package io.selrotia.dst.commons.config;

/**
 * Lower-case names that match the buckets named in the entity field comments.
 */
public enum StorageBucket {
    photos, signatures, fingerprints, documents
}
