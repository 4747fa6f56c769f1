/*
 * Finds every BaseCommand subclass through ClassScanner, builds each one with the plugin and
 * registers it straight into the server's command map by reflection, together with its aliases.
 * Each instance, while it is being built, also creates every BaseTokenCommand class and keeps
 * those whose getUsage() matches its own name. onCommand tries, in order, the onSubCommand hook,
 * the default command when there are no arguments, matching subcommands, then enchant handlers and
 * add-ons, and otherwise sends a configured message. The static initializer fills the strings
 * table and opens the non-public constructor and fields, so it must finish before any registration
 * can work.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.Config;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.core.util.ClassScanner;
import com.welvinia.tokenenchant.registry2.EnchantRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

/**
 * Subclasses need a public constructor taking a TokenEnchant, because registerAll looks up exactly
 * that signature.
 */
public abstract class BaseCommand implements TabExecutor  {

	protected TokenEnchant plugin;

	/**
	 * Keyed by lowercased subcommand name and filled only during construction.
	 */
	protected Map<String, BaseTokenCommand> subCommands;

	/**
	 * Used only when a command arrives with no arguments; while it stays null, such calls return
	 * false.
	 */
	protected BaseTokenCommand defaultCommand;

	@SuppressWarnings("unchecked")
	public static void registerAll(final TokenEnchant plugin) {
		// A found class without the expected public constructor makes getConstructor throw; that
		// class is logged and skipped, and the rest are still registered.
		final List<?> commandClasses = ClassScanner.findClasses(BaseCommand.class, BaseCommand.class);

		TokenEnchant.LOGGER.info(commandClasses.size() + strings[5]);

		for ( final Class<?> commandClass : (List<Class<?>>) commandClasses ) {
			try {
				final BaseCommand command = (BaseCommand) commandClass.getConstructor(TokenEnchant.class).newInstance(
					plugin
				);

				// The name and aliases are read after construction, so a subclass may derive them
				// from its own state.
				BaseCommand.registerCommand(plugin, command, command.getCommandName(), command.getAliases());
				TokenEnchant.LOGGER.info(strings[9] + commandClass.getName());
			} catch (final Exception e) {
				TokenEnchant.LOGGER.info(commandClass.getName() + strings[1]);
				e.printStackTrace();
			}
		}
	}

	/**
	 * loadSubCommands calls the abstract getCommandName before the subclass's field initializers
	 * run, so that method must not depend on subclass instance fields.
	 */
	protected BaseCommand(final TokenEnchant plugin) {
		this.plugin = plugin;
		subCommands = new HashMap<String, BaseTokenCommand>();
		defaultCommand = null;

		loadSubCommands(getCommandName().toLowerCase());
	}

	// Implemented by each concrete command to give its name.
	protected abstract String getCommandName();

	/**
	 * Defaults for the optional hooks; a subclass overrides onSubCommand and returns true to take
	 * over a command before any other routing.
	 */
	protected String  getDescription()               { return null;                        }
	protected String  getLabel()                     { return null;                        }
	protected List<String> getAliases()              { return new ArrayList<String>();     }
	protected String  getPermission()                { return null;                        }
	protected String  getUsage()                     { return null;                        }
	protected boolean onSubCommand(
		final CommandSender         sender,
		final Command               cmd,
		final String                label,
		final String[]             args
	)                                                { return false;                       }

	void setDefaultCommand(final BaseTokenCommand cmd) {
		defaultCommand = cmd;
	}

