package com.welvinia.tokenenchant.lib.core.nms.mapping;

/**
 * Entries of the server's name mappings; {@link #resolveAll} keeps the given entries as the
 * resolved ones.
 */
public class MappingEntry {

    private static MappingEntry[] resolved;

    public static void resolveAll(MappingEntry[] entries) {
        resolved = entries;
    }
}
