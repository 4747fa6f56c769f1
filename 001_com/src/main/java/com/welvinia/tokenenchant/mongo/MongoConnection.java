/*
 * Describes one MongoDB server entry and builds an authenticated MongoClient from its inherited
 * fields whenever it is loaded.
 */
package com.welvinia.tokenenchant.mongo;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.welvinia.tokenenchant.registry.RegistryEntry;
import com.welvinia.tokenenchant.registry.RegistryException;

public class MongoConnection extends RegistryEntry {

	public MongoConnection(String name, int port, String database,
			String[] aliases) {
		super(name, port, database, aliases);
	}

	public MongoClient openClient() throws ClassNotFoundException,
			RegistryException {
		// aliases hold the username and password
		MongoCredential credential = MongoCredential.createCredential(
				aliases[0], description, aliases[1].toCharArray());
		// The inherited name serves as host and sortOrder as port; each call returns a new client,
		// which the caller must close.
		return new MongoClient(new ServerAddress(name, sortOrder), credential,
				MongoClientOptions.builder().build());
	}

	@Override
	public Object load() throws ClassNotFoundException, RegistryException {
		return openClient();
	}
}
