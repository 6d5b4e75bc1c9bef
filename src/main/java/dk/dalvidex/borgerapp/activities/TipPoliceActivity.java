/*
 * Collects a tip for the police in one of three modes read from the start intent: 1 adds bicycle
 * fields, 2 adds vehicle fields, and any other value is the plain form. The draft is kept in
 * TipStorage, so every handler loads, edits and saves the same Tip rather than holding it in
 * fields. Location comes from LocationFinder and from the map screen's result, which onMapReady
 * copies into the address fields, the marker and the tip's coordinates; photos come through
 * PhotoPicker. Sending runs validation, then submitTip, which settles a two-character district
 * through DistrictPicker or DistrictSelectionActivity before showConfirmDialog opens the sending
 * dialog. MapController's singleton state and the AppPrefs kreds value are shared across these
 * steps and are reset by resetState.
 */
package dk.dalvidex.borgerapp.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.Tip;
import dk.dalvidex.borgerapp.api.TipStorage;
import dk.dalvidex.borgerapp.dialogs.ForceUpdateDialog;
import dk.dalvidex.borgerapp.dialogs.TipPoliceSendDialog;
import dk.dalvidex.borgerapp.fragments.ErrorDialogFragment;
import dk.dalvidex.borgerapp.location.MapController;
import dk.dalvidex.borgerapp.location.PhotoPicker;
import dk.dalvidex.borgerapp.location2.DistrictPicker;
import dk.dalvidex.borgerapp.location2.LocationFinder;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.borgerapp.utils.AppUtils;
import dk.dalvidex.util.permission.PermissionCallback;
import dk.dalvidex.util.permission.PermissionHelper;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Marker clicks and map clicks on the embedded map both reopen the full map screen, and the map
 * itself arrives through onMapReady after showMarkerOnMap asks for it.
 */
public class TipPoliceActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OnMapReadyCallback {
  /**
   * Fragment tag shared by both error dialogs: the location-permission one in onMapReady and the
   * camera-permission one in onRequestPermissionsResult.
   */
  private static final String errorDialogTag = TipPoliceActivity.class.getName() + "TAG_ERROR_DIALOG";

  @SuppressWarnings("HardCodedStringLiteral")
  private String tag = TipPoliceActivity.class.getName();

  EditText emailEdit;
  EditText tipEditText;
  EditText phoneEdit;
  ImageView photoView;
  TextView cameraLabel;
  private TextView textCountView;
  SwitchCompat anonymousSwitch;
  RelativeLayout cameraLayout;
  EditText nameEdit;
  /**
   * Result intent from the map screen, or one rebuilt from stored coordinates in onCreate;
   * onMapReady reads its marker, current-location and address extras unless addressHidden is set.
   */
  private Intent mapResultIntent;
  /**
   * True after the map screen returns result code 662; onMapReady then zeroes the incident
   * coordinates and hides the address fields instead of filling them.
   */
  private boolean addressHidden;

  /**
   * Coordinates as the strings delivered in mapResultIntent; onMapReady parses them for the marker
   * and for the tip's incident and location points.
   */
  private String markerLat;
  private String markerLon;
  private String currentLat;
  private String currentLon;
  /**
   * Mode from the ArgMode extra, default 0: 2 selects the vehicle fields and tip type "03", 1 the
   * bicycle fields and "02", any other value the plain form and "00".
   */
  int mode;
  private String serial;
  /**
   * Query-style string of name=value pairs; in mode 2 it is stored unchanged as tip.data and its
   * values are joined to fill the vehicle field.
   */
  private String kosData;
  private RelativeLayout noMapLayout, mapLayout;
  /**
   * Static, so it is shared across instances; onCreate takes it from MapController and onMapReady
   * replaces it with the map delivered by the fragment.
   */
  public static GoogleMap map;

  private TextView introText;

  /**
   * Both permissions are requested together before the camera opens, under request code 11112,
   * which onRequestPermissionsResult checks.
   */
  static final String[] permissions = new String[]{
          Manifest.permission.CAMERA,
          Manifest.permission.WRITE_EXTERNAL_STORAGE};

  PhotoPicker photoPicker;
  DistrictPicker districtFinder;

  /**
   * Bundles the mode, serial and kosData extras that onCreate reads back. The context must be an
   * Activity, because it is cast for the slide transition.
   */
  public static void start(Context context, int mode, String serial, String kosData) {
    Intent starter = new Intent(context, TipPoliceActivity.class);
    starter.putExtra("ArgMode", mode);
    starter.putExtra("ArgSerial", serial);
    starter.putExtra("ArgKosData", kosData);
    context.startActivity(starter);
    overrideSlideTransition((Activity)context);
  }

  /* this method starts an device camera intent to let you take a photo
  * and receive it as a bitmap
  */
  final void takePicture() {
    // onActivityResult hands every result except request code 660 to photoPicker and stores the
    // bitmap it yields.
    photoPicker.takePicture();
  }

  @Override
  public final boolean onMarkerClick(Marker marker) {
    // showMap ignores its view argument, so null is enough here. Returning true consumes the
    // click, so the map does not run its own marker handling.
    AppUtils.hideKeyboard(this);
    showMap(null);
    return true;
  }

