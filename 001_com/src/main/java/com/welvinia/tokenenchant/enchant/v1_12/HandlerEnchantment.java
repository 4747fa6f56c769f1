/*
 * Bukkit enchantment built on BaseEnchantment whose name, levels, target, treasure flag, conflicts
 * and item check all come from a handler; curse is always reported false. Each time a handler is
 * attached, whether in the constructor or in setHandler, the handler gets a back-reference to this
 * enchantment. The class also holds the static int table that CraftHandlerEnchantment reads when
 * it swaps handlers.
 */
package com.welvinia.tokenenchant.enchant.v1_12;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.registry2.EnchantIdRegistry;
import com.welvinia.tokenenchant.enchant.v112.BaseEnchantment;
import com.welvinia.tokenenchant.logging.impl.console.DebugLog;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.enchantments.EnchantmentTarget;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class HandlerEnchantment extends BaseEnchantment {

    protected CEHandler handler;
    private static int[] table;
    static {
        if(getTable()==null)
            setTable(new int[1]);
    }

    /**
     * The base receives an id that EnchantIdRegistry assigns from the handler's name, so a null
     * handler throws before any field is set.
     */
    public HandlerEnchantment(Plugin plugin, EnchantHandler handler) {
        super(plugin, handler.getName(),
            EnchantIdRegistry.
                registerName(handler.getName()));
        int[] DO_NOT_HAMPER = HandlerEnchantment.getTable();
        this.handler = handler;

        // Tells the handler which enchantment it serves; setHandler repeats this for a replacement
        // handler.
        this.handler.setEnchantment(this);
        if(DO_NOT_HAMPER==null)
            DebugLog.log("caaNz");
    }
    /**
     * Passes a null plugin to the base constructor.
     */
    public HandlerEnchantment(EnchantHandler handler) {
        this(null, handler);
    }


    @Override
    public String getName() {
        // Upper-cases the handler's name, e.g. "frost" gives "FROST", although the id was
        // registered with the name as given.
        return handler.getName().toUpperCase();
    }
    @Override
    public int getMaxLevel() {
        return this.handler.getMaxLevel();
    }
    @Override
    public int getStartLevel() {
        return this.handler.getStartLevel();
    }
    @Override
    public EnchantmentTarget getItemTarget() {
        return this.handler.getItemTarget();
    }
    @Override
    public boolean isTreasure() {
        return this.handler.isTreasure();
    }
    @Override
    public boolean isCursed() {
        // Fixed value; the handler is not consulted.
        return false;
    }
    @Override
    public boolean conflictsWith(Enchantment enchant) {
        return this.handler.conflictsWith(enchant);
    }
    @Override
    public boolean canEnchantItem(ItemStack item) {
        return this.handler.canEnchantItem(item);
    }
    /**
     * Accepts any CEHandler, unlike the constructor. The previous handler is not told it was
     * replaced.
     */
    public void setHandler(CEHandler handler) {
        this.handler = handler;

        this.handler.setEnchantment(this);
    }
    public static void setTable(int[] value) {
        table=value;
    }
    public static int[] getTable() {
        return table;
    }
}
