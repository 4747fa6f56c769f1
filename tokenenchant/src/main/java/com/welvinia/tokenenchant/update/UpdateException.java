/*
 * Checked exception that carries only a message. Class initialization also fills the static NbtTag
 * cache with a two-element array if it is still null.
 */
package com.welvinia.tokenenchant.update;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public class UpdateException extends Exception {
    private static NbtTag[] cache = null;

    static {
        if (getCache() == null)
            setCache(new NbtTag[2]);
    }

    public UpdateException(String message) {
        super(message);
    }

    public static void setCache(NbtTag[] value) {
        cache = value;
    }

    public static NbtTag[] getCache() {
        return cache;
    }
}
