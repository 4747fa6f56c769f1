/*
 * Declares a static resolveAll that returns at once without touching the entries.
 */
package com.welvinia.tokenenchant.lib.core.nms.mapping;

/**
 * Entries of the server's name mappings; nothing reads the entries given to {@link #resolveAll}.
 */
public class MappingEntry {

    public static void resolveAll(MappingEntry[] entries) {
    }
}
