package com.tortevik.wheellog

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Service connection whose callbacks do nothing.
 */
class LoggingServiceBluetoothConnection : ServiceConnection {
    /**
     * Called when a connection to the Service has been established,
     * with the [android.os.IBinder] of the communication channel to the Service.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

    /**
     * Called when a connection to the Service has been lost.  This typically
     * happens when the process hosting the service has crashed or been killed.
     */
    override fun onServiceDisconnected(name: ComponentName?) {}
}
