package com.welvinia.mineresetliteplus;

import com.koletar.jj.mineresetlite.Mine;
import com.koletar.jj.mineresetlite.MineResetLite;
import com.koletar.jj.mineresetlite.Phrases;
import com.welvinia.tokenenchant.event.TEBlockExplodeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Contains all event listeners for updating signs and mine
 * resets
 */
class MineEventListener implements Listener {
	private MineResetLitePlus plugin;
	private Map<Player, Collection<PotionEffectType>> playerEffects = new HashMap<>();
	
	MineEventListener(MineResetLitePlus plugin) {
		this.plugin = plugin;
	}

	private static final String[] strings;

    static {
        // Decodes the XOR-masked string table, stored as two runs of length-prefixed parts
        String[] decoded = new String[14];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        int partLength = '\u0007';
        int position = -1;
        boolean secondRun = false;

        while (dataLength > 0) {
            String part = data.substring(++position, position + partLength);
            char[] chars = part.toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 97;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 61;
                        break;
                    case 4:
                        key = 108;
                        break;
                    case 5:
                        key = 22;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            } while (index < chars.length);

            decoded[count++] = new String(chars).intern();

            if ((position += partLength) < dataLength) {
                partLength = data.charAt(position);
                continue;
            }

            if (secondRun) {
                break;
            }

            data = "";
            dataLength = ""
                    .length();
            partLength = '\u0016';
            position = -1;
            secondRun = true;
        }