	@SuppressWarnings("unchecked")
	private void loadSubCommands(final String commandName) {
		// Every BaseTokenCommand class is created again for each parent command and dropped if its
		// getUsage() names another parent; a null getUsage() throws, and the exception is caught
		// and logged like a failed constructor.
		final List<?> subCommandClasses = ClassScanner.findClasses(BaseTokenCommand.class, BaseTokenCommand.class);

		for ( final Class<?> subCommandClass : (List<Class<?>>) subCommandClasses ) {
			try {
				final BaseTokenCommand command = (BaseTokenCommand) subCommandClass.getConstructor(
					TokenEnchant.class, BaseCommand.class
				).newInstance(plugin, this);

				final String parentBaseCommand = command.getUsage();

				if ( parentBaseCommand.equalsIgnoreCase(commandName) ) {
					// Two subcommands with the same lowercased name collide, and the one scanned
					// later replaces the earlier one.
					subCommands.put(command.getSubCommandName().toLowerCase(), command);
				}
			} catch (final Exception e) {
				TokenEnchant.LOGGER.info(
					strings[6] + subCommandClass.getName() + strings[2]
				);
				e.printStackTrace();
			}
		}
	}

	@Override
	public List<String> onTabComplete(
		final CommandSender        sender,
		final Command              cmd,
		final  String               label,
		final String[]              args
	) {
		final List<String> complete = new ArrayList<String>();
		List<String> tabs = null;

		// With one argument, suggestions from every subcommand, handler and add-on are merged;
		// with zero arguments, neither branch runs and an empty list is returned.
		if ( args.length == 1 ) {
			for ( final BaseTokenCommand subCmd : subCommands.values() ) {
				tabs = subCmd.onTabComplete(sender, cmd, label, args);

				if ( tabs != null && tabs.size() > 0 ) {
					complete.addAll(tabs);
				}
			}

			for ( final EnchantHandler eh : EnchantRegistry.getHandlers() ) {
				tabs = eh.onTabComplete(sender, cmd, label, args);

				if ( tabs != null && tabs.size() > 0 ) {
					complete.addAll(tabs);
				}
			}

			for ( final AddOn addon : AddOn.getAddOns() ) {
				tabs = addon.onTabComplete(sender, cmd, label, args);

				if ( tabs != null && tabs.size() > 0 ) {
					complete.addAll(tabs);
				}
			}
		} else if ( args.length > 1 ) {
			// From the second argument on, only the first non-empty list counts, checked in the
			// order subcommands, handlers, add-ons; subcommands come out in HashMap order, which
			// is unspecified.
			tabs = null;

			for ( final BaseTokenCommand subCmd : subCommands.values() ) {
				tabs = subCmd.onTabComplete(sender, cmd, label, args);

				if ( tabs != null && tabs.size() > 0 ) {
					break;
				}
			}

			if ( tabs == null || tabs.size() < 1 ) {
				for ( final EnchantHandler eh : EnchantRegistry.getHandlers() ) {
					tabs = eh.onTabComplete(sender, cmd, label, args);

					if ( tabs != null && tabs.size() > 0 ) {
						break;
					}
				}
			}

			if ( tabs == null || tabs.size() < 1 ) {
				for ( final AddOn addon : AddOn.getAddOns() ) {
					tabs = addon.onTabComplete(sender, cmd, label, args);

					if ( tabs != null && tabs.size() > 0 ) {
						break;
					}
				}
			}

			if ( tabs != null && tabs.size() > 0 ) {
				// Sorts the list object the provider returned in place, not a copy.
				Collections.sort(tabs);
			}

			// Can be null when no provider offers anything.
			return tabs;
		}

		if ( complete == null || complete.size() <= 0 ) {
			return complete;
		}

		Collections.sort(complete);

		return complete;
	}

