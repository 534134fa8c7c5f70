// Stand-in for shadowsocks' BaseService.Binder (not served by a registry): its callbacks,
// bandwidth listeners and traffic looper.
package com.github.shadowsocks.bg

import android.os.IBinder
import android.os.RemoteCallbackList
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import kotlinx.coroutines.Job

interface BaseService {
    class Binder {
        val callbacks = RemoteCallbackList<IShadowsocksServiceCallback>()
        // Listening callbacks' binders and the interval each asked for, in milliseconds.
        val bandwidthListeners: MutableMap<IBinder, Long> = mutableMapOf()
        var looper: Job? = null

        // Runs work for each registered callback.
        fun broadcast(work: (IShadowsocksServiceCallback) -> Unit) {
            val count = callbacks.beginBroadcast()
            try {
                for (i in 0 until count) work(callbacks.getBroadcastItem(i))
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }
}
