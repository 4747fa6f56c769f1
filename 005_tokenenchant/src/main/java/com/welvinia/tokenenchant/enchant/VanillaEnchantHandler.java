/*
 * Enchant handler whose settings all come from the owning plugin's main config rather than a
 * separate file. The constructor sets the name before loadConfig runs. Its alias can switch to the
 * enchantment's display name from EnchantLevels.
 */
package com.welvinia.tokenenchant.enchant;

import com.welvinia.tokenenchant.api.EnchantHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.lib.common.enchantments.EnchantLevels;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class VanillaEnchantHandler extends EnchantHandler {
	private String name;
	
	public VanillaEnchantHandler(TokenEnchantAPI plugin, String name) throws Exception {
		super(plugin);
		this.setName(name);
		this.loadConfig();
	}
	
	@Override
	public FileConfiguration getConfigInstance(Plugin plugin, String name, Class<?> callingClass) {
		return		
		 plugin.getConfig();
	}

	@Override
	public boolean isVanilla() { return true; }
	
	@Override
	public FileConfiguration getConfig() { return this.plugin.getConfig(); }

	public void setName(String name) {
		this.name=name;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getAlias() {
		int mode = EnchantIds.getMode();
		String alias = this.alias;
		// Needs a non-null alias. Once the alias has been replaced by a value different from the
		// name, later calls return it directly.
		if (mode == 0 || !alias.equals(this.name) || this.enchantment == null) {
			return alias;
		}
		this.alias = EnchantLevels.nameOf(this.enchantment);
		return this.alias;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
