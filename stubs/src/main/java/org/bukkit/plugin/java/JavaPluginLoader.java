// Stand-in for the Bukkit API's JavaPluginLoader: loads a plug-in (a jar or a classes folder) from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;
import org.spigotmc.CustomTimingsHandler;

public final class JavaPluginLoader {
    public static CustomTimingsHandler pluginParentTimer;

    private final Server server;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    /** Class loader of one plug-in: its own jar or folder first for resources; classes also from the other plug-ins. */
    final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(URL url, ClassLoader parent) {
            super(new URL[]{url}, parent);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : loaders) {
                    if (other != this) {
                        try {
                            return other.findOwnClass(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that plug-in either
                        }
                    }
                }
                throw e;
            }
        }

        Class<?> findOwnClass(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    /**
     * In this stub, a missing plugin.yml gives IOException and a main class that is not a
     * JavaPlugin gives ClassCastException; Bukkit's loader throws InvalidPluginException for both.
     */
    public JavaPlugin loadPlugin(File file) throws IOException, ReflectiveOperationException {
        PluginClassLoader loader;
        try {
            loader = new PluginClassLoader(file.toURI().toURL(), getClass().getClassLoader());
        } catch (MalformedURLException e) {
            throw new IOException(e);
        }
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException("no plugin.yml in " + file);
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        loaders.add(loader);
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(server.getPluginsFolder(), description.getName()), loader);
        return plugin;
    }
}
