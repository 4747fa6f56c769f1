/*
 * Keeps MongoConnection entries and their open clients in the inherited entries and values maps,
 * keyed by database name when added through create.
 */
package com.welvinia.tokenenchant.mongo;

import com.mongodb.MongoClient;
import com.welvinia.tokenenchant.registry.Registry;
import com.welvinia.tokenenchant.registry.RegistryEntry;
import com.welvinia.tokenenchant.registry.RegistryException;

import java.net.UnknownHostException;

public class MongoPool extends Registry<MongoClient, MongoConnection> {

	@Override
	public MongoConnection create(final String name, final int port,
			final String database, final String username,
			final String password, final Object value) {
		MongoConnection mc = new MongoConnection(name, port, database,
				new String[] { username, password });
		try {
			// registered through the MongoConnection overload
			register(database, mc);
		} catch (Throwable e) {
			// A failed registration is only printed, and the connection is still returned, though
			// it may be absent from entries.
			e.printStackTrace();
		}
		return mc;
	}

	@Override
	public void unregister(String source) {

	}

	protected void register(String identifier, MongoConnection load)
			throws UnknownHostException, ClassNotFoundException,
			RegistryException {
		super.register(identifier, load);
		try {
			entries.put(identifier, load);
		} catch (Throwable e) {
			throw new RegistryException(e.getMessage());
		}
	}

	@Override
	public void disable(String identifier) {
		// Closing first releases the old client before openClient's new one takes its key; with no
		// client stored, close throws NullPointerException outside the try.
		deleteEntry(identifier);
		try {
			values.put(identifier, entries.get(identifier).openClient());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void deleteEntry(String identifier) {
		values.get(identifier).close();
		values.remove(identifier);
	}

}
