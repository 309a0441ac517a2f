/*
 * Watches connectivity changes for VenusResourceServiceImpl and keeps its wifiConnected and
 * mobileConnected flags in step with the active network. When a network becomes available and the
 * active one is connected wifi or mobile, the callback runs preLoadDefaultTypes only if that type
 * was not already flagged and the service is not destroyed. It then sets that type's flag and
 * clears the other. On loss, both flags are cleared when no connected active network remains, so
 * the next onAvailable preloads again.
 */
package com.dralavo.venus

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import androidx.annotation.RequiresApi
import com.dralavo.log.Logger

@RequiresApi(Build.VERSION_CODES.N)
class NetworkChangeCallback(
    private val service: VenusResourceServiceImpl
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Logger.info("NetWorkMonitor", "onAvailable")
        // With no active network the callback returns here and leaves both flags unchanged.
        val networkInfo = (service.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo ?: return
        if (networkInfo.isConnected) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                // Preload the default models when switching onto this connection type
                if (!service.wifiConnected && !service.destroyed) {
                    service.preLoadDefaultTypes()
                }
                service.wifiConnected = true
                service.mobileConnected = false
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                if (!service.mobileConnected && !service.destroyed) {
                    service.preLoadDefaultTypes()
                }
                service.mobileConnected = true
                service.wifiConnected = false
            }
        }
    }

    override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        val networkInfo = (service.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        if (networkInfo == null || !networkInfo.isConnected) {
            service.wifiConnected = false
            service.mobileConnected = false
        }
    }


}
