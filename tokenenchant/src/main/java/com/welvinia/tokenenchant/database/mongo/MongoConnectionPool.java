/*
 * Keeps one MongoConnector per database name in entries and its live MongoClient in values.
 * createEntry builds and registers connectors, and close and reconnect swap the client. A static
 * state value, read through stateCode, decides how register updates it.
 */
package com.welvinia.tokenenchant.database.mongo;

import com.mongodb.MongoClient;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.store.AbstractStore;
import com.welvinia.tokenenchant.core.store.StoreException;

import java.net.UnknownHostException;

public class MongoConnectionPool extends AbstractStore<MongoClient, MongoConnector> {

    @Override
    public MongoConnector createEntry(String host, int port, String dataBase,
            String userName, String passWord, Object connection) {
        // Errors from register are printed and swallowed, so the connector is returned even when
        // it was not stored.
        MongoConnector mongoConnector = new MongoConnector(host, port, dataBase,
                new String[] { userName, passWord });
        try {
            this.register(dataBase, mongoConnector);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return mongoConnector;
    }

    @Override
    protected void register(String dataBase, MongoConnector entry) throws StoreException {
        // stateCode is read before super.register runs. With state at 98 after class init, i is 0,
        // so a null NbtTag cache sets state to 1. With state 0, i is 92 and state becomes 93.
        int i = MongoConnectionPool.stateCode();
        super.register(dataBase, entry);
        try {
            this.entries.put(dataBase, entry);
        } catch (Throwable throwable) {
            throw new StoreException(throwable.getMessage());
        }
        if (NbtTag.getTagCache() == null) {
            int n = i + 1;
            MongoConnectionPool.setState(n);
        }
    }

    @Override
    public void close(String dataBase) {
        this.values.get(dataBase).close();
        this.values.remove(dataBase);
    }

    @Override
    public void reconnect(String dataBase) {
        // The old client is closed and removed before openClient runs, so a failed reopen leaves
        // no client under dataBase.
        this.close(dataBase);
        try {
            this.values.put(dataBase, this.entries.get(dataBase).openClient());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ensureOpen(String dataBase) {
    }

    private static int state;
    static {
        int n = MongoConnectionPool.getState();
        // Class initialization moves state off zero to 98, so stateCode yields 0 until setState(0)
        // is called.
        if (n == 0) {
            n = 98;
            MongoConnectionPool.setState(n);
        }
    }

    public static void setState(int state) {
        MongoConnectionPool.state = state;
    }

    public static int getState() {
        return state;
    }

    public static int stateCode() {
        int n = MongoConnectionPool.getState();
        return n == 0 ? 92 : 0;
    }
}
