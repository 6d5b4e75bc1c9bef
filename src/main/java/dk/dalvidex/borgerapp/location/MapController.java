/*
 * A single shared instance points a GoogleMap's camera at the user's position, at coordinates
 * passed in an Intent, or at a fixed default centre. setupMap must run first, because it stores
 * the map and the application context that moveToLocation and the toast rely on. It seeds
 * `location` from the last known fix, then either jumps to the Intent's marker coordinates or asks
 * LocationFinder for a fresh fix. restoreMarker and moveToLocation share `location` and
 * `markerPlaced`: once a marker is placed, later moves still move the camera but stop replacing
 * `location`.
 */
package dk.dalvidex.borgerapp.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.location2.LocationFinder;

public class MapController {
  private static final String TAG = MapController.class.getName();
  /**
   * Camera target used at the end of setupMap when no location could be found.
   */
  static final LatLng DEFAULT_CENTER = new LatLng(56.016, 11.593);
  /**
   * Created once when the class loads; getInstance always returns this object, so every caller
   * shares its fields.
   */
  static MapController instance = new MapController();
  public GoogleMap map;
  /**
   * Set to true by restoreMarker; nothing in this class sets it back to false.
   */
  public Boolean markerPlaced = false;
  public Boolean locationReady = false;
  public SupportMapFragment mapFragment;
  public Location location;
  private Context context;

  private MapController() {
  }

  public static MapController getInstance() {
    return instance;
  }

  public final void setupMap(Activity activity, FragmentManager fragmentManager, GoogleMap map, Intent intent) {
    this.map = map;
    // The application context, not the activity, is kept for the later toast and the
    // LocationFinder request.
    this.context = activity.getApplicationContext();
    mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.mapPopup);

    // Without fine location permission, map and context are stored but there is no location UI, no
    // camera move and no location request.
    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    this.map.setMyLocationEnabled(true);
    this.map.getUiSettings().setMyLocationButtonEnabled(true);
    this.map.getUiSettings().setZoomControlsEnabled(true);
    this.map.getUiSettings().setCompassEnabled(true);

    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

    String provider = locationManager.getBestProvider(new Criteria(), true);

    // A null or unknown provider makes getLastKnownLocation throw IllegalArgumentException, so the
    // passive provider is tried and then an empty Location at 0,0. If the provider simply has no
    // fix, `location` keeps whatever an earlier call left, possibly null.
    try {
      if (locationManager.getLastKnownLocation(provider) != null) {
        location = locationManager.getLastKnownLocation(provider);
      }
    } catch (IllegalArgumentException ex) {
      location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      if (location == null) {
        location = new Location("location");
      }
    }

    // markerLat and markerLon are String extras parsed to doubles; they overwrite the coordinates
    // of the location object obtained above.
    if (intent != null) {
      final String defaultLatitude = (String) intent.getSerializableExtra("markerLat");
      String defaultLongitude = (String) intent.getSerializableExtra("markerLon");
      Boolean markerFlag = intent.getBooleanExtra("mMarkerFlag", false);

      location.setLatitude(Double.valueOf(defaultLatitude));
      location.setLongitude(Double.valueOf(defaultLongitude));
      moveToLocation(location);
      // restoreMarker then replaces `location` with the cursor coordinates and draws the marker.
      if (markerFlag) restoreMarker(intent, map);

    } else {
      // The fix may arrive on another thread, and GoogleMap must be used on the main thread, so
      // the camera move is posted to the main looper. It lands after the animation started below.
      LocationFinder.LocationCallback callback = new LocationFinder.LocationCallback() {
        @Override
        public void onLocation(final Location location) {
          Handler mainHandler = new Handler(Looper.getMainLooper());

          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              moveToLocation(location);
            }
          });
        }
      };
      new LocationFinder().requestLocation(context, callback);
    }

    // Reached in both branches; after restoreMarker this replaces its zoom-in with a jump and
    // animation to the cursor at zoom 15.
    if (location != null) {
      moveToLocation(location);

      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
      map.animateCamera(cameraUpdate);
    } else {
      // At zoom z the world is 256·2^z dp wide, so solving for z makes the chosen ground width
      // match the screen width in dp.
      double latitude = DEFAULT_CENTER.latitude;
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();

      // zoom level at which about 480 km fill the screen width at this latitude
      float worldFraction = (float) (480000.0 / (4.0075004E07 * Math.cos(Math.PI * latitude / 180.0)));
      // Example: latitude 56.016 gives cos ≈ 0.559, so worldFraction ≈ 480000 / 22.4e6 ≈ 0.0214.
      // With a width of 1080 px and density 3 (360), log2(360 / 5.48) ≈ 6.0.
      double zoomLevelFractional =
          Math.log(metrics.widthPixels / metrics.density / (256.0 * worldFraction)) / Math.log(2.0);

      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(DEFAULT_CENTER, (float) zoomLevelFractional);

      map.animateCamera(cameraUpdate);
    }
  }

  /**
   * The marker goes at markerLat/markerLon, while the camera centres on cursorLat/cursorLon.
   */
  public final void restoreMarker(Intent intent, GoogleMap map) {
    String defaultLatitude = (String) intent.getSerializableExtra("markerLat");
    String defaultLongitude = (String) intent.getSerializableExtra("markerLon");

    // Without cursor extras, the marker coordinates are used, so the camera centres on the marker
    // itself.
    final Double latitude = intent.getDoubleExtra("cursorLat", Double.valueOf(defaultLatitude));
    final Double longitude = intent.getDoubleExtra("cursorLon", Double.valueOf(defaultLongitude));

    location = new Location("location");
    location.setLatitude(latitude);
    location.setLongitude(longitude);


    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

    LatLng markerLatLng = new LatLng(Double.valueOf(defaultLatitude), Double.valueOf(defaultLongitude));

    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    map.animateCamera(CameraUpdateFactory.zoomIn());
    // Removes every earlier marker and shape, so only the new marker stays on the map.
    map.clear();

    map.addMarker(new MarkerOptions()
        .position(markerLatLng)
    );

    markerPlaced = true;

  }

  /**
   * A fix arriving after a marker was placed still moves the camera but leaves `location` on the
   * marker's cursor. A null location leaves the camera in place and shows a long toast instead.
   */
  public final void moveToLocation(Location location) {
    if (!markerPlaced) this.location = location;
    if (location != null) {
      LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
      CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15f);
      map.moveCamera(cameraUpdate);
    } else {
      String errorText = context.getResources().getString(R.string.general_error_location_txt);
      Toast.makeText(context, errorText, Toast.LENGTH_LONG).show();
    }
  }
}
