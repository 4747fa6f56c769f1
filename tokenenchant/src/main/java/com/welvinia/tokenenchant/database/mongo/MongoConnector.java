/*
 * Opens an authenticated MongoClient for one database entry. It uses args[0] as user name, args[1]
 * as password, and the entry's database as the credential source, and load delegates to
 * openClient.
 */
package com.welvinia.tokenenchant.database.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.store.StoreEntry;
import com.welvinia.tokenenchant.core.store.StoreException;

public class MongoConnector extends StoreEntry<MongoClient> {

    public MongoConnector(String host, int port, String dataBase,
            String[] userInfo) {
        super(host, port, dataBase, userInfo);
    }

    public MongoClient openClient() throws ClassNotFoundException, StoreException {
        // This is nonzero only while the pool's state is 0, and only then is the shared NbtTag
        // cache replaced by a five-slot array.
        int checkState = MongoConnectionPool.stateCode();
        MongoCredential mongoCredential = MongoCredential.createCredential(this.args[0], this.database,
                this.args[1].toCharArray());
        MongoClient mongoClient = new MongoClient(new ServerAddress(this.host, this.port), mongoCredential,
                MongoClientOptions.builder().build());
        if (checkState != 0) {
            NbtTag.setTagCache(new NbtTag[5]);
        }
        return mongoClient;
    }

    @Override
    public MongoClient load() throws ClassNotFoundException, StoreException {
        return this.openClient();
    }
}
