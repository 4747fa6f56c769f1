/*
 * Package-private static helpers that rebuild a command line from a base string and its arguments,
 * and forward a permission check.
 */
package com.welvinia.tokenenchant.command;

import org.bukkit.permissions.Permissible;

class CommandUtil {
    /**
     * Each argument is appended after one space, so base "tok" with args ["give","bob"] gives "tok
     * give bob"; an empty array returns the base unchanged.
     */
    static String joinArgs(String base, String[] args) {
        StringBuilder builder = new StringBuilder(base);
        String[] parts = args;
        int length = parts.length;
        int index = 0;

        while (index < length) {
            String arg = parts[index];
            builder.append(" ").append(arg);
            ++index;
        }

        return builder.toString();
    }

    static boolean hasPerm(Permissible permissible, String permission) {
        return permissible.hasPermission(permission);
    }
}
