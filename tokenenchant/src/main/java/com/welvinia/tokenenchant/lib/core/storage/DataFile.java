/*
 * Binds a YamlConfiguration to one file, so load and save need no argument.
 */
package com.welvinia.tokenenchant.lib.core.storage;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML file of settings, read with {@link #load()} and written with {@link #save()}.
 */
public class DataFile extends YamlConfiguration {

    private final File file;

    public DataFile(File file) {
        this.file = file;
    }

    public void load() {
        try {
            // Any failure to read or parse is printed and swallowed, so callers can't tell that it
            // happened, whereas save throws.
            load(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() throws IOException {
        save(file);
    }
}
