// Stand-in for shadowsocks' SubscriptionService (not served by a registry): a Service.
package com.github.shadowsocks.subscription

import android.app.Service
import android.content.Intent
import android.os.IBinder

class SubscriptionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
