package com.welvinia.tokenenchant.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public interface UpdateSource {
    String getResourceId();

    String getDownloadUrl();

    String getVersionUrl();

    // The first line of the response is handed back through the exception;
    // if the address cannot be read, the address itself is returned.
    default String fetchRemoteLine(String remoteURL)
            throws RemoteResponseException {
        try {
            URLConnection connection = new URL(remoteURL).openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            String readLine = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))
                    .readLine();
            throw new RemoteResponseException(readLine);
        } catch (IOException e) {
            return remoteURL;
        }
    }

}
