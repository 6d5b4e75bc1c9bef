/*
 * Shows police stations as markers on a map and lets the user open a station's details or pick one
 * from a list. Once the map is ready, a progress dialog tracks a batched sync of the shared
 * station cache while a device location is requested in parallel. A location fix re-aims the
 * camera at the user unless the user has moved the map, and a finished sync re-aims whenever a
 * location is known. Each successful sync rebuilds every marker from the station store and a
 * marker-to-row-id map, which info-window clicks and list selections use to find stations. The
 * cache's listener field is shared state, cleared on destroy only while it is still this screen's.
 */
package dk.dalvidex.borgerapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.adapter.InfoWindowAdapter;
import dk.dalvidex.borgerapp.api.StationStore;
import dk.dalvidex.borgerapp.fragments.ErrorDialogFragment;
import dk.dalvidex.borgerapp.fragments.StationListFragment;
import dk.dalvidex.borgerapp.location.StationCache;
import dk.dalvidex.borgerapp.location2.LocationFinder;
import dk.dalvidex.borgerapp.utils.AppPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity for showing the station view
 */
public class PoliceStationActivity extends BaseActivity implements OnMapReadyCallback, StationListFragment.OnStationSelectedListener
{
	/**
	 * Used as the prefix of the error dialog tag.
	 */
	static final String className = PoliceStationActivity.class.getName();

	/**
	 * Fallback camera target, shown with a 480000 m span when there is no location fix or no
	 * nearest station.
	 */
	static final LatLng defaultCenter = new LatLng(56.0160, 11.5930);

	/**
	 * Null until onMapReady sets it; every method that touches it assumes the map has been
	 * delivered.
	 */
	GoogleMap map;
	/**
	 * Written only from the main-thread handler post; null until the first fix, and zoomToNearest
	 * then falls back to the default view.
	 */
	Location currentLocation = null;
	/**
	 * Set by the camera listener once a move after the first camera change is seen; stops later
	 * location fixes from moving the camera.
	 */
	boolean userZoomed = false;

	private Dialog errorDialog;
	private static final String errorDialogTag = className + "TAG_ERROR_DIALOG";

	/**
	 * Rebuilt from scratch on each successful sync and null before the first one.
	 */
	HashMap<Marker, Long> stationIdsByMarker;

	/**
	 * Nulled after a successful dismiss so late onProgress or onDone calls skip it.
	 */
	ProgressDialog progressDialog;
	private StationListFragment stationListFragment;
	/**
	 * Kept so onDestroy can compare it by identity with the cache's current listener.
	 */
	private StationCache.SyncListener syncListener;

	/**
	 * start activity
	 * 
	 * @param context
	 */
	public static void start(Context context)
	{
		Intent intent = new Intent(context, PoliceStationActivity.class);
		context.startActivity(intent);

		// The cast means the context must be an Activity, or a ClassCastException is thrown.
		overrideSlideTransition((Activity) context);
	}

	/**
	 * span is a ground distance in metres. 40075004 is the equator's length in metres,
	 * shrunk by cos(latitude). At the equator a 40075004 m span gives a neededDistance of 256, so
	 * a 512 dp wide screen returns log2(512/256) = zoom 1.
	 */
	private float calculateZoomLevel(int span, double latitude)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		float screenWidthDP = metrics.widthPixels / density;

		int tileSize = 256; // px
		double tileMercatorWidth = 40075004.0 * Math.cos(latitude * Math.PI / 180.0);
		// The ratio is cast to float before scaling. For example, a 4000 m span at latitude 60
		// (cos 0.5) gives 256 * 4000 / 20037502 ≈ 0.0511, so a 400 dp wide screen gets log2(400 /
		// 0.0511) ≈ 12.93.
		double neededDistance = tileSize * (float) (span / tileMercatorWidth);
		float zoomLevel = (float) (Math.log(screenWidthDP / neededDistance) / Math.log(2));

