/*
 * Base for top-level commands. It installs each command in the server's command map and routes
 * execution and tab completion first to its own sub-commands, then to enchant handlers, then to
 * add-ons. initializeAll finds every subclass, builds it with the plugin and calls registerSelf.
 * registerSelf rebuilds the command map with a CommandBridge in place of any command with the same
 * name, and the bridge forwards back to this object. Each instance collects the BaseCommand
 * subclasses whose parent name matches its own. The passive flag and the cached commandMap decide
 * whether getCommandMap reads the map through reflection, and unregisterAll uses registeredBridges
 * to strip the bridges out again.
 */
package com.welvinia.tokenenchant.command;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.core.internal.io.stream.NameResolver;
import com.welvinia.tokenenchant.core.internal.io.stream.NbtTag;
import com.welvinia.tokenenchant.core.util.BaseModule;
import com.welvinia.tokenenchant.registry.EnchantRegistry;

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

public abstract class RootCommand implements TabExecutor {
	
	static {
		// Starting passive with no cached map makes the first getCommandMap call read the map
		// through reflection.
		RootCommand.setPassive(true);
	}
	
	/**
	 * Keyed by class, and every bridge is a CommandBridge, so only the first registered bridge is
	 * stored; unregisterAll needs only the class to recognise bridges.
	 */
	private static Map<Class, CommandBridge> registeredBridges;
	
	protected TokenEnchant plugin;
	/**
	 * Keyed by the lower-cased sub-command label; a later sub-command with the same label replaces
	 * the earlier one.
	 */
	protected Map<String, BaseCommand> subCommands;
	protected BaseCommand defaultSub;
	
	/**
	 * Shared by all root commands once found.
	 */
	protected static CommandMap commandMap;

    
    /**
     * Each subclass needs a public constructor that takes only TokenEnchant; a class that fails is
     * logged with its stack trace and skipped, and the rest still register.
     */
    public static void initializeAll(TokenEnchant core) {
        List globalCommandClasses = BaseModule.findSubclasses(RootCommand.class, RootCommand.class);
        TokenEnchant.LOGGER.info(globalCommandClasses.size() + strings[3]);
        
        for(Class clazz : (List<Class>) globalCommandClasses) {
            try {
                // Constructing the command also loads its sub-commands, before registerSelf puts
                // it in the map.
                RootCommand bc = (RootCommand) clazz.getConstructor(TokenEnchant.class).newInstance(core);
                bc.registerSelf();
                TokenEnchant.LOGGER.info(strings[1] + clazz.getName());
            }
            catch (Exception e) {
                TokenEnchant.LOGGER.info(clazz.getName() + strings[2]);
                e.printStackTrace();
            }
        }
    }
    	
	protected RootCommand(TokenEnchant plugin) {
		this.plugin = plugin;
		this.subCommands = new HashMap<String, BaseCommand>();
		this.defaultSub = null;
		
		// getCommandName is abstract and is called from this constructor, before subclass fields
		// are initialised, so it must not depend on them.
		loadSubCommands(this.getCommandName().toLowerCase());
		
	}
	
	void setDefaultSub(BaseCommand d) {
		this.defaultSub = d;
	}
	
	@SuppressWarnings("unchecked")
	private void loadSubCommands(String topLevel) {
		
		// Every BaseCommand subclass is built again for each root and kept only if its parent name
		// matches, so each needs a (TokenEnchant, RootCommand) constructor; one that fails is
		// logged and skipped.
		List globalCommandClasses = BaseModule.findSubclasses(BaseCommand.class, BaseCommand.class);
		
		for(Class clazz : (List<Class>) globalCommandClasses) {
			try {
				BaseCommand bc = (BaseCommand) clazz.getConstructor(TokenEnchant.class, RootCommand.class).newInstance(this.plugin, this);
				
				//Check level
				if(bc.getParentCommandName().equalsIgnoreCase(topLevel)) {
					this.subCommands.put(bc.getLabel().toLowerCase(), bc);
				}
				
			}
			catch (Exception e) {
				TokenEnchant.LOGGER.info(strings[5] + clazz.getName() + strings[0]);
				e.printStackTrace();
			}
		}
	}
	
	protected abstract String getCommandName();
	
	protected String getPermission() {
		return null;
	}
	
	protected String getParentName() {
		return null;
	}
	
	protected List<String> getAliases() {
		return null;
	}
	
	protected String getUsage() {
		return null;
	}
	
	protected String getDescription() {
		return null;
	}
	
