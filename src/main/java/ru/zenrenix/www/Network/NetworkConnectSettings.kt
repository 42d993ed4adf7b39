/*
 * Holds two address settings, integer credentials and a reconnect interval, and picks which
 * address a connection attempt should use.
 */
package ru.zenrenix.www.Network

data class NetworkConnectSettings(
    var address1: NetworkAddressSettings? = null,
    var address2: NetworkAddressSettings? = null,
    var login: Int = 0,
    var passwordHash: Int = 0,
    var carId: Int = 0,
    var minuteForReconnect: Int = 0
) {
        fun getAddress(isFirst: Boolean): NetworkAddressSettings? {
            // Returns address1 whenever isFirst is true or address2 is null or unusable, so the
            // result can still be null.
            return if (!isFirst && address2 != null && address2?.isNotNull() == true) {
                address2
            } else {
                address1
            }

        }

    fun isNeedStartTimer(): Boolean {
        return minuteForReconnect > 0 && address1?.isNotNull() == true && address2?.isNotNull() ?: false
    }

}
