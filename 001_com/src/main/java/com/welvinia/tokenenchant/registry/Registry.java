/*
 * Keeps two maps keyed by the same ids, one for entries and one for the values their load
 * produces. Subclasses decide how entries are created and removed.
 */
package com.welvinia.tokenenchant.registry;

import java.util.HashMap;
import java.util.Map;

public abstract class Registry<E, T extends RegistryEntry<E>> {

    protected Map<String, T> entries;
    protected Map<String, E> values;

    public Registry() {
        this.entries = new HashMap<>();
        this.values = new HashMap<>();
    }

    public T getEntry(String id) {
        return entries.get( id );
    }

    /**
     * The entry is stored before load runs, so a failing load leaves it in entries with no value.
     * Any Throwable becomes a RegistryException with only its message.
     */
    protected void register(String id, T entry) throws RegistryException {
        try {
            entries.put( id, entry );
            values.put( id, entry.load() );
        } catch( Throwable e ) {
            throw new RegistryException( e.getMessage() );
        }
    }

    public E getValue(String name) {
        return values.get( name );
    }

    public abstract T create(String name, int priority, String section, String description, String detail, Object config);

    public abstract void unregister(String id);
    public abstract void disable(String id);
    public abstract void deleteEntry(String id);
}
