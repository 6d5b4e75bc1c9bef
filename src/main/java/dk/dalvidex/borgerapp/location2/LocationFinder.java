/*
 * Obtains a single device location from the GPS and network providers, taking whichever reports
 * first. requestLocation registers both listeners on the main looper and starts a 20-second timer.
 * The first listener to fire cancels the timer, delivers its fix and unregisters both listeners.
 * If the timer wins, it unregisters both and delivers the newer of the last known fixes, or null.
 * The callback also gets null at once when neither provider is enabled.
 */
package dk.dalvidex.borgerapp.location2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import java.util.Timer;
import java.util.TimerTask;

public final class LocationFinder {
	Context context;
	LocationManager locationManager;
	boolean gpsEnabled = false;
	boolean networkEnabled = false;
	LocationCallback callback;
	/**
	 * A new timer is created for each request; each listener and the timeout cancel it.
	 */
	Timer timeoutTimer;
	LocationListener gpsListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			// Cancelling first stops the timeout task from running, if it has not run yet, so the
			// timeout does not deliver a second location.
			timeoutTimer.cancel();
			callback.onLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(networkListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	LocationListener networkListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();
			callback.onLocation(location);
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(gpsListener);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public final boolean requestLocation(Context context, LocationCallback callback) {
		this.context = context;
		this.callback = callback;

		// The manager is fetched once and reused by later calls.
		if (locationManager == null) locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// If the check throws, the flag keeps its earlier value, which is false on the first call.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ignored) {
		}
		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ignored) {
		}

		// With no provider enabled the callback receives null right away and the method returns
		// false.
		if (!gpsEnabled && !networkEnabled) {
			this.callback.onLocation(null);
			return false;
		}

		// Without fine location permission it returns false and the callback is never called, so
		// the caller must handle that case itself.
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		if (gpsEnabled) {
			// A minimum time and distance of zero ask for updates as often as the provider sends
			// them; the main looper delivers them on the UI thread.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, gpsListener, Looper.getMainLooper());
		}
		if (networkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, networkListener, Looper.getMainLooper());
		}

		timeoutTimer = new Timer();
		// 20000 ms is the 20-second wait before falling back to the last known locations.
		timeoutTimer.schedule(new LocationTimeout(), 20000L);
		return true;
	}

	public static abstract class LocationCallback {
		public abstract void onLocation(Location location);
	}

	private final class LocationTimeout extends TimerTask {
		public final void run() {
			// The timer has done its one task; cancelling it ends its thread.
			LocationFinder.this.timeoutTimer.cancel();
			// TimerTask runs on the timer's own thread, so the listener removal and the callback
			// are posted to the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public final void run() {
					LocationFinder.this.locationManager.removeUpdates(gpsListener);
					LocationFinder.this.locationManager.removeUpdates(networkListener);

					// getLastKnownLocation needs the permission; if it has been revoked, the
					// callback is not called at all.
					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}

					Location gpsLocation = null;
					if (gpsEnabled) {
						gpsLocation = LocationFinder.this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}

					Location networkLocation = null;
					if (networkEnabled) {
						networkLocation = LocationFinder.this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}

					// When both fixes exist the one with the later timestamp wins, and equal times
					// pick network; for example, GPS at 1000 and network at 2000 gives the network
					// fix.
					if ((gpsLocation != null) && (networkLocation != null)) {
						if (gpsLocation.getTime() > networkLocation.getTime()) {
							callback.onLocation(gpsLocation);
						} else {
							callback.onLocation(networkLocation);
						}
					} else if (gpsLocation != null) {
						callback.onLocation(gpsLocation);
					} else if (networkLocation != null) {
						callback.onLocation(networkLocation);
					} else {
						callback.onLocation(null);
					}
				}
			});
		}
	}
}
