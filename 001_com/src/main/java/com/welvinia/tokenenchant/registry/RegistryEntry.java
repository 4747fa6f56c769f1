/*
 * Holds an item's name, sort order, description and aliases. It leaves producing the stored value
 * to load, which Registry.register calls while registering it, wrapping any failure.
 */
package com.welvinia.tokenenchant.registry;

public abstract class RegistryEntry<E> {

    protected String name;
    protected int sortOrder;

    protected String description;
    protected String[] aliases;

    public RegistryEntry(String name, int sortOrder, String description, String[] aliases) {
        this.name = name;
        this.sortOrder = sortOrder;

        this.description = description;
        this.aliases = aliases;
    }

    public abstract E load() throws ClassNotFoundException, RegistryException;

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

}
