// Stand-in for play billing's message (obfuscated, not served; billing answers unpaid).
package com.google.android.gms.internal.play_billing;

import java.nio.charset.StandardCharsets;

public class zzkh {
    private final String message;

    public zzkh(String message) {
        this.message = message;
    }

    // The message as bytes.
    public byte[] zzQ() {
        return message.getBytes(StandardCharsets.UTF_8);
    }
}
