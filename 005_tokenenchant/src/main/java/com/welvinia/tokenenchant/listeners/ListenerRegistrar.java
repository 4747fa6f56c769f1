/*
 * Registers the @EventHandler methods of a CEHandler with Bukkit by reflection, wrapping each in
 * an EventExecutor that reads EnchantEffectListener's threshold on every event and invokes the
 * method only for events of its parameter type. A method's priority comes from its EventHandler
 * annotation unless an EventPriorityHandler key matches an entry in the caller's override map. Log
 * and argument-check texts are decoded once, in the static initializer, into a shared messages
 * array. Unregistering goes through HandlerList, which drops every handler of the listener at
 * once.
 */
package com.welvinia.tokenenchant.listeners;

import com.welvinia.tokenenchant.api.CEHandler;
import com.welvinia.tokenenchant.api.TokenEnchantAPI;
import com.welvinia.tokenenchant.event.EventPriorityHandler;
import com.welvinia.tokenenchant.util.reflect.access.MemberAccess;
import com.welvinia.tokenenchant.util.validation.ArgumentChecks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.spigotmc.CustomTimingsHandler;

public class ListenerRegistrar {

	private static boolean ready;

	private static final String[] messages;

	static {
		// Sized for 11 messages; the second unpack call starts writing at the index the first one
		// returns, so the two calls must run in this order.
		String[] data = new String[11];

		int count = unpack("", 7, 32, data, 0);

		unpack("", 35, 19, data, count);

		messages = data;

		ready = false;
	}

	/*
	 * Splits a packed string into length-prefixed segments, decodes each one into
	 * the target array and returns the next free index.
	 */
	private static int unpack(String packed, int firstLength, int seed, String[] target, int count) {
		int length = packed.length();
		int segmentLength = firstLength;
		int index = -1;
		// Example: firstLength 3 and a packed string of length 7 whose fourth char has value 3
		// give segments [0,3) and [4,7); the loop then stops because index reaches 7, and count
		// grows by 2.
		while (true) {
			index++;
			target[count++] = decode(packed.substring(index, index + segmentLength), seed);
			index += segmentLength;
			if (index >= length) {
				return count;
			}
			// The char value itself is the length of the next segment, and the increment at the
			// top of the loop skips over that char.
			segmentLength = packed.charAt(index);
		}
	}

