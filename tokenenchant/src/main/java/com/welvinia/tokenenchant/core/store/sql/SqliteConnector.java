/*
 * Opens JDBC connections to an SQLite file through DriverManager. load, the store entry's hook,
 * just opens a new one, so each call hands the caller a fresh connection that the caller must
 * close.
 */
package com.welvinia.tokenenchant.core.store.sql;

import com.welvinia.tokenenchant.core.store.StoreEntry;
import com.welvinia.tokenenchant.core.store.StoreException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection to an SQLite database kept in a file.
 */
public class SqliteConnector extends StoreEntry<Connection> {

    private final File file;

    public SqliteConnector(File file, String name) {
        super(name, 0, file.getName(), new String[0]);
        this.file = file;
    }

    public Connection openConnection() throws StoreException {
        try {
            return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        } catch (SQLException e) {
            // Only the SQLException's message is carried into the StoreException.
            throw new StoreException(e.getMessage());
        }
    }

    @Override
    public Connection load() throws StoreException {
        return openConnection();
    }
}