		return zoomLevel;
	}

	private void removeStationList()
	{
		// Clearing the field matters because the menu action treats null as "list not shown" when
		// toggling.
		getSupportFragmentManager().beginTransaction().remove(stationListFragment).commit();
		stationListFragment = null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_policestation);
		setStyledTitle(R.string.title_stations_txt);

		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

		// If Google Play services is not available
		if (resultCode != ConnectionResult.SUCCESS)
		{
			// Dismissing the services error dialog in any way finishes the activity.
			errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0);
			errorDialog.setOnDismissListener(new Dialog.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Close if user didn't resolve error
					finish();
				}
			});
			errorDialog.show();
		}
		else
		{
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_police_station_fragment)).getMapAsync(this);
		}

	}

	@Override
	public final void onMapReady(GoogleMap googleMap)
	{

		this.map = googleMap;

		// A null map ends setup here, so no sync, location request or listeners are started.
		if (this.map == null)
		{
			//We must have google play service shit
			
			Toast.makeText(this, getResources().getString(R.string.general_error_google_play_txt), Toast.LENGTH_LONG).show();
			return;
		}

		// Horizontal 0–100 bar fed by the cache's onProgress; cancelling it finishes the activity.
		progressDialog = new ProgressDialog(this);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});
		progressDialog.setTitle(R.string.general_please_wait_txt);
		progressDialog.setMessage(getResources().getString(R.string.police_station_fetching_txt));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(0);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (AppPrefs.sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
			// A null number format hides the "current/max" counter text; the method only exists
			// from Honeycomb on.
			progressDialog.setProgressNumberFormat(null);
		}
		progressDialog.setMax(100);
		progressDialog.show();

		// The fix is handed to the main looper so the field write and camera move happen on the UI
		// thread, whatever thread delivers it.
		final Handler handler = new Handler(Looper.getMainLooper());
		LocationFinder.LocationCallback locateCallback = new LocationFinder.LocationCallback()
		{
			@Override
			public void onLocation(final Location location)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						currentLocation = location;

						if (!userZoomed)
						{
							zoomToNearest();
						}
					}
				});

			}
		};
		LocationFinder finder = new LocationFinder();
		finder.requestLocation(getApplicationContext(), locateCallback);

		StationCache stationCache = StationCache.getInstance(this);
		// Replaces any listener a previous screen left on the cache, so a sync already running now
		// reports here.
		stationCache.listener = syncListener = new StationCache.SyncListener()
		{
			@Override
			public void onProgress(int progress)
			{
				if (progressDialog != null)
				{
					progressDialog.setProgress(progress);
				}
			}

			@Override
			public void onDone(final boolean success)
			{
				if (success)
				{
					if (progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}

					// After a successful sync the nearest station can be found, so the camera is
					// re-aimed even if the user has moved the map.
					if (currentLocation != null)
					{
						zoomToNearest();
					}

					// Clear all marks
					map.clear();

					// Add a marker for each stored station
					stationIdsByMarker = new HashMap<Marker, Long>();
					// The store is opened for reading, walked row by row, and the cursor is closed
					// before the store.
					StationStore helper = new StationStore(PoliceStationActivity.this);
					helper.beginRead();
					StationStore.StationCursor cursor = helper.queryStations();
					while (cursor.hasNext())
					{
						MarkerOptions marker = new MarkerOptions().position(cursor.getLatLng());
						marker.title(cursor.getName());
						marker.snippet(cursor.getAddress() + "\n" + cursor.getPostalCode() + " " + cursor.getCity());
						marker.icon(BitmapDescriptorFactory.defaultMarker());
						Marker mark = map.addMarker(marker);
						// Markers are the keys, so a clicked marker maps straight back to its row
						// id.
						stationIdsByMarker.put(mark, cursor.getRowId());
						cursor.moveNext();
					}
					cursor.close();
					helper.close();
				}
				else
				{
					if (progressDialog != null)
					{
						// The dialog is dismissed but not nulled, then the screen closes after the
						// toast.
						progressDialog.dismiss();
					}
					Toast.makeText(PoliceStationActivity.this, R.string.general_error_server_txt, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		};

		// If a sync is already running, only the listener is swapped in above; otherwise a fresh
		// sync starts from district 1.
		if (!stationCache.syncing)
		{
			stationCache.districtNumber = 1;
			stationCache.requestNextBatch();
		}


		// Without fine location permission setup stops here: the sync and location request are
		// already running, but the my-location layer, default camera, click, camera and
		// info-window listeners are never set.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ErrorDialogFragment.newInstance(getString(R.string.location_permission_not_granted))
 	                .show(getSupportFragmentManager(), errorDialogTag);
 	        return;
		}

		this.map.setMyLocationEnabled(true);

		this.map.getUiSettings().setCompassEnabled(true);

		moveCameraToDefault();

		GoogleMap.OnInfoWindowClickListener listener = new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(Marker marker)
			{
				Long stationId = stationIdsByMarker.get(marker);
				PoliceStationDetailedActivity.start(PoliceStationActivity.this, stationId);
			}
		};
		this.map.setOnInfoWindowClickListener(listener);

		GoogleMap.OnCameraChangeListener cameraPositionListener = new GoogleMap.OnCameraChangeListener()
		{
			// Post-decrement: the first camera change sees 1 and is ignored, the second sees 0 and
			// marks the map as user-moved.
			private int initialMovesLeft = 1;

			@Override
			public void onCameraChange(CameraPosition cameraPosition)
			{
				// The map moves upon loading, but this only triggers once so
				// assume all later are user moves only
				if (initialMovesLeft-- <= 0)
				{
					userZoomed = true;
				}

			}
		};
		this.map.setOnCameraChangeListener(cameraPositionListener);

		InfoWindowAdapter infoWindowAdapter = new InfoWindowAdapter(this);
		this.map.setInfoWindowAdapter(infoWindowAdapter);
	}

	@Override
	public void onStationSelected(LatLng position, long stationId)
	{
		removeStationList();

		// Zoom 15 is a fixed close-up on the selected station.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
		
		// Scans every marker and opens the info window of each whose row id matches.
		for (Map.Entry<Marker, Long> entry : stationIdsByMarker.entrySet())
		{
			if(entry.getValue() == stationId)
			{
				
				Marker marker = entry.getKey();
				marker.showInfoWindow();
			}
		}
	}

	final void zoomToNearest()
	{
		if (currentLocation != null)
		{
			StationCache stationCache = StationCache.getInstance(this);
			Location closest = stationCache.findNearestPoint(currentLocation);
			if (closest != null)
			{
				// Distance in metres, truncated to an int.
				int dist = (int) closest.distanceTo(currentLocation);

				// The span is centred on the user, so half of it is dist + 1000 and the station
				// sits at least 1000 m inside the view's width. For example, a station 1500 m away
				// gives a 5000 m span.
				float zoomLevel = calculateZoomLevel(2000 + dist * 2, currentLocation.getLatitude());

				LatLng camPos = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(camPos, zoomLevel));

				return;
			}
		}

		// Reached when there is no fix or the cache finds no nearest station.
		moveCameraToDefault();
	}

	private void moveCameraToDefault()
	{
		float zoom = calculateZoomLevel(480000, defaultCenter.latitude);

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, zoom));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_stationlist, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A sync outlives this screen, and a running one reports to the next screen's listener;
		// this gone screen must hear nothing more of it.
		StationCache stationCache = StationCache.getInstance(this);
		if (stationCache.listener == syncListener)
		{
			stationCache.listener = null;
		}
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_stationlist:
			if (stationListFragment != null)
			{
				removeStationList();
			}
			else
			{
				// Location needs a provider name; this one only carries the camera target for the
				// nearest-station lookup.
				Location cameraTarget = new Location("tmp");
				cameraTarget.setLatitude(map.getCameraPosition().target.latitude);
				cameraTarget.setLongitude(map.getCameraPosition().target.longitude);

				StationCache stationCache = StationCache.getInstance(this);
				// A result of -1 means no station was found, so no "id" argument is passed.
				long nearestId = stationCache.findNearestStationId(cameraTarget);
				

				Bundle b = new Bundle();
				// Without a fix the list receives 0 for both coordinates.
				b.putDouble("lat", currentLocation != null ? currentLocation.getLatitude() : 0);
				b.putDouble("lng", currentLocation != null ? currentLocation.getLongitude() : 0);

				if (nearestId != -1)
				{
					b.putLong("id", nearestId);
				}

				stationListFragment = new StationListFragment();
				stationListFragment.setArguments(b);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The back stack entry lets Back undo the list transaction.
				ft.addToBackStack(stationListFragment.toString());
				ft.add(stationListFragment, "stationlist");
				ft.replace(R.id.map_police_stationlist, stationListFragment, "stationlist").commit();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
