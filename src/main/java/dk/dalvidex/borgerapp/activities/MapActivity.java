package dk.dalvidex.borgerapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.api.GeocodeResponse;
import dk.dalvidex.borgerapp.fragments.ErrorDialogFragment;
import dk.dalvidex.borgerapp.location.MapController;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

/**
 * Lets the user pick a spot by moving the camera, and geocodes the center. The caller gets
 * RESULT_OK with extras for a choice, 662 for a clear, or 661 for back.
 */
public class MapActivity extends BaseActivity implements OnMapReadyCallback {

	//--------- Map fields ---------//
	private static final String className = "dk.dalvidex.borgerapp.activities.MapActivity";
	
	private static final String errorDialogTag = MapActivity.class.getName()+"TAG_ERROR_DIALOG";
	
	String address = "";
	String city = "";
	String zip = "";

	//Fields for map display
    GoogleMap map;
    private GeocodeTask geocodeTask;

    private double markerLat;
    private double markerLon;
    
    private boolean markerFlag;
    
    //Static method for starting the Activity
	public static void start(Context context, boolean isMarkerFlag, Location location)
	{
		// When isMarkerFlag is true, both location and MapController's location must be non-null.
		// The coordinates go out as strings. The result comes back under request code 660.
		final Intent i = new Intent(context, MapActivity.class);

		if(isMarkerFlag)
		{
				
			//Create bundle for giving earlier marker placement to new instance of map
			Bundle bundle = new Bundle();
			bundle.putString("markerLat", String.valueOf(location.getLatitude()));
			bundle.putString("markerLon", String.valueOf(location.getLongitude()));
			bundle.putBoolean("mMarkerFlag", isMarkerFlag);
		
		
			new StringBuilder("Map bundle ").append(String.valueOf(MapController.getInstance().location.getLatitude()));
			new StringBuilder("Map bundle ").append(String.valueOf(MapController.getInstance().location.getLongitude()));
			new StringBuilder("Map bundle ").append(String.valueOf(MapController.getInstance().markerPlaced));
			i.putExtras(bundle);
		}
			
		((Activity)context).startActivityForResult(i , 660);
		overrideSlideTransition((Activity)context);
	}
	