	@Override
	public boolean onCommand(
		final CommandSender       sender,
		final Command             cmd,
		final String              label,
		final String[]            args0
	) {
		// The hook sees the raw arguments before any routing, including null or empty ones.
		if ( onSubCommand(sender, cmd, label, args0) ) {
			return true;
		}

		String[] args = args0;

		if ( args0 == null || args0.length == 0 ) {
			if ( defaultCommand != null ) {
				return defaultCommand.onCommand(sender, cmd, label, args0);
			}
			return false;
		}

		args = args0;

		// Matching is case-insensitive, so "Give" and "give" reach the same subcommand.
		final String commandName = args[0].toLowerCase();

		boolean worked = false;

		for ( final String string : subCommands.keySet() ) {
			if ( string.equalsIgnoreCase(commandName) ) {
				final BaseTokenCommand cmdz = subCommands.get(string);

				// A matching subcommand that returns false does not end dispatch; handlers and
				// add-ons still get the same arguments.
				worked = cmdz.onCommand(sender, cmd, label, args0);

				if ( worked ) {
					return true;
				}
			}
		}

		// Handlers and add-ons receive the full array, including args[0], and the loops stop at
		// the first one that returns true.
		for ( final EnchantHandler eh : EnchantRegistry.getHandlers() ) {
			if ( worked ) {
				break;
			}

			worked = eh.onCommand(sender, cmd, label, args0);
		}

		ENCH2: for ( final AddOn eh : AddOn.getAddOns() ) {
			if ( worked ) {
				break ENCH2;
			}

			worked = eh.onCommand(sender, cmd, label, args0);
		}

		// The configured message is fetched with a key and fallback taken from the strings table.
		if ( !worked ) {
			final String msg = Config.getInstance().getMessage(
				BaseCommand.strings[8], BaseCommand.strings[10]
			);

			Config.sendMessage(sender, BaseCommand.strings[7], msg);
		}

		return worked;
	}

	private static final Constructor<PluginCommand> pluginCommandConstructor;

	private static final Field commandMapField;
	private static final Field knownCommandsField;

