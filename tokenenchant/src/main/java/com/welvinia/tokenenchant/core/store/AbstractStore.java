/*
 * Keeps two maps keyed by name: the entries that describe each backing store, and the values their
 * load method produced. Subclasses decide how values are opened, checked, reopened and closed.
 */
package com.welvinia.tokenenchant.core.store;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractStore<E, T extends StoreEntry<E>> {
    
    public T find(String key) {
        return entries.get(key);
    }
    
    protected void register(String name, T storeEntry) throws StoreException {
        final NbtTag[] pool = StoreException.getPool();
        try { entries.put(name, storeEntry);
            // The entry is stored before load runs, so if load throws, entries keeps it while
            // values gets nothing. Any failure is rethrown as a StoreException that carries only
            // the original message.
            values.put(name, storeEntry.load()); } catch(Throwable $ex$) { throw new StoreException($ex$.getMessage()); }

        if(pool == null) NbtTag.setTagCache(new NbtTag[1]);
    }

    /**
     * Returns null for a name that was never registered or whose load failed.
     */
    public E getValue(String key) {
        return values.get(key);
    }

    public abstract T createEntry(String host, int port, String database, String user, String password, Object other);
    
    public abstract void ensureOpen(String database);
    
    public abstract void reconnect(String database);
    
    public abstract void close(String database);

    protected Map<String, T> entries = new HashMap<>();
    protected Map<String, E> values = new HashMap<>();
}
