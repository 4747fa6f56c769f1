/*
 * Gives read access to one static stream state, which is null until something assigns it.
 */
package com.welvinia.tokenenchant.core.internal.io.stream;

/**
 * The state of the tag streams; none unless one was set.
 */
public class StreamState {

    private static String state;

    public static String getState() {
        return state;
    }
}
