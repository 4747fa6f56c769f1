package com.welvinia.tokenenchant.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public interface VersionSource {
    /**
     * @return a tag/descriptor of the update source
     */
    String getName();

    /**
     * @return the version
     */
    String getVersion();

    /**
     * @return the download url
     */
    String getDownloadUrl();

    /**
     * Tries to read the first line behind the input parameter as a url. A successful read is thrown
     * as an UpdateException carrying that line; otherwise the raw string is returned unchanged.
     * @param raw the raw url/version
     * @return the raw string
     * @throws UpdateException will be thrown with the downloaded line if downloading succeeded.
     */
    default String fetchVersion(String raw) throws UpdateException {
        String version = raw;
        try {
            URL url = new URL(version);

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            version = reader.readLine();
            throw new UpdateException(version);
        } catch (IOException e) {
            // not a reachable url, fall back to the raw string
        }
        return version;
    }
}
