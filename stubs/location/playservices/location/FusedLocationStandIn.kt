package playservices.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for the fused location provider of Google Play services, which a device has and this
 * machine can't: the real `play-services-location` client binds to that service, so under
 * Robolectric it only fails. This Robolectric shadow hands out a client that takes its fixes
 * from the platform's LocationManager (whose shadow carries the locations a test or the start
 * sets), with only the members the app calls: the last and the current location, and location
 * updates through a LocationCallback. `src/test/resources/robolectric.properties` registers it.
 */
@Implements(className = "com.google.android.gms.location.LocationServices", isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = PlatformLocationClient(context).asClient()
    }
}

/** The fused client's called members, answered from the platform's location providers. */
private class PlatformLocationClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Unlike the real FusedLocationProviderClient, this proxy serves only getLastLocation(),
     * getCurrentLocation, requestLocationUpdates with a LocationCallback second and
     * removeLocationUpdates with a LocationCallback; any other member or overload, such as one
     * taking a LocationListener, an Executor or a PendingIntent, throws
     * UnsupportedOperationException.
     */
    fun asClient(): FusedLocationProviderClient = Proxy.newProxyInstance(
        FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
    ) { _, method, args ->
        when {
            method.declaringClass == Any::class.java -> method.invoke(this, *args.orEmpty())
            method.name == "getLastLocation" && args.isNullOrEmpty() -> lastLocation()
            // The priority in the first argument is ignored, while the real client uses it to
            // choose how it gets the fix.
            method.name == "getCurrentLocation" && args?.getOrNull(0) is Int -> currentLocation(args[1] as CancellationToken?)
            method.name == "requestLocationUpdates" && args?.getOrNull(1) is LocationCallback ->
                requestUpdates(args[0] as LocationRequest, args[1] as LocationCallback, args[2] as Looper)
            method.name == "removeLocationUpdates" && args?.getOrNull(0) is LocationCallback -> removeUpdates(args[0] as LocationCallback)
            else -> throw UnsupportedOperationException("the location stand-in has no ${method.name}")
        }
    } as FusedLocationProviderClient

    /** Enabled providers that give their own fixes (the passive one only repeats theirs). */
    private fun providers() = locationManager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

    private fun newest(): Location? = providers().mapNotNull { locationManager.getLastKnownLocation(it) }
        .maxByOrNull { it.elapsedRealtimeNanos }

    private fun lastLocation(): Task<Location?> = try {
        Tasks.forResult(newest())
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }

    /** The newest fix the providers have, or else the next one they deliver (null when none is enabled). */
    private fun currentLocation(token: CancellationToken?): Task<Location?> {
        val source = TaskCompletionSource<Location?>()
        try {
            val known = newest()
            if (known != null || providers().isEmpty()) return Tasks.forResult(known)
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    removeUpdates(this)
                    source.trySetResult(result.lastLocation)
                }
            }
            requestUpdates(LocationRequest.Builder(0L).build(), callback, Looper.getMainLooper())
            token?.onCanceledRequested { removeUpdates(callback); source.trySetResult(null) }
        } catch (e: SecurityException) {
            source.trySetException(e)
        }
        return source.task
    }

    /** Every enabled provider's fixes go to [callback] until removed or the request's update count is reached. */
    private fun requestUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeUpdates(callback)
        var delivered = 0
        val listener = LocationListener { location ->
            if (listeners[callback] == null) return@LocationListener
            if (++delivered >= request.maxUpdates) removeUpdates(callback)
            callback.onLocationResult(LocationResult.create(listOf(location)))
        }
        listeners[callback] = listener
        providers().forEach {
            // The platform gets only the request's minimum update interval and distance; its
            // interval and priority, which the fused provider honours, play no part.
            locationManager.requestLocationUpdates(it, request.minUpdateIntervalMillis, request.minUpdateDistanceMeters, listener, looper)
        }
        return Tasks.forResult(null)
    }

    private fun removeUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
