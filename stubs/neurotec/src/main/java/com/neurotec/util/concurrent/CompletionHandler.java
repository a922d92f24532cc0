/*
 * Stand-in for the Neurotec VeriLook SDK, which no registry serves: only the members the
 * DST Central service calls. It is not the SDK; see the README.
 */
package com.neurotec.util.concurrent;

public interface CompletionHandler<V, A> {

    void completed(V result, A attachment);

    void failed(Throwable exc, A attachment);
}
