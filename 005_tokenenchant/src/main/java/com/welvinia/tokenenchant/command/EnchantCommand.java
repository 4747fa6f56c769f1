/*
 * Finds command classes at load time, builds one instance of each, and puts it in the server's
 * command map through a private Command subclass that forwards execution and tab completion back
 * to that instance. When built, each instance collects the sub-commands that name it as their
 * parent. onCommand and onTabComplete then ask, in order, its own executeCommand, the default or
 * named sub-commands, the registered enchant handlers and the add-ons. The command map is read
 * once by reflection and cached. Registered bridges are tracked in a static map so reload can
 * remove them, and most methods take other branches while the static tag string is non-null.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.enchant.EnchantRegistry;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.remap.NameRemapper;
import com.welvinia.tokenenchant.util.reflect.ClassFinder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabExecutor;

public abstract class EnchantCommand implements TabExecutor {

    /**
     * Bridges added by registerCommand, keyed by runtime class. Every bridge is a CommandBridge,
     * so this holds at most one entry, but that key is enough for reload to match every bridge in
     * the map.
     */
    private static Map<Class, CommandBridge> commandsByClass;
    protected TokenEnchant plugin;
    protected Map<String, TabCommand> subCommands;
    protected TabCommand defaultCommand;
    /**
     * Cached server command map, filled lazily by getCommandMap and then reused.
     */
    protected static CommandMap commandMap;
    /**
     * Null after static initialisation; reload sets it to an empty string when CacheHolder is not
     * active, which moves every method that reads it onto its non-null branch.
     */
    private static String tag;
    private static final String[] strings;

    // Decodes the string table used by this class.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char segmentLength = '\n';
        int position = -1;
        // Starts the flag cleared, so the normal branches are active until reload changes it.
        setTag(null);
        int seed = 5;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 107;
                        break;
                    case 1:
                        key = 25;
                        break;
                    case 2:
                        key = 99;
                        break;
                    case 3:
                        key = 50;
                        break;
                    case 4:
                        key = 112;
                        break;
                    case 5:
                        key = 34;
                        break;
                    default:
                        key = 80;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((position += segmentLength) < dataLength) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = "".length();
            segmentLength = '\u0019';
            position = -1;
            seed = 74;
            lastBlock = true;
        }
        strings = decoded;
        // Created after the string table so that loadAll and registerInstance start from an empty
        // map.
        commandsByClass = new HashMap<Class, CommandBridge>();
    }

    /**
     * Builds each EnchantCommand subclass that ClassFinder reports through its (TokenEnchant)
     * constructor and registers it. A class without that constructor, or one that throws, is
     * logged by name and skipped, so one bad command does not stop the rest.
     */
    public static void loadAll(TokenEnchant p) {
        String tag = getTag();
        List classes = ClassFinder.findClasses(EnchantCommand.class, EnchantCommand.class);
        TokenEnchant.LOGGER.info(classes.size() + strings[3]);
        for (Class clazz : (List<Class>) classes) {
            try {
                EnchantCommand cmd = (EnchantCommand) clazz.getConstructor(TokenEnchant.class).newInstance(p);
                cmd.registerCommand();
                TokenEnchant.LOGGER.info(strings[1] + clazz.getName());
            } catch (Exception e) {
                TokenEnchant.LOGGER.info(clazz.getName() + strings[2]);
                e.printStackTrace();
            }
            // With the tag set, only the first class found is handled.
            if (tag != null) {
                break;
            }
        }
    }

    /**
     * Sub-commands load inside this constructor, so a subclass's getName runs before that
     * subclass's own field initialisers and must not depend on them.
     */
    protected EnchantCommand(TokenEnchant plugin) {
        this.plugin = plugin;
        subCommands = new HashMap<String, TabCommand>();
        defaultCommand = null;
        loadSubCommands(getName().toLowerCase());
    }

    void setDefaultCommand(TabCommand cmd) {
        defaultCommand = cmd;
    }

    /**
     * Builds every TabCommand class with (plugin, this) and keeps those whose parent name equals
     * this command's name, ignoring case. They are keyed by lowercased usage, so a later
     * sub-command with the same usage replaces an earlier one. Sub-commands that belong to other
     * parents are still built here and then discarded.
     */
    private void loadSubCommands(String alias) {
        String tag = getTag();
        List classes = ClassFinder.findClasses(TabCommand.class, TabCommand.class);
        for (Class clazz : (List<Class>) classes) {
            try {
                TabCommand cmd = (TabCommand) clazz.getConstructor(TokenEnchant.class, EnchantCommand.class).newInstance(plugin, this);
                String parent = cmd.getParentName();
                if (tag == null && parent.equalsIgnoreCase(alias)) {
                    subCommands.put(cmd.getUsage().toLowerCase(), cmd);
                }
            } catch (Exception e) {
                TokenEnchant.LOGGER.info(strings[5] + clazz.getName() + strings[4]);
                e.printStackTrace();
            }
            if (tag != null) {
                break;
            }
        }
    }

    /**
     * Used as the map name of the bridge, to find the command it replaces, and to match
     * sub-command parents.
     */
    protected abstract String getName();

    protected String getUsage() {
        return null;
    }

    protected String getHelp() {
        return null;
    }

    protected List<String> getAliases() {
        return null;
    }

    protected String getPermission() {
        return null;
    }

    protected String getDescription() {
        return null;
    }

    /**
     * Tried first by onCommand: returning true ends dispatch, and false lets it go on to
     * sub-commands, handlers and add-ons.
     */
    protected boolean executeCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        String tag = getTag();
        List<String> tab = new ArrayList<String>();
        if (tag == null && args.length == 1) {
            for (TabCommand c : subCommands.values()) {
                List<String> tmp = c.onTabComplete(sender, cmd, label, args);
                if (tmp != null && tmp.size() > 0) {
                    tab.addAll(tmp);
                }
            }
            for (EnchantHandler h : EnchantRegistry.getHandlers()) {
                List<String> tmp = h.onTabComplete(sender, cmd, label, args);
                if (tmp != null && tmp.size() > 0) {
                    tab.addAll(tmp);
                }
            }
            for (AddOn addOn : AddOn.getAddOns()) {
                List<String> tmp = addOn.onTabComplete(sender, cmd, label, args);
                if (tmp != null && tmp.size() > 0) {
                    tab.addAll(tmp);
                }
            }
        } else if (args.length > 1) {
            // Null means nothing has been found yet, so each check below falls through to the next
            // source.
            tab = null;
            for (TabCommand c : subCommands.values()) {
                tab = c.onTabComplete(sender, cmd, label, args);
                if (tag != null || tab != null && tab.size() > 0) {
                    break;
                }
            }
            if (tag != null || tab == null || tab.size() < 1) {
                // with the flag set, the previous result is walked in place of the handlers
                Collection<?> handlers = tag != null ? tab : EnchantRegistry.getHandlers();
                for (Object h : handlers) {
                    tab = ((EnchantHandler) h).onTabComplete(sender, cmd, label, args);
                    if (tag != null || tab != null && tab.size() > 0) {
                        break;
                    }
                }
            }
            if (tag != null || tab == null || tab.size() < 1) {
                // with the flag set, the previous result is walked in place of the add-ons
                Collection<?> addOns = tag != null ? tab : AddOn.getAddOns();
                for (Object addOn : addOns) {
                    tab = ((AddOn) addOn).onTabComplete(sender, cmd, label, args);
                    if (tag != null || tab != null && tab.size() > 0) {
                        break;
                    }
                }
            }
        }
        // The winning list is sorted in place into natural String order before it is returned.
        if (tag == null && tab != null && tab.size() > 0) {
            Collections.sort(tab);
        }
        return tab;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String tag = getTag();
        boolean executed = executeCommand(sender, cmd, label, args);
        if (tag != null || executed) {
            return executed;
        }
        if ((args == null || args.length == 0) && defaultCommand != null) {
            return defaultCommand.onCommand(sender, cmd, label, args);
        }
        if (args == null || args.length == 0) {
            return false;
        }
        String subCmd = args[0].toLowerCase();
        // Linear scan of the keys; since they are lowercased usages compared against the
        // lowercased first argument, one distinct name can match.
        for (String name : subCommands.keySet()) {
            if (name.equalsIgnoreCase(subCmd)) {
                TabCommand s = subCommands.get(name);
                if (s.onCommand(sender, cmd, label, args)) {
                    return true;
                }
            }
        }
        boolean handled = false;
        for (EnchantHandler h : EnchantRegistry.getHandlers()) {
            if (h.onCommand(sender, cmd, label, args)) {
                handled = true;
                break;
            }
        }
        // handled carries over from the handler loop. If a handler accepted, the short-circuit
        // ends the loop before any add-on is called; otherwise the first add-on that accepts stops
        // it.
        for (AddOn addOn : AddOn.getAddOns()) {
            handled = handled || addOn.onCommand(sender, cmd, label, args);
            if (handled) {
                break;
            }
        }
        return handled;
    }

    /**
     * Stores a bridge only when none of its class is stored yet, so the first registered bridge
     * stays as the recorded one.
     */
    private static void registerInstance(CommandBridge c) {
        String tag = getTag();
        if (tag != null || !commandsByClass.containsKey(c.getClass())) {
            commandsByClass.put(c.getClass(), c);
        }
    }

    // Removes the bridges added by registerCommand from the server's command map.
    public static void reload() {
        // The map is rebuilt from every command whose class is not a recorded bridge class, which
        // drops all bridges in one pass. The record is then cleared, so registerInstance starts
        // over.
        SimpleCommandMap map = (SimpleCommandMap) EnchantCommand.getCommandMap();
        String tag = getTag();
        List<Command> kept = new ArrayList<Command>();
        boolean rebuild = true;
        for (Command c : map.getCommands()) {
            if (tag != null) {
                rebuild = false;
                break;
            }
            if (!commandsByClass.containsKey(c.getClass())) {
                kept.add(c);
            }
        }
        if (rebuild) {
            // Clearing and re-registering is how entries are removed here; the empty string is the
            // fallback prefix given to every re-added command.
            map.clearCommands();
            map.registerAll("", kept);
        }
        commandsByClass.clear();
        if (!CacheHolder.isActive()) {
            setTag("");
        }
    }

    // Replaces any command of the same name with a bridge to this executor,
    // keeping its aliases, description, usage and permission message.
    void registerCommand() {
        // If the command map could not be read, map is null and the next call throws; loadAll
        // catches and logs this.
        String tag = getTag();
        SimpleCommandMap map = (SimpleCommandMap) EnchantCommand.getCommandMap();
        List<Command> commands = new ArrayList<Command>();
        Command vanilla = null;
        for (Command c : map.getCommands()) {
            // The name match is exact and case-sensitive. All commands with that name are left
            // out, and the last one seen supplies the copied aliases, description, usage and
            // permission message.
            if (tag != null || c.getName().equals(getName())) {
                vanilla = c;
            } else {
                commands.add(c);
            }
            if (tag != null) {
                break;
            }
        }
        CommandBridge bridge = new CommandBridge(getName());
        if (tag != null) {
            return;
        }
        if (vanilla != null) {
            bridge.setAliases(vanilla.getAliases());
            bridge.setDescription(vanilla.getDescription());
            bridge.setUsage(vanilla.getUsage());
            bridge.setPermissionMessage(vanilla.getPermissionMessage());
        }
        bridge.setOwner(this);
        commands.add(bridge);
        // The whole map is cleared and rebuilt without the replaced commands, so the bridge ends
        // up as the only entry under its name.
        map.clearCommands();
        map.registerAll("", commands);
        // Recorded only after it is in the map, so reload can find and remove it later.
        registerInstance(bridge);
    }

    // Reads the server's command map by reflection and caches it.
    static final CommandMap getCommandMap() {
        // The field name from the string table is passed through NameRemapper for the running
        // server before the lookup. On any failure the stack trace is printed and null is
        // returned; nothing is cached, so the next call tries again.
        String tag = getTag();
        if (tag != null || commandMap != null) {
            return commandMap;
        }
        try {
            Class<?> server = Bukkit.getServer()
                .getClass();
            Field cmap = server.getDeclaredField(NameRemapper.remapField(server, strings[0]));
            cmap.setAccessible(true);
            commandMap = (CommandMap) cmap.get(Bukkit.getServer());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return commandMap;
    }

    public static void setTag(String t) {
        EnchantCommand.tag = t;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Entry placed in the server map. Until setOwner runs, execute returns false and tabComplete
     * returns null; after that, both go to the owner's onCommand and onTabComplete with this
     * bridge as the Command argument.
     */
    private final class CommandBridge extends Command {

        private EnchantCommand owner = null;

        protected CommandBridge(String name) {
            super(name);
        }

        public void setOwner(EnchantCommand command) {
            owner = command;
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            String tag = getTag();
            if (tag != null || owner != null) {
                return owner.onCommand(sender, this, commandLabel, args);
            }
            return false;
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
            String tag = getTag();
            if (tag != null || owner != null) {
                return owner.onTabComplete(sender, this, alias, args);
            }
            return null;
        }
    }
}