	/**
	 * Returning true here stops all further routing in onCommand.
	 */
	protected boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}
	
	/**
	 * With one argument, the suggestions of every sub-command, handler and add-on are merged. With
	 * more arguments, the first source to return a non-empty list wins, tried in the order
	 * sub-commands, handlers, add-ons.
	 */
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
		List<String> oTC = new ArrayList<String>();
		
        if (args.length == 1) {
            for (BaseCommand bc : this.subCommands.values()) {
                List<String> completer = bc.onTabComplete(sender, command, label, args);
                
                if(completer != null && completer.size() > 0) {
                    oTC.addAll(completer);
                }
            }
            
            for(EnchantHandler handler : EnchantRegistry.getHandlers()) {
            	List<String> completer = handler.onTabComplete(sender, command, label, args);
            	
            	if(completer != null && completer.size() > 0) {
            		oTC.addAll(completer);
            	}
            }
            
            for(AddOn game : AddOn.getAddOns()) {
            	List<String> completer = game.onTabComplete(sender, command, label, args);
            	
            	if(completer != null && completer.size() > 0) {
            		oTC.addAll(completer);
            	}
            }
        }
		
		else if(args.length > 1) {
			// If every source returns null or an empty list, the result is whatever the last
			// source returned, which may be null.
			oTC = null; //Intentional over write
			
			for (BaseCommand bc : this.subCommands.values()) {
                List<String> completer = bc.onTabComplete(sender, command, label, args);
                oTC = completer;
                
                if(completer != null && completer.size() > 0) {
                    break;
                }
            }
            
            if(oTC == null || oTC.size() < 1) {
            	for(EnchantHandler handler : EnchantRegistry.getHandlers()) {
	        		List<String> completer = handler.onTabComplete(sender, command, label, args);
	        		oTC	= completer;
	        		
	        		if(completer != null && completer.size() > 0) {
	        			break;
	        		}
            	}
            }
            
        	if(oTC == null || oTC.size() < 1) {
        		for(AddOn game : AddOn.getAddOns()) {
            		List<String> completer = game.onTabComplete(sender, command, label, args);
            		oTC	= completer;
            		
            		if(completer != null && completer.size() > 0) {
            			break;
            		}
            	}
        	}
        	
        }
		
		if(oTC != null && oTC.size() > 0) Collections.sort(oTC);
		
		return oTC;
	}
	
	/**
	 * Sub-commands are tried first, then enchant handlers, then add-ons, and the first to return
	 * true ends the search.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if(this.handleCommand(sender, command, label, args)) {
			return true;
		}
		
		//Without arguments, hand over to the default sub command if there is one
		if((args == null) || (args.length == 0)) {
			// The default sub-command receives the same null or empty args.
			if(this.defaultSub != null) {
				return defaultSub.onCommand(sender, command, label, args);
			}
			return false;
		}
		
		String subName = args[0].toLowerCase();
		
		boolean handled = false;
		// A matching sub-command that returns false does not end routing: the handlers and add-ons
		// are still tried.
		for(String k : this.subCommands.keySet()) {
			
			if(k.equalsIgnoreCase(subName)) {
				BaseCommand a = this.subCommands.get(k);
				if(a.onCommand(sender, command, label, args)) {
					return true;
				}
			}
		}
		
		//Pass on to the enchant handlers, then the add-ons
		for(EnchantHandler handler : EnchantRegistry.getHandlers()) {
			if(!handled) handled = handler.onCommand(sender, command, label, args);
			if(handled) break;
		}
		
		for(AddOn addOn : AddOn.getAddOns()) {
			if(!handled) handled = addOn.onCommand(sender, command, label, args);
			if(handled) break;
		}
		
		return handled;
	}
	
	/**
	 * A Command in the server's map that forwards to its owner. Until setOwner is called it
	 * reports failure and offers no completions.
	 */
	private final class CommandBridge extends Command {
		private RootCommand owner;
		
		protected CommandBridge(String commandName) {
			super(commandName);
			
			this.owner = null;
		}
		
		public void setOwner(RootCommand a) {
			this.owner = a;
		}
		
		public boolean execute(CommandSender sender, String commandLabel, String[] args) {
			if(owner == null) return false;
			
			
			return this.owner.onCommand(sender, this, commandLabel, args);
		}
		
		public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
			if(owner == null) return null;
			
			
			return this.owner.onTabComplete(sender, this, alias, args);
		}
	}

	private static void registerInstance(CommandBridge bridge) {
		if(!RootCommand.registeredBridges.containsKey(bridge.getClass())) {
			RootCommand.registeredBridges.put(bridge.getClass(), bridge);
			
		}
	}

	/**
	 * Rebuilds the map from every command whose class is not a recorded bridge class, then forgets
	 * the bridges.
	 */
	public static void unregisterAll() {
		boolean wasPassive = RootCommand.isPassive();
		SimpleCommandMap commandMap = (SimpleCommandMap) RootCommand.getCommandMap();
		List<Command> kept = new ArrayList<>();
		
		Collection<Command> commands = commandMap.getCommands();
		for(Command command : commands) {
			if(!registeredBridges.containsKey(command.getClass())) {
				kept.add(command);
			}
		}
		
		commandMap.clearCommands();
		commandMap.registerAll("", kept);
		registeredBridges.clear();
		
		// Toggles the passive flag when no tags are set
		if(NbtTag.getTagCache() == null) {
			RootCommand.setPassive(!wasPassive);
		}
	}


	/**
	 * Any command whose name exactly equals this command's name is dropped, and its aliases,
	 * description, usage and permission message are copied onto the new bridge. All other commands
	 * are re-registered unchanged.
	 */
	void registerSelf() {
		SimpleCommandMap commandMap = (SimpleCommandMap) RootCommand.getCommandMap();
		
		List<Command> kept = new ArrayList<>();
		Command existingCommand = null;
		
		for(Command command : commandMap.getCommands()) {
			if(command.getName().equals(this.getCommandName())) {
				existingCommand = command;
			}
			else {
				kept.add(command);
			}
		}
				
		CommandBridge registeredCommand = new CommandBridge(this.getCommandName());
		if(existingCommand != null) {
			registeredCommand.setAliases(existingCommand.getAliases());
			registeredCommand.setDescription(existingCommand.getDescription());
			registeredCommand.setUsage(existingCommand.getUsage());
			registeredCommand.setPermissionMessage(existingCommand.getPermissionMessage());
		}
		registeredCommand.setOwner(this);
		
		kept.add(registeredCommand);
		commandMap.clearCommands();
		commandMap.registerAll("", kept);
		
		registerInstance(registeredCommand);
	}

	static final CommandMap getCommandMap() {
		// In active mode, or once a map is cached, no reflection happens, so active mode with
		// nothing cached returns null.
		if(isActive() || RootCommand.commandMap != null) {
			return RootCommand.commandMap;
		}
		else {
			try {
				Class cls = Bukkit.getServer().getClass();
				// The field name is passed through NameResolver for the server class. A failure
				// prints the trace and leaves the cache unchanged.
				Field field = cls.getDeclaredField(NameResolver.remapFieldName(cls, strings[4]));
				field.setAccessible(true);
				RootCommand.commandMap = (CommandMap) field.get(Bukkit.getServer());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return RootCommand.commandMap;
	}
	
	
	private static boolean passive;
	
	public static void setPassive(boolean passive) {
		RootCommand.passive = passive;
	}
	
	public static boolean isPassive() {
		return RootCommand.passive;
	}
	
	public static boolean isActive() {
		return !RootCommand.isPassive();
	}
	

	// Log message fragments, decoded from two packed chunk lists
	private static final String[] strings;

	static {
		// Six slots, filled in the same chunk-and-key scheme as the other tables, with a different
		// key per block.
		String[] decoded = new String[6];
		java.util.Arrays.fill(decoded, "");
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0019';
		int index = -1;
		int keyBase = 69;
		boolean secondPart = false;

		while (packedLength > 0) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();

			// Each char is XORed with the part's key base and a 7-step rolling key
			int position = 0;
			do {
				int key;
				switch (position % 7) {
					case 0:
						key = 55;
						break;
					case 1:
						key = 122;
						break;
					case 2:
						key = 32;
						break;
					case 3:
						key = 14;
						break;
					case 4:
						key = 36;
						break;
					case 5:
						key = 64;
						break;
					default:
						key = 13;
						break;
				}
				chars[position] = (char) (chars[position] ^ (keyBase ^ key));
				position++;
			} while (position < chars.length);

			decoded[count++] = new String(chars).intern();

			// The char after each chunk holds the length of the next one
			index += chunkLength;
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
			}
			else if (!secondPart) {
				packed = "";
				packedLength = "".length();
				chunkLength = '\n';
				index = -1;
				keyBase = 90;
				secondPart = true;
			}
			else {
				break;
			}
		}

		strings = decoded;
		// The map is created here, at the end of class initialisation; the earlier static block
		// only sets the passive flag and does not touch it.
		registeredBridges = new HashMap<>();
	}

}
