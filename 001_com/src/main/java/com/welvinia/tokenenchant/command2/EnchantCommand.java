/*
 * Handles the enchant info subcommand. When the sender passes the access check and names an
 * enchant, it looks up that enchant's CEHandler from the shared config. It then sends each
 * configured template line with placeholders filled from that handler. Tab completion offers
 * configured enchant names that match the second argument. All messages and placeholder keys come
 * from the strings8 table, which the static initializer fills once.
 */
package com.welvinia.tokenenchant.command2;

import com.welvinia.tokenenchant.TokenEnchant;
import com.welvinia.tokenenchant.api.CEHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.util.StringUtil;

@SuppressWarnings({"deprecation", "MethodMayBeStatic", "unchecked"})
class EnchantCommand extends BaseTokenCommand {

	public EnchantCommand(TokenEnchant plugin, BaseCommand baseCommand) {
		super(plugin, baseCommand);
	}

	@Override
	protected String getUsage() {
		return strings8[1];
	}

	@Override
	protected String getSubCommandName() {
		return strings8[11].toLowerCase();
	}

	@Override
	public boolean onCommand(CommandSender sCmd, Command cmd, String lbl, String[] args) {
		// Because && short-circuits, showInfo runs only when matchesCommand accepts the command;
		// otherwise false is returned.
		return (super.matchesCommand(cmd, args)) && (showInfo(sCmd, args));
	}

	@Override
	public List<String> onTabComplete(CommandSender sCmd, Command cmd, String lbl,
	                                  String[] args) {

		if (checkSenderAccess(sCmd, false, false)) {
			List<String> list = new ArrayList<>();
			if (args.length == 1) {
				// With a single argument the subcommand name itself is being typed, so completion
				// is left to the base class.
				list = super.onTabComplete(sCmd, cmd, lbl, args);
			} else if (args.length > 1 && matchesCommand(cmd, args)) {
				switch (args.length) {
					case 2:
						final String prefix = args[1];
						final Set<String> enchants = ConfigAccess.getConf().b_12();
						// A null enchant set becomes an empty list, so copyPartialMatches adds
						// nothing instead of failing.
						final ArrayList<String> col = (enchants != null) ? new ArrayList<>(enchants)
						                                                 : new ArrayList<>();
						// StringUtil keeps names that start with the prefix, ignoring case; for
						// example, "fi" keeps "Fire" but drops "Reach".
						StringUtil.copyPartialMatches(prefix, col, list);
						break;
					default:
						break;
				}
			}
			Collections.sort(list);
			return list;
		} else {
			return null;
		}
	}

	private boolean showInfo(CommandSender sCmd, String[] args) {

		if (checkAccess(sCmd, false)) {
			// 0xd1 ^ 0xd3 is 2, so an enchant name must follow the subcommand; 0x5 ^ 0x4 is 1,
			// which selects args[1].
			if (args.length >= (0xd1 ^ 0xd3)) {
				final List<String> lines = buildInfoLines(args[(0x5 ^ 0x4)]);
				// An unknown enchant makes buildInfoLines return null, and then no line is sent.
				if (lines != null) {
					for (String line : lines) {
						sCmd.sendMessage(line);
					}
				}
			} else {
				// The indices work out to strings8[8] and strings8[14], which are passed to the
				// config's b method.
				sCmd.sendMessage(ConfigAccess.getConf().b(strings8[0x11 ^ 0x19], strings8[0xb ^ 0x5]));
			}
			return true;
		}
		return true;
	}

	private List<String> buildInfoLines(String enchant) {

		final CEHandler ceh = ConfigAccess.getConf().a_23(enchant);
		if (TokenEnchant.DEBUG) {
			// This logs before the null check, so a missing enchant logs null.
			TokenEnchant.LOGGER.info(strings8[10] + ceh);
		}
		if (ceh == null) {
			return null;
		}
		final List<String> out = new ArrayList<>();
		for (String l : ConfigAccess.getConf().b_7()) {
			out.add(replacePlaceholders(ceh, l));
		}
		return out;
	}

	private String replacePlaceholders(CEHandler ceh, String string) {

		// Each placeholder key is swapped for one handler value, with numbers and booleans joined
		// to "" to make text. The swaps run in order, so a value that contains a later key gets
		// that key replaced too.
		return string.replace(strings8[0x0], ceh.getName())
		             .replace(strings8[0x6], ceh.getVersion())
		             .replace(strings8[0x2], ceh.getAlias())
		             .replace(strings8[0xd], "" + ceh.getMaxLevel())
		             .replace(strings8[0x4], "" + ceh.getPrice())
		             .replace(strings8[0x5], ceh.getCostFormula())
		             .replace(strings8[0xc], "" + ceh.getOccurrence())
		             .replace(strings8[0x7], ceh.getRarity()
		                                        .name())
		             .replace(strings8[0x9], "" + ceh.isTreasure())
		             .replace(strings8[0x3], "" + ceh.getDescription());
	}

	// Every index used in this class points into this array, which is filled once when the class
	// loads.
	private static final String strings8[];

	// Decodes the string table from two length-prefixed, XOR-encoded blocks
	static {
		final String[] decoded = new String[15];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 9;
		int pos = -1;
		int key = 70;
		boolean secondBlock = false;
		while (true) {
			pos++;
			final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int idx = 0;
			do {
				int mask;
				switch (idx % 7) {
					case 0:
						mask = 20;
						break;
					case 1:
						mask = 49;
						break;
					case 2:
						mask = 63;
						break;
					case 3:
						mask = 81;
						break;
					case 4:
						mask = 64;
						break;
					case 5:
						mask = 118;
						break;
					default:
						mask = 102;
						break;
				}
				// Each char is XORed with the block key combined with a mask that repeats every
				// seven positions.
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				idx++;
			} while (idx < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				// Once a chunk is read, the next char gives the length of the following chunk.
				chunkLength = data.charAt(pos);
				continue;
			}
			// When the first block runs out, the state resets for the second block with its own
			// key and first chunk length, and the loop stops after the second block ends.
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 5;
			pos = -1;
			key = 2;
			secondBlock = true;
		}
		strings8 = decoded;
	}
}
