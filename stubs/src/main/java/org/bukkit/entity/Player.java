// Stand-in for the Bukkit API's Player: a player with an op flag (an op has every permission), experience level, inventory, place and
// potion effects; the messages sent to it are printed as "[name] message" and kept in `messages`.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new LinkedHashMap<>();
    private boolean op;
    private boolean playedBefore;
    private boolean sneaking;
    private int level;
    private GameMode gameMode = GameMode.SURVIVAL;
    private ItemStack itemOnCursor;
    private Location location;

    /** What was sent to the player, in order. */
    public final List<String> messages = new ArrayList<>();

    public Player(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
        List<World> worlds = Bukkit.getServer() == null ? List.of() : Bukkit.getWorlds();
        this.location = new Location(worlds.isEmpty() ? null : worlds.get(0), 0, 64, 0);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public synchronized void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
        messages.add(message);
    }

    public boolean performCommand(String command) {
        return Bukkit.dispatchCommand(this, command);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        op = value;
    }

    /**
     * Bukkit grants permissions whose default is true to every player and withholds those
     * defaulting to false even from ops; here the op flag alone decides.
     */
    @Override
    public boolean hasPermission(String permission) {
        // an op has every permission; nothing grants single ones
        return op;
    }

    @Override
    public boolean isOnline() {
        return Bukkit.getServer() != null && Bukkit.getServer().isOnline(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    /** Set by the server once the player has joined. */
    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    /** Player data lives in the server's memory here, so there is nothing to read from disk. */
    public void loadData() {
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location location) {
        // Always succeeds here; in Bukkit a teleport fires a PlayerTeleportEvent, and a plugin
        // cancelling it makes the call return false.
        this.location = location.clone();
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItemInMainHand(item);
    }

    /** The item on the cursor; none gives air, never null. */
    @Override
    public ItemStack getItemOnCursor() {
        return itemOnCursor == null ? new ItemStack(Material.AIR, 0) : itemOnCursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        itemOnCursor = item == null || item.getType() == Material.AIR ? null : item;
    }

    /** The inventory is held here, not in a game client, so there is nothing to resend. */
    public void updateInventory() {
    }

    public synchronized boolean addPotionEffect(PotionEffect effect) {
        potionEffects.put(effect.getType(), effect);
        return true;
    }

    public synchronized void removePotionEffect(PotionEffectType type) {
        potionEffects.remove(type);
    }

    public synchronized boolean hasPotionEffect(PotionEffectType type) {
        return potionEffects.containsKey(type);
    }

    public synchronized Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(potionEffects.values());
    }

    /** Sounds, sign texts and plug-in messages go to a game client, which the stand-in has none of. */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void sendSignChange(Location location, String[] lines) {
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    }

    @Override
    public String toString() {
        return "Player{name=" + name + "}";
    }
}
