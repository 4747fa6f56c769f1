package com.welvinia.tokenenchant.core.store.sql;

import com.welvinia.tokenenchant.core.CoreSettings;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.store.AbstractStore;
import com.welvinia.tokenenchant.core.store.StoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class SqlConnectionStore extends AbstractStore<Connection, SqlConnector> {
    
    @Override
    public SqlConnector createEntry(String host, int port, String database, String user, String password, Object other) {
        final SqlConnector connector = new SqlConnector(host, port, database, new String[] { user, password });
        try { register(database, connector); } catch (Throwable $ex$) { $ex$.printStackTrace(); }
        return connector;
    }
    
    @Override
    protected void register(String name, SqlConnector connector) throws StoreException {
        super.register(name, connector);
        // creating a statement verifies that the new connection is usable
        try { values.get(name).createStatement(); } catch (Throwable $ex$) { throw new StoreException($ex$.getMessage());
        }
    }
    
    @Override
    public void ensureOpen(String database) {
        try { if(getValue(database).isClosed()) reconnect(database); } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public Statement createStatement(String database) {
        Statement stmt = null;
        ensureOpen(database);

        try { stmt = values.get(database).createStatement(); } catch (SQLException e) {
            e.printStackTrace();
        }

        return stmt;
    }
    
    public PreparedStatement prepare(String database, String query) {
        PreparedStatement stmt = null;
        ensureOpen(database);
        try { stmt = values.get(database).prepareStatement(query); } catch (SQLException e) { e.printStackTrace(); }
        return stmt;
    }
    
    @Override
    public void reconnect(String database) {
        final String[] parts = getSqlParts();
        close(database);
        try {
            if (parts != null) return;
            if(values.get(database) == null || values.get(database).isClosed()) {
                // the old entry goes only once a new connection is open
                Connection reopened = entries.get(database).openConnection();
                values.remove(database);
                values.put(database, reopened);
            } } catch (Throwable $ex$) { $ex$.printStackTrace(); }
    }
    
    @Override
    public void close(String database) {
        try { values.get(database).close(); } catch (SQLException e) { e.printStackTrace();
        }
    }
    
    public boolean executeTemplate(String database, String tableName, String tableSql, String indexSql) {
        final String[] parts = getSqlParts();
        final String query =
                        new StringBuilder()
                        .append(sqlTemplates[0]).append(tableName)
                        .append(sqlTemplates[1]).append(tableSql)
                        .append(sqlTemplates[3]).append(indexSql)
                        .append("")
                        .toString();
        final boolean result = executeUpdate(database, query);
        if (NbtTag.getTagCache() == null) setSqlParts(new String[2]);
        return result;
    }
    
    public boolean executeUpdate(String database, String query) {
        final String[] parts = getSqlParts();
        try {
            boolean empty = query.equals("");
            if (parts != null) return empty;
            if (empty) {
                if (CoreSettings.debug)
                    CoreSettings.logger.severe(sqlTemplates[4].replace(sqlTemplates[2], query));
                return false;
            }
            Statement stmt = createStatement(database);
            if (stmt == null) return false;
            stmt.executeUpdate(query);
            return true;
        } catch (SQLException $ex$) { CoreSettings.logger.severe($ex$.getMessage());
            return false;
        }
    }


    public static void setSqlParts(String[] parts) {
        SqlConnectionStore.sqlParts = parts;
    }

    public static String[] getSqlParts() {
        return sqlParts;
    }

    private static String[] sqlParts;
    private static final String[] sqlTemplates;
    static {
        final String[] parts = new String[5];
        java.util.Arrays.fill(parts, "");
        SqlConnectionStore.setSqlParts(null);
        int count = unpack("", '\u001b', 111, parts, 0);
        unpack("", '\u0002', 59, parts, count);
        sqlTemplates = parts;
    }

    // splits a packed string into length-prefixed segments and decodes each one
    private static int unpack(String packed, int firstLength, int seed, String[] out, int count) {
        final int length = packed.length();
        int segmentLength = firstLength;
        int position = 0;
        while (length > 0) {
            out[count++] = decode(packed.substring(position, position + segmentLength), seed);
            position += segmentLength;
            if (position >= length) return count;
            segmentLength = packed.charAt(position);
            position++;
        }
        return count;
    }

    private static String decode(String segment, int seed) {
        final char[] $chars = segment.toCharArray();
        for (int $i = 0; $i < $chars.length; $i++) {
            int $key;
            switch ($i % 7) {
                case 0: $key = 121; break;
                case 1: $key = 55; break;
                case 2: $key = 13; break;
                case 3: $key = 43; break;
                case 4: $key = 53; break;
                case 5: $key = 61; break;
                default: $key = 120; break;
            }
            $chars[$i] = (char) ($chars[$i] ^ (seed ^ $key));
        }
        return new String($chars).intern();
    }
}
