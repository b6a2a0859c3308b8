/*
 * Keeps one flag saying whether a network is up, which connectivity callbacks write and any thread
 * may read. Two listener objects keep it current: from API 31 a default-network callback, and
 * before that the connectivity broadcast. Both reach ConnectivityManager through
 * getConnectivityManager. A listener's register and unregister have to be called in pairs.
 */
package com.ixvano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.ixvano.android.photocollection.common.PhotoCloudApplication

/** Whether a cellular or Wi-Fi network is up, as the registered callbacks report it. */
object NetworkMonitor {
    @JvmField
    @Volatile
    var connected = false

    @JvmField
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Each event sets the flag outright without counting networks, so the last available or
        // lost event decides its value.
        override fun onAvailable(network: Network) {
            connected = true
        }

        override fun onLost(network: Network) {
            connected = false
        }
    }

    @JvmField
    var stateListener: NetworkStateListener? = null

    @JvmStatic
    fun getConnectivityManager(): ConnectivityManager =
        PhotoCloudApplication.instance.getSystemService(ConnectivityManager::class.java)!!
}

/** Follows the default network's state into [NetworkMonitor.connected]. */
interface NetworkStateListener {
    fun register()
    fun unregister()
}

/** From API 31: a default-network callback. */
@RequiresApi(Build.VERSION_CODES.S)
object ModernNetworkStateListener : NetworkStateListener {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            NetworkMonitor.connected = true
        }

        override fun onLost(network: Network) {
            NetworkMonitor.connected = false
        }
    }

    /**
     * ConnectivityManager throws when the same callback is registered twice or when a callback
     * that is not registered is unregistered.
     */
    override fun register() = NetworkMonitor.getConnectivityManager().registerDefaultNetworkCallback(callback)

    override fun unregister() = NetworkMonitor.getConnectivityManager().unregisterNetworkCallback(callback)
}

/** Before API 31: the connectivity broadcast. */
object LegacyNetworkStateListener : NetworkStateListener {
    private val receiver = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            // No active network, or one that is not connected, gives false.
            NetworkMonitor.connected = NetworkMonitor.getConnectivityManager().activeNetworkInfo?.isConnected == true
        }
    }

    @Suppress("DEPRECATION")
    override fun register() {
        PhotoCloudApplication.instance.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so this only follows a
     * register.
     */
    override fun unregister() = PhotoCloudApplication.instance.unregisterReceiver(receiver)
}
