package com.welvinia.tokenenchant.database.sql;

import com.welvinia.tokenenchant.core.LogSetup;
import com.welvinia.tokenenchant.registry.Registry;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Registry of connections to SQL servers.
 */
public class ServerDatabase extends Registry<Connection, ServerConnection> {
    
    /**
     * {@inheritDoc}
     * @see Registry#create(String, int, String, String, String, Object)
     */
    @Override
    public ServerConnection create(final String url, final int port, final String db,
                                   final String user, final String pass, final Object o) {
        final ServerConnection server = new ServerConnection(url, port, db, new String[]{user, pass});
        try {
            register(db, server);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return server;
    }

    /**
     * {@inheritDoc}
     * @see Registry#unregister(String)
     */
    @Override
    public void unregister(final String name) {
        final Connection connection = getValue(name);
        try {
            if (!connection.isValid(10))
                disable(name);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Create a Statement
     * @param name the ID name of the Connection.
     * @return the Statement or null on failure.
     * @see Connection#createStatement()
     */
    public Statement createStatement(final String name) {
        unregister(name);
        Statement statement = null;
        try {
            statement = values.get(name).createStatement();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return statement;
    }

    /**
     * Creates a PreparedStatement object for sending
     * parameterized SQL statements to the database.
     * 
     * A SQL statement with or without IN parameters can be
     * pre-compiled and stored in a PreparedStatement object. This object can
     * then be used to efficiently execute this statement multiple times.
     *
     * @param name the ID name of the Connection.
     * @param sql an SQL statement that may contain one or more '?' IN
     * parameter placeholders
     * @return a new default PreparedStatement object containing the
     * pre-compiled SQL statement, or null on failure
     * @see Connection#prepareStatement(String)
     */
    public PreparedStatement prepareStatement(final String name, final String sql) {
        unregister(name);
        PreparedStatement statement = null;
        try {
            statement = values.get(name).prepareStatement(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return statement;
    }

    /**
     * Creates a PreparedStatement object that will generate
     * ResultSet objects with the given type and concurrency.
     * This method is the same as the prepareStatement method
     * above, but it allows the default result set
     * type and concurrency to be overridden.
     *
     * @param name the ID name of the Connection.
     * @param sql an SQL statement that may contain one or more '?' IN
     * parameter placeholders
     * @param resultSetType a result set type; one of
     * ResultSet.TYPE_FORWARD_ONLY,
     * ResultSet.TYPE_SCROLL_INSENSITIVE, or
     * ResultSet.TYPE_SCROLL_SENSITIVE
     * @param resultSetConcurrency a concurrency type; one of
     * ResultSet.CONCUR_READ_ONLY or
     * ResultSet.CONCUR_UPDATABLE
     * @return a new default PreparedStatement object containing the
     * pre-compiled SQL statement
     * that will produce ResultSet objects with the given type and concurrency,
     * or null on failure
     * @see Connection#prepareStatement(String, int, int)
     */
    public PreparedStatement prepareStatement(final String name, final String sql,
                                              final int resultSetType, final int resultSetConcurrency) {
        unregister(name);
        PreparedStatement statement = null;
        try {
            statement = values.get(name).prepareStatement(sql, resultSetType, resultSetConcurrency);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return statement;
    }

    /**
     * {@inheritDoc}
     * @see Registry#disable(String)
     */
    @Override
    public void disable(final String name) {
        final boolean verbose = isVerbose();
        deleteEntry(name);
        try {
            final Connection connection = values.get(name);
            if (verbose) return;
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
    
    /**
     * Builds an update from the stored fragments and the given parts and executes it.
     * @param name the ID name of the Connection.
     * @param first the first part.
     * @param second the second part.
     * @param third the third part.
     * @return the result of {@link #executeUpdate(String, String)}.
     */
    public boolean composeAndExecute(final String name, final String first,
                                     final String second, final String third) {
        final boolean verbose = isVerbose();
        final String s = sqlFragments[3] + first +
                sqlFragments[0] + second + sqlFragments[2] +
                third + "";
        final boolean result = executeUpdate(name, s);
        if (DebugLog.get() != null)
            setSilent(!verbose);
        return result;
    }
    
    /**
     * Executes the given update on the named connection.
     * An empty update is not executed.
     * @param name the ID name of the Connection.
     * @param update the Update String.
     * @return true if the update has been executed, false otherwise.
     */
    public boolean executeUpdate(final String name, final String update) {
        final boolean verbose = isVerbose();
        try {
            final boolean empty = update.equals("");
            if (verbose) return empty;
            if (empty) {
                if (LogSetup.debug)
                    LogSetup.logger.severe(sqlFragments[1].replace(sqlFragments[4], update));
                return false;
            }
            final Statement st = createStatement(name);
            if (st == null) return false;
            st.executeUpdate(update);
            st.close();
            return true;
        } catch (SQLException e) {
            LogSetup.logger.severe(e.getMessage());
            return false;
        }
    }
    
    private static boolean silent = false;
    private static final String[] sqlFragments;
    
    public static void setSilent(boolean silent) {
        ServerDatabase.silent = silent;
    }
    
    public static boolean isSilent() {
        return silent;
    }
    
    public static boolean isVerbose() {
        return !isSilent();
    }
    
    static {
        final String[] s = new String[5];
        int count = 0;

        ServerDatabase.setSilent(true);
        // Decodes the string table: length-prefixed segments in two parts.
        String data = "";
        int l = "".length();
        char i = 2;
        int key = 101;
        boolean secondPart = false;
        int j = -1;
        while (true) {
            j++;
            final char[] a = data.substring(j, j + i).toCharArray();
            int i2 = 0;
            do {
                a[i2] = (char) (a[i2] ^ (key ^ ((i2 % 7 == 0) ? 127 :
                    ((i2 % 7 == 1) ? 60 : ((i2 % 7 == 2) ? 77 : ((i2 % 7 == 3) ? 53 : ((i2 % 7 == 4) ? 110 : ((i2 % 7 == 5) ? 54 : 31))))))));
                i2++;
            } while (i2 < a.length);
            s[count++] = new String(a).intern();
            j += i;
            if (j < l) {
                i = data.charAt(j);
                continue;
            }
            if (secondPart) break;
            secondPart = true;
            data = "";
            l = "".length();
            i = 27;
            key = 56;
            j = -1;
        }
        sqlFragments = s;
    }
}