	/**
	 * The plugin manager must be a SimplePluginManager for the field read to work; any failure is
	 * rethrown unchecked.
	 */
	private static CommandMap getCommandMap() {
		try {
			return (CommandMap) BaseCommand.commandMapField.get(Bukkit.getServer().getPluginManager());
		} catch (final Exception e) {
			throw new RuntimeException(BaseCommand.strings[11], e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Command> getKnownCommands(final CommandMap mappy) {
		try {
			return (Map<String, Command>) BaseCommand.knownCommandsField.get(mappy);
		} catch (final Exception e) {
			throw new RuntimeException(BaseCommand.strings[4], e);
		}
	}

	/**
	 * Registers a command and its aliases directly in the server's command map.
	 * @param plugin The plugin that will own the command.
	 * @param executor The executor, also used as tab completer when it is one.
	 * @param commandName The primary command name.
	 * @param aliases The aliases for the primary command name.
	 */
	public static void registerCommand(final Plugin plugin, final CommandExecutor executor, final String commandName, final List<String> aliases) {
		final CommandMap          mappy  = getCommandMap(); //This map contains all registered commands.
		final Map<String, Command> knownCommands = getKnownCommands(mappy); //We will modify this map manually.
		final Command          command = mappy.getCommand(commandName); //If this returns non-null, the command is already registered and only gets the new executor.

		PluginCommand pluginCommand;

		if ( command != null ) { //The label is already taken by a command.
			((PluginCommand) command).setExecutor(executor);
			if ( executor instanceof TabCompleter ) {
				((PluginCommand) command).setTabCompleter((TabCompleter) executor);
			}
		} else {
			try {
				pluginCommand = BaseCommand.pluginCommandConstructor.newInstance(commandName, plugin); //Create new command with the label so we can make changes to it.

				pluginCommand.setLabel(commandName); //Set the command label to the argument. Should be same already.
				pluginCommand.setExecutor(executor); //Route the command to the executor.

				if ( executor instanceof TabCompleter ) {
					pluginCommand.setTabCompleter((TabCompleter) executor);
				}

				mappy.register(plugin.getDescription().getName(), pluginCommand); //Register the new command under the plugin's name.
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// For each alias a separate PluginCommand is built and also written into knownCommands
		// under the plugin name joined directly to the alias and under the bare alias, replacing
		// any earlier entry; for plugin "TE" and alias "Foo" the keys are "tefoo" and "foo".
		for ( final String alias : aliases ) { //Register all aliases.
			try {
				final PluginCommand aliasCommand = BaseCommand.pluginCommandConstructor.newInstance(
					alias, plugin
				);

				mappy.register(plugin.getDescription().getName(), aliasCommand);

				knownCommands.put(plugin.getDescription().getName().toLowerCase()
					+ "" + alias.toLowerCase(), aliasCommand);

				knownCommands.put(alias.toLowerCase(), aliasCommand);

				// Metadata is copied only when the primary command existed before this call; a
				// primary created here leaves the alias's metadata unset.
				if ( command != null ) {
					aliasCommand.setAliases(command.getAliases());
					aliasCommand.setDescription(command.getDescription());
					aliasCommand.setUsage(command.getUsage());
					aliasCommand.setPermissionMessage(command.getPermissionMessage());
				}

				aliasCommand.setLabel(alias.toLowerCase());
				aliasCommand.setExecutor(executor);
				if ( executor instanceof TabCompleter ) {
					aliasCommand.setTabCompleter((TabCompleter) executor);
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every known-command entry whose executor is this very object, compared by identity,
	 * so primary names and alias keys are removed together.
	 */
	public static void unregisterExecutor(final CommandExecutor executor) {
		final CommandMap          mappy  = getCommandMap();
		final Map<String, Command> knownCommands = getKnownCommands(mappy);
		final Iterator<Command>    entries  = knownCommands.values().iterator();

		while (entries.hasNext()) {
			final Command cmd = entries.next();

			if ( cmd instanceof PluginCommand ) {
				final CommandExecutor owner = ((PluginCommand) cmd).getExecutor();

				if ( executor == owner ) {
					cmd.unregister(mappy);

					// Removing through the iterator keeps the loop valid while the map shrinks.
					entries.remove();
				}
			}
		}
	}

	// Returns the given exception unchanged.
	private static Exception passException(final Exception e) {
		return e;
	}

	/**
	 * Indices into this table are fixed across the class, for log text, message keys and reflected
	 * field names.
	 */
	private static final String[] strings;
	/**
	 * Holds whatever array setFlags last received; getFlags hands back that same reference.
	 */
	private static       int[]         flags = null;
	public static void setFlags(final int[] newFlags) { flags = newFlags; }
	public static int[] getFlags() { return flags; }
	static {
		// Room for twelve entries, one per decoded piece, with count as the next free slot.
		final String[] decoded = new String[12];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int pieceLength = 10;
		int position = -1;
		int key = 76;
		int mode = -1;

		setFlags(null);

		position = (position + 1);
		String piece = data.substring(position, position + pieceLength);

		// Each piece is xor-decoded; the length of the next piece follows it in the data.
		STRINGS_FOR: for (;;) {
			final char[] chars = piece.toCharArray();
			int index = 0;

			do {
				final char c = chars[index];
				// The mask cycles through seven constants by character position and is combined
				// with the current key.
				final int j   = index % 7;

				chars[index] = (char) (c ^ (
						j == 0 ? 101
					: j == 1 ? 8
					: j == 2 ? 90
					: j == 3 ? 74
					: j == 4 ? 30
					: j == 5 ? 94
					: 82) ^ key);

				index = index + 1;
			} while (chars.length > index);

			decoded[count++] = new String(chars).intern();
			position = (position + pieceLength);

			// The character after a piece gives the next piece's length; when the first data block
			// runs out, a second block with its own key and starting length is read, and the loop
			// stops after that one ends.
			if (position < dataLength) {
				pieceLength = data.charAt(position);
			} else if (mode == 0) {
				break STRINGS_FOR;
			} else {
				data = "";
				dataLength = data.length();
				pieceLength = 25;
				position = -1;
				key = 13;
				mode = 0;
			}

			position = (position + 1);
			piece = data.substring(position, position + pieceLength);
		}

		strings = decoded;

		try {
			// The constructor and both fields are not public.
			pluginCommandConstructor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
			BaseCommand.pluginCommandConstructor.setAccessible(true);

			// A missing field aborts class initialization with ExceptionInInitializerError, after
			// which any use of BaseCommand fails.
			commandMapField = SimplePluginManager.class.getDeclaredField(BaseCommand.strings[0]);
			commandMapField.setAccessible(true);

			knownCommandsField = SimpleCommandMap.class.getDeclaredField(strings[3]);
			knownCommandsField.setAccessible(true);
		} catch (final NoSuchMethodException | NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
