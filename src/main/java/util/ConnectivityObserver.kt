/*
 * Each observe call makes its own NetworkCallback on the system's default network. The callback
 * passes every change back through a main-thread Handler. A lifecycle observer on the owner
 * unregisters that callback when ON_DESTROY arrives.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tells its observer, on the main thread, each time the device gets or loses a network, for as long
 * as the owner is not destroyed.
 */
class ConnectivityObserver(context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val mainThread = Handler(Looper.getMainLooper())

    class Status(private val available: Boolean) {
        fun isAvailable(): Boolean = available
    }

    fun observe(owner: LifecycleOwner, observer: (Status) -> Unit) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The system runs this callback off the main thread, so the observer is posted to
                // the main looper instead of being called here.
                mainThread.post { observer(Status(true)) }
            }

            override fun onLost(network: Network) {
                mainThread.post { observer(Status(false)) }
            }
        }
        // Every observe call registers a new callback, so calling it twice for one owner gives two
        // reports for each change.
        manager.registerDefaultNetworkCallback(callback)
        // This unregistering keeps the callback from outliving its owner. Without it, observer
        // calls would go on after destruction.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) manager.unregisterNetworkCallback(callback)
        })
    }
}
