/*
 * Holds where a store lives (host, port, database and extra string arguments). Subclasses decide
 * how load turns that into the value that AbstractStore.register keeps.
 */
package com.welvinia.tokenenchant.core.store;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;

public abstract class StoreEntry<E> {
    public StoreEntry(String host, int port, String database, String[] args) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.args = args;
        if(NbtTag.getTagCache() == null) StoreException.setPool(new NbtTag[2]);
    }
    
    public abstract E load() throws ClassNotFoundException, StoreException;
    
    public String getDatabase() { return database; }
    
    public String getHost() { return host; }
    
    public int getPort() { return port; }
    
    protected String host;
    protected int port;
    protected String database;
    /**
     * Extra arguments. SqlConnectionStore passes the user and then the password here.
     */
    protected String[] args;
}
