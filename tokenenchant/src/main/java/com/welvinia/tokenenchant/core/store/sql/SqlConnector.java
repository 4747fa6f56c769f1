/*
 * Opens JDBC connections for one configured database entry. openConnection loads the driver class
 * named in driverInfo[0] and builds the URL from driverInfo[1] plus the inherited host, port and
 * database. It logs in with the first two args, and load delegates to it for the shared store
 * interface.
 */
package com.welvinia.tokenenchant.core.store.sql;

import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.store.StoreEntry;
import com.welvinia.tokenenchant.core.store.StoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SqlConnector extends StoreEntry<Connection> {

    public SqlConnector(String host, int port, String database,
            String[] args) {
        super(host, port, database, args);
    }

    /**
     * Each call opens a new Connection, which the caller must close.
     */
    public Connection openConnection() throws ClassNotFoundException, StoreException {
        String[] sqlParts = SqlConnectionStore.getSqlParts();
        // A missing driver class surfaces as ClassNotFoundException, not as StoreException.
        Class.forName(driverInfo[0]);
        Connection connection;
        try {
            // Prefix, host, port and database are joined with no separator, so any ':' or '/' must
            // already be inside those values.
            connection = DriverManager.getConnection(driverInfo[1] + this.host + ""
                    + this.port + "" + this.database, this.args[0], this.args[1]);
        } catch (SQLException e) {
            // Only the message survives, so the SQLException cause is dropped.
            throw new StoreException(e.getMessage());
        }
        // The shared NbtTag cache is replaced with a fresh three-slot array only when
        // SqlConnectionStore reports parts.
        if (sqlParts != null) {
            NbtTag.setTagCache(new NbtTag[3]);
        }
        return connection;
    }

    @Override
    public Connection load() throws ClassNotFoundException, StoreException {
        return openConnection();
    }

    private static final String[] driverInfo;
    static {
        // Decodes the packed driver strings, each part prefixed by its length.
        String[] strings = new String[2];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        int partLength = 21;
        int offset = -1;
        // Each pass XORs one part with a key that cycles every seven characters, and the character
        // after a part gives the next part's length.
        while (packedLength > 0) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 29;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 105;
                        break;
                    case 4:
                        key = 118;
                        break;
                    case 5:
                        key = 13;
                        break;
                    default:
                        key = 63;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (105 ^ key));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        driverInfo = strings;
    }
}
