/*
 * Each test class gets a server on a temporary folder, with the plugin loaded from the compiled
 * classes and a handlers jar holding TestEnchantHandler. Subclasses share the static server and
 * plugin, and their own setup runs after this one.
 */
package com.welvinia.tokenenchant;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server with the enchant plug-in, as the README's start command does, and stops it after the class. */
abstract class PluginTest {
    @TempDir
    static File folder;
    static Server server;
    static TokenEnchant plugin;

    @BeforeAll
    static void start() throws Exception {
        server = new Server(folder);
        plugin = (TokenEnchant) server.loadPlugin(new File("target/classes"));
        // the handler folder's name is hidden (empty), so it is the data folder itself
        plugin.getDataFolder().mkdirs();
        String entry = TestEnchantHandler.class.getName().replace('.', '/') + ".class";
        // Opening the output stream fails if the data folder is missing, hence the mkdirs before
        // it.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugin.getDataFolder(), "handlers.jar")))) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(Files.readAllBytes(new File("target/test-classes", entry).toPath()));
        }
        // Enabling comes last, so the plugin finds the jar written above while it enables.
        server.enablePlugins();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }
}
