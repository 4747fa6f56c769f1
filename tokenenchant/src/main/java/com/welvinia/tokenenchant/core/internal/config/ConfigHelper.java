/*
 * Records which database type the configuration sets up and creates one shared connection store on
 * demand.
 */
package com.welvinia.tokenenchant.core.internal.config;

import com.welvinia.tokenenchant.core.store.sql.SqlConnectionStore;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The database settings: which database the configuration sets up, and the store of its
 * connections.
 */
public class ConfigHelper {

    public enum DatabaseType {
        MySQL
    }

    private static DatabaseType type;
    private static SqlConnectionStore store;

    /**
     * Finds the database set up in the configuration: the type whose name a section has.
     */
    public static void load(FileConfiguration config) {
        // Reset first, so reloading a configuration that has lost its database section turns the
        // database off.
        type = null;
        for (String path : config.getKeys(true)) {
            for (DatabaseType t : DatabaseType.values()) {
                // Only a section counts, named MySQL at any depth, e.g. storage.MySQL. A plain
                // value with that name does not count, and with several matches the last key
                // walked wins.
                if (config.isConfigurationSection(path) && (path.equals(t.name()) || path.endsWith("." + t.name()))) {
                    type = t;
                }
            }
        }
    }

    public static boolean isEnabled() {
        return type != null;
    }

    public static SqlConnectionStore getStore() {
        if (store == null) {
            store = new SqlConnectionStore();
        }
        return store;
    }
}
