/*
 * Checked exception for store failures that carries only a message string. AbstractStore.register
 * uses it to wrap whatever load throws, and a static tag array is set to four slots when the class
 * loads.
 */
package com.welvinia.tokenenchant.core.store;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public class StoreException extends Exception {
    
    public StoreException(String string) {
        super(string);
    }
    
    public static void setPool(NbtTag[] pool) { StoreException.pool = pool; }
    
    public static NbtTag[] getPool() { return pool; }
    
    private static NbtTag[] pool;

    static {
        if(getPool() == null) setPool(new NbtTag[4]);
    }
}