	private static void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      intent.getStringExtra(SearchManager.QUERY);
	    }
	}

    /**
     * Fetch geocoding data based on a given latLng
     */
    private final class GeocodeTask extends AsyncTask<LatLng, Void, String> {
    	
		@Override
        protected String doInBackground(final LatLng... params) {
            return geocodeLocation(params);
        }

        @Override
        protected void onCancelled() {
            synchronized (this) {
                // By now the next camera move has set its own task, which must stay cancellable.
                if (geocodeTask == this) geocodeTask = null;
            }
        }

        @Override
        protected void onCancelled(final String address) {
            synchronized (this) {
                if (geocodeTask == this) geocodeTask = null;
            }
        }

        /**
         * The OK button is re-enabled even when no address was found.
         */
        @Override
        protected void onPostExecute(final String address) {
            synchronized (this) {
                geocodeTask = null;
            }
            // update the text view with the fetched address
            ((TextView) findViewById(R.id.addressInfo)).setText(address);
            
            // Change text on ok button
            ((Button) findViewById(R.id.tippolice_btn_map_popup_ok)).setText(getString(R.string.tippolice_map_choose_button));            
    		findViewById(R.id.tippolice_btn_map_popup_ok).setEnabled(true);

        }

        /**
         * Use Gmaps API GeoCoder to fetch the address based on the GeoPoint
         */
		private String fetchAddressJson(final LatLng location) {
            // Coordinates are joined as latlng=55.5,12.5, with Danish-language results.
            final String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + location.latitude + "," + location.longitude
            		+ "&sensor=false&language=da";
            String result = null;                       

            final AndroidHttpClient client = AndroidHttpClient.newInstance(MapActivity.class.getName());
            try {
                // Once the request starts, no results yields "" and any exception yields null.
                // onPostExecute shows null as empty text.
                result = "";
                final HttpGet getRequest = new HttpGet(url);
                final String json = client.execute(getRequest, new BasicResponseHandler());

                final Gson gson = new Gson();

                final GeocodeResponse response = gson.fromJson(json, GeocodeResponse.class);

                if (response.results.size() > 0) {

                	//Fetch all necessary address field
                	result += address = (response.results.get(0).getLongNameByType("route")+ " " + response.results.get(0).getLongNameByType("street_number"));
                	result += "\n";
                	result += zip = response.results.get(0).getLongNameByType("postal_code");
                	result += " ";
                	// City takes the first non-empty value of sub_locality, locality,
                	// administrative_area_level_2, then administrative_area_level_1. It may remain
                	// empty or null.
                	city = response.results.get(0).getLongNameByType("sub_locality");
                	if (city == null || city.length() == 0)
                		city = response.results.get(0).getLongNameByType("locality");
                	if (city == null || city.length() == 0)
                		city = response.results.get(0).getLongNameByType("administrative_area_level_2");
                	if (city == null || city.length() == 0)
                		city = response.results.get(0).getLongNameByType("administrative_area_level_1");
                	result += city;
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                // The client is closed on every path, including the early null return.
                client.close();
            }

            return result;
        }

		/**
         * Use the built-in Geocoder to fetch the address based on the GeoPoint
         * @param params The GeoPoint to use when fetching the Address.
         * @return String representation of the address for the given GeoPoint.
         */
		private String geocodeLocation(final LatLng... params) {        	
        	
            // The platform Geocoder is tried first, with at most one result. An IOException falls
            // back to the HTTP geocode API.
            final Geocoder geoCoder = new Geocoder(MapActivity.this, Locale.getDefault());
            String result = "";
            try {
                final List<Address> addresses = geoCoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                	
                	for (int i=0; i <= addresses.get(0).getMaxAddressLineIndex(); i++){
                		result += addresses.get(0).getAddressLine(i);
                        result += "\n";
                	}
                	
                		address = addresses.get(0).getAddressLine(0);
                    	zip = addresses.get(0).getPostalCode();
                    	
                    	if(addresses.get(0).getMaxAddressLineIndex() > 0) {
                    		city = addresses.get(0).getAddressLine(1).replaceAll("[^\\p{L} -]", "").trim();               		
                    	} else {
                    		city = "";
                    	}
                }
            } catch (final IOException e) {
                e.printStackTrace();
                // if Geocoder not available fetch with gmaps api
                result = fetchAddressJson(params[0]);
            } 
            return result;
        }
    }
    
    /**
     * Will be called when the map is ready
     */
    @SuppressWarnings("deprecation")
	@Override
	public final void onMapReady(GoogleMap map) {
        this.map = map;
        
        // Without fine-location permission the method returns early. No camera listener is set, no
        // marker is restored, and locationReady stays untouched.
        if (ActivityCompat.checkSelfPermission(this, 
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(getString(R.string.location_permission_not_granted));
			dialog.show(getSupportFragmentManager(), errorDialogTag);
			return;
		}

        this.map.setMyLocationEnabled(true);
        
        //Fetch the address of the map center whenever the camera changes
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(final CameraPosition position) {
                    synchronized (MapActivity.this) {
                        // Each camera move cancels the running task and starts one for the new
                        // center. A cancelled task never reaches onPostExecute, so only the latest
                        // position is shown. The OK button stays disabled until then.
                        if (MapActivity.this.geocodeTask != null) {
                            MapActivity.this.geocodeTask.cancel(true);
                        }
                        MapActivity.this.geocodeTask = new GeocodeTask();
                        MapActivity.this.geocodeTask.execute(position.target);
                        
                        // Let the user know we are working..
                        ((Button) findViewById(R.id.tippolice_btn_map_popup_ok)).setText(getString(R.string.tippolice_map_choose_button_wait));            
                		findViewById(R.id.tippolice_btn_map_popup_ok).setEnabled(false);
                		
                    }
                }
            });
        
        //--------- Fetch bundle extras used for marker placement ---------//
     	Intent markerIntent = getIntent();
     	
     	//Delete marker button
		Button delBtn = findViewById(R.id.tippolice_btn_map_popup_clear);

     	if(restored) {
    		
     		//Initializing?
     		if(markerIntent == null) {
				
     			//First initialization
				MapController.getInstance().location = new Location("location");
								
				//Dont intent -> Restore marker
				if(markerFlag)
				{
					//Show clear button on first marker restore
					delBtn.setVisibility(View.VISIBLE);
				}
				
				// The saved camera position travels as extras so MapController can read it from
				// the intent.
				getIntent().putExtra("cursorLat", cursorLat);
				getIntent().putExtra("cursorLon", cursorLon);
				
				getIntent().putExtra("mMarkerFlag", markerFlag);
				
				Intent cursorIntent = getIntent();
				
				try {
					MapController.getInstance().location.setLatitude(cursorLat);
					MapController.getInstance().location.setLongitude(cursorLon);
				} catch (NullPointerException e) {
					MapController.getInstance().restoreMarker(getIntent(), this.map);
				}

				//Setup map with desired options and pass marker location in
				MapController.getInstance().setupMap(this, getSupportFragmentManager(), this.map, cursorIntent);

                
     		} else {
     			
     			//Are we returning with a marker position?
     			if(markerIntent.getBooleanExtra("mMarkerFlag", false)) {
     				//Show clear button on first marker restore
    				delBtn.setVisibility(View.VISIBLE);
    				
    				getIntent().putExtra("cursorLat", cursorLat);
    				getIntent().putExtra("cursorLon", cursorLon);    				
    				
    				MapController.getInstance().restoreMarker(getIntent(), this.map);
    			} else {
    				delBtn.setVisibility(View.GONE);
    			}     			
     		}     		
     		
     	} else { 
     		//likely in first initialization from tippolice activity  - we could get Intent with marker                  	
     		if(!getIntent().getBooleanExtra("mMarkerFlag", false)) {
     			// Without the marker flag the intent is dropped, so setupMap gets null and
     			// restores no marker.
     			markerIntent = null;
     		}

     		//Setup map with desired options and pass marker location in
     		MapController.getInstance().setupMap(this, getSupportFragmentManager(), this.map, markerIntent);

     		/* 
     		 * Checking if returning to tip dalvidex with  marker placed or not
     		 * idea is to get Latitude-Longitude and send back to MainActivity/TipPoliceActivity
    		 */
     		if(markerIntent != null) {
     			if(markerIntent.getBooleanExtra("mMarkerFlag", false)) {

     				// These come from the shared location, which onCreate set from the marker
     				// extras.
     				Double lat = MapController.getInstance().location.getLatitude();
     				Double lon = MapController.getInstance().location.getLongitude();
     				
     				
     				getIntent().putExtra("cursorLat", lat);
    				getIntent().putExtra("cursorLon", lon);
     				
     	    		MapController.getInstance().restoreMarker(getIntent(), this.map);		
     			} else {
     				delBtn.setVisibility(View.GONE);
     			}
     		}	    	
    	}
     	
     	// Reached only when permission is held.
     	MapController.getInstance().locationReady = true;
     	     	
    }
    
    //This handles back button key events
    @Override
    public void onBackPressed() {
    	
    	//This makes sure default Location is set on "marker restore"
    	if(MapController.getInstance().markerPlaced) {
			// markerLat and markerLon stay 0 when the intent carried no marker.
			MapController.getInstance().location.setLatitude(markerLat);
			MapController.getInstance().location.setLongitude(markerLon);
    	}
    	
		// Callers must tell 661 (back), 662 (clear) and RESULT_OK (choice) apart.
		setResult( 661, new Intent() );
		finish();
	}
    
	@Override
    public void onCreate(final Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tippolice_map_popup);

        handleIntent(getIntent());
        
        // The keys match onSaveInstanceState. restored is only ever set here.
        if(savedInstanceState != null)
        {
        	restored = true;        	
        	cursorLat = savedInstanceState.getDouble("cursorLat");
        	cursorLon = savedInstanceState.getDouble("cursorLon");
        	markerFlag = savedInstanceState.getBoolean("mMarkerFlag");
        }
        setStyledTitle(R.string.title_tippolice_map_txt);
                        
     	findViewById(R.id.tippolice_btn_map_popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            	
                final Bundle bundle = new Bundle();
                Intent intent = new Intent();
                
                //Chosen location on map
                bundle.putString("markerLat", String.valueOf(map.getCameraPosition().target.latitude));
            	bundle.putString("markerLon", String.valueOf(map.getCameraPosition().target.longitude));
                                
                //Fetched address relative to chosen location
                if(address != null) {
                	bundle.putString("address", address);
                	bundle.putString("zip", zip);
                	bundle.putString("city", city);
                }

                //Location obtained for tracking (for TipPoliceActivity operation)
                try {
                	// getMyLocation gives null when there is no fix. The fallback stores the
                	// literal string "0.0f", which Double.valueOf reads as 0.0.
                	bundle.putString("currentLat", String.valueOf(map.getMyLocation().getLatitude()));
                	bundle.putString("currentLon", String.valueOf(map.getMyLocation().getLongitude()));
                	
                } catch (NullPointerException e) {
                	//Failsafe if settings were disabled and we didn't get a location
                	bundle.putString("currentLat", "0.0f");                	
                	bundle.putString("currentLon", "0.0f");
				}
                
                
                try {
                	// A null shared location, for example after a clear, lands on the fixed
                	// coordinates 55.4, 12.4 instead of the camera target.
                	MapController.getInstance().location.setLatitude(map.getCameraPosition().target.latitude);
                    MapController.getInstance().location.setLongitude(map.getCameraPosition().target.longitude);
				} catch (NullPointerException e) {
					//Fall back to a default marker position
					MapController.getInstance().location = new Location("location");

	        	    MapController.getInstance().location.setLatitude(55.4);
	        	    MapController.getInstance().location.setLongitude(12.4);
				}
                
                intent.putExtras(bundle);

                // Saved into state as mMarkerFlag and checked on later back presses.
                MapController.getInstance().markerPlaced = true;

                //Return to previous Activity with Intent
                setResult(RESULT_OK, intent);
                finish();
              }
         });
	
	   findViewById(R.id.tippolice_btn_map_popup_clear).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(final View v) {
        	   //Clear marker
        	   map.clear();

        	   Intent intent = new Intent();           
        	   
        	   // A null location here makes the next OK press use the fixed fallback coordinates.
        	   MapController.getInstance().markerPlaced = false;                   	   
        	   MapController.getInstance().location = null;
        	   
        	   //Return to previous Activity with Intent
        	   setResult(662, intent);
        	   finish();
           }
    	});
        
        //Restore marker passed in with the intent
        try {
        	Intent i = getIntent();


        	if(i.getBooleanExtra("mMarkerFlag", false)){
            	// start() stored these as strings. A parse failure or a null shared location is
            	// swallowed by the catch, which leaves the clear button hidden. markerLat and
            	// markerLon are set before the shared location is touched.
            	markerLat = Double.valueOf((String) i.getSerializableExtra("markerLat"));
            	markerLon = Double.valueOf((String) i.getSerializableExtra("markerLon"));
       	
        		MapController.getInstance().location.setLatitude(Double.valueOf((String) i.getSerializableExtra("markerLat")));
        		MapController.getInstance().location.setLongitude(Double.valueOf((String) i.getSerializableExtra("markerLon")));
        		
            	//Show clear button on first creation and marker restore
        		findViewById(R.id.tippolice_btn_map_popup_clear).setVisibility(View.VISIBLE);
        		
            } 
        } catch (Exception e) {
		}

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapPopup)).getMapAsync(this);

    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
      handleIntent(intent);
    }

    private boolean restored = false;
    private double cursorLat = 0;
    private double cursorLon = 0;
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	
    	// The camera target becomes cursorLat and cursorLon on restore. The flag comes from
    	// MapController, not from markerFlag. Before the map is ready there is no camera, so a
    	// restored screen passes on its restored position and a new one the marker's.
    	bundle.putDouble("cursorLat", map != null ? map.getCameraPosition().target.latitude : (restored ? cursorLat : markerLat));
    	bundle.putDouble("cursorLon", map != null ? map.getCameraPosition().target.longitude : (restored ? cursorLon : markerLon));
    	bundle.putBoolean("mMarkerFlag", MapController.getInstance().markerPlaced);
    }

}
