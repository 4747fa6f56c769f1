/*
 * Sends chat, action-bar, title and subtitle messages to a Bukkit player by building server packet
 * objects through reflection and writing them to the player's connection. initReflection resolves
 * three things once: a static text-component factory, a chat packet constructor whose trailing
 * argument type differs between server builds, and the handle, connection and send chain. argType
 * records which constructor form was found, so each send method can pass matching arguments. Each
 * public send method calls initReflection before using the cached members, and every path ends in
 * sendPacket. The static enabled flag picks between two branches inside each send method.
 */
package com.welvinia.tokenenchant.messages.reflect;

import com.welvinia.tokenenchant.reflect.ReflectionHelper;
import com.welvinia.tokenenchant.remap.CacheHolder;
import com.welvinia.tokenenchant.remap.NameRemapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageSender {
	/**
	 * Static one-String method whose result is the component handed to the chat packet
	 * constructor; it is looked up in one of two classes.
	 */
	private static Method componentFactory;
	/**
	 * Chat packet constructor; argType describes its last parameter.
	 */
	private static Constructor<?> ctor;
	/**
	 * No-argument method invoked on the player to get the object that connectionField is read
	 * from.
	 */
	private static Method handleGetter;
	private static Field connectionField;
	private static Method sendMethod;
	/**
	 * Last constructor parameter type, compared by identity in the send methods to choose
	 * arguments; stays byte.class unless a lookup sets it.
	 */
	private static Class<?> argType = byte.class;
	/**
	 * Set by the UUID and typeClass lookup paths only; the UUID attempt assigns it before its
	 * constructor lookup, so it can remain set even when a later fallback wins.
	 */
	private static Class<?> typeClass;
	/**
	 * Static method taking a byte; the send methods call it with 1 or 2 to get the value the
	 * constructor expects.
	 */
	private static Method typeLookup;
	
	/**
	 * Set once the lookups have run, even if some failed, so failed members stay null and are not
	 * retried.
	 */
	private static boolean reflectionInitialized;
	
	/**
	 * Table of lookup names filled by the static block and read only by index.
	 */
	private static final String[] STRINGS;
	
	// Decodes the string table used for the reflective lookups.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		char chunkLength = '\t';
		int key = 112;
		boolean lastPart = false;
		int pos = -1;
		// Each pass reads a chunk, decodes it, then takes the character after the chunk as the
		// next chunk's length; the pos++ at the top skips that length character.
		while (true) {
			pos++;
			// The first chunk is 9 characters long, because '\t' has the value 9.
			char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 77;
						break;
					case 1:
						mask = 75;
						break;
					case 2:
						mask = 118;
						break;
					case 3:
						mask = 52;
						break;
					case 4:
						mask = 99;
						break;
					case 5:
						mask = 2;
						break;
					default:
						mask = 19;
						break;
				}
				// Each character is XORed with key ^ mask, where mask cycles through seven values
				// by position; with key 112 the first character uses 112 ^ 77.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (chars.length > index);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < length) {
				chunkLength = encoded.charAt(pos);
				continue;
			}
			// After the first string runs out, one second pass with key 105 follows, and then the
			// loop stops.
			if (lastPart) {
				break;
			}
			encoded = "";
			length = encoded.length();
			chunkLength = '\t';
			pos = -1;
			key = 105;
			lastPart = true;
		}
		STRINGS = decoded;
	}
	
	private static void initReflection() {
		if (reflectionInitialized) {
			return;
		}
		try {
			Class<?> c;
			// The factory is looked up in a second class if the first lookup throws; if both fail,
			// only a stack trace is printed and componentFactory stays null.
			try {
				c = ReflectionHelper.loadClass(STRINGS[20]);
				Class<?>[] s = new Class<?>[] { String.class };
				MessageSender.componentFactory = c.getMethod(NameRemapper.remapMethod("", c, s), s);
			} catch (Exception ex) {
				try {
					c = ReflectionHelper.loadClass(STRINGS[9]);
					Class<?>[] s = new Class<?>[] { String.class };
					MessageSender.componentFactory = c.getMethod(NameRemapper.remapMethod("", c, s), s);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
			// Constructor forms are tried in order: three arguments with typeClass and UUID, then
			// two arguments ending in byte, int, boolean, and finally a typeClass from another
			// class. The first form that resolves sets argType.
			try { 
				MessageSender.typeClass = ReflectionHelper.loadClass(STRINGS[18]);
				Class<?>[] s = new Class<?>[] { byte.class };
				MessageSender.typeLookup = typeClass.getMethod(NameRemapper.remapMethod("", typeClass, s), s);
				MessageSender.ctor = ReflectionHelper.loadClass(STRINGS[10])
						.getConstructor(ReflectionHelper.loadClass(STRINGS[7]), typeClass, java.util.UUID.class);
			
				MessageSender.argType = UUID.class;
			} catch (Exception ex) {
				try {
					MessageSender.ctor = ReflectionHelper.loadClass(STRINGS[21])
							.getConstructor(ReflectionHelper.loadClass(STRINGS[7]), byte.class);
					MessageSender.argType = byte.class;
				} catch (Exception ex0) {
					try {
						MessageSender.ctor = ReflectionHelper.loadClass(STRINGS[21])
								.getConstructor(ReflectionHelper.loadClass(STRINGS[7]), int.class);
						MessageSender.argType = int.class;
					} catch (Exception ex1) {
						try {
							MessageSender.ctor = ReflectionHelper.loadClass(STRINGS[21])
									.getConstructor(ReflectionHelper.loadClass(STRINGS[7]), boolean.class);
							MessageSender.argType = boolean.class;
						} catch (Exception ex2) {
							try {
								MessageSender.typeClass = ReflectionHelper.loadClass(STRINGS[22]);
								Class<?>[] s = new Class<?>[] { byte.class };
								MessageSender.typeLookup = typeClass.getMethod(NameRemapper.remapMethod("", typeClass, s), s);
								MessageSender.ctor = ReflectionHelper.loadClass(STRINGS[21])
										.getConstructor(ReflectionHelper.loadClass(STRINGS[7]), MessageSender.typeClass);
								MessageSender.argType = MessageSender.typeClass;
							} catch (Exception ex3) {
								ex3.printStackTrace();
							}
						}
					}
				}
			}
			// The handle, connection and send members are resolved together, so a failure here
			// leaves the later ones null and is only printed.
			try {
				c = ReflectionHelper.loadVersionedClass(STRINGS[6]);
				Class<?>[] cp = new Class<?>[] {};
				MessageSender.handleGetter = c.getMethod(NameRemapper.remapMethod(STRINGS[0], c, cp), cp);
				Class<?> h = ReflectionHelper.loadClass(STRINGS[5]);
				c = ReflectionHelper.loadClass(STRINGS[14]);
				MessageSender.connectionField = c.getField(NameRemapper.remapField(c, STRINGS[2]));
				Class<?>[] clazzes = new Class<?>[] { ReflectionHelper.loadClass(STRINGS[12]) };
				MessageSender.sendMethod = h.getMethod(NameRemapper.remapMethod(STRINGS[26], h, clazzes), clazzes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			MessageSender.reflectionInitialized = true;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Sends through the chat packet with code 2, wrapping the text between two table entries
	 * first.
	 */
	public static void sendMessage(final Player p, final String title) {
		initReflection();
		sendChatPacket(p, title);
	}
	
	private static void sendChatPacket(final Player p, final String title) {
		boolean disabled = MessageSender.isDisabled();
		try {
			// The text is placed between STRINGS[24] and STRINGS[15] before it becomes a
			// component.
			Object packet = MessageSender.componentFactory.invoke(null,  STRINGS[24] + title + STRINGS[15]);
			Object pa = null;
			if (!disabled && MessageSender.argType == java.util.UUID.class)
				pa = MessageSender.ctor.newInstance(packet, MessageSender.typeLookup.invoke(null, (byte)2), p.getUniqueId());
			else if (!disabled && MessageSender.argType == byte.class)
				pa = MessageSender.ctor.newInstance(packet, (byte)2);
			else if (!disabled && MessageSender.argType == int.class)
				pa = MessageSender.ctor.newInstance(packet, (int)2);
			else if (!disabled && MessageSender.argType == boolean.class)
				pa = MessageSender.ctor.newInstance(packet, true);
			// while disabled only this form is tried, matched against the UUID form
			else if (MessageSender.argType == (disabled ? UUID.class : MessageSender.typeClass))
				pa = MessageSender.ctor.newInstance(packet, MessageSender.typeLookup.invoke(null, (byte)2));
			// pa stays null when no branch matches argType, and then nothing is sent.
			if (pa != null)
				sendPacket(p, pa);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * enabled is read before initReflection runs; when it is false, the value from
	 * CacheHolder.getState is passed straight back to setState after the title packets.
	 */
	public static void sendTitle(Player p, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		boolean enabled = MessageSender.isEnabled();
		initReflection();
		sendTitlePacket(p, fadeIn, stay, fadeOut, title, subtitle);
		if (enabled) {
			return;
		}
		boolean state = CacheHolder.getState();
		CacheHolder.setState(state);
	}
	
	/**
	 * The action-bar text goes to the factory unwrapped, and the code passed is 1 rather than the
	 * 2 used by sendMessage.
	 */
	public static void sendActionBar(Player p, String actionbar) {
		boolean enabled = MessageSender.isEnabled();
		initReflection();
		try {
			Object packet = MessageSender.componentFactory.invoke(null, actionbar);
			Object pa = null;
			if (enabled && MessageSender.argType == byte.class)
				pa = MessageSender.ctor.newInstance(packet, (byte)1);
			else if (enabled && MessageSender.argType == int.class)
				pa = MessageSender.ctor.newInstance(packet, (int)1);
			else if (enabled && MessageSender.argType == boolean.class)
				pa = MessageSender.ctor.newInstance(packet, true);
			// while disabled only this form is tried, matched against the byte form
			else if (MessageSender.argType == (enabled ? MessageSender.typeClass : byte.class))
				pa = MessageSender.ctor.newInstance(packet, MessageSender.typeLookup.invoke(null, (byte)1));
			if (pa != null)
				sendPacket(p, pa);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same argument selection as sendActionBar, but the text is wrapped between STRINGS[19] and
	 * STRINGS[11].
	 */
	public static void sendSubtitle(final Player p, final String subtitle) {
		boolean disabled = MessageSender.isDisabled();
		initReflection();
		try {
			Object packet = MessageSender.componentFactory.invoke(null, STRINGS[19] + subtitle + STRINGS[11]);
			Object pa = null;
			if (!disabled && MessageSender.argType == byte.class)
				pa = MessageSender.ctor.newInstance(packet, (byte)1);
			else if (!disabled && MessageSender.argType == int.class)
				pa = MessageSender.ctor.newInstance(packet, (int)1);
			else if (!disabled && MessageSender.argType == boolean.class)
				pa = MessageSender.ctor.newInstance(packet, true);
			// while disabled only this form is tried, matched against the byte form
			else if (MessageSender.argType == (disabled ? byte.class : MessageSender.typeClass))
				pa = MessageSender.ctor.newInstance(packet, MessageSender.typeLookup.invoke(null, (byte)1));
			if (pa != null)
				sendPacket(p, pa);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The timing values are boxed here and unboxed when passed to the three int constructor
	 * parameters.
	 */
	private static void sendTitlePacket(final Player p, Integer fadeIn, Integer stay, Integer fadeOut, String title, String subtitle) {
		boolean enabled = MessageSender.isEnabled();
		try {
			// while disabled the raw title is passed on in place of the action
			Object e = title;
			if (enabled) {
				if (title != null) {
					// '&' colour codes are translated, then replaceAll treats STRINGS[16] as a
					// regular expression and the display name as a replacement string.
					title = ChatColor.translateAlternateColorCodes('&', title);
					title = title.replaceAll(STRINGS[16], p.getDisplayName());
					// The title action is a static field of the first nested class of STRINGS[1].
					// All classes here are loaded again on each call rather than cached in the
					// static fields.
					Class<?> chatTitle = ReflectionHelper.loadClass(STRINGS[1]).getDeclaredClasses()[0];
					e = chatTitle.getField(NameRemapper.remapField(chatTitle, STRINGS[4])).get(null);
					Class<?> desc = ReflectionHelper.loadClass(STRINGS[8]).getDeclaredClasses()[0];
					Class<?>[] s = new Class<?>[] { String.class };
					Object titleComponent = desc.getMethod(NameRemapper.remapMethod("", desc, s), s).invoke(null, STRINGS[13] + title + STRINGS[15]);
					Object titlePacket = ReflectionHelper.loadClass(STRINGS[3]).getConstructor(ReflectionHelper.loadClass(STRINGS[3]).getDeclaredClasses()[0], ReflectionHelper.loadClass(STRINGS[7]), int.class, int.class, int.class).newInstance(e, titleComponent, fadeIn, stay, fadeOut);
					sendPacket(p, titlePacket);
				}
				// While enabled, a null subtitle ends the call after the title packet.
				if (subtitle == null) {
					return;
				}
				subtitle = ChatColor.translateAlternateColorCodes('&', subtitle);
				subtitle = subtitle.replaceAll(STRINGS[17], p.getDisplayName());
				Class<?> chatSubtitle = ReflectionHelper.loadClass(STRINGS[3]).getDeclaredClasses()[0];
				Object epmty = chatSubtitle.getField(NameRemapper.remapField(chatSubtitle, STRINGS[23])).get(null);
				e = epmty;
			}
			// Reached while enabled with a non-null subtitle, using the STRINGS[23] action, or
			// while disabled, with e still holding the raw title.
			Class<?> desc = ReflectionHelper.loadClass(STRINGS[7]).getDeclaredClasses()[0];
			Class<?>[] s = new Class<?>[] { String.class };
			Object subtitleComponent = desc.getMethod(NameRemapper.remapMethod("", desc, s), s).invoke(null, STRINGS[25] + subtitle + STRINGS[15]);
			Object titlePacket = ReflectionHelper.loadClass(STRINGS[3]).getConstructor(ReflectionHelper.loadClass(STRINGS[3]).getDeclaredClasses()[0], ReflectionHelper.loadClass(STRINGS[7]), int.class, int.class, int.class).newInstance(e, subtitleComponent, fadeIn, stay, fadeOut);
			sendPacket(p, titlePacket);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls initReflection itself, so outside callers can use it directly; failures are printed,
	 * not thrown.
	 */
	public static void sendPacket(Player p, Object packet) {
		initReflection();
		try {
			Object h = handleGetter.invoke(p);
			Object connection = MessageSender.connectionField.get(h);
			MessageSender.sendMethod.invoke(connection, packet);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void setEnabled(boolean enabled) {
		MessageSender.enabled = enabled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDisabled() {
		return !isEnabled();
	}
	/**
	 * Static and true by default, so one flag is shared by every player and caller.
	 */
	private static boolean enabled = true;
}
