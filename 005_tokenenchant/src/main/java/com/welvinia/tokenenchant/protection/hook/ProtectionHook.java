/*
 * Abstract base for protection checks covering player-versus-player actions and per-location
 * interact, enter, break, build and place permissions. getInstance lazily runs initialize. That
 * step reflectively finds subclasses, creates each one with its no-argument constructor, and asks
 * isAvailable. initialize never assigns instance itself, so getInstance returns whatever the field
 * holds, which is null if nothing has set it.
 */
package com.welvinia.tokenenchant.protection.hook;

import java.util.Iterator;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;

public abstract class ProtectionHook {
    protected static ProtectionHook instance;
    private static boolean initialized = false;
    /**
     * Only whether this is null matters to initialize. The default of five zeros is non-null.
     */
    private static int[] flags = new int[5];

    /**
     * With non-null flags, the loop probes implementations until one is available, and initialized
     * ends true either way. With null flags, only the first implementation is probed, and
     * initialized becomes its isAvailable result. If that first probe throws, done stays true.
     */
    private static void initialize() {
        int[] currentFlags = getFlags();
        if (!initialized) {
            boolean done = true;
            Iterator iterator = ReflectionHelper.findImplementations
                (ProtectionHook.class).iterator();
            // Probe every implementation until one reports it is available
            while (iterator.hasNext()) {
                Class clazz = (Class) iterator.next();
                try {
                    // Classes without an accessible no-argument constructor throw here. Their
                    // trace is printed and the next class is tried.
                    ProtectionHook hook = (ProtectionHook) clazz.newInstance();
                    boolean available = hook.isAvailable();
                    if (currentFlags == null) {
                        done = available;
                        break;
                    }
                    if (available) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentFlags == null) {
                    break;
                }
            }
            // Once this is true, later getInstance calls skip all probing.
            initialized = done;
        }
    }

    public static ProtectionHook getInstance() {
        initialize();

        return instance;
    }

    /**
     * This method is package-private, so any concrete implementation must be in this package to
     * override it.
     */
    abstract boolean isAvailable();

    public abstract boolean canDamagePlayer(Player attacker, Player defender);

    public abstract boolean canInteractPlayer(Player attacker, Player defender);

    public abstract boolean canTargetPlayer(Player attacker, Player defender);

    public abstract boolean canHealPlayer(Player attacker, Player defender);

    public abstract boolean canInteractAt(Player player, Location location);

    public abstract boolean canEnterAt(Player player, Location location);

    public abstract boolean canBreakAt(Player player, Location location);

    public abstract boolean canBuildAt(Player player, Location location);

    public abstract boolean canPlaceAt(Player player, Location location);

    public abstract boolean canLootPlayer(Player attacker, Player defender);

    public abstract boolean canAttackPlayer(Player attacker, Player defender);

    public abstract boolean checkDamageEvent
        (EntityDamageByEntityEvent event);

    /**
     * @param newFlags the flags to set
     */
    public static void setFlags(int[] newFlags) {
        ProtectionHook.flags = newFlags;
    }

    public static int[] getFlags() {
        return ProtectionHook.flags;
    }

}
