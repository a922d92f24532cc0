/*
 * Processing states of captured objects; entities store them by constant name.
 */
package io.selrotia.dst.commons.config;

public enum ObjectState {
    SUBMITTED, CHECKED, REJECTED
}
