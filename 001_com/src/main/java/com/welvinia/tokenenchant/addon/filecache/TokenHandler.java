/*
 * Defines the shared base for token balance stores and keeps one static instance of it. create()
 * picks the concrete store from two flags: the Vault economy when sql is false, SqlTokenHandler
 * when both are true, and FileTokenHandler when only sql is true. It logs the choice and keeps it
 * for getInstance(). The base constructor calls setup() before the subclass constructor body runs,
 * so a subclass field initializer would overwrite what setup stored. Subclasses scale deposits
 * with applyMultiplier() and use fireChangeEvent() so that listeners can see, edit or cancel a
 * change before it is applied.
 */
package com.welvinia.tokenenchant.addon.filecache;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.TokenMultiplierHandler;
import com.welvinia.tokenenchant.annotations.Tag;
import com.welvinia.tokenenchant.api.AddOn;
import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Base class of the token handlers.
 */
public abstract class TokenHandler extends AddOn {
    /**
     * Set from the constructor's argument; the cast throws ClassCastException if that plugin is
     * not a TokenEnchant.
     */
    TokenEnchant plugin;
    /**
     * Holds the handler from the latest create() call; each call replaces it.
     */
    private static TokenHandler instance;
    private static boolean initialized = false;

    public static TokenHandler create(Plugin plugin, boolean sql, boolean mysql) {
        if (!sql) {
            instance = new VaultTokenHandler(plugin, null);
        } else if (mysql) {
            instance = new SqlTokenHandler(plugin, null);
        } else {
            instance = new FileTokenHandler(plugin, null);
        }

        // The handler's toString() is appended to a log prefix taken from the strings table.
        TokenEnchant.LOGGER.info(strings[2] + instance);
        initialized = true;
        return instance;
    }

    /**
     * Returns null until create() has run.
     */
    public static TokenHandler getInstance() {
        return instance;
    }

    protected TokenHandler(Plugin plugin, Object custom) {
        super(plugin, custom);
        this.plugin = (TokenEnchant) plugin;
        // The handler is built whatever setup returns.
        setup(plugin);
    }
    
    /**
     * Scales an amount by the multiplier of the registered TokenMultiplierHandler add-on. The
     * multiplier is raised to at least 1, so an amount of 5 stays 5 with a reported 0 and becomes
     * 15 with a reported 3. With no such add-on, or when the cast or getMultiplier throws, the
     * amount is returned unchanged. Debug logging depends on a flag whose name comes from
     * strings[5].
     */
    @Tag(value = "multiplyToken")
    protected double applyMultiplier(OfflinePlayer p, double d) {
    	boolean debug = TokenEnchant.isDebugged(strings[5]);
    	double result = d;
    	
    	AddOn addon = AddOn.getAddOnWithID(AddOn.getID(TokenMultiplierHandler.class));
    	if (addon != null) {
			try {
				TokenMultiplierHandler tmh = (TokenMultiplierHandler) addon;
				// Make sure the multiplier never lowers the value
				int multi = Math.max(1, tmh.getMultiplier(p));
				result *= multi;
				
				if (debug) {
					// Show what is happening
					TokenEnchant.LOGGER.info(strings[4] + d);
					TokenEnchant.LOGGER.info(strings[1] + multi);
					TokenEnchant.LOGGER.info(strings[0] + result);
				}
			} catch (Throwable ignored) {
			}
		}
		
        return result;
    }

    /**
     * Carried in each change event so that listeners know which kind of store produced it.
     */
    public abstract TokenHandlerType getHandlerType();

    /**
     * Called once, from the base constructor, to connect the store; the result tells whether the
     * store is ready.
     */
    abstract boolean setup(Plugin plug);

    @Override
    protected String getID() {
        // Handlers share one identifier from the strings table unless a subclass overrides this,
        // as VaultTokenHandler does.
        return strings[3];
    }

    public abstract double getBalance(OfflinePlayer p);

    public abstract double setBalance(OfflinePlayer p, double v);

    public abstract double deposit(OfflinePlayer p, double v);

    public abstract double withdraw(OfflinePlayer p, double v);

    /**
     * Defaults to true; a subclass can report that its store is unavailable.
     */
    public boolean isSupported() {
        return true;
    }

    public abstract void reload();

    public abstract OfflinePlayer[] getAllPlayers();

    public abstract OfflinePlayer[] getPlayers(int limit);

    /**
     * The player lifecycle hooks do nothing by default; subclasses override the ones they need.
     */
    public void onJoin(OfflinePlayer p) {}

    public void onQuit(OfflinePlayer p) {}

    public void onPlayerLeave(OfflinePlayer p) {}

    /**
     * Dispatches the event synchronously through the server's plugin manager and returns it, so
     * the caller can read whether it was cancelled and which new value the listeners left.
     */
    TETokenChangeEvent fireChangeEvent(OfflinePlayer offlinePlayer, double oldVal, double newVal) {
        TETokenChangeEvent event = new TETokenChangeEvent(offlinePlayer, oldVal, newVal, this.getHandlerType());

        TokenEnchant.getInstance().getServer().getPluginManager().callEvent(event);
        return event;
    }

    /**
     * Six texts filled by the static block: indices 0, 1 and 4 are log prefixes in
     * applyMultiplier, 2 is the prefix in create, 3 is the identifier and 5 is the debug flag
     * name.
     */
    private static final String[] strings;
     /**
      * A three-element array made in the static block; setFlags stores the given reference as is.
      */
     private static int[] flags;
     public static void setFlags(int[] flags) {
         TokenHandler.flags = flags;
     }
     public static int[] getFlags() {
         return flags;
     }
    static {
        // The loop adds one text per segment, so the two blocks together must hold exactly six
        // segments to fit this array.
        String[] decoded = new String[6];
        int count = 0;
        setFlags(new int[3]);

        // The strings are stored in two encoded blocks of length-prefixed segments
        String data = "";
        int length = data.length();
        // The first segment's length is fixed; each later segment is preceded by one char that
        // gives its length.
        char segmentLength = '\u0019';
        // Starts at -1 because the loop increments before reading, which also steps over each
        // later segment's length char.
        int position = -1;
        int seed = 123;
        boolean lastBlock = false;

        while (true) {
            position++;
            char[] chars = data.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 72;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 39;
                        break;
                    case 4:
                        key = 27;
                        break;
                    case 5:
                        key = 101;
                        break;
                    default:
                        key = 6;
                        break;
                }
                // Each character is XOR-ed with the block's seed and a key picked by its index
                // modulo 7, and the index restarts at every segment.
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();
            // When more data follows, the char at the new position is the next segment's length.
            // Otherwise the second block is loaded once, and the loop ends when that block runs
            // out.
            if ((position += segmentLength) < length) {
                segmentLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }

            data = "";
            length = data.length();
            segmentLength = '\u0019';
            position = -1;
            // The second block uses a different seed with the same position keys.
            seed = 76;
            lastBlock = true;
        }

        strings = decoded;
    }
}
