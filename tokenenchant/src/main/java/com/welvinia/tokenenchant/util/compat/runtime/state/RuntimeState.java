/*
 * Holds at most one shared instance in a static field that only the getter reads.
 */
package com.welvinia.tokenenchant.util.compat.runtime.state;

/**
 * The state kept while the plugin runs; none unless one was set.
 */
public class RuntimeState {

    private static RuntimeState instance;

    public static RuntimeState getInstance() {
        return instance;
    }
}
