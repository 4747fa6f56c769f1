/*
 * A checked exception carrying a message. It also holds a static state value that class
 * initialization sets to 108 when it is still 0. getCheckCode returns 23 only while state is 0.
 */
package com.welvinia.tokenenchant.update;

public class RemoteResponseException extends Exception {
    static {
        if (getState() == 0)
            setState(108);
    }

    private static int state;

    public static void setState(final int s) {
        state = s;
    }

    public static int getState() {
        return state;
    }

    public static int getCheckCode() {
        return (getState() == 0) ? 23 : 0;
    }

    public RemoteResponseException(String s) {
        super(s);
    }
}
