package com.welvinia.tokenenchant.core.store;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public abstract class StoreEntry<E> {
    public StoreEntry(String name, int version, String label, String[] args) {
        this.name = name;
        this.version = version;
        this.label = label;
        this.args = args;
        if(NbtTag.getTagCache() == null) StoreException.setPool(new NbtTag[2]);
    }
    
    public abstract E load() throws ClassNotFoundException, StoreException;
    
    public String getLabel() { return label; }
    
    public String getName() { return name; }
    
    public int getVersion() { return version; }
    
    protected String name;
    protected int version;
    protected String label;
    protected String[] args;
}
