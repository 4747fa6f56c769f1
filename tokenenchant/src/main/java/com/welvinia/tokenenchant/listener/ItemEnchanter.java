/*
 * Adds, removes and repairs enchantments on items in exchange for tokens, and tells the player the
 * outcome through configured messages. Callers share one instance from getInstance. enchantItem
 * and removeEnchantLevels do the work; the held-item, refund and repair methods wrap them, read
 * the player's hand first, and write a result back only when one is returned. Each path checks the
 * item, the enchantment handler, applicability and permission, then the token balance. It then
 * changes the item, rebuilds its lore, charges or refunds tokens through TokenHandler, and fires a
 * TEEnchantEvent when a level changed. Settings, texts and costs come from PluginConfig, and a
 * null result tells the caller to leave the item as it was.
 */
package com.welvinia.tokenenchant.listener;

import com.welvinia.tokenenchant.PluginConfig;
import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.addon.cache.TokenHandler;
import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.event.TEEnchantEvent;
import com.welvinia.tokenenchant.registry.EnchantRegistry;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;
import com.welvinia.tokenenchant.util.text.message.MessageSender;
import com.welvinia.tokenenchant.version.VersionChecker;
import com.welvinia.tokenenchant.util.format.Quality;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemEnchanter {
    /**
     * Threshold of one for the balance-to-cost ratio in repairItem: a ratio above it pays for the
     * full repair. A free repair uses twice this value, so it always takes the full branch.
     */
    private static final int FULL_DURABILITY = 1;
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ItemEnchanter instance = null;
    /**
     * Lookup table filled once by the static block; the methods index it for message keys,
     * placeholders and debug log prefixes.
     */
    private static final String[] messages;

    static {
        // decodes the message keys and log texts used by this class
        final String[] decoded = new String[72];
        // Every slot starts filled, so an index the decoder does not reach is never null.
        java.util.Arrays.fill(decoded, "");
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        // Length of the first chunk. Each later chunk's length is read from the character that
        // follows the previous chunk.
        char chunkLength = '\u0010';
        int pos = -1;
        // Key for the first blob; the second blob switches to 25.
        int key = 24;
        boolean secondBlob = false;
        while (blobLength > 0) {
            pos++;
            final char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            int j = 0;
            do {
                final int mask;
                // The mask cycles through seven values by position within the chunk, and it is
                // combined with the blob's key before being XORed with each character.
                switch (j % 7) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 43;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 50;
                        break;
                    case 4:
                        mask = 28;
                        break;
                    case 5:
                        mask = 107;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            decoded[count++] = new String(chars).intern();
            // Moves past the chunk. If data remains, the character there gives the next chunk's
            // length and the loop goes on, with the pos++ at the top stepping over that length
            // character.
            if ((pos += chunkLength) < blobLength) {
                chunkLength = blob.charAt(pos);
                continue;
            }
            // Once the second blob is read the table is complete; otherwise the state switches to
            // the second blob with its own key and first chunk length.
            if (secondBlob)
                break;
            blob = "";
            blobLength = ""
                    .length();
            chunkLength = '\t';
            pos = -1;
            key = 25;
            secondBlob = true;
        }
        messages = decoded;
    }

    /**
     * Method getInstance.
     *
     * @return {@link ItemEnchanter}
     */
    public static ItemEnchanter getInstance() {
        if (instance == null)
            // this instantiates the class inside itself.
            instance = new ItemEnchanter();
        return instance;
    }

    /**
     * Tells the player that the requested level went past the handler's maximum, putting the typed
     * enchantment name into the configured text. The text is built before the player check, so
     * with no player it is simply dropped.
     */
    private void sendOverMaxMessage(final Player player, final String enchant) {
        final PluginConfig cfg = PluginConfig.getInstance();
        final String m = cfg.getMessage(messages[7])
            .replace(messages[53], enchant);
        if (player == null)
            return;
        PluginConfig.sendMessage(player, messages[59], m);
    }

    /**
     * Method sendBalanceMessage.
     *
     * @param player Player
     * @param cost double
     */
    private void sendBalanceMessage(final Player player, final double cost) {
        // Sends the not-enough-tokens message. The player's current balance goes in through
        // format, and the needed cost, formatted by PluginConfig, replaces its own placeholder.
        if (player != null) {
            final String m = PluginConfig.getInstance().getMessage(messages[1]);
            final double balance = TokenHandler.getInstance().getBalance(player);
            PluginConfig.sendMessage(player, messages[1], PluginConfig
                .getInstance()
                .format(m, balance)
                .replace(messages[49], "" + PluginConfig
                    .getInstance()
                    .formatAmount(cost)));
        }
    }

    /**
     * Method sendEnchantSuccess.
     *
     * @param player   Player
     * @param name     String
     * @param cost     double
     * @param newLevel int
     * @param levels   int
     */
    private void sendEnchantSuccess(final Player player,
                                    final String name,
                                    final double cost,
                                    final int newLevel,
                                    final int levels) {
        if (player == null || !(cost > 0))
            // Don't send messages when no cost
            return;

        // Fills in the number of levels added and the display name, then the cost through format,
        // then a quality text worked out from the new level with the configured quality format and
        // limit.
        final PluginConfig cfg = PluginConfig.getInstance();
        final String m = cfg.getMessage(messages[26])
            .replace(messages[67], "" + levels)
            .replace(messages[54], name);
        PluginConfig.sendMessage(player, messages[9], PluginConfig
            .getInstance()
            .format(m, cost)
            .replace(
                messages[51],
                "" + Quality.calculateQuality(
                    newLevel,
                    PluginConfig
                        .getInstance()
                        .getQualityFormat(),
                    PluginConfig
                        .getInstance()
                        .getQualityLimit()
                )));
        // ArmorEnchantListener refreshes the player only after a paid enchant, since free ones
        // return before this point.
        ArmorEnchantListener.getInstance().refreshPlayer(player);
    }

    /**
     * Method hasConflictingEnchant.
     *
     * @param eName     String
     * @param itemStack ItemStack
     * @return boolean
     */
    boolean hasConflictingEnchant(final String eName, final ItemStack itemStack) {
        // Checks every enchantment already on the item against eName using PluginConfig's conflict
        // rules. Enchantments without a CEHandler are skipped and cannot conflict, and an item
        // with no enchantment map has no conflicts.
        final Map<Enchantment, Integer> enchants =
            EnchantUtils.getEnchantmentMap(itemStack);
        if (enchants == null) {
            return false;
        }
        for (final Enchantment enchantment : enchants.keySet()) {
            final CEHandler ce =
                PluginConfig.getInstance().getHandler(enchantment);
            if (ce == null) {
                continue;
            }
            if (PluginConfig
                .getInstance()
                .isConflicting(
                    ce.getName(),
                    eName
                )) {
                // has conflicting enchant
                return true;
            }
        }
        return false;
    }

    /**
     * Method enchantHeldItem.
     *
     * @param player  Player
     * @param enchant String
     * @param level   int
     * @return boolean
     */
    boolean enchantHeldItem(final Player player, final String enchant, final int level) {
        // Treats level as the target level rather than adding it to the current one.
        return enchantHeldItemChecked(player, enchant, level, false);
    }

    /**
     * Adds the levels (one when none are given) to each enchantment of the item, each paid as
     * {@link #enchantItem} does; no enchantment is named, so the item's own ones are raised.
     *
     * @param player Player
     * @param item   ItemStack
     * @param levels int
     * @return ItemStack the item with the levels it got
     */
    public ItemStack enchantHeldItem(final Player player, ItemStack item, final int levels) {
        // The set of enchantments is taken from the item as passed in. Each step works on the
        // previous step's result, and a step that returns null keeps the last good item, so one
        // refused enchantment does not undo the others.
        for (final CEHandler ce : TokenEnchant.getInstance().getEnchantments(item).keySet()) {
            // Cost -1 makes each level priced by the handler's cost formula. With addLevels on, an
            // item at level 3 and levels 2 asks for level 5.
            final ItemStack result = enchantItem(player, item, ce.getName(), levels, true, -1, true);
            item = result != null ? result : item;
        }
        return item;
    }

    /**
     * Method enchantHeldItemChecked.
     *
     * @param player    Player
     * @param enchant   String
     * @param level     int
     * @param addLevels boolean
     * @return boolean
     */
    boolean enchantHeldItemChecked(final Player player, final String enchant, final int level,
                                   final boolean addLevels) {
        // Works on the item in the player's hand. The hand is written back only when enchantItem
        // returned an item, so a refused enchant leaves it as it was.
        final ItemStack result = enchantItem(
            player,
            player.getItemInHand(),
            enchant,
            level,
            addLevels,
            -1,
            true
        );
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[60] + result);
        }
        if (result != null) {
            player.setItemInHand(result);
            player.updateInventory();
        }
        return result != null;
    }

    /**
     * Method enchantItem.
     *
     * @param player          Player
     * @param itemToEnchant   ItemStack
     * @param enchant         String
     * @param level           int
     * @param addLevels       boolean
     * @param cost            double
     * @param checkApplicable boolean
     * @return ItemStack
     */
    public ItemStack enchantItem(final Player player,
                                 final ItemStack itemToEnchant,
                                 final String enchant,
                                 int level,
                                 final boolean addLevels,
                                 double cost,
                                 final boolean checkApplicable) {
        // Both stay 0 until a branch below sets them; the event at the end reports them.
        int newLevel = 0;
        int oldLevel = 0;
        // A null item is refused without any message.
        if (itemToEnchant == null)
            return null;
        ItemStack itemStack;
        // An empty hand gets the configured message when there is a player. Otherwise work
        // continues on what PluginConfig.copyItem returns, and the caller's stack is only replaced
        // if the caller stores the result.
        if (itemToEnchant.getType() == Material.AIR) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(messages[31]);
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[31], msg);
            return null;
        } else {
            itemStack = PluginConfig.getInstance()
                                    .copyItem(itemToEnchant);
        }
        // The resolved name e drives the registry, applicability and conflict checks. The name as
        // typed is kept for the permission lookup and the messages.
        final String e =
            PluginConfig.getInstance()
                        .resolveEnchantName(enchant);
        // PluginConfig can veto this player and item; no message is sent from here.
        if (player != null && !PluginConfig.getInstance()
                                            .canEnchant(player, itemStack, e)) {
            return null;
        }
        final int amount = itemStack.getAmount();

        // Stacks of more than one item are refused, so a payment is only ever taken for a single
        // item. The refusal text is optional.
        if (amount > 1) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(messages[18]);
            if (player != null && msg != null && !msg.isEmpty()) {
                PluginConfig.sendMessage(player, messages[58], msg);
            }
            return null;
        }

        final EnchantHandler
            ce = EnchantRegistry.getHandler(e);
        // An unknown enchantment ends the call, sending the configured text with the typed name
        // only when such a text exists.
        if (ce == null) {
            String msg = PluginConfig.getInstance()
                                     .getMessage(messages[62]);
            if (msg != null && !msg.isEmpty()) {
                // only send the message if one is configured
                msg = msg.replace(messages[54], enchant);
                MessageSender.send(player, msg, PluginConfig.messageMode);
            }
            return null;
        }

        // Debug output only; it repeats the tests below without changing anything.
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[10] + enchant);
            TokenEnchant.LOGGER.info(messages[56] + e);
            TokenEnchant.LOGGER.info(
                messages[41]
                    + !PluginConfig.getInstance()
                                   .isApplicable(itemStack, enchant)
            );
            TokenEnchant.LOGGER.info(
                messages[48] +
                    hasConflictingEnchant(e, itemStack)
            );
            TokenEnchant.LOGGER.info(
                messages[71] + (
                    checkApplicable && (e == null
                        || !PluginConfig.getInstance()
                                        .isApplicable(itemStack, e)
                        || hasConflictingEnchant(e, itemStack))
                )
            );
        }

        // With checkApplicable, the enchantment must resolve, fit the item, not conflict with one
        // already present and have a positive enchant chance, or the item is refused. Callers
        // passing false skip all four checks.
        if (checkApplicable && (e == null
            || !PluginConfig.getInstance()
                            .isApplicable(itemStack, e)
            || hasConflictingEnchant(e, itemStack)
            || ce.getEnchantChance() <= 0)) {
            // the enchantment cannot be applied to this item
            final String msg = PluginConfig.getInstance()
                                           .getMessage(messages[13]);
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[20], msg);
            return null;
        }

        // The permission is looked up by the name as typed. With no permission configured, anyone
        // may enchant.
        final String permission = PluginConfig.getInstance()
                                              .getPermission(enchant);

        if (permission != null && player != null
            && !player.hasPermission(permission)) {
            // Falls back to a built-in default text when none is configured, then fills in the
            // player's name and the enchantment's name.
            String msg = PluginConfig.getInstance()
                                     .getMessageOrDefault(
                                         messages[55], messages[27]
                                     );
            msg = msg
                .replace(messages[66], player.getName())
                .replace(messages[54], enchant);
            PluginConfig.sendMessage(player, messages[32], msg);
            return null;
        }
        // The base price feeds the cost formula and the cap limits the level below.
        final double initialCost = ce.getPrice();
        final int max = ce.getMaxLevel();

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(
                messages[38] + enchant +
                    messages[50] + max
            );
        }

        // overMax triggers the warning. levelsAdded decides charging, the success message, the
        // event and the return value. charged lets the catch block see whether tokens were already
        // taken.
        boolean overMax = false;
        int levelsAdded = 0;
        boolean charged = false;
        try {
            final Enchantment enchantment = ce.getEnchantment();
            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(messages[29] + ce);
                TokenEnchant.LOGGER.info(
                    messages[17]
                        + ce.getEnchantment()
                );
                TokenEnchant.LOGGER.info(messages[36] + enchantment);
            }

            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER
                    .info(messages[22] + enchant);
                TokenEnchant.LOGGER.info(messages[16] + enchantment);
            }

            // First enchant of this kind: a level below 1 means 1. A level above max is warned
            // about, and it is cut to max only when capAtMaxLevel is on, so with max 3 a request
            // for 5 gives 3 when capping and 5 otherwise.
            if (!EnchantUtils.hasEnchantment(itemStack, enchantment)) {
                if (level < 1) {
                    level = 1;
                }
                if (level > max) {
                    overMax = true;
                    if (PluginConfig.getInstance()
                                    .capAtMaxLevel()) {
                        level = max;
                    }
                }
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(
                        messages[69]
                            + ce.getCostFormula()
                    );
                }
                // A negative cost argument means price it here, with the formula running from
                // level 0 to the new level. A cost of zero or more from the caller is used as
                // given.
                cost = cost < 0 ? PluginConfig
                    .getInstance()
                    .calculateCost(
                        ce.getCostFormula(),
                        initialCost,
                        0,
                        level
                    ) : cost; // the item has no level of this enchantment yet
                // The balance is checked before the item changes, and a balance equal to the cost
                // passes. With no player, nothing is checked and later nothing is charged.
                if (player != null) {
                    double balance = TokenHandler.getInstance()
                                                 .getBalance(player);
                    if (balance < cost) {
                        // not enough balance
                        sendBalanceMessage(player, cost);
                        return null;
                    }
                }
                newLevel = level;
                oldLevel = 0;
                levelsAdded = newLevel - oldLevel;
                EnchantUtils.setLevel(
                    itemStack, enchantment, newLevel
                );
            } else {
                // atMax records whether the item was already at or past the cap before this
                // request, unless the config ignores the cap check.
                int current = EnchantUtils
                    .getLevel(itemStack, enchantment);
                final boolean atMax = !PluginConfig.getInstance()
                                                   .ignoreMaxLevelCheck()
                    && current >= max;
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(
                        messages[61]
                            + enchant + messages[46] +
                            current
                    );
                    TokenEnchant.LOGGER.info(
                        messages[30] + enchant
                            + messages[46] + level
                    );
                }
                // A level below 1 means one more than the current level. With addLevels the given
                // level is added to the current one; otherwise it is the target. Example: current
                // 3 and level 2 give 5 with addLevels and 2 without.
                if (level < 1) {
                    level = current + 1;
                } else if (addLevels) {
                    level = current + level;
                }

                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(
                        messages[33] + enchant
                            + messages[46] + max
                    );
                    TokenEnchant.LOGGER.info(
                        messages[19] + enchant
                            + messages[46] + level
                    );
                }
                // Over the cap with capping on: an item below the cap is raised to exactly max,
                // and an item already at the cap keeps its level. Example: max 5, current 4,
                // target 7 gives 5 and levelsAdded 1; current 5 gives levelsAdded 0 and a null
                // result.
                if (level > max) {
                    overMax = true;
                    if (PluginConfig.getInstance()
                                    .capAtMaxLevel()) {
                        if (!atMax) {
                            level = max;
                            // Reached only when the cap check is ignored and the item already sits
                            // above max. oldLevel is then taken as max, so levelsAdded is 0 and
                            // the level is set to max.
                            if (current - max > 0) {
                                current = level;
                            }
                        } else {
                            level = current;
                        }
                    }
                }
                newLevel = level;
                oldLevel = current;
                levelsAdded = newLevel - oldLevel;
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(
                        messages[70]
                            + ce.getCostFormula()
                    );
                }
                // Priced over the step from oldLevel to newLevel, unless the caller fixed the
                // cost.
                cost = cost < 0 ? PluginConfig
                    .getInstance()
                    .calculateCost(
                        ce.getCostFormula(),
                        initialCost,
                        oldLevel,
                        newLevel
                    ) : cost;
                if (player != null) {
                    double balance = TokenHandler.getInstance()
                                                 .getBalance(player);
                    if (balance < cost) {
                        // not enough balance
                        sendBalanceMessage(player, cost);
                        return null;
                    }
                }
                EnchantUtils.setLevel(
                    itemStack, enchantment, newLevel
                );
            }

            // Lore is rebuilt after the level change and before any message, and the item
            // PluginConfig returns is the one used from here on.
            itemStack = PluginConfig.getInstance()
                                    .updateLore(itemStack, true,
                                        false);
            if (overMax) {
                sendOverMaxMessage(player, enchant);
            }
            // Tokens are taken only once the level is on the item and at least one level was
            // added. charged is set right after removal, so a later exception does not withhold an
            // item already paid for.
            if (levelsAdded > 0) {
                if (player != null) {
                    TokenHandler.getInstance()
                                .removeTokens(player, cost);
                    charged = true;
                    TokenHandler.getInstance()
                                .onPlayerLoad(player);
                }
                // The success message shows the configured alias of the handler's name.
                sendEnchantSuccess(player, PluginConfig.getInstance().getAlias(ce.getName()), cost, newLevel, levelsAdded);
            }
            // The handler's post-enchant step runs on every path that gets here, even when no
            // level was added.
            ce.applyPostEnchant(player, itemStack);

            // Hides the enchantment list only for custom enchantments, only when configured, and
            // only on servers at 1.8 or later, where item flags exist.
            if (EnchantUtils.isCustomEnchantment(enchantment)
                && PluginConfig.getInstance()
                               .hideEnchants()
                && VersionChecker.isAtLeast(1, 8)) {
                final ItemMeta itemMeta = itemStack.getItemMeta();
                itemMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                if (TokenEnchant.debug()) {
                    TokenEnchant.LOGGER.info(messages[25] + itemMeta);
                    TokenEnchant.LOGGER.info(messages[28] + itemStack);
                }
                itemStack.setItemMeta(itemMeta);
                if (player != null) {
                    player.updateInventory();
                }
            }
        } catch (final Exception ex) {
            // Any exception while changing the item sends the optional failure text with the
            // enchantment alias, and the stack trace is printed only in debug mode. A player not
            // yet charged gets null. Calls with no player, or with a player already charged, fall
            // through with the item as far as it got.
            final String message =
                PluginConfig.getInstance().getMessage(
                    messages[40]
                );

            if (message != null && !message.isEmpty())
                MessageSender.send(player,
                    message.replace(messages[54], PluginConfig.getInstance().getAlias(ce.getName())),
                    PluginConfig.messageMode
                );

            if (TokenEnchant.debug()) {
                TokenEnchant.LOGGER.info(messages[45]);
                ex.printStackTrace();
            }
            // a player not yet charged gets no enchanted item
            if (player != null && !charged)
                return null;
        }

        // The event fires with old and new levels only when levels were added. A request that
        // added nothing returns null, so callers keep their item unchanged.
        if (levelsAdded > 0) {
            TEEnchantEvent event = new TEEnchantEvent(player, ce,
                oldLevel, newLevel);
            TokenEnchant.getInstance()
                        .getServer()
                        .getPluginManager()
                        .callEvent(event);
        }
        return levelsAdded == 0 ? null : itemStack;
    }

    /**
     * Method repairHeldItem.
     *
     * @param player Player
     * @return boolean
     */
    boolean repairHeldItem(final Player player) {
        // Repairs the held item at the configured repair cost, signalled by -1, and puts the
        // result back in the hand only when one is returned.
        final ItemStack result = repairItem(player, player.getItemInHand(), -1);
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[57] + result);
        }
        if (result != null) {
            player.setItemInHand(result);
            player.updateInventory();
        }
        return result != null;
    }

    /**
     * Method repairItem.
     *
     * @param player       Player
     * @param itemToRepair ItemStack
     * @param cost         double
     * @return ItemStack
     */
    public ItemStack repairItem(final Player player,
                                ItemStack itemToRepair,
                                double cost) {
        // Empty hands and items without enchantments are refused with a message, so only enchanted
        // items can be repaired here.
        if (itemToRepair.getType() == Material.AIR) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(messages[64]);
            PluginConfig.sendMessage(player, messages[31], msg);
            return null;
        }
        if (PluginConfig.getInstance()
                        .getEnchantments(itemToRepair)
                        .size() < 1) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(messages[65]);
            PluginConfig.sendMessage(player, messages[23], msg);
            return null;
        }
        // A negative cost asks PluginConfig for the item's repair cost. If that is negative too,
        // the item cannot be repaired and no message is sent.
        if (cost < 0)
            cost = PluginConfig.getInstance()
                               .getRepairCost(itemToRepair);
        if (cost < 0)
            return null;
        final double balance = TokenHandler.getInstance()
                                           .getBalance(player);
        // A paid repair needs at least the configured minimum balance. The refusal shows both the
        // current balance and that minimum.
        if (cost > 0 && balance < PluginConfig
            .getInstance()
            .getMinRepairBalance()) {
            // not enough balance
            final String m = PluginConfig.getInstance()
                                         .getMessage(messages[6]);
            PluginConfig.sendMessage(player, messages[1], PluginConfig
                .getInstance()
                .format(m, TokenHandler.getInstance()
                                       .getBalance(player))
                .replace(
                    messages[63],
                    PluginConfig.getInstance()
                                .formatAmount(
                                    PluginConfig.getInstance()
                                                .getMinRepairBalance()
                                )
                ));
            return null;
        }
        // The ratio of balance to cost decides how much damage is repaired; a free repair uses 2,
        // so it always counts as full. Example: cost 100 and balance 250 give 2.5, a full repair
        // charged 100.
        final double refundRate = cost > 0
            ? balance / cost
            : FULL_DURABILITY + FULL_DURABILITY;

        final short maxDurability;
        final short currentDurability = itemToRepair.getDurability();

        final int newDurability;
        final double charged;
        maxDurability = itemToRepair.getType()
                                     .getMaxDurability();
        // the player pays for as much of the repair as the balance covers
        if (refundRate > FULL_DURABILITY) {
            // Full repair: in Bukkit a durability of 0 means no damage, and the full cost is
            // charged.
            charged = cost;
            newDurability = 0;
        } else {
            // Partial repair spends the whole balance and shrinks the damage in proportion.
            // Example: cost 100, balance 40 and damage 50 give ratio 0.4, a charge of 40 and
            // damage (int)(50 * 0.6) = 30. A ratio of exactly 1 lands here yet still reaches
            // damage 0 at the full cost.
            charged = balance;
            newDurability =
                (int) (
                    currentDurability
                        * (1 - refundRate));
        }

        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[4] + refundRate);
            TokenEnchant.LOGGER.info(messages[52] + cost);
            TokenEnchant.LOGGER.info(messages[2] + maxDurability);
            TokenEnchant.LOGGER.info(messages[37] + currentDurability);
            TokenEnchant.LOGGER.info(messages[39] + newDurability);
        }

        // The item passed in is changed in place and also returned.
        itemToRepair.setDurability((short) newDurability);
        player.updateInventory();

        // Only paid repairs remove tokens and send the optional message with the amount charged.
        if (cost > 0) {
            TokenHandler.getInstance()
                        .removeTokens(player, charged);

            String refundMsg = PluginConfig.getInstance()
                                           .getMessage(
                                               messages[34]
                                           );
            if (refundMsg != null && !refundMsg.isEmpty()) {
                refundMsg = PluginConfig.getInstance()
                                        .format(
                                            refundMsg,
                                            charged
                                        );
                PluginConfig.sendMessage(player, messages[24], refundMsg);
            }
        }
        return itemToRepair;
    }

    /**
     * Method removeEnchant.
     *
     * @param player    Player
     * @param itemStack ItemStack
     * @param enchant   String
     * @param permanent boolean
     * @param lores     boolean
     * @return ItemStack
     */
    public ItemStack removeEnchant(final Player player,
                                   ItemStack itemStack,
                                   final String enchant,
                                   final boolean permanent,
                                   final boolean lores) {
        // Removes one level.
        return removeEnchantLevels(
            player, itemStack, enchant, 1, permanent, lores
        );
    }

    /**
     * Method removeEnchantLevels.
     *
     * @param player    Player
     * @param itemStack ItemStack
     * @param enchant   String
     * @param levels    int
     * @param permanent boolean
     * @param lores     boolean
     * @return ItemStack
     */
    ItemStack removeEnchantLevels(final Player player,
                                  ItemStack itemStack,
                                  final String enchant,
                                  int levels,
                                  final boolean permanent,
                                  final boolean lores) {
        final String e =
            PluginConfig.getInstance()
                        .resolveEnchantName(enchant);
        // Refused when the material's name equals a stored entry, using the same message key
        // enchantItem uses for an AIR item.
        if (itemStack.getType().name().equals(messages[42])) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(
                                               messages[31]
                                           );
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[31], msg);
            return null;
        }
        // Items without enchantments, names that do not resolve and enchantments that do not apply
        // to this item are each refused with a message when there is a player.
        if (PluginConfig.getInstance()
                        .getEnchantments(itemStack)
                        .size() < 1) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(
                                               messages[0]
                                           );
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[8], msg);
            return null;
        }
        if (e == null
            || !PluginConfig.getInstance()
                            .isApplicable(itemStack, e)) {
            final String msg = PluginConfig.getInstance()
                                           .getMessage(
                                               messages[8]
                                           );
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[8], msg);
            return null;
        }
        // Unlike enchantItem, the permission here is looked up by the resolved name.
        final String permission =
            PluginConfig.getInstance()
                        .getPermission(e);
        if (permission != null && player != null
            && !player.hasPermission(permission)) {
            String msg = PluginConfig
                .getInstance()
                .getMessageOrDefault(
                    messages[32], messages[12]
                );
            msg = msg
                .replace(messages[47], player.getName())
                .replace(messages[54], enchant);
            PluginConfig.sendMessage(player, messages[32], msg);
            return null;
        }

        final EnchantHandler
            ce = EnchantRegistry.getHandler(e);
        // An unregistered name returns null without a message.
        if (ce == null)
            return null;

        final Enchantment enchantment = ce.getEnchantment();
        final double initialCost = ce.getPrice();
        // The handler decides whether a refund is possible at all (isRefundable) and how much of
        // the cost comes back (getRefundRate).
        final boolean tokenRefund = ce.isRefundable();
        double refundRate = ce.getRefundRate();
        String an = ce.getAlias();
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[44] + an);
        }
        // A handler without its own alias falls back to the configured alias of the Bukkit
        // enchantment's name.
        an = an == null
            ? PluginConfig.getInstance()
                          .getAlias(enchantment.getName())
            : an;
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[43] + an);
        }

        // Nothing to remove when the item lacks the enchantment. The text falls back to a default
        // when none is configured.
        if (!EnchantUtils.hasEnchantment(
            itemStack,
            enchantment
        )) {
            // item does not have the enchantment

            final String msg = PluginConfig.getInstance()
                                           .getMessageOrDefault(
                                               messages[11], messages[35]
                                           );
            if (player == null)
                return null;
            PluginConfig.sendMessage(player, messages[68], msg);
            return null;
        }
        final int oldLevels = EnchantUtils
            .getLevel(itemStack, enchantment);

        // The removal is capped at the levels present, so asking for more removes the whole
        // enchantment. Example: level 2 and a request for 5 give levels 2 and newLevels 0.
        levels = Math.min(oldLevels, levels);
        final int newLevels = oldLevels - levels;

        // The cost formula runs over the band being removed, from newLevels up to oldLevels, the
        // same span enchantItem prices when adding those levels.
        final double cost = PluginConfig
            .getInstance()
            .calculateCost(
                ce.getCostFormula(),
                initialCost,
                newLevels,
                oldLevels
            );
        // keep the remaining levels or remove the enchantment
        if (newLevels > 0)
            EnchantUtils.setLevel(itemStack,
                enchantment, newLevels
            );
        else
            EnchantUtils.removeEnchantment(itemStack,
                enchantment
            );
        // The handler's post-removal step runs only when there is a player.
        if (player != null) {
            ce.applyPostDisEnchant(player, itemStack);
        }

        refundRate = ce != null ? ce.getRefundRate() : refundRate;
        if (TokenEnchant.debug()) {
            TokenEnchant.LOGGER.info(messages[3] + itemStack);
        }
        // Lore is rebuilt after the level change, and the item PluginConfig returns is the one
        // used from here on.
        itemStack = PluginConfig.getInstance()
                                .updateLore(itemStack,
                                    false, false);
        // Tokens come back only for a permanent removal of a refundable enchantment whose rate is
        // zero or more. The refund is cost times rate, so a cost of 200 at rate 0.5 gives 100.
        if (permanent && refundRate >= 0 && tokenRefund) {
            final double refund = cost * refundRate;
            if (player != null)
                TokenHandler.getInstance()
                            .addTokens(player, refund);
            // Since levels was capped above, remaining equals newLevels and removed equals levels.
            // With old 5 and 2 removed, the text reports 2 removed and the quality of level 3.
            final int remaining = oldLevels - levels;
            final int removed = oldLevels > levels ? levels : oldLevels;
            String refundMsg = PluginConfig.getInstance()
                                           .getMessage(
                                               messages[21]
                                           );
            refundMsg = refundMsg.replace(
                messages[54], enchant
            );
            refundMsg = PluginConfig
                .getInstance()
                .format(refundMsg, refund)
                .replace(messages[14], "" + removed)
                .replace(
                    messages[15],
                    "" + Quality.calculateQuality(
                        remaining,
                        PluginConfig
                            .getInstance()
                            .getQualityFormat(),
                        PluginConfig
                            .getInstance()
                            .getQualityLimit()
                    )
                );
            if (player != null)
                PluginConfig.sendMessage(player, messages[5], refundMsg);
        }

        // The event fires whenever a level was removed, even when the player is null.
        if (oldLevels != newLevels) {
            final TEEnchantEvent event = new TEEnchantEvent(
                player,
                ce,
                oldLevels,
                newLevels
            );
            TokenEnchant.getInstance()
                        .getServer()
                        .getPluginManager()
                        .callEvent(event);
        }
        return itemStack;
    }

    /**
     * Method refundHeldItemOnce.
     *
     * @param player  Player
     * @param enchant String
     * @return ItemStack
     */
    ItemStack refundHeldItemOnce(final Player player,
                                 final String enchant) {
        // One level from the held item, with refund on and the config's removal gate applied.
        return refundHeldItemLevels(player, enchant, 1);
    }

    /**
     * Method refundHeldItemLevels.
     *
     * @param player  Player
     * @param enchant String
     * @param levels  int
     * @return ItemStack
     */
    private ItemStack refundHeldItemLevels(final Player player,
                                           final String enchant,
                                           final int levels) {
        // force false keeps the config's removal gate in place.
        return refundFromHand(player, enchant, levels, false);
    }

    /**
     * Method refundFromHand.
     *
     * @param player  Player
     * @param enchant String
     * @param levels  int
     * @param force   boolean
     * @return ItemStack
     */
    public ItemStack refundFromHand(final Player player,
                                    final String enchant,
                                    final int levels,
                                    final boolean force) {
        // Passes refund true, so levels removed this way count as permanent and may pay tokens
        // back. With force, the config gate is skipped.
        final ItemStack updated = refundItemLevels(
            player,
            player.getItemInHand(),
            enchant,
            levels,
            true,
            force
        );
        // A refused removal leaves the hand alone. Otherwise the hand is replaced,
        // ArmorEnchantListener refreshes the player and the inventory is resent.
        if (updated == null)
            return null;
        player.setItemInHand(updated);
        ArmorEnchantListener.getInstance()
                            .refreshPlayer(player);
        player.updateInventory();
        return updated;
    }

    /**
     * Method refundItemOnce.
     *
     * @param player    Player
     * @param itemStack ItemStack
     * @param enchant   String
     * @param refund    boolean
     * @return ItemStack
     */
    public ItemStack refundItemOnce(final Player player,
                                    final ItemStack itemStack,
                                    final String enchant,
                                    final boolean refund) {
        // One level, with the given refund choice and no force.
        return refundItemLevels(
            player, itemStack, enchant, 1, refund, false
        );
    }

    /**
     * Method refundItemLevels.
     *
     * @param player    Player
     * @param itemStack ItemStack
     * @param enchant   String
     * @param levels    int
     * @param refund    boolean
     * @param force     boolean
     * @return ItemStack
     */
    ItemStack refundItemLevels(final Player player,
                               final ItemStack itemStack,
                               final String enchant,
                               final int levels,
                               final boolean refund,
                               final boolean force) {
        // Removal must be allowed by the config unless force is set, and a refusal sends no
        // message.
        if (!force && !PluginConfig.getInstance()
                                   .isRemovalAllowed()) {
            return null;
        }
        // refund becomes the permanent flag of removeEnchantLevels and force becomes its lores
        // flag.
        return getInstance().removeEnchantLevels(
            player, itemStack, enchant, levels, refund, force
        );
    }
}
