/*
 * Delivers a message to any command sender, player or console alike.
 */
package com.welvinia.tokenenchant.util.text.message;

import com.welvinia.tokenenchant.MessageType;

import org.bukkit.command.CommandSender;

/**
 * Sends plugin messages to players and the console.
 */
public class MessageSender {

    /**
     * Sends a message in the given way; nothing is sent for an empty message.
     *
     * @param sender The one who receives the message
     * @param message The message, colour codes already translated
     * @param type How the message is shown
     */
    public static void send(CommandSender sender, String message, MessageType type) {
        // Null is tested first, so isEmpty never runs on a null message.
        if (message == null || message.isEmpty()) {
            return;
        }

        // The text goes out exactly as given; no colour codes are translated here.
        sender.sendMessage(message);
    }
}
