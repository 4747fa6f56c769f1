package com.welvinia.tokenenchant.database.sql;

import com.welvinia.tokenenchant.registry.Registry;
import com.welvinia.tokenenchant.registry.RegistryEntry;
import com.welvinia.tokenenchant.registry.RegistryException;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Registry of connections to file based databases.
 */
public class FileDatabase extends Registry<Connection, FileConnection> {
    
    /**
     * {@inheritDoc}
     * @see Registry#create(String, int, String, String, String, Object)
     */
    @Override
    public FileConnection create(final String fp, final int port,
                              final String db, final String user, final String pass,  final Object o) {
        File file = (File)o;
        final FileConnection fileConnection = new FileConnection(file, db);
        try {
            register(db, (RegistryEntry) fileConnection);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return fileConnection;
    }

    /**
     * {@inheritDoc}
     * @see Registry#unregister(String)
     */
    @Override
    public void unregister(final String name) {}

    /**
     * Registers the given connection under the given name.
     * @param name the ID name of the Connection.
     * @param value the connection entry.
     * @throws RegistryException through Registry.
     */
    public void register(String name, FileConnection value) throws RegistryException {
        super.register(name, value);
    }

    /**
     * Create a Statement
     * @param name the ID name of the Connection.
     * @return the Statement or null on failure.
     */
    public Statement createStatement(final String name) {
        unregister(name);
        Statement statement = null;
        try {
            statement = values.get(name).createStatement();
        } catch (SQLException ignored) {}
        return statement;
    }

    /**
     * Create a PreparedStatement
     * @param name the ID name of the Connection.
     * @param sql the SQL statement.
     * @return the PreparedStatement or null on failure.
     */
    public PreparedStatement prepareStatement(final String name, final String sql) {
        unregister(name);
        PreparedStatement statement = null;
        try {
            statement = values.get(name).prepareStatement(sql);
        } catch (SQLException ignored) {}
        return statement;
    }

    /**
     * {@inheritDoc}
     * @see Registry#disable(String)
     */
    @Override
    public void disable(final String name) {
        final boolean silent = ServerDatabase.isSilent();
        deleteEntry(name);
        try {
            final Connection connection = values.get(name);
            if (!silent) return;
            // reopen the connection when it is missing or closed
            if (connection == null || values.get(name).isClosed()) {
                // the old entry goes only once a new connection is open
                final Connection reopened = entries.get(name).openConnection();
                values.remove(name);
                values.put(name, reopened);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     * @see Registry#deleteEntry(String)
     */
    @Override
    public void deleteEntry(final String name) {
        try {
            values.get(name).close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