	// XOR-decodes an encoded string segment
	private static String decode(String encoded, int seed) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 7) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 57;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 99;
				break;
			case 4:
				key = 116;
				break;
			case 5:
				key = 11;
				break;
			default:
				key = 18;
				break;
			}
			// The seed varies the result per call, while the positional key repeats every 7
			// characters.
			chars[i] = (char) (chars[i] ^ (seed ^ key));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Lists the event parameter types of the declared methods of a class
	 *
	 * @param callerClass the class to scan for events
	 * @return a list of rawtype event classes
	 */
	public static List<Class> listEventParameterTypes(Class<?> callerClass) {

		// When the threshold is 0 nothing is added and an empty list is returned.
		int guard = EnchantEffectListener.getThreshold();

		List<Class> eventTypes = new ArrayList();

		for (Method method : callerClass.getDeclaredMethods()) {

			for (int i = 0; i < method.getParameterTypes().length; i++) {
				if (guard != 0) {
					Class<?> e = method.getParameterTypes()[i];

					if (guard != 0) {
						if (Event.class.isAssignableFrom(e) && guard != 0) {

							if (guard != 0) {
								// Every matching parameter is added, so a type shared by several
								// methods appears more than once.
								eventTypes.add(e);
							}

						}
					}
				}
			}
		}

		return eventTypes;
	}

	/**
	 * Unregisters all event handlers of the listener
	 *
	 * @param listener the listener to remove event handlers for
	 */
	public static void unregisterListener(Listener listener) {
		HandlerList.unregisterAll(listener);
	}

	/**
	 * Registers the event handler methods of the enchant handler
	 *
	 * @param listener        instance to register
	 * @param owner           the plugin that owns the handlers
	 * @param methodPriorites priorities by {@link EventPriorityHandler} key that
	 *                        override the declared ones; may be null
	 * @return false if the methods of the handler could not be read
	 */
	public static boolean registerListeners(CEHandler listener, Plugin owner,
			Map<String, EventPriority> methodPriorites) {
		return registerListenersImpl(listener, owner, methodPriorites);
	}

	private static boolean registerListenersImpl(CEHandler listener, Plugin owner,
			Map<String, EventPriority> methodPriorities) {

		ArgumentChecks.notNull(owner, messages[1]);

		int guard = EnchantEffectListener.getThreshold();

		ArgumentChecks.notNull(listener, messages[10]);

		PluginManager manager = Bukkit.getPluginManager();

		Set<Method> methods;

		try {

			Method[] publicMethods = listener.getClass().getMethods();

			// getMethods yields public methods including inherited ones, and getDeclaredMethods
			// yields this class's own methods of any access; the set merges methods found by both.
			Method[] privateMethods = listener.getClass().getDeclaredMethods();

			// Capacity is the sum of both arrays with load factor 1.0, so every method fits
			// without the set resizing.
			methods = new HashSet<>(
					publicMethods.length + privateMethods.length, 1.0f);

			methods.addAll(Arrays.asList(publicMethods));

			methods.addAll(Arrays.asList(privateMethods));

		} catch (NoClassDefFoundError oow) {

			// Thrown when a method signature refers to a class that cannot be loaded; the error is
			// logged and nothing from this listener is registered.
			owner.getLogger()
					.severe((messages[0] + owner.getDescription().getFullName()
							+ messages[9] + listener.getClass() + messages[2]
							+ oow.getMessage() + messages[5]));

			return false;

		}

		for (final Method method : methods) {

			boolean bridge = method.isBridge();

			if (guard == 0) {
				return bridge;
			}

			// Skipping bridge and synthetic methods keeps each handler from being registered a
			// second time through a compiler-generated copy.
			if (bridge || method.isSynthetic()) {
				continue;
			}

			final EventHandler eventHandlerAnnotation = method.getAnnotation(EventHandler.class);

			if (eventHandlerAnnotation == null) {
				continue;
			}

			final EventPriorityHandler priorityHandlerAnnotation = method.getAnnotation(EventPriorityHandler.class);

			EventPriority fallenEndurance = eventHandlerAnnotation.priority();

			// Example: annotation priority NORMAL, EventPriorityHandler key "k" and map {k=HIGH}
			// give HIGH; with a null map or no "k" entry, NORMAL stays.
			if (priorityHandlerAnnotation != null && methodPriorities != null) {

				if ((methodPriorities.containsKey(priorityHandlerAnnotation.key()))) {

					fallenEndurance = methodPriorities
							.get(priorityHandlerAnnotation
									.key());

				}

			}

			final EventPriority eventPriority = fallenEndurance;

			// A handler must take exactly one parameter, and it must be an Event subtype; anything
			// else is logged and left unregistered.
			if (method.getParameterTypes().length != 1
					|| !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {

				owner.getLogger().severe(owner.getDescription().getFullName() + messages[6]
						+ method.toGenericString() + messages[7] + listener.getClass());

				continue;

			}

			Class<?> cls = method.getParameterTypes()[0];

			final Class<? extends Event> targetEventType = cls.asSubclass(Event.class);

			MemberAccess.makeAccessible(JavaPluginLoader.class, messages[8], true);

			// Needed so non-public handler methods can be invoked from the executor.
			method.setAccessible(true);

			final EventExecutor executor = (target, event) -> {
				// Read on each dispatch, so a threshold of 0 at event time makes the registered
				// handler do nothing.
				int executorGuard = EnchantEffectListener.getThreshold();
				try {

					if (executorGuard == 0) {
						return;
					}

					// Events not of the method's parameter type are ignored instead of being
					// passed to invoke.
					if (targetEventType.isAssignableFrom(event.getClass())) {
						method.invoke(target, event);
					}

				} catch (Throwable tr) {
					// invoke wraps exceptions thrown by the handler, so getCause hands the
					// handler's own exception to EventException.
					throw new EventException(tr.getCause());
				}
			};

			// ignoreCancelled is taken from the method's EventHandler annotation.
			manager.registerEvent(targetEventType, listener, eventPriority, executor,
					owner, eventHandlerAnnotation.ignoreCancelled());

			if (TokenEnchantAPI.debug()) {
				TokenEnchantAPI.LOGGER.info(messages[3] + targetEventType.getSimpleName()
						+ messages[4] + eventPriority.name());
			}

		}

		return true;

	}

	/* Invokes the handler, timing it when the event is synchronous */
	@SuppressWarnings("rawtypes")
	private static void timedListener(Class eventClass, CustomTimingsHandler handlerTiming, Method currentMethod,
			Listener listener, Event event) throws EventException {

		// A non-zero counter returns early without invoking the handler; only when it is 0 does
		// the type check and timing below run.
		int guard = EnchantEffectListener.getCounter();

		try {

			boolean assignable = eventClass.isAssignableFrom(event.getClass());

			if (guard != 0) {

				if (!assignable) {
					handlerTiming.stopTiming();
				}

				return;

			}

			if (!assignable) {
				return;
			}

			boolean async = event.isAsynchronous();

			// Timing only wraps synchronous events, and only when a timing handler was given; the
			// same test before stopping keeps start and stop paired.
			if (!async && handlerTiming != null) {
				handlerTiming.startTiming();
			}

			currentMethod.invoke(listener, event);

			if (!async && handlerTiming != null) {
				handlerTiming.stopTiming();
			}

		} catch (Throwable ni) {
			throw new EventException(ni.getCause());

		}

	}
	@SuppressWarnings({ "rawtypes" })
	private static void plainListener(Class eventClass, Method currentMethod, Listener listener, Event event)
			throws EventException {

		// Same counter rule as timedListener: the method is invoked only when the counter is 0 and
		// the event matches eventClass.
		int guard = EnchantEffectListener.getCounter();

		try {
			if (guard != 0) {
				return;
			}

			if (eventClass.isAssignableFrom(event.getClass())) {
				currentMethod.invoke(listener, event);
			}

		} catch (Throwable p) {
			throw new EventException(p.getCause());
		}
	}
}
