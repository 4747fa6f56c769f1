package com.welvinia.tokenenchant;

import java.io.File;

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
        server.enablePlugins();
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }
}
