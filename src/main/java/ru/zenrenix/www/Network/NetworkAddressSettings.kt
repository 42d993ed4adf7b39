/*
 * Holds an address and port, usable only with a non-empty address and a positive port.
 */
package ru.zenrenix.www.Network

import android.text.TextUtils

data class NetworkAddressSettings(
    var address: String? = "",
    var port: Int = 0
) {
    fun isNotNull(): Boolean {
        return !TextUtils.isEmpty(address) && port > 0
    }
}
