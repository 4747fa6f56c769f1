/*
 * Picks one protection backend at runtime and shares it. getInstance calls loadImplementation,
 * which builds each class ServerReflector finds for this type with its no-argument constructor and
 * keeps the first whose isAvailable returns true. Callers then ask that instance whether a player
 * may act on another player or at a location. While the static ready flag is false, only the first
 * candidate is probed, nothing is stored, and its availability decides whether later calls probe
 * again.
 */
package com.welvinia.tokenenchant.combat;

import java.util.Iterator;

import com.welvinia.tokenenchant.reflect.ServerReflector;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public abstract class ProtectionCheck {
    protected static ProtectionCheck instance = null;
    private static boolean loaded = false;

    // Probes the implementations until one reports itself available.
    private static void loadImplementation() {
        boolean notReady = isNotReady();
        // Once loaded is true the search never runs again, even if instance is still null.
        if (loaded) {
            return;
        }

        Iterator iterator = ServerReflector.findImplementations(ProtectionCheck.class).iterator();
        boolean match = true;
        while (iterator.hasNext()) {
            Class clazz = (Class) iterator.next();
            try {
                ProtectionCheck check = (ProtectionCheck) clazz.newInstance();

                boolean available = check.isAvailable();

                // When not ready, the first candidate's availability goes into match and the loop
                // stops without setting instance.
                if (notReady) {
                    match = available;
                    break;
                }

                if (available) {
                    instance = check;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If not ready, a failing candidate ends the loop with match still true, so loaded
                // becomes true.
                if (notReady) {
                    break;
                }
            }
        }

        // When ready, match is still true here, so one full pass marks loading done whether or not
        // a candidate was found.
        ProtectionCheck.loaded = match;
    }

    /**
     * Returns null when no candidate reported itself available.
     */
    public static ProtectionCheck getInstance() {
        loadImplementation();
        return instance;
    }

    /**
     * Package access, so only subclasses in this package can implement it.
     */
    abstract boolean isAvailable();

    public abstract boolean canDamage(Player p, Player t);

    public abstract boolean canHeal(Player p, Player t);

    public abstract boolean canInteract(Player p, Player t);

    public abstract boolean canTrade(Player p, Player t);

    public abstract boolean canBreak(Player p, Location t);

    public abstract boolean canPlace(Player p, Location t);

    public abstract boolean canUse(Player p, Location t);

    public abstract boolean canInteractAt(Player p, Location t);

    public abstract boolean canEnter(Player p, Location t);

    public abstract boolean canMount(Player p, Player t);

    public abstract boolean canTarget(Player p, Player t);

    public abstract boolean handleDamage(EntityDamageByEntityEvent event);

    static {
        setReady(true);
    }

    private static boolean ready;

    public static void setReady(boolean b) {
        ProtectionCheck.ready = b;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isNotReady() {
        return !isReady();
    }
}
