/*
 * Keeps SQLite connections keyed by database name on top of AbstractStore, each opened from a
 * file-backed connector at registration. Statements are made directly from the stored connection,
 * because ensureOpen does nothing here. reconnect closes the connection and may reopen it through
 * the same connector.
 */
package com.welvinia.tokenenchant.core.store.sql;

import com.welvinia.tokenenchant.core.store.AbstractStore;
import com.welvinia.tokenenchant.core.store.StoreException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class SqliteStore extends AbstractStore<Connection, SqliteConnector> {
    
    @Override
    public SqliteConnector createEntry(String host, int port, String database, String user, String password, Object other) {
        // other must be a File, or the cast throws ClassCastException. Register failures are only
        // printed, so the connector is returned even when no connection was stored.
        final File file = (File) other;
        SqliteConnector connector = new SqliteConnector(file, database);
        try { register(database, connector); } catch (Throwable $ex$) { $ex$.printStackTrace(); }
        return connector;
    }
    
    @Override public void ensureOpen(String database) {
    }
    
    @Override
    public void register(String name, SqliteConnector connector) throws StoreException {
        super.register(name, connector);
    }
    
    public Statement createStatement(String database) {
        Statement stmt = null;
        ensureOpen(database);

        // For a database that was never registered, values.get returns null and this call throws a
        // NullPointerException, which the SQLException catch does not cover.
        try { stmt = values.get(database).createStatement(); } catch (SQLException e) {
            // ignored, null is returned
        }

        return stmt;
    }
    
    public PreparedStatement prepare(String database, String query) {
        PreparedStatement stmt = null;
        ensureOpen(database);
        try { stmt = values.get(database).prepareStatement(query); } catch (SQLException e) {
            // ignored, null is returned
        }
        return stmt;
    }
    
    @Override
    public void reconnect(String database) {
        final String[] parts = SqlConnectionStore.getSqlParts();
        close(database);
        try {
            // When SqlConnectionStore's shared parts array is set, the method returns right after
            // closing and leaves the connection closed.
            if (parts != null) return;
            // After a successful close, the stored connection reports itself closed, so this
            // branch opens a new one through the registered connector.
            if(values.get(database) == null || values.get(database).isClosed()) {
                // the old entry goes only once a new connection is open
                Connection reopened = entries.get(database).openConnection();
                values.remove(database);
                values.put(database, reopened);
            } } catch (Throwable $ex$) { $ex$.printStackTrace(); }
    }
    
    @Override
    public void close(String database) {
        // Unknown names lead to the same NullPointerException here, since only SQLException is
        // caught.
        try { values.get(database).close(); } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
