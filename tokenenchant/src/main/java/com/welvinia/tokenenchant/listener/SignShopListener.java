/*
 * Runs the sign shops of the token enchant plugin and a few related player events. onSignChange
 * checks the permission and first line of a new sign, rewrites its header and fills in
 * placeholders. onPlayerInteract then acts on clicks on those signs: enchanting, refunding,
 * selling items for a token, buying a token item, trading experience levels for tokens, or
 * repairing. Prices, headers and messages come from the inherited settings and from PluginConfig,
 * and balances go through the TokenHandler singleton. The class also blocks player-versus-player
 * damage that PvpFilter does not allow, refreshes item lore on slot change and on join, and
 * schedules an inventory update after commands.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.event.listener.PriorityOverride;
import com.welvinia.tokenenchant.playerdata.PlayerItems;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.listener2.PvpFilter;
import com.welvinia.tokenenchant.version.VersionChecker;
import com.welvinia.tokenenchant.format.RomanNumerals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

@SuppressWarnings("deprecation")
public class SignShopListener extends BaseListener {

    /**
     * Effect types resolved by name in the constructor from eight entries of the string table.
     */
    private List<PotionEffectType> potionEffects = new ArrayList<>();

    private static Random random;

    private static Plugin plugin2;

    private static boolean initialized;

    /**
     * Table that this class reads by index for message keys, permission nodes, literal sign
     * headers, placeholders, effect names and debug text.
     */
    private static final String[] strings;

    // decodes the string table
    static {
        // Slots are pre-filled so that any slot the loop does not reach holds a non-null string.
        String[] decoded = new String[39];
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String data = "";
        int length = "".length();
        char chunkLength = '\u0012';
        int offset = -1;
        // The first pass starts with a chunk length of 18 and key 77; a second pass further down
        // resets these values.
        int key = 77;
        boolean lastPart = false;
        while (length > 0) {
            offset++;
            char[] chars = data.substring(offset, offset + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by the character's position within
                // the chunk.
                switch (index % 7) {
                    case 0:
                        mask = 70;
                        break;
                    case 1:
                        mask = 76;
                        break;
                    case 2:
                        mask = 47;
                        break;
                    case 3:
                        mask = 108;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 39;
                        break;
                    default:
                        mask = 14;
                        break;
                }
                // Each character is XORed with the key combined with the current mask, so applying
                // the same step twice restores the input.
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            // The character just past the current chunk gives the next chunk's length; once the
            // data runs out, the first pass hands over to the second and lastPart ends the loop
            // after it.
            if ((offset += chunkLength) < length) {
                chunkLength = data.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            length = "".length();
            chunkLength = '\b';
            offset = -1;
            key = 35;
            lastPart = true;
        }
        strings = decoded;
        random = new Random();
        plugin2 = null;
        initialized = false;
    }

    public SignShopListener(TokenEnchant plugin, final PluginConfig config) {
        super(plugin, config);

        // Eight table entries name the effect types; the order of this list follows the order of
        // these indexes.
        for (String s : new String[]{strings[28], strings[11], strings[38], strings[8], strings[35],
                strings[33], strings[3], strings[37]}) {
            potionEffects.add(PotionEffectType.getByName(s));
        }
    }

    /**
     * handle particular events
     *
     * @param event the event
     */

    @EventHandler(priority = EventPriority.NORMAL)
    @PriorityOverride(key = "PlayerInteractEvent")
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only right-clicks (on a block or in the air) and left-clicks on a block go on;
        // left-clicks in the air and physical actions end here.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.LEFT_CLICK_BLOCK) {
            return;
        }
        // ignore off hand
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        event.getPlayer().getItemInHand().getType().name();
        Player p = event.getPlayer();
        ItemStack heldItem = PlayerItems.getHeldItem(p);

        // Right-clicking with an item of an enchantable material may change worn gear, so the
        // armor refresh runs on the next tick, after this interaction has been handled.
        if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR)
                && event.hasItem() && isEnchantableMaterial(event.getMaterial())) {
            new BukkitRunnable() {

                @Override
                public void run() {
                    ArmorEnchantListener.getInstance().refreshPlayer(p);
                }
            }.runTask(plugin);
        }

        // A left-click on a sign means a refund attempt, which only counts while sneaking; this
        // branch always returns, so left-clicks never reach the sign types below.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(strings[4]);
            }

            if (!p.isSneaking()) return;

            if (!(event.getClickedBlock().getState() instanceof Sign)) return;

            Sign sign = (Sign) event.getClickedBlock().getState();

            if (isEnchantSign(sign)) {
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(strings[36]);
                }

                // The second line of an enchant sign holds the enchantment name; colours are
                // stripped before the key lookup.
                String line = ChatColor.stripColor(sign.getLine(1));
                String key = PluginConfig.getInstance().findKey(line);
                CEHandler handler = PluginConfig.getInstance().getHandler(key);

                // refund the enchantment if it can be refunded
                if (handler.isRefundable()) {
                    // A null result from refundHeldItemOnce means nothing was refunded, so the
                    // click is cancelled and the sign is left as it is.
                    if (ItemEnchanter.getInstance().refundHeldItemOnce(p, key) != null) {
                        refreshSign(p, event.getClickedBlock().getLocation(), null);
                    } else {
                        event.setCancelled(true);
                    }
                } else {
                    String msg = PluginConfig.getInstance().getMessage(strings[26]);
                    // The notice is only sent when the configured message exists and is not empty.
                    if (p != null && msg != null && !msg.isEmpty()) {
                        PluginConfig.sendMessage(p, strings[1], msg);
                    }
                }
            }
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(strings[29]);
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        if (!(clickedBlock.getState() instanceof Sign)) {
            return;
        }

        Sign sign = (Sign) event.getClickedBlock().getState();

        // Sign kinds are checked in a fixed order: enchant, sell, shop, upgrade, repair; the first
        // match handles the click and returns.
        if (isEnchantSign(sign)) {
            // The -1 level argument is passed on to the enchanter as is; a failed enchant cancels
            // the click and skips the sign refresh.
            if (!ItemEnchanter.getInstance().enchantHeldItem(p,
                    ChatColor.stripColor(sign.getLine(1)), -1)) {
                event.setCancelled(true);
                return;
            }
            BaseListener.refreshSign(p, event.getClickedBlock().getLocation(), null);
            return;
        }

        if (isSellSign(sign)) {

            // Sell sign: the held stack must be a valid item and hold at least the item cost; one
            // token is paid for each click.
            if (!settings.isValidItem(heldItem)) return;

            final int amount = heldItem.getAmount();

            // require enough items in hand
            if (amount < settings.getItemCost()) {
                String message = settings.getMessage(strings[21])
                        .replace(strings[23], "" + this.settings.getItemCost());
                PluginConfig.sendMessage(p, strings[13], message);
                return;
            }

            // take the items and give a token
            if (amount > settings.getItemCost()) {
                PlayerItems.getHeldItem(p).setAmount(heldItem.getAmount() - settings.getItemCost());
            } else
                p.setItemInHand(null);
            event.setCancelled(true);
            TokenHandler.getInstance().addTokens(p, 1.0);
            String message = this.settings.getMessage(strings[6]);
            message = plugin.getConf().format(message, 1.0);
            PluginConfig.sendMessage(p, strings[14], message);
            return;
        }

        if (isShopSign(sign)) {

            // Shop sign: a token item is bought with tokens, and the configured item cost is
            // turned positive when it is negative.
            double balance = TokenHandler.getInstance().getBalance(p);
            double cost = settings.getItemCost();
            if (cost < 0) {
                cost *= -1.0;
            }

            if (balance < cost) {
                String message = this.settings.getMessage(strings[13]);
                message = plugin.getConf().format(message, TokenHandler.getInstance().getBalance(p))
                        .replace(strings[9], "" + cost);
                PluginConfig.sendMessage(p, strings[13], message);
                return;
            }

            ItemStack item = new ItemStack(settings.getTokenItem());
            item.setAmount(1);
            // addItem returns the stacks that did not fit, keyed by argument index; with the
            // single stack added here there is at most one entry.
            HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(item);

            // items that did not fit are not charged
            int amount = 0;

            for (ItemStack o : leftover.values()) {
                // Example with a cost of 10: if the item fits, nothing is left over and 10 tokens
                // are charged; if the inventory is full, amount becomes 10, the charge drops to 0
                // and a second message reports 10.
                amount = o.getAmount() * settings.getItemCost();
            }

            cost -= amount;

            TokenHandler.getInstance().removeTokens(p, cost);
            String message = this.settings.getMessage(strings[10]);
            message = plugin.getConf().format(message, cost);
            PluginConfig.sendMessage(p, strings[34], message);

            if (amount > 0) {
                String ex = this.settings.getMessage(strings[20]);
                ex = plugin.getConf().format(ex, amount);
                PluginConfig.sendMessage(p, strings[27], ex);
            }

            // The client's view of the inventory is resent one tick later, after the added item is
            // in place.
            new BukkitRunnable() {
                @Override
                public void run() {
                    p.updateInventory();
                }
            }.runTaskLater(plugin, 0L);
            return;
        }

        if (isUpgradeSign(sign)) {

            // Upgrade sign: experience levels are traded for as many whole tokens as the level
            // cost allows.
            int iLevel = p.getLevel();

            if (lacksRequiredLevel(p, iLevel, plugin)) {
                return;
            }

            // Example with a level cost of 10: level 25 gives 2 tokens and leaves level 5; the
            // check above ensures at least one token when the cost is positive.
            int tokens = iLevel / settings.getLevelCost();

            p.setLevel(iLevel - settings.getLevelCost() * tokens);

            event.setCancelled(true);
            TokenHandler.getInstance().addTokens(p, tokens);
            String m = this.settings.getMessage(strings[14]);
            m = this.settings.formatMessage(m, tokens);
            PluginConfig.sendMessage(p, strings[14], m);
            return;
        }

        // Any sign that matches none of the kinds above is ignored; only a repair sign goes on.
        if (!isRepairSign(sign)) {
            return;
        }

        // A failed repair cancels the click; a successful one redraws the sign for the player.
        if (!ItemEnchanter.getInstance().repairHeldItem(p)) {
            event.setCancelled(true);
            return;
        }
        refreshSign(p, event.getClickedBlock().getLocation(), null);
    }

    /**
     * @param p      the player
     * @param level  the level
     * @param plugin the plugin instance
     * @return true if the level is below the required level; the player is told so
     */

    public static boolean lacksRequiredLevel(Player p, int level, TokenEnchant plugin) {
        // Compares against the level cost from the PluginConfig singleton and writes that cost
        // into the notice before sending it.
        PluginConfig conf = PluginConfig.getInstance();
        if (level < conf.getLevelCost()) {
            final String message = conf.getMessage(strings[0])
                    .replace(strings[17], "" + conf.getLevelCost());
            PluginConfig.sendMessage(p, strings[30], message);
            return true;
        }
        return false;
    }

    /**
     * @param item the item
     * @param lore the name to look for
     * @return parsed level from the lore
     */

    public int getLoreAmount(ItemStack item, String lore) {
        // Searches the lore for a line whose text before the last space matches the given name,
        // ignoring case and colours, and returns the number that follows as parsed by
        // RomanNumerals.parseRoman.
        if (item.getItemMeta().getLore().isEmpty()) return 0;

        for (String s : item.getItemMeta().getLore()) {

            // Lines with no space, or whose only space is the first character, have no name part
            // and are skipped.
            if (s.lastIndexOf(" ") < 1) continue;

            String name = s.substring(0, s.lastIndexOf(" "));

            // Example: the line "Haste II" splits into the name "Haste" and the suffix "II".
            String amount = s.substring(s.lastIndexOf(" ") + 1);

            int a = 0;

            try {
                a = RomanNumerals.parseRoman(amount.replace("", ""));
            } catch (Exception ignored) {
                // A suffix that does not parse skips the line, so the search goes on and ends with
                // 0 when nothing matches.
                continue;
            }

            // The first matching line wins; later lines with the same name are not looked at.
            if (name.equalsIgnoreCase(ChatColor.stripColor(lore))) return a;
        }
        return 0;
    }

    /**
     * Handles creation of shop signs
     *
     * @param event the event
     */
    @EventHandler
    @PriorityOverride(key = "SignChangeEvent")
    public void onSignChange(SignChangeEvent event) {

        // A first line counts as a header when it equals the literal table entry or, after colours
        // are stripped from both, the configured header.
        boolean isEnchantSign = event.getLine(0).equalsIgnoreCase(strings[19]);
        isEnchantSign = isEnchantSign || (ChatColor.stripColor(event.getLine(0))
                .equalsIgnoreCase(ChatColor.stripColor(this.settings.getEnchantHeader())));

        if (isEnchantSign) {
            // Without the permission the sign block is broken naturally, which drops it as an
            // item, and the player gets a message.
            if (!(event.getPlayer().hasPermission(strings[16]))) {
                event.getBlock().breakNaturally();
                String message = this.settings.getMessage(strings[5]);
                PluginConfig.sendMessage(event.getPlayer(), strings[24], message);
                return;
            }

            // Whatever form of the header was typed, the sign ends up with the configured header.
            event.setLine(0, this.settings.getEnchantHeader());

            String name = ChatColor.stripColor(event.getLine(1));

            String key = this.settings.findKey(name);

            // If the name on the second line matches no known enchantment key, the sign is broken,
            // with the typed name put into the message.
            if (key == null) {
                event.getBlock().breakNaturally();
                String s = this.settings.getMessage(strings[2]);
                s = s.replace(strings[22], name);
                PluginConfig.sendMessage(event.getPlayer(), strings[25], s);
                return;
            }

            // An empty fourth line gets default text from the table.
            if (event.getLine(3).length() == 0) {
                event.setLine(3, strings[15]);
            }
        } else {

            // Sell, shop, upgrade and repair signs share a single permission node and the same
            // denial message.
            boolean isSellSign = event.getLine(0).equalsIgnoreCase(strings[7]);
            isSellSign = isSellSign || (ChatColor.stripColor(event.getLine(0))
                    .equalsIgnoreCase(ChatColor.stripColor(this.settings.getSellHeader())));

            if (isSellSign) {
                if (!(event.getPlayer().hasPermission(strings[32]))) {
                    event.getBlock().breakNaturally();
                    String message = this.settings.getMessage(strings[24]);
                    PluginConfig.sendMessage(event.getPlayer(), strings[24], message);
                    return;
                }

                event.setLine(0, this.settings.getSellHeader());

                for (int line = 1; line < 4; line++) {
                    String eline = event.getLine(line);
                    eline = eline.replace(this.settings.getCostPlaceholder(),
                            "" + this.settings.getItemCost());
                    // Every '&' is replaced, including one that is not followed by a colour code.
                    event.setLine(line, eline.replace('&', '§'));
                }
            } else {

                boolean isShopSign = event.getLine(0).equalsIgnoreCase(strings[12]);
                isShopSign = isShopSign || (ChatColor.stripColor(event.getLine(0))
                        .equalsIgnoreCase(ChatColor.stripColor(this.settings.getShopHeader())));

                if (isShopSign) {
                    if (!(event.getPlayer().hasPermission(strings[32]))) {
                        event.getBlock().breakNaturally();
                        String message = this.settings.getMessage(strings[24]);
                        PluginConfig.sendMessage(event.getPlayer(), strings[24], message);
                        return;
                    }

                    event.setLine(0, this.settings.getShopHeader());

                    for (int line = 1; line < 4; line++) {
                        String eline = event.getLine(line);
                        eline = eline.replace(this.settings.getCostPlaceholder(),
                                "" + this.settings.getItemCost());
                        event.setLine(line, eline.replace('&', '§'));
                    }
                } else {

                    boolean isUpgradeSign = event.getLine(0).equalsIgnoreCase(strings[31]);
                    isUpgradeSign = isUpgradeSign || (ChatColor.stripColor(event.getLine(0))
                            .equalsIgnoreCase(ChatColor.stripColor(this.settings.getUpgradeHeader())));

                    if (isUpgradeSign) {
                        if (!(event.getPlayer().hasPermission(strings[32]))) {
                            event.getBlock().breakNaturally();
                            String message = this.settings.getMessage(strings[24]);
                            PluginConfig.sendMessage(event.getPlayer(), strings[24], message);
                            return;
                        }

                        event.setLine(0, this.settings.getUpgradeHeader());

                        // Upgrade signs show the level cost in place of the level placeholder, not
                        // the item cost.
                        for (int line = 1; line < 4; line++) {
                            String eline = event.getLine(line);
                            eline = eline.replace(this.settings.getLevelPlaceholder(),
                                    "" + this.settings.getLevelCost());
                            event.setLine(line, eline.replace('&', '§'));
                        }
                    } else {

                        boolean isRepairSign = event.getLine(0).equalsIgnoreCase(strings[18]);
                        isRepairSign = isRepairSign || (ChatColor.stripColor(event.getLine(0))
                                .equalsIgnoreCase(ChatColor.stripColor(this.settings.getRepairHeader())));

                        if (isRepairSign) {
                            if (!(event.getPlayer().hasPermission(strings[32]))) {
                                event.getBlock().breakNaturally();
                                String message = this.settings.getMessage(strings[24]);
                                PluginConfig.sendMessage(event.getPlayer(), strings[24], message);
                                return;
                            }

                            event.setLine(0, this.settings.getRepairHeader());

                            // Repair signs have no price placeholder, so only colour codes are
                            // translated.
                            for (int line = 1; line < 4; line++) {
                                String eline = event.getLine(line);
                                event.setLine(line, eline.replace('&', '§'));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle damage events
     *
     * @param event the event
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    @PriorityOverride(key = "EntityDamageByEntityEvent")
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        Entity entity = event.getEntity();
        Object damager = event.getDamager();

        Projectile pro = null;

        // A projectile's damage is credited to its shooter when the shooter is a living entity, so
        // arrows between players are filtered like melee hits.
        if (damager instanceof Projectile) {
            pro = (Projectile) damager;
            ProjectileSource shooter = pro.getShooter();
            if (shooter instanceof LivingEntity) damager = shooter;
        }

        // Only hits from one online player on another online player go on; all other damage is
        // left alone.
        if (!(entity instanceof Player)) return;

        if (!(damager instanceof Player)) return;

        if (!((Player) entity).isOnline()) return;

        if (!((Player) damager).isOnline()) return;

        // a projectile that hits its own shooter loses the shooter
        if (pro != null && settings.isSelfProjectileIgnored() && damager.equals(entity)) {
            pro.setShooter(null);
        }

        // Damage that PvpFilter allows passes untouched; anything else is set to zero and
        // cancelled.
        if (PvpFilter.isAllowedDamage(event, (Player) entity, (Player) damager)) return;

        // Running at LOWEST priority, this cancellation happens before other listeners, and those
        // that ignore cancelled events skip the hit.
        event.setDamage(0.0D);
        event.setCancelled(true);
    }

    /**
     * Handles item refresh events
     *
     * @param event the event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @PriorityOverride(key = "PlayerItemHeldEvent_CheckItem")
    public void onItemHeld(PlayerItemHeldEvent event) {
        final Player player = event.getPlayer();
        // The new slot is the one being selected; its stack is given to refreshItemLore.
        final int slot = event.getNewSlot();
        try {
            final ItemStack itemOld = player.getInventory().getItem(slot);
            final ItemStack itemNew = settings.refreshItemLore(itemOld);
            // Reference comparison: the slot is only written when refreshItemLore returned a
            // different object.
            if (itemNew != itemOld) player.getInventory().setItem(slot, itemNew);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Handles logon events
     *
     * @param event the event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    @PriorityOverride(key = "PlayerJoinEvent_CheckItem")
    public void onPlayerJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();

        // The player's name is cached at join.
        PluginConfig.cachePlayerName(player.getName());

        for (ItemStack i : player.getInventory()) {

            if (i == null) continue;

            if (i.getType().equals(Material.AIR)) continue;

            ItemMeta meta = i.getItemMeta();

            // ItemFlag exists only from server version 1.8, so older servers skip the flag change.
            if (VersionChecker.isServerVersionAtLeast(1, 8)) {
                // HIDE_ENCHANTS is removed from each stack that hasHiddenEnchants does not report;
                // the meta is written back for every non-empty stack.
                if (!EnchantUtils.hasHiddenEnchants(i)) {
                    meta.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }
            i.setItemMeta(meta);
        }

        // The item on the cursor is not part of the inventory loop and gets the same refresh check
        // as onItemHeld.
        final ItemStack itemOld = player.getItemOnCursor();
        final ItemStack itemNew = settings.refreshItemLore(itemOld);
        if (itemNew != itemOld) {
            player.setItemOnCursor(itemNew);
        }
    }

    /**
     * Handles command pre-processing.
     *
     * @param event the event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        final Player p = event.getPlayer();
        // Inventory items are updated on the next tick, after the command has run and may have
        // changed the inventory.
        new BukkitRunnable() {

            @Override
            public void run() {
                SignShopListener.this.updateInventoryItems(p, false, true);
            }
        }.runTask(plugin);
    }

}
