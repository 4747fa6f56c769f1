// Stand-in for the game server (the Bukkit API's Server): loads and enables plug-ins, keeps players and worlds,
// runs the main-thread ticks, and reads the console; `main` starts it with the plug-in jars of a folder.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final JavaPluginLoader loader = new JavaPluginLoader(this);
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        // The value is ignored, where Bukkit's console sender throws UnsupportedOperationException
        // on any attempt to change its operator status.
        @Override
        public void setOp(boolean value) {
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public Server(File pluginsFolder) {
        // the server's log4j shows plug-ins' info lines on the console
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
        servicesManager.register(Economy.class, new MemoryEconomy(), null);
        worlds.put("world", new World("world"));
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    /** Loads one plug-in (a jar or a classes folder holding plugin.yml) and binds the commands of its plugin.yml. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        JavaPlugin plugin = loader.loadPlugin(file);
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            Object aliases = e.getValue().get("aliases");
            if (aliases instanceof List) {
                List<String> names = new ArrayList<>();
                ((List<?>) aliases).forEach(a -> names.add(String.valueOf(a)));
                command.setAliases(names);
            }
            command.setDescription((String) e.getValue().get("description"));
            command.setUsage((String) e.getValue().get("usage"));
            command.setPermission((String) e.getValue().get("permission"));
            command.setPermissionMessage((String) e.getValue().get("permission-message"));
            commandMap.register(plugin.getName(), command);
        }
        pluginManager.addPlugin(plugin);
        plugin.onLoad();
        return plugin;
    }

    /** Enables the loaded plug-ins, each after the plug-ins it depends on; one whose dependency is missing stays off. */
    public void enablePlugins() {
        List<Plugin> pending = new ArrayList<>(List.of(pluginManager.getPlugins()));
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (Plugin plugin : new ArrayList<>(pending)) {
                // Each depend entry must already be enabled, not just loaded, before the plug-in
                // is enabled. So a plug-in whose dependency disables itself during onEnable stays
                // off and is logged as having a missing dependency. Bukkit instead checks depend
                // entries at load time and goes on to enable the dependant regardless.
                if (plugin.getDescription().getDepend().stream().allMatch(pluginManager::isPluginEnabled)
                        && plugin.getDescription().getSoftDepend().stream()
                        .noneMatch(d -> pending.stream().anyMatch(p -> p.getName().equalsIgnoreCase(d)))) {
                    pending.remove(plugin);
                    progress = true;
                    enable(plugin);
                }
            }
        }
        for (Plugin plugin : pending) {
            logger.severe("Could not enable " + plugin.getName() + ": missing dependency " + plugin.getDescription().getDepend());
        }
    }

    private void enable(Plugin plugin) {
        logger.info("Enabling " + plugin.getDescription().getFullName());
        try {
            pluginManager.enablePlugin(plugin);
        } catch (Throwable t) {
            logger.severe("Error occurred while enabling " + plugin.getDescription().getFullName());
            t.printStackTrace();
            pluginManager.disablePlugin(plugin);
        }
    }

    /** Disables every plug-in, last enabled first. */
    public void shutdown() {
        pluginManager.disablePlugins();
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand ? (PluginCommand) command : null;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        boolean known = commandMap.dispatch(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine);
        if (!known) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return known;
    }

    /** A player joins: created on the first join, kept as an offline player after leaving. */
    public Player join(String name) {
        Player player = (Player) getOfflinePlayer(name);
        online.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.setPlayedBefore(true);
        return player;
    }

    /**
     * This returns a copy taken now, where Bukkit's getOnlinePlayers gives an unmodifiable view
     * that follows later joins and quits.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    /**
     * Only a whole name matches, ignoring case. Bukkit's getPlayer(String) also falls back to the
     * online player whose name starts with the given text.
     */
    public Player getPlayer(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        for (Player player : players.values()) {
            if (name.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        Player player = new Player(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()));
        players.put(player.getUniqueId(), player);
        return player;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = players.get(id);
        if (player == null) {
            player = new Player(null, id);
            players.put(id, player);
        }
        return player;
    }

    public boolean isOnline(Player player) {
        return online.containsKey(player.getUniqueId());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /**
     * This returns nothing, where Bukkit's broadcastMessage returns how many players and senders
     * received the message.
     */
    public void broadcastMessage(String message) {
        console.sendMessage(message);
        for (Player player : online.values()) {
            player.sendMessage(message);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Starts the server with the plug-in jars of the folder given (default: plugins), then reads the console. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "plugins");
        Server server = new Server(folder);
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            java.util.Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.loadPlugin(jar);
                } catch (Exception e) {
                    server.logger.severe("Could not load " + jar + ": " + e);
                }
            }
        }
        server.enablePlugins();
        System.out.println("Done. Type a command, or stop to end.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // console closed
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.currentTimeMillis();
            for (String line; (line = lines.poll()) != null; ) {
                line = line.trim();
                if (line.equals("stop")) {
                    System.out.println("Stopping the server");
                    server.shutdown();
                    System.exit(0);
                }
                if (!line.isEmpty()) {
                    server.dispatchCommand(server.console, line);
                }
            }
            server.scheduler.tick();
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }
}
