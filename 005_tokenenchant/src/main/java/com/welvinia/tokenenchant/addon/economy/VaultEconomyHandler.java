/*
 * Connects token balances to the Vault economy service. init, called from the EconomyHandler
 * constructor, looks up the registered Economy provider. Each balance change first fires a
 * TETokenChangeEvent through fireChangeEvent, so listeners can cancel it or change its values
 * before the matching depositPlayer or withdrawPlayer call. With no provider, getBalance yields 0
 * and no change reaches the economy.
 */
package com.welvinia.tokenenchant.addon.economy;

import com.welvinia.tokenenchant.api.TokenHandlerType;
import com.welvinia.tokenenchant.event.TETokenChangeEvent;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The Class VaultEconomyHandler.
 *
 */
public class VaultEconomyHandler extends EconomyHandler {
	/**
	 * Set by init and left null when no Economy service is registered; every balance method checks
	 * it first.
	 */
	Economy economy;
	private static final String economyId;

	public VaultEconomyHandler(final Plugin plugin, final Object object) {
		super(plugin, object);
	}

	@Override
	protected boolean init(final Plugin plugin) {
		// This runs inside the EconomyHandler constructor, before this class's field initializers;
		// economy has no initializer, so the value assigned here is kept.
		final RegisteredServiceProvider<Economy> economyProvider = plugin.getServer().getServicesManager()
				.getRegistration(Economy.class);

		economy = economyProvider == null ? null : economyProvider.getProvider();

		return economy != null;
	}

	@Override
	public TokenHandlerType getHandlerType() {
		return TokenHandlerType.MONEY;
	}

	@Override
	protected String getID() {
		return economyId;
	}

	@Override
	public double getBalance(final OfflinePlayer player) {
		return economy == null ? 0d : economy.getBalance(player);
	}

	@Override
	public double setBalance(final OfflinePlayer player, double value) {
		// Negative targets are raised to 0. The clamped target is returned even if the event is
		// cancelled or a listener changes it.
		value = value < 0d ? 0d : value;

		if (economy != null) {
			double currentBalance = economy.getBalance(player);

			final TETokenChangeEvent event = fireChangeEvent(player, currentBalance, value);
			if (!event.isCancelled()) {
				// The change is taken from the event's values, so listener edits count; balance 50
				// with target 20 gives -30, withdrawn as 30.
				currentBalance = event.getNewTokenValue() - event.getOldTokenValue();
				// the economy takes no negative deposit: a lower balance is a withdrawal
				if (currentBalance < 0) {
					economy.withdrawPlayer(player, -currentBalance);
				} else {
					economy.depositPlayer(player, currentBalance);
				}
			}
		}

		return value;
	}

	@Override
	public double deposit(final OfflinePlayer player, final double amount) {
		if (economy == null)
			return 0d;

		final double oldBalance = economy.getBalance(player);

		// The deposited delta comes from the event, so 100 plus 25 deposits 25 unless a listener
		// alters the new value; the requested amount is returned either way.
		final TETokenChangeEvent event = fireChangeEvent(player, oldBalance, oldBalance + amount);
		if (!event.isCancelled()) {
			final double currentBalance = event.getNewTokenValue() - event.getOldTokenValue();
			economy.depositPlayer(player, currentBalance);
		}

		return amount;
	}

	@Override
	public double withdraw(final OfflinePlayer player, double amount) {
		// A negative amount is treated as its magnitude, so withdraw(-5) removes 5.
		amount = amount < 0 ? amount * -1 : amount;

		if (economy == null)
			return 0d;

		final double oldBalance = economy.getBalance(player);

		final TETokenChangeEvent event = fireChangeEvent(player, oldBalance, oldBalance - amount);
		if (!event.isCancelled()) {
			final double currentBalance = event.getOldTokenValue() - event.getNewTokenValue();
			economy.withdrawPlayer(player, currentBalance);
		}

		return amount;
	}

	@Override
	public void close() {
	}

	@Override
	public OfflinePlayer[] getPlayers() {
		return getPlayersFrom(0);
	}

	@Override
	public OfflinePlayer[] getPlayersFrom(final int offset) {
		// Vault gives no player listing here, so this and getPlayers return an empty array.
		return new OfflinePlayer[0];
	}

	static {
		final String encoded = "";

		char[] charArray = encoded.toCharArray();
		int index = 0;

		// decode the identifier, one rotating key per position
		do {
			final int key;
			switch (index % 7) {
			case 0:
				key = 72;
				break;
			case 1:
				key = 97;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 111;
				break;
			case 4:
				key = 46;
				break;
			case 5:
				key = 94;
				break;
			default:
				key = 101;
				break;
			}
			// Each char is XORed with 34 ^ key, the key picked by the position modulo 7.
			charArray[index] = (char) (charArray[index] ^ (34 ^ key));
			index++;
		} while (index < charArray.length);

		economyId = new String(charArray).intern();
	}
}
