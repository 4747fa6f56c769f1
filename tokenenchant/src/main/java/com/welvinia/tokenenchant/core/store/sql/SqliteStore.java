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
    public SqliteConnector createEntry(String label, int version, String load, String user, String pass, Object other) {
        final File file = (File) other;
        SqliteConnector connector = new SqliteConnector(file, load);
        try { register(load, connector); } catch (Throwable $ex$) { $ex$.printStackTrace(); }
        return connector;
    }
    
    @Override public void ensureOpen(String table) {
    }
    
    @Override
    public void register(String name, SqliteConnector connector) throws StoreException {
        super.register(name, connector);
    }
    
    public Statement createStatement3(String table) {
        Statement stmt = null;
        ensureOpen(table);

        try { stmt = values.get(table).createStatement(); } catch (SQLException e) {
            // ignored, null is returned
        }

        return stmt;
    }
    
    public PreparedStatement prepare(String table, String query) {
        PreparedStatement stmt = null;
        ensureOpen(table);
        try { stmt = values.get(table).prepareStatement(query); } catch (SQLException e) {
            // ignored, null is returned
        }
        return stmt;
    }
    
    @Override
    public void reconnect(String table) {
        final String[] parts = SqlConnectionStore.getSqlParts();
        close2(table);
        try {
            if (parts != null) return;
            if(values.get(table) == null || values.get(table).isClosed()) {
                values.remove(table);
                values.put(table, entries.get(table).openConnection());
            } } catch (Throwable $ex$) { $ex$.printStackTrace(); }
    }
    
    @Override
    public void close2(String addr) {
        try { values.get(addr).close(); } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
