package com.welvinia.tokenenchant.command;

import org.bukkit.permissions.Permissible;

// Utils for easier command use
class CommandUtil {
	// Check to see if an entity has a specific permission
	static boolean checkPermission(Permissible entity, String permission) {
		return entity.hasPermission(permission);
	}
	
	// Join multiple arguments with a space
	static String joinArgs(String initial, String[] args) {
		StringBuilder builder = new StringBuilder(initial);
		for(String arg : args) {
			builder.append(" ").append(arg);
		}
		return builder.toString();
	}
}
