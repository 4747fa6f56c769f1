package com.welvinia.tokenenchant.database.sql;

import com.welvinia.tokenenchant.registry.RegistryEntry;
import com.welvinia.tokenenchant.registry.RegistryException;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A connection entry for a database server.
 * @see Connection
 * @see RegistryEntry
 */
public class ServerConnection extends RegistryEntry {

    public ServerConnection(String host, int port, String db, String[] auth) {
        super(host, port, db, auth);
    }

    /**
     * Opens a new connection to the server.
     * @return a connection.
     * @throws ClassNotFoundException if the driver class is missing.
     * @throws RegistryException if the connection fails.
     */
    public Connection openConnection() throws ClassNotFoundException, RegistryException {
        final boolean silent = ServerDatabase.isSilent();
        Connection connection = null;
        Class.forName(driverInfo[0]);
        try {
            connection = DriverManager.getConnection(driverInfo[1] + host + "" + port + "" + db,
                    auth[0], auth[1]);
        } catch (SQLException e) {
            throw new RegistryException(e.getMessage());
        }
        if (!silent)
            DebugLog.log("");
        return connection;
    }
    
    /**
     * {@inheritDoc}
     * @return a new connection.
     * @see RegistryEntry#load()
     */
    @Override
    public Object load() throws ClassNotFoundException, RegistryException {
        return openConnection();
    }
    
    private static final String[] driverInfo;

    static {
        final String[] s = new String[2];
        int count = 0;

        // Decodes the string table: length-prefixed segments.
        final String data = "";
        final int l = "".length();
        char i = 21;
        int j = -1;
        while (true) {
            j++;
            final char[] a = data.substring(j, j + i).toCharArray();
            int i2 = 0;
            do {
                a[i2] = (char) (a[i2] ^ (72 ^ ((i2 % 7 == 0) ? 68 :
                    ((i2 % 7 == 1) ? 35 : ((i2 % 7 == 2) ? 52 : ((i2 % 7 == 3) ? 94 : ((i2 % 7 == 4) ? 123 : ((i2 % 7 == 5) ? 93 : 41))))))));
                i2++;
            } while (i2 < a.length);
            s[count++] = new String(a).intern();
            j += i;

            if (j >= l) break;
            i = data.charAt(j);
        }

        driverInfo = s;
    }
}