  @Override
  public final void onMapClick(LatLng latLng) {
    // A tap anywhere on the embedded map opens the full map screen rather than moving the marker
    // here.
    AppUtils.hideKeyboard(this);
    showMap(null);
  }

  private void showMarkerOnMap() {
    System.out.println("showMarkerOnMapButton: " + mapResultIntent + "Clear: " + addressHidden);
    // getMapAsync calls onMapReady, which redraws from mapResultIntent and addressHidden, so both
    // must be set before this is called.
    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
    mapFragment.getMapAsync(this); //Sets callback
  }

  final void showConfirmDialog() {
    new TipStorage(this).loadTip();
    AlertDialog confirm = new AlertDialog.Builder(this).create();
    confirm.setTitle(getResources().getString(R.string.tippolice_confirm_dialog_header_txt));
    confirm.setMessage(getResources().getString(R.string.tippolice_confirm_send_txt));
    // Sending is handed to TipPoliceSendDialog. The dialog is not cancelable, so back or an
    // outside touch cannot dismiss it and one of the two buttons must be chosen.
    confirm.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_send_button), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        FragmentManager fm = getSupportFragmentManager();
        TipPoliceSendDialog sendDialog = new TipPoliceSendDialog();
        sendDialog.show(fm, "dialog_sending");
      }
    });
    confirm.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.general_cancel_button), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Cancelling re-enables the send button that submitTip disabled and clears both the stored
        // district and the kreds value, so the next send works out the district again instead of
        // reusing it.
        findViewById(R.id.btn_tippolice_send).setEnabled(true);

        TipStorage tipStorage = new TipStorage(TipPoliceActivity.this);
        Tip tip = tipStorage.loadTip();
        tip.district = "";
        tipStorage.saveTip(tip);
        AppPrefs.setKredsTmp(TipPoliceActivity.this, -1);
      }
    });
    confirm.setCancelable(false);
    confirm.show();
  }

  /**
   * Clears the stored draft and the kreds value and forgets the marker and location held by
   * MapController. A NullPointerException from the singleton is ignored, and the storage has
   * already been cleared by then.
   */
  private void resetState() {
    new TipStorage(this).clearStorage();
    AppPrefs.setKredsTmp(this, -1);
    try {
      MapController.getInstance().markerPlaced = false;
      MapController.getInstance().location = null;
    } catch (NullPointerException e) {
      // Do nothing
    }
  }

  /**
   * Copies the visible inputs into the stored Tip, saves it and returns it. Callers therefore get
   * the latest draft, including fields set elsewhere such as coordinates, image count and
   * anonymity.
   */
  final Tip readForm() {
    TipStorage tipStorage = new TipStorage(this);
    Tip tip = tipStorage.loadTip();

    tip.message = tipEditText.getText().toString();
    tip.name = nameEdit.getText().toString();
    // Only the email is trimmed; the send validation matches it against Patterns.EMAIL_ADDRESS, so
    // spaces around it do not fail the check.
    tip.email = emailEdit.getText().toString().trim();
    tip.phone = phoneEdit.getText().toString();

    // Example: mode 2 gives "03", mode 1 gives "02", and mode 0 or any other value gives "00".
    tip.tipType = (mode == 2 ? "03" : (mode == 1 ? "02" : "00"));
    System.out.println("Tiptype: " + tip.tipType);


    // Address fields and the data string are only written for bicycle and vehicle tips; the plain
    // form keeps whatever the stored tip already holds for them.
    if (mode == 2 || mode == 1) {
      if (mode == 1) {
        if (((Spinner) findViewById(R.id.spinnerTipPoliceKind)).getSelectedItem().toString() != null) {
          tip.type = "" + ((Spinner) findViewById(R.id.spinnerTipPoliceKind)).getSelectedItem().toString();
        } else {
          tip.type = "";
        }
        tip.serial = serial;
        // Example: serial "X1" and selected kind "K" give data "Stelnummer=X1&Type=K".
        tip.data = "Stelnummer=" + tip.serial + "&Type=" + tip.type;
      } else if (mode == 2) {
        tip.serial = "";
        // In vehicle mode the raw kosData string is sent as it came, and the serial is cleared.
        tip.data = kosData;
      }

      if (((EditText) findViewById(R.id.tipPoliceAddress1)).getText() != null) {
        tip.address1 = ((EditText) findViewById(R.id.tipPoliceAddress1)).getText().toString();
      }

      if (((EditText) findViewById(R.id.tipPoliceAddress2)).getText() != null) {
        tip.address2 = ((EditText) findViewById(R.id.tipPoliceAddress2)).getText().toString();
      }

      if (((EditText) findViewById(R.id.tipPoliceZipcode)).getText() != null) {
        tip.zip = ((EditText) findViewById(R.id.tipPoliceZipcode)).getText().toString();
      }

      if (((EditText) findViewById(R.id.tipPoliceCity)).getText() != null) {
        tip.city = ((EditText) findViewById(R.id.tipPoliceCity)).getText().toString();
      }
      tip.country = "";
    }

    // A district counts as set only when it has exactly two characters. Otherwise a kreds value
    // other than -1 fills it, zero-padded: 7 becomes "07" and 12 stays "12".
    if ((tip.district == null || tip.district.length() != 2) && AppPrefs.getKredsTmp(this) != -1){
      tip.district = String.format("%02d", AppPrefs.getKredsTmp(this));
      System.out.println("District after selection: " + tip.district);
    }
    tipStorage.saveTip(tip);
    return tip;
  }

  private final int maxLength = 1024;
  /**
   * Shows how many of maxLength characters remain after each edit: typing 30 characters displays
   * 994.
   */
  final TextWatcher textCountWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      textCountView.setText(String.valueOf(maxLength - s.length()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  };

  @Override
  public final void onMapReady(GoogleMap googleMap) {
    // Replaces the static map and clears it before redrawing, so only the latest marker remains.
    map = googleMap;
    TipStorage tipStorage = new TipStorage(this);

    map.clear();
    // Without fine-location permission an error dialog is shown and nothing is drawn or saved,
    // leaving the tip's coordinates as they were.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    	ErrorDialogFragment
        .newInstance(getString(R.string.location_permission_not_granted))
        .show(getSupportFragmentManager(), errorDialogTag);
      return;
    } 
    // The location layer, location button, zoom controls and compass are all off; the small map
    // only shows the chosen marker and opens the full map on tap.
    map.setMyLocationEnabled(false);

    map.setOnMarkerClickListener(this);
    map.setOnMapClickListener(this);
    map.getUiSettings().setMyLocationButtonEnabled(false);
    map.getUiSettings().setZoomControlsEnabled(false);
    map.getUiSettings().setCompassEnabled(false);

    Tip tip = tipStorage.loadTip();
    // With a hidden address the incident point is reset to 0,0, which the send check treats as no
    // location for bicycle and vehicle tips.
    if(addressHidden) {
    	tip.coordinates.incident.latitude = 0;
    	tip.coordinates.incident.longitude = 0;
      findViewById(R.id.tipPoliceAddress1).setVisibility(View.GONE);
      findViewById(R.id.tipPoliceAddress2).setVisibility(View.GONE);
      findViewById(R.id.tipPoliceZipcode).setVisibility(View.GONE);
      findViewById(R.id.tipPoliceCity).setVisibility(View.GONE);
    } else { // Fill out address from map result
    	// These extras must be present, because they are parsed with Double.valueOf and
    	// Float.parseFloat below; markerLat and markerLon also place the marker.
    	markerLat = mapResultIntent.getStringExtra("markerLat");
    	markerLon = mapResultIntent.getStringExtra("markerLon");
    	currentLat = mapResultIntent.getStringExtra("currentLat");
    	currentLon = mapResultIntent.getStringExtra("currentLon");

      findViewById(R.id.tipPoliceAddress1).setVisibility(View.VISIBLE);
      findViewById(R.id.tipPoliceAddress2).setVisibility(View.VISIBLE);
      ((EditText) findViewById(R.id.tipPoliceAddress1)).setText(mapResultIntent.getStringExtra("address"));
      findViewById(R.id.tipPoliceZipcode).setVisibility(View.VISIBLE);
      ((EditText) findViewById(R.id.tipPoliceZipcode)).setText(mapResultIntent.getStringExtra("zip"));
      findViewById(R.id.tipPoliceCity).setVisibility(View.VISIBLE);
      ((EditText) findViewById(R.id.tipPoliceCity)).setText(mapResultIntent.getStringExtra("city"));

      //Redraw map-marker
  	  LatLng mark = new LatLng(Double.valueOf(markerLat), Double.valueOf(markerLon));
  	  System.out.println("showMarkerOnMapButton: " + markerLat);
  	  System.out.println("showMarkerOnMapButton: " + markerLon);
  	  // MapController.location is null after resetState; the catch then creates a new Location and
  	  // sets markerPlaced, so later LocationFinder updates no longer overwrite it.
  	  try {
  		  MapController.getInstance().location.setLatitude(Double.valueOf(markerLat));
  		  MapController.getInstance().location.setLongitude(Double.valueOf(markerLon));
  		  System.out.println("showMarkerOnMapButton: " + MapController.getInstance().location);
  	  } catch (NullPointerException ex) {
  		  MapController.getInstance().location = new Location("location");
  		  MapController.getInstance().location.setLatitude(Double.valueOf(markerLat));
  		  MapController.getInstance().location.setLongitude(Double.valueOf(markerLon));
  		  System.out.println("showMarkerOnMapButton: " + MapController.getInstance().location);
  		  MapController.getInstance().markerPlaced = true;
      }

  	  // The zoom level is kept as a string resource and parsed, so it must hold a valid float.
  	  Float zoomLevel = Float.parseFloat(getString(R.string.tippolice_map_zoomlevel));
      CameraPosition.Builder builder = new CameraPosition.Builder();
      CameraPosition cameraPosition = builder.target(mark).zoom(zoomLevel).build();
      map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
  	  map.addMarker((new MarkerOptions()).position(mark));

  	  System.out.println("set tip lat/lon");
  	  // Marker coordinates become the incident point and the map screen's current position becomes
  	  // the reporter's location, both narrowed to float.
  	  tip.coordinates.incident.latitude = Float.parseFloat(markerLat);
  	  tip.coordinates.incident.longitude = Float.parseFloat(markerLon);
  	  tip.coordinates.location.latitude = Float.parseFloat(currentLat);
  	  tip.coordinates.location.longitude = Float.parseFloat(currentLon);
    }

    // The tip is saved on both branches, so a hidden address also stores the zeroed incident
    // point.
    tipStorage.saveTip(tip);

  }

  /**
   * Builds the form for the requested mode, wires the field handlers and starts a location
   * request. It then either restores a draft after recreation or wipes storage for a new tip.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    photoPicker = new PhotoPicker(this);

    Intent starter = getIntent();
    mode = starter.getIntExtra("ArgMode", 0);
    serial = starter.getStringExtra("ArgSerial");
    kosData = starter.getStringExtra("ArgKosData");
    // Spinner labels for the bicycle kind. On restore, the same array is searched for the stored
    // tip.type by its text, so the stored value is the label, not an index.
    String[] items = new String[] {
      getResources().getString(R.string.tippolice_bicycle_kind_male_sel),
      getResources().getString(R.string.tippolice_bicycle_kind_female_sel),
      getResources().getString(R.string.tippolice_bicycle_kind_child_sel),
      getResources().getString(R.string.tippolice_bicycle_kind_moped_sel),
      getResources().getString(R.string.tippolice_bicycle_kind_scooter_sel)};

    // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays while
    // the tip is written.
    getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    final NetworkChecker networkChecker = new NetworkChecker(this);

    setContentView(R.layout.activity_tippolice);
    setStyledTitle(R.string.title_tippolice_txt);

    // The address fields stay hidden until onMapReady gets a map result with an address, and the
    // no-map placeholder is shown in place of the map.
    findViewById(R.id.tipPoliceAddress1).setVisibility(View.GONE);
    findViewById(R.id.tipPoliceAddress2).setVisibility(View.GONE);
    findViewById(R.id.tipPoliceZipcode).setVisibility(View.GONE);
    findViewById(R.id.tipPoliceCity).setVisibility(View.GONE);

    noMapLayout = findViewById(R.id.tippolice_map_nomap_layout);
    mapLayout = findViewById(R.id.tippolice_map_map_layout);
    noMapLayout.setVisibility(View.VISIBLE);
    mapLayout.setVisibility(View.GONE);

    cameraLayout = findViewById(R.id.tippolice_camera_rl);
    cameraLabel = findViewById(R.id.btn_tippolice_camera_tv);

    introText = findViewById(R.id.tippolice_introtext);
    introText.setText(
      Html.fromHtml(getString((mode == 2 ? R.string.tippolice_vehicle_intro_txt : (mode == 1 ? R.string.tippolice_bicycle_intro_txt : R.string.tippolice_intro_txt)))));

    nameEdit = findViewById(R.id.tippolice_et_name);
    emailEdit = findViewById(R.id.tippolice_et_email);
    phoneEdit = findViewById(R.id.tippolice_et_phonenumber);
    tipEditText = findViewById(R.id.tippolice_et);
    tipEditText.requestFocus();
    
    // Each of these four watchers clears its field's error once the field holds text. Errors are
    // set again only by the send button's validation.
    nameEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) { /* unused */}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */}

      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          nameEdit.setError(null);
        }
      }

    });

    tipEditText.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) { /* unused */}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */}

      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          tipEditText.setError(null);
        }

      }

    });

    emailEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) { /* unused */}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */}

      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          emailEdit.setError(null);
        }

      }

    });

    phoneEdit.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) { /* unused */}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* unused */}

      public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
          phoneEdit.setError(null);
        }

      }

    });

    textCountView = findViewById(R.id.tippolice_textcount);
    // Starts at the full 1024; textCountWatcher takes over from the first edit.
    textCountView.setText("1024");

    tipEditText.addTextChangedListener(textCountWatcher);

    //If mode is Vehicle
    if (mode == 2) {
      // Vehicle mode shows the shared kos container and the vehicle container, hides the anonymity
      // switch's container and changes the first address hint.
      LinearLayout container = findViewById(R.id.kosContainer);
      if (container != null) {
        container.setVisibility(View.VISIBLE);
      }
      container = findViewById(R.id.vehicleContainer);
      if (container != null) {
        container.setVisibility(View.VISIBLE);
      }

      EditText vehicleEdit = findViewById(R.id.tipPoliceSerialVehicle);
      if (vehicleEdit != null) {
        List<NameValuePair> params;
        String data = "";
		try {
			// kosData is parsed as a URL query: "?" is prefixed and the URI is re-encoded to ASCII
			// before URLEncodedUtils splits it into pairs. For example "a=X&b=null&c=Y" builds "X,
			// Y, ", and the trailing ", " is cut off below.
			params = URLEncodedUtils.parse(URI.create(URI.create("?" + kosData).toASCIIString()), "UTF-8");		

			for (NameValuePair entry : params) {
				try {
					// Values spelled "null" are skipped. A pair without a value has a null value,
					// and the NullPointerException it causes is swallowed, so that pair is skipped
					// too.
					if (!entry.getValue().equals("null")){
						data += entry.getValue() + ", ";
					}
				} catch (NullPointerException ex) {
					// Do nothing...
				}
			}     
		} catch (IllegalArgumentException iae) {
			// URI.create rejects characters that are illegal in a URI, such as spaces, with
			// IllegalArgumentException. This fallback then splits the raw pairs on "&" and their
			// first "=" itself, and like the query parse skips "null" values and pairs without "=".
			String pairs[] = kosData.split("&");
			for(String pair : pairs) {
				if(pair.contains("=") && !pair.split("=", 2)[1].equals("null")) {
					data += pair.split("=", 2)[1] + ", ";
				}
			}
		}
        // Removes the final ", " that both loops leave behind.
        vehicleEdit.setText(data.substring(0, data.length()-2));
      }

      LinearLayout anonymousContainer = findViewById(R.id.anonymousContainer);
      if (anonymousContainer != null) {
        anonymousContainer.setVisibility(View.GONE);
      }

      TextView address1View = findViewById(R.id.tipPoliceAddress1);
      address1View.setHint(R.string.tippolice_vehicle_adr1_hint);
    }

    //If mode is bicycle
    if (mode == 1) {
      // Bicycle mode shows the kos and bicycle containers, puts the serial from the start intent
      // into its field and hides the anonymity switch's container.
      LinearLayout container = findViewById(R.id.kosContainer);
      if (container != null) {
        container.setVisibility(View.VISIBLE);
      }

      container = findViewById(R.id.bicycleContainer);
      if (container != null) {
        container.setVisibility(View.VISIBLE);
      }

      EditText serialEdit = findViewById(R.id.tipPoliceSerial);
      if (serialEdit != null) {
        serialEdit.setText(serial);
      }

      LinearLayout anonymousContainer = findViewById(R.id.anonymousContainer);
      if (anonymousContainer != null) {
        anonymousContainer.setVisibility(View.GONE);
      }

      // The adapter uses the items array built above; its order gives the index that the restore
      // code selects.
      ArrayAdapter<String> bikeKindAdapter = new ArrayAdapter<String>(this, R.layout.bicycle_spinner_item, items);

      Spinner bikeKindSpinner = findViewById(R.id.spinnerTipPoliceKind);
      bikeKindSpinner.setAdapter(bikeKindAdapter);
    }

    new LocationFinder().requestLocation(getApplicationContext(),
      new LocationFinder.LocationCallback() {
        @Override
        public void onLocation(final Location location) {
          // Make certain all UI is set in UI thread ...
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              // Fixes are only used while no marker has been placed; once markerPlaced is set,
              // they no longer replace MapController's location or the tip's current coordinates.
              if (!MapController.getInstance().markerPlaced) {
                try {
                  System.out.println("Location updated: " + location.getLatitude());
                  MapController.getInstance().location = location;
                  System.out.println("Location updated is: " + MapController.getInstance().location);
                  TipStorage tipStorage = new TipStorage(TipPoliceActivity.this);
                  Tip tip = tipStorage.loadTip();
                  tip.coordinates.location.latitude = (float) location.getLatitude();
                  tip.coordinates.location.longitude = (float) location.getLongitude();
                  tipStorage.saveTip(tip);
                } catch (NullPointerException e) {
                  // Do nothing
                }
              }
            }
          });
        }
      });

    anonymousSwitch = findViewById(R.id.switchAnonymous);
    // readForm runs first, so the typed fields are saved together with the flag. Unchecked means
    // anonymous: the contact container collapses and tip.anonymous is true. Checked expands it and
    // sets false.
    anonymousSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        TipStorage tipStorage = new TipStorage(TipPoliceActivity.this);
        Tip tip = readForm();
        if (!anonymousSwitch.isChecked()) {
          AppUtils.collapse(findViewById(R.id.anonymityContainer), 0);
          tip.anonymous = true;
        } else {
          AppUtils.expand(findViewById(R.id.anonymityContainer), 0);
          tip.anonymous = false;
        }
        tipStorage.saveTip(tip);
      }
    });

    Button sendButton = findViewById(R.id.btn_tippolice_send);
    sendButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // When offline, a tap only shows a toast; nothing is read or validated.
        if (networkChecker.isOnline()) {
          // While forceUpdate is set, the force-update dialog is shown and nothing is validated
          // or sent.
          if (NetworkChecker.forceUpdate) {
            new ForceUpdateDialog(TipPoliceActivity.this).showForceUpdateDialog();
            return;
          }

          // Every check runs even after an earlier one fails, so all errors are marked at once.
          // focusView keeps the first failing field, in the order name, phone, email, message.
          boolean sendrequest = true;
          EditText focusView = null;
          Tip tip = readForm();
          // Contact details are only required for tips that are not anonymous, and the email must
          // also match Patterns.EMAIL_ADDRESS.
          if (!tip.anonymous) {
            if (tip.name == null || tip.name.length() == 0) {
              nameEdit.setError(getResources().getString(R.string.tippolice_error_name_txt));
              sendrequest = false;
              focusView = nameEdit;
            } else {
              nameEdit.setError(null);
            }

            if (tip.phone == null || tip.phone.length() == 0) {
              phoneEdit.setError(getResources().getString(R.string.tippolice_error_phone_txt));
              sendrequest = false;
              if (focusView == null) {
                focusView = phoneEdit;
              }
            } else {
              phoneEdit.setError(null);
            }

            if (tip.email == null || tip.email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(tip.email).matches()) {
              emailEdit.setError(getResources().getString(R.string.tippolice_error_email_txt));
              sendrequest = false;
              if (focusView == null) {
                focusView = emailEdit;
              }
            } else {
              emailEdit.setError(null);
            }
          }

          // The message may be empty when an image is attached; an imageCount other than 0 is
          // enough.
          if ((tip.message == null || tip.message.length() == 0) && tip.imageCount == 0) {
            tipEditText.setError(getResources().getString(R.string.tippolice_error_tip_txt));
            sendrequest = false;
            if (focusView == null) {
              focusView = tipEditText;
            }
          } else {
            tipEditText.setError(null);
          }

          // Bicycle and vehicle tips need an incident point. A null incident or exactly 0,0 counts
          // as missing, which is also what a hidden address leaves behind.
          if ((mode == 2 || mode == 1) && (tip.coordinates.incident == null || (tip.coordinates.incident.latitude == 0 && tip.coordinates.incident.longitude == 0))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TipPoliceActivity.this);
            builder.setTitle(R.string.tippolice_error_info_needed_txt);
            String msg = getString(R.string.tippolice_error_location_txt);
            builder.setMessage(msg);
            // The dialog only informs the user; its OK button does nothing, and sending stays
            // blocked until a location is chosen.
            builder.setPositiveButton(R.string.general_ok_button, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
              }
            });
            builder.show();

            sendrequest = false;
          }

          if (focusView != null) {
            focusView.requestFocus();
          }
          if (sendrequest) {
            // Reached only when no check cleared sendrequest.
            submitTip();
          }
        } else {
          Toast.makeText(getApplicationContext(), R.string.general_error_network_info_txt, Toast.LENGTH_LONG).show();
        }

      }
    });
    sendButton.setEnabled(true);

    Button mapbtn = findViewById(R.id.btn_tippolice_loadmap);
    // Hides the keyboard first, so it does not stay open over the map screen.
    mapbtn.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        AppUtils.hideKeyboard(TipPoliceActivity.this);
        showMap(v);
      }
    });

    photoView = findViewById(R.id.btn_tippolice_camera);
    photoView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {

        AppUtils.hideKeyboard(TipPoliceActivity.this);

        AlertDialog.Builder builder;
        // readForm is called to learn the current imageCount, and it saves the typed text along
        // the way. With no image the menu offers picking and the camera; with an image, the edit
        // menu adds a third entry that deletes it.
        Tip tip = readForm();
        if (tip.imageCount == 0) {
          builder = new AlertDialog.Builder(TipPoliceActivity.this);
          builder.setTitle(R.string.tippolice_campopup_title);
          builder.setItems(R.array.menuitems_camera_popup, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case 0:
                  photoPicker.pickImage();
                  break;
                case 1:
                  // Item 1 opens the camera only after PermissionHelper reports CAMERA and
                  // WRITE_EXTERNAL_STORAGE granted, under request code 11112.
                  new PermissionHelper(TipPoliceActivity.this, new PermissionCallback() {
                    public void onGranted() {
                      takePicture();
                    }
                  }, 11112).requestPermissions(permissions);
                  break;
                default:
                  break;
              }
            }
          });
        } else {
          builder = new AlertDialog.Builder(TipPoliceActivity.this);
          builder.setTitle(R.string.tippolice_campopup_title);
          builder.setItems(R.array.menuitems_camera_popup_edit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case 0:
                  photoPicker.pickImage();
                  break;
                case 1:
                  new PermissionHelper(TipPoliceActivity.this, new PermissionCallback() {
                    public void onGranted() {
                      takePicture();
                    }
                  }, 11112).requestPermissions(permissions);
                  break;
                case 2:
                  // Deleting stores a null image and restores the placeholder icon, label and
                  // border that are shown when imageCount is 0.
                  new TipStorage(TipPoliceActivity.this).saveImage(null);
                  photoView.setImageResource(R.drawable.icon_photo);
                  cameraLabel.setVisibility(View.VISIBLE);
                  cameraLayout.setBackgroundResource(R.drawable.customborder);
                default:
                  break;
              }
            }
          });
        }

        builder.show();
      }
    });

    map = MapController.getInstance().map;

    // After recreation the draft in TipStorage is the source of truth. With no saved state,
    // resetState wipes storage so a new tip starts empty.
    if (savedInstanceState != null) {
      TipStorage tipStorage = new TipStorage(this);
      Tip tip = tipStorage.loadTip();
      // Any non-zero coordinate means a location was chosen earlier. A result intent is then
      // rebuilt from the stored floats (55.7f becomes "55.7") and the marker is redrawn through
      // showMarkerOnMap, as if the map screen had just returned.
      if (tip.coordinates.incident.latitude != 0 || tip.coordinates.incident.longitude != 0 ||
          tip.coordinates.location.latitude != 0 || tip.coordinates.location.longitude != 0) {
        mapLayout.setVisibility(View.VISIBLE);
        noMapLayout.setVisibility(View.GONE);
      	Bundle bundle = new Bundle();
      	bundle.putString("markerLat", String.valueOf(tip.coordinates.incident.latitude));
      	bundle.putString("markerLon", String.valueOf(tip.coordinates.incident.longitude));
      	bundle.putString("currentLat", String.valueOf(tip.coordinates.location.latitude));
      	bundle.putString("currentLon", String.valueOf(tip.coordinates.location.longitude));
      	mapResultIntent = new Intent();
        mapResultIntent.putExtras(bundle);
        addressHidden = false;
        showMarkerOnMap();
      }

      // The contact container is expanded only for tips that are not anonymous, matching what the
      // switch handler does.
      if (!tip.anonymous) {
        AppUtils.expand(findViewById(R.id.anonymityContainer), 0);
      } else {
        AppUtils.collapse(findViewById(R.id.anonymityContainer), 0);
      }

      // Looks up the stored kind by its label. With a null type or no match, the spinner stays at
      // its default.
      if (tip.type != null) {
        for (int i = 0; i < items.length; i++) {
          if (tip.type.equals(items[i])) {
            ((Spinner) findViewById(R.id.spinnerTipPoliceKind)).setSelection(i);
            break;
          }
        }
      }


      // Shows either the placeholder or a low-quality decode of the stored image, with the
      // matching label and border.
      if (tip.imageCount == 0) {
        photoView.setImageResource(R.drawable.icon_photo);
        cameraLayout.setBackgroundResource(R.drawable.customborder);
        cameraLabel.setVisibility(View.VISIBLE);
      } else {
        photoView.setImageBitmap(tipStorage.decodeScaledImage(AppPrefs.LOW_QUALITY_CONFIG));
        cameraLabel.setVisibility(View.GONE);
        cameraLayout.setBackgroundResource(R.drawable.customborder_images);
      }
    } else {
      resetState();
    }

    AppUtils.setupHideKeyboardOnTouch(this, findViewById(R.id.tippolice_layout));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the camera request is handled here. A single denied permission shows the error dialog
    // and stops before takePicture; commitAllowingStateLoss lets the dialog be added even after
    // the state has been saved.
    if (requestCode == 11112) {
        // Check that all requested permissions have been granted
        int result;
        for (int i = 0; i < grantResults.length; i++) {
          result = grantResults[i];
          if (result != PackageManager.PERMISSION_GRANTED) {
            ErrorDialogFragment errorDialog = ErrorDialogFragment
            .newInstance(getString(R.string.camera_permission_not_granted));
            getSupportFragmentManager().beginTransaction().add(errorDialog, errorDialogTag)
            .commitAllowingStateLoss();
            return;
          }
        }
        takePicture();
    }
  }

  @SuppressWarnings("HardCodedStringLiteral")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    System.out.println("activity result: " + data);
    // Request code 660 is the map screen. Every other result goes to photoPicker, which returns
    // true when it produced an image.
    if (requestCode != 660) {
      boolean activityResult = photoPicker.handleActivityResult(requestCode, resultCode, data);
      if (activityResult) {
        // Any previous image is removed first, then the picker's bitmap is stored and the picker's
        // reference to it is cleared.
        if (new TipStorage(this).loadTip().imageCount != 0) {
          new TipStorage(this).saveImage(null);
        }
        // We have a new image!
        TipStorage tipStorage = new TipStorage(this);
        Bitmap photo = photoPicker.bitmap;
        photoPicker.bitmap = null;
        tipStorage.saveImage(photo);
        
        // The thumbnail is shown only if storage reports an image after saving; it is decoded with
        // LOW_QUALITY_CONFIG.
        if (new TipStorage(this).loadTip().imageCount != 0) {
          Bitmap retrievedImage = new TipStorage(this).decodeScaledImage(AppPrefs.LOW_QUALITY_CONFIG);
          photoView.setImageBitmap(retrievedImage);
          cameraLabel.setVisibility(View.GONE);
          cameraLayout.setBackgroundResource(R.drawable.customborder_images);
        }
      }
    } else {
      // RESULT_OK carries a chosen location and address: the map replaces the placeholder and
      // onMapReady fills the fields. Result code 662 keeps the placeholder and sets addressHidden,
      // so onMapReady clears the incident point and hides the address.
      if (resultCode == Activity.RESULT_OK) {
    	noMapLayout.setVisibility(View.GONE);
    	mapLayout.setVisibility(View.VISIBLE);
        mapResultIntent = data;
        addressHidden = false;
        showMarkerOnMap();
      } else if (resultCode == 662) {
    	noMapLayout.setVisibility(View.VISIBLE);
    	mapLayout.setVisibility(View.GONE);
        mapResultIntent = data;

        addressHidden = true;
        showMarkerOnMap();
      }
    }
    // super is called for every request code, after the handling above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Besides resetState, clears MapController.locationReady before finishing.
   */
  public final void exitAndClear() {
    resetState();
    MapController.getInstance().locationReady = false;
    finish();
  }

  @Override
  public void onBackPressed() {
    // The fields are copied again after readForm; only the email differs, because here it is taken
    // untrimmed.
    Tip tip = readForm();
    tip.message = tipEditText.getText().toString();
    tip.name = nameEdit.getText().toString();
    tip.email = emailEdit.getText().toString();
    tip.phone = phoneEdit.getText().toString();

    boolean inputStatus = false;
    // Spaces are removed before measuring, so a message of only spaces counts as empty. A visible
    // map or a stored image also counts as input through imageLength.
    int inputLengthText = tip.message.toString().replaceAll(" ", "").length();
    int inputLengthName = tip.name.toString().replaceAll(" ", "").length();
    int inputLengthEmail = tip.email.toString().replaceAll(" ", "").length();
    int inputLengthPhone = tip.phone.toString().replaceAll(" ", "").length();
    int imageLength = mapLayout.getVisibility() == View.VISIBLE ? 1 : 0;
    if (new TipStorage(TipPoliceActivity.this).loadTip().imageCount != 0) {
      imageLength = 1;
    }

    System.out.println("Check input length: " + tip.message.toString().replaceAll(" ", "").length());
    if (inputLengthText > 0 || inputLengthName > 0 || inputLengthEmail > 0 || inputLengthPhone > 0 || imageLength > 0) {
      inputStatus = true;
    }

    // With any input the user must confirm before the draft is discarded. Only the positive button
    // exits; the negative button just closes the dialog.
    if (inputStatus == true) {
      DialogInterface.OnClickListener resetDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which != DialogInterface.BUTTON_POSITIVE) {
            return;
          }
          exitAndClear();
        }
      };
      AlertDialog.Builder confirm = new AlertDialog.Builder(this);
      confirm.setTitle(R.string.tippolice_dialog_confirm_exit_title);
      confirm.setMessage(R.string.tippolice_dialog_confirm_exit_msg);
      confirm.setPositiveButton(R.string.tippolice_dialog_confirm_exit_yes, resetDialogClickListener);
      confirm.setNegativeButton(R.string.tippolice_dialog_confirm_exit_no, resetDialogClickListener);
      confirm.show();
    } else {
      // An empty form exits at once, still clearing storage and MapController state.
      exitAndClear();
    }
  }

  /**
   * The draft is kept in TipStorage rather than in the bundle; onCreate reads it back when
   * savedInstanceState is non-null.
   */
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    new TipStorage(this).saveTip(readForm());
  }


  /**
   * Saves the latest form, disables the send button, and then makes sure the tip has a
   * two-character district before showing the confirm dialog.
   */
  public final void submitTip() {
    Tip tip = readForm();
    tip.message = tipEditText.getText().toString();

    if (!tip.anonymous) {
      tip.name = nameEdit.getText().toString();
      tip.email = emailEdit.getText().toString();
      tip.phone = phoneEdit.getText().toString();
    }

    TipStorage tipStorage = new TipStorage(this);
    tipStorage.saveTip(tip);

    // Disable the send button to prevent double sends.
    findViewById(R.id.btn_tippolice_send).setEnabled(false);

    Location lok = null;

    // The district lookup prefers the incident point and falls back to the reporter's location.
    // Each point is used only when both its latitude and its longitude are non-zero.
    if (tip.district == null || tip.district.length()!=2) {

      if(tip.coordinates.incident.latitude != 0 && tip.coordinates.incident.longitude != 0) {
        System.out.println("Determine district with marker: " + tip.coordinates.incident.latitude + "," + tip.coordinates.incident.longitude);
      lok = new Location("Current");
        lok.setLatitude(tip.coordinates.incident.latitude);
        lok.setLongitude(tip.coordinates.incident.longitude);

      } else if(tip.coordinates.location.latitude != 0 && tip.coordinates.location.longitude != 0) {
        System.out.println("Determine district with location: " + tip.coordinates.location.latitude + "," + tip.coordinates.location.longitude);
      lok = new Location("Current");
        lok.setLatitude(tip.coordinates.location.latitude);
        lok.setLongitude(tip.coordinates.location.longitude);
      }

      if (lok!=null){
        districtFinder = new DistrictPicker(this);

        // The callback reloads the tip from storage. If a two-character district is already
        // stored, or DistrictPicker found none (-1), the user picks one in
        // DistrictSelectionActivity. Otherwise the number is zero-padded (3 becomes "03"), saved,
        // and the confirm dialog is shown.
        districtFinder.determineDistrict(lok, new DistrictPicker.DoneCallback() {
        
	        @Override
	        public void onDone() {
	        	TipStorage tipStorage = new TipStorage(TipPoliceActivity.this);
	        	Tip tip = tipStorage.loadTip();
	            if ((tip.district != null && tip.district.length() == 2) || districtFinder.selectedDistrict == -1) {
	              DistrictSelectionActivity.start(TipPoliceActivity.this, true);
	              return;
	            }
	            tip.district = String.format("%02d", districtFinder.selectedDistrict);
	            System.out.println("District set to: " + tip.district);
	            tipStorage.saveTip(tip);
	            showConfirmDialog();
        	}
        });
      } else {
        // Without usable coordinates, the district has to be chosen by hand.
        DistrictSelectionActivity.start(TipPoliceActivity.this, true);
      }
    } else {
      System.out.println("District already set: " + tip.district);
      showConfirmDialog();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Enable the send button even if we wind up here again accidentally.
    findViewById(R.id.btn_tippolice_send).setEnabled(true);
    // A kreds value other than -1 on return restarts submitTip, where readForm turns it into the
    // district. It is reset to -1 afterwards, so the next resume does not submit again.
    if (AppPrefs.getKredsTmp(this) != -1) {
      submitTip();
      AppPrefs.setKredsTmp(this, -1);
    }
  }

  /** Called when the user clicks the map button */
  public void showMap(View view) {
    // Google Play Services must be available for the map screen. Otherwise its error dialog is
    // shown with request code 10; when it is available, MapActivity receives MapController's
    // current marker flag and location.
    int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

    if (statusCode != ConnectionResult.SUCCESS) {
      Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, 10);
      dialog.show();
    } else {
      MapActivity.start(TipPoliceActivity.this, MapController.getInstance().markerPlaced,MapController.getInstance().location);
    }
  }

}
