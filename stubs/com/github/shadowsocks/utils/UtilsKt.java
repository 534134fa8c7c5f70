// Stand-in for shadowsocks' utils file facade (not served by a registry).
package com.github.shadowsocks.utils;

public final class UtilsKt {
    // The localized message, or the class name when there is none.
    public static String getReadableMessage(Throwable t) {
        String message = t.getLocalizedMessage();
        return message != null ? message : t.getClass().getName();
    }
}
