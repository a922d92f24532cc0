package io.selrotia.dst.commons.config.flow;

/**
 * States an Application moves through; they are stored in its state column by name.
 */
public enum ApplicationState {
    DRAFT, COMPLETED, CONVERTED, RETRIEVED, DELETION
}
