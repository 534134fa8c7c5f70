// Stand-in for shadowsocks' Profile (not served by a registry): its id and subscription status.
package com.github.shadowsocks.database

class Profile(val id: Long) {
    enum class SubscriptionStatus(val persistedValue: Int) {
        Manual(0), Active(1), Obsolete(2)
    }
}
