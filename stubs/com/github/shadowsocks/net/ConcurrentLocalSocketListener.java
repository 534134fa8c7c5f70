// Stand-in for shadowsocks' ConcurrentLocalSocketListener (not served by a registry): its accept
// and the static accessor the merged class calls.
package com.github.shadowsocks.net;

import android.net.LocalSocket;

public abstract class ConcurrentLocalSocketListener {
    protected abstract void accept(LocalSocket socket);

    public static void _access$accept$s_1687043726(ConcurrentLocalSocketListener listener, LocalSocket socket) {
        listener.accept(socket);
    }
}