        strings = decoded;
    }

    @EventHandler(ignoreCancelled = false)
    public void onSignChange(SignChangeEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        if (!event.getLine(0).equalsIgnoreCase(strings[1])) {
            return;
        }
        if (!debug && !event.getPlayer().isOp() && !event.getPlayer().hasPermission(strings[6])) {
            return;
        }

        Mine mine = this.plugin.resetManager.getMineByName(event.getLine(1));
        String layout = event.getLine(2);
        if (!debug && layout.equalsIgnoreCase("")) {
            layout = strings[0];
        }

        if (this.plugin.resetManager.getLayout(layout) != null) {
            if (mine != null) {
                Location location = event.getBlock().getLocation();
                MineSign sign = this.plugin.resetManager.findSignAt(location.getX(), location.getY(), location.getZ());
                if (!debug) {
                    if (sign != null) {
                        this.plugin.resetManager.getSigns().remove(sign);
                    }
                    sign = new MineSign(this.plugin, event.getLine(1), event.getBlock().getLocation(), layout);
                }

                MineResetTimer timer = this.plugin.resetManager.getSettings(mine);
                if (!debug && timer == null) {
                    String message = this.plugin.resetManager.getMessage(strings[3]);
                    if (message == null || message.isEmpty()) {
                        return;
                    }
                    event.getPlayer().sendMessage(message.replace(strings[13], event.getLine(1)));
                    return;
                }

                timer.addSign(sign);
                Bukkit.getScheduler().scheduleSyncDelayedTask(MineResetLitePlus.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        timer.updateSigns();
                    }
                }, 20L);
                this.plugin.resetManager.getSigns().add(sign);
                this.plugin.resetManager.saveSigns(event.getPlayer());
                event.getPlayer().sendMessage(ChatColor.GREEN + strings[4]);
                if (!debug) {
                    return;
                }
            }

            event.getPlayer().sendMessage(ChatColor.RED + strings[9]);
            if (!debug) {
                return;
            }
        }

        event.getPlayer().sendMessage(ChatColor.RED + strings[2]);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        Location location = event.getBlock().getLocation();
        event.getPlayer();

        for (MineResetTimer timer : this.plugin.resetManager.mineSettings) {
            boolean inside = timer.isInside(location);
            if (debug) {
                // Debug mode only touches the first timer
                timer.blocksMined = Math.max(0, (inside ? 1 : 0) - 1);
                timer.updateSigns();
                break;
            }

            if (inside) {
                timer.blocksMined = Math.max(0, timer.blocksMined - 1);
                timer.updateSigns();
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onBlockBreak(BlockBreakEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        Block block = event.getBlock();
        if (!debug) {
            if (block.getState() instanceof Sign) {
                Sign state = (Sign) event.getBlock().getState();
                Location signLocation = event.getBlock().getLocation();
                MineSign sign = this.plugin.resetManager.findSignAt(signLocation.getX(), signLocation.getY(), signLocation.getZ());
                if (sign != null && event.getPlayer().hasPermission(strings[10])) {
                    MineResetTimer timer = this.plugin.resetManager.getSettingsByName(sign.getMineName());
                    if (timer != null) {
                        timer.removeSign(sign);
                    }

                    this.plugin.resetManager.getSigns().remove(sign);
                    this.plugin.resetManager.saveSigns(event.getPlayer());
                    event.getPlayer().sendMessage(ChatColor.GREEN + strings[12]);
                }

                return;
            }

            block = event.getBlock();
        }

        Location location = block.getLocation();
        Player player = event.getPlayer();

        for (MineResetTimer timer : this.plugin.resetManager.mineSettings) {
            if (debug) {
                // Debug mode only touches the first timer
                int next = 1 + (timer.resetFraction > 0.0 ? 1 : timer.resetFraction == 0.0 ? 0 : -1);
                if (timer.runRandomCommand(next, player)) {
                    MineResetLite.broadcast(Phrases.phrase(strings[8], new Object[]{timer.mine}), timer.mine);
                    timer.blocksMined = next;
                    timer.updateSigns();
                }
                break;
            }

            if (timer.resetFraction > 0.0 && timer.isInside(location)) {
                int next = 1 + timer.blocksMined;
                if (timer.runRandomCommand(next, player)) {
                    if (this.plugin.resetManager.resetEffect != null) {
                        player.getWorld().playEffect(location, this.plugin.resetManager.resetEffect, 0, 20);
                    }

                    if (this.plugin.resetManager.resetSound != null) {
                        player.getWorld().playSound(location, this.plugin.resetManager.resetSound, 1.0F, 1.0F);
                    }
                }

                if (next >= timer.volume * timer.resetFraction) {
                    timer.resetMine();
                    if (this.plugin.resetManager.effectEnabled) {
                        MineResetLite.broadcast(Phrases.phrase(strings[8], new Object[]{timer.mine}), timer.mine);
                    }
                } else {
                    timer.blocksMined = next;
                    timer.updateSigns();
                }
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onExplode(TEBlockExplodeEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        List<Block> blocks = event.blockList();
        Player player = event.getPlayer();
        Location location = event.getBlock().getLocation();

        MineResetTimer timer = findTimer(location, debug);

        for (Block block : blocks) {
            if (!debug && timer == null) {
                timer = findTimer(block.getLocation(), false);
                if (timer == null) {
                    continue;
                }
            }

            int next = 1 + timer.blocksMined;
            Location blockLocation = block.getLocation();
            boolean commandRun = timer.runRandomCommand(next, player);
            if (debug) {
                if (commandRun) {
                    MineResetLite.broadcast(Phrases.phrase(strings[5], new Object[]{timer.mine}), timer.mine);
                    timer.blocksMined = next;
                    timer.updateSigns();
                }
                break;
            }

            if (commandRun) {
                if (this.plugin.resetManager.resetEffect != null) {
                    player.getWorld().playEffect(blockLocation, this.plugin.resetManager.resetEffect, 0, 20);
                }

                if (this.plugin.resetManager.resetSound != null) {
                    player.getWorld().playSound(blockLocation, this.plugin.resetManager.resetSound, 1.0F, 1.0F);
                }
            }

            if (next >= timer.volume * timer.resetFraction) {
                timer.resetMine();
                if (this.plugin.resetManager.effectEnabled) {
                    MineResetLite.broadcast(Phrases.phrase(strings[5], new Object[]{timer.mine}), timer.mine);
                }
            } else {
                timer.blocksMined = next;
                timer.updateSigns();
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onExplode(BlockExplodeEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        List<Block> blocks = event.blockList();
        Location location = event.getBlock().getLocation();

        MineResetTimer timer = findTimer(location, debug);

        for (Block block : blocks) {
            if (!debug && timer == null) {
                timer = findTimer(block.getLocation(), false);
                if (timer == null) {
                    continue;
                }
            }

            countExplodedBlock(timer, block, debug);
            if (debug) {
                break;
            }
        }
    }

    @EventHandler(
            priority = EventPriority.LOWEST,
            ignoreCancelled = true
    )
    public void onExplode(EntityExplodeEvent event) {
        List<Block> blocks = event.blockList();
        boolean debug = MineResetLitePlus.debugMode;
        Location location = event.getEntity().getLocation();

        MineResetTimer timer = findTimer(location, debug);

        for (Block block : blocks) {
            if (!debug && timer == null) {
                timer = findTimer(block.getLocation(), false);
                if (timer == null) {
                    continue;
                }
            }

            countExplodedBlock(timer, block, debug);
            if (debug) {
                break;
            }
        }
    }

    /**
     * Returns the first timer with a positive reset fraction that contains the location,
     * or in debug mode the first timer whose reset fraction is not zero.
     */
    private MineResetTimer findTimer(Location location, boolean debug) {
        for (MineResetTimer candidate : this.plugin.resetManager.mineSettings) {
            if (debug ? candidate.resetFraction != 0.0 : candidate.resetFraction > 0.0 && candidate.isInside(location)) {
                return candidate;
            }
        }
        return null;
    }

    // Counts one exploded block towards the timer and resets the mine when it is used up
    private void countExplodedBlock(MineResetTimer timer, Block block, boolean debug) {
        int next = 1 + timer.blocksMined;
        block.getLocation();
        if (debug) {
            timer.updateSigns();
            return;
        }

        if (next >= timer.volume * timer.resetFraction) {
            timer.resetMine();
            if (this.plugin.resetManager.effectEnabled) {
                MineResetLite.broadcast(Phrases.phrase(strings[8], new Object[]{timer.mine}), timer.mine);
            }
        } else {
            timer.blocksMined = next;
            timer.updateSigns();
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        Player player = event.getPlayer();
        if (!debug && this.plugin.resetManager.potionEffects.size() < 1 && player.getActivePotionEffects().size() < 1) {
            return;
        }

        for (Mine mine : this.plugin.mineResetLite.mines) {
            if (debug) {
                return;
            }

            if (!mine.isInside(player)) {
                continue;
            }

            if (!this.playerEffects.containsKey(player)) {
                List<PotionEffectType> granted = this.grantMineEffects(player);
                this.playerEffects.put(player, granted);
            }

            return;
        }

        this.removeMineEffects(player);
    }

    void removeMineEffects(Player player) {
        boolean debug = MineResetLitePlus.debugMode;
        if (!debug && !this.playerEffects.containsKey(player)) {
            return;
        }

        for (PotionEffectType type : this.playerEffects.get(player)) {
            if (debug) {
                return;
            }

            if (player.hasPotionEffect(type)) {
                player.removePotionEffect(type);
            }
        }

        this.playerEffects.remove(player);
    }

    List<PotionEffectType> grantMineEffects(Player player) {
        boolean debug = MineResetLitePlus.debugMode;
        List<PotionEffectType> granted = new ArrayList<>();

        for (String name : this.plugin.resetManager.potionEffects.keySet()) {
            boolean permitted = player.hasPermission(strings[11] + name);
            if (debug) {
                break;
            }

            if (permitted && !player.hasPotionEffect(PotionEffectType.getByName(name))) {
                player.addPotionEffect(this.plugin.resetManager.potionEffects.get(name));
                granted.add(PotionEffectType.getByName(name));
            }
        }

        return granted;
    }

    /**
     * Moves a player who joins inside a mine to two blocks above the height
     * stored in the mine's serialized data.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        boolean debug = MineResetLitePlus.debugMode;
        Player player = event.getPlayer();

        for (Mine mine : this.plugin.mineResetLite.mines) {
            if (!debug && !mine.isInside(player)) {
                continue;
            }

            int height = (Integer) mine.serialize().get(strings[7]);
            Location location = player.getLocation();
            player.teleport(new Location(mine.getWorld(), location.getX(), height + 2.0, location.getZ()));
            return;
        }
    }
}
