/*
 * Wraps a built-in enchantment as an EnchantHandler that accepts no commands and reads the
 * plugin's main configuration instead of a per-enchantment file. getAlias can replace an alias
 * equal to the name with the name EnchantUtils reports for the enchantment.
 */
package com.welvinia.tokenenchant.registry;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.util.core.enchant.EnchantUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class VanillaEnchantHandler extends EnchantHandler {

    private String name;

    public VanillaEnchantHandler(TokenEnchantAPI api, String name) throws Exception{
        super(api);
        setName(name);
        loadConfig();
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] strings) {
        return false;
    }

    @Override
    public boolean isVanilla() {
        return true;
    }

    @Override
    public FileConfiguration getConfigInstance(Plugin plugin, String KEY, Class<?> clazz){
        return plugin.getConfig();
    }

    @Override
    public FileConfiguration getConfig(){
        return plugin.getConfig();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        // Looks further only when the store is disabled and the alias equals the name; then, once
        // enchantment is set, the alias is replaced by EnchantUtils.getName and kept. In that
        // disabled case alias must be non-null, since equals is called on it.
        return !EnchantIdStore.isDisabled() || !alias.equals(name)?alias:enchantment != null?(alias = EnchantUtils.getName(enchantment)):alias;
    }
}
