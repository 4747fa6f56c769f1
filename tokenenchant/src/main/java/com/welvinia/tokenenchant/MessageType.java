package com.welvinia.tokenenchant;

/**
 * How a message is shown to the one who receives it.
 */
public enum MessageType {
    /**
     * The configured way, a line in the chat.
     */
    DEFAULT,

    /**
     * A line in the chat.
     */
    CHAT
}
