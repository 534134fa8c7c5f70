// Stand-in for shadowsocks' AIDL service callback (not served by a registry).
package com.github.shadowsocks.aidl

import android.os.IInterface

interface IShadowsocksServiceCallback : IInterface {
    fun trafficPersisted(profileId: Long)
}
