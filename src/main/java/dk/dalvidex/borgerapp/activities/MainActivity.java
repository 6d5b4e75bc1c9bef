/*
 * Start screen whose buttons lead to the bicycle, news, police station and tip screens. Most
 * buttons show a toast when offline and then either show the force update dialog, if
 * NetworkChecker.forceUpdate is set, or start the next activity. The station and tip buttons first
 * ask for fine location through PermissionHelper with request codes 11113 and 11112.
 * onRequestPermissionsResult routes those same codes to the same next step, or to an error dialog.
 * onCreate adds the start fragment and hands EulaChecker a Callback that slides in the 112
 * container.
 */
package dk.dalvidex.borgerapp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.dialogs.EulaChecker;
import dk.dalvidex.borgerapp.dialogs.ForceUpdateDialog;
import dk.dalvidex.borgerapp.fragments.ErrorDialogFragment;
import dk.dalvidex.borgerapp.fragments.StartPageFragment;
import dk.dalvidex.borgerapp.location.StationCache;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.util.permission.PermissionCallback;
import dk.dalvidex.util.permission.PermissionHelper;

/*
 * Activity for the first screen the user is presented with.
 */
public class MainActivity extends BaseActivity {
	
	
	/**
	 * Both permission-denied branches add their error dialog under this one tag.
	 */
	private static final String errorDialogTag = MainActivity.class.getName()+"TAG_ERROR_DIALOG";

	public static String currentLabel;
	/**
	 * Warn when offline, then show the force update dialog or open the police stations.
	 */
	private void proceedAfterNetworkCheck()
	{
		//check if has Access to network
		NetworkChecker netCheck = new NetworkChecker(getApplicationContext());
		// Being offline only shows a toast and does not stop the flow; the force update check and
		// navigation still run.
		if(!netCheck.isOnline()) {
			Toast.makeText(getApplicationContext(), R.string.general_error_network_info_txt, Toast.LENGTH_LONG).show();
		}
		
		// While NetworkChecker.forceUpdate is true, every entry point shows the force update
		// dialog instead of navigating.
		if(NetworkChecker.forceUpdate) {
			ForceUpdateDialog dialog = new ForceUpdateDialog(MainActivity.this);
			dialog.showForceUpdateDialog();
		} else {
			// Reached from the 11113 grant callback or from onRequestPermissionsResult, so
			// location permission has been granted here.
			PoliceStationActivity.start(this);
		}
	}
	
    public void get112App(@SuppressWarnings("unused") final View view) {
    	final Intent intent = new Intent(Intent.ACTION_VIEW, 
    			Uri.parse("https://play.google.com/store/apps/details?id=dk.gst.emergencycall"));
    	startActivity(intent);
    }
    
    public void hide112Info(@SuppressWarnings("unused") final View unused) {
		final LinearLayout l112Container = findViewById(R.id.startpage_112_container);

    	if(l112Container != null){
    		// Moves the container from its place to one full height of itself upward over 800 ms.
    		// fillAfter keeps it at that end position instead of snapping back.
    		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,-1.0f);
    		anim.setDuration(800);
    		anim.setFillAfter(true);
    		anim.setFillEnabled(true);
    		l112Container.startAnimation(anim);
    	}
    }
    
    /**
     * onCreate passes one of these to EulaChecker, whose onAction calls show112Info.
     */
    public static interface Callback {
	    public void onAction();
	}

	/*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
    	
    	// Dont leave Police stations lingering!
    	StationCache.getInstance(this).cancelFetchAllPoliceStations();
    	
        // The pending station fetch is cancelled before super, so it is stopped before the
        // activity goes away.
        super.onBackPressed();
    }
    
    /*
     * Click listener for the Bicycle button.
     */
    public void onClickBicycleBtn(final View view) {
    	//check if has Access to network
    	NetworkChecker netCheck = new NetworkChecker(getApplicationContext());
    	// Same offline-toast, then force-update-or-navigate pattern as proceedAfterNetworkCheck.
    	if(!netCheck.isOnline()) {
    		Toast.makeText(getApplicationContext(), R.string.general_error_network_info_txt, Toast.LENGTH_LONG).show();
    	}

    	if(NetworkChecker.forceUpdate) {
    		ForceUpdateDialog dialog = new ForceUpdateDialog(MainActivity.this);
    		dialog.showForceUpdateDialog();
    	} else {
    		BicycleActivity.start(this);
    	}
        
    }

    /*
     *  Click listener for the button leading to the  Newsflow. 
     */
    public void onClickNewsBtn(final View view) {
    	//check if has Access to network
    	NetworkChecker netCheck = new NetworkChecker(getApplicationContext());
    	if(!netCheck.isOnline()) {
    		Toast.makeText(getApplicationContext(), R.string.general_error_network_info_txt, Toast.LENGTH_LONG).show();
    	}
    	
    	if(NetworkChecker.forceUpdate) {
    		ForceUpdateDialog dialog = new ForceUpdateDialog(MainActivity.this);
    		dialog.showForceUpdateDialog();
    	} else {
    		TweetsHolderActivity.start(this);
    	}
   	
    }
    
    /**
     * Request code 11113 must match the branch in onRequestPermissionsResult, which also calls
     * proceedAfterNetworkCheck on a grant. The network and force update checks run only after the
     * permission step.
     */
    public void onClickStationsBtn(final View view) {
    	PermissionCallback callback = new PermissionCallback() {
			
			@Override
			public void onGranted() {
				proceedAfterNetworkCheck();
			}
		};
    	
		PermissionHelper permissionHelper = new PermissionHelper(this, callback, 11113);
		permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /*
     * Click listener for the Tip Dalvidex button.
     */
    public void onClickTipPoliceBtn(final View view) {
    	//check if has Access to network
    	NetworkChecker netCheck = new NetworkChecker(getApplicationContext());
    	if(!netCheck.isOnline()) {
    		Toast.makeText(getApplicationContext(), R.string.general_error_network_info_txt, Toast.LENGTH_LONG).show();
    	}
    	
    	// Unlike the stations button, the force update check comes before the permission request,
    	// so a pending update skips asking for location.
    	if(NetworkChecker.forceUpdate) {
    		ForceUpdateDialog dialog = new ForceUpdateDialog(MainActivity.this);
    		dialog.showForceUpdateDialog();
    	} else {
    		PermissionCallback callback = new PermissionCallback() {
				
				@Override
				public void onGranted() {
					TipPoliceActivity.start(MainActivity.this, 0, null, null);
				}
			};
    		// Request code 11112 must match the first branch of onRequestPermissionsResult, which
    		// starts TipPoliceActivity with the same arguments as this callback.
    		PermissionHelper permissionHelper = new PermissionHelper(this, callback, 11112);
    		permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    	} 
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentframe_mainactivity);
        // The start screen runs without an action bar.
        getSupportActionBar().hide();
        
        // Show ForceUpdateDialog when flagged
        if(NetworkChecker.forceUpdate)
    	{
    		// Shown at creation as well as on button presses while the flag stays set.
    		ForceUpdateDialog dialog = new ForceUpdateDialog(MainActivity.this);
    		dialog.showForceUpdateDialog();
    	}
    	
    	//Check if EULA is accepted
    	EulaChecker checker = new EulaChecker(MainActivity.this, new Callback() {
			
			@Override
			public void onAction() {
				show112Info(null);
			}
		});
		// When the EULA is already accepted, showEula is not called, so the Callback that shows
		// the 112 info does not fire here.
		if(!checker.isEulaAccepted())
		{
			checker.showEula();
		}
		
        // After recreation the fragment manager restores the fragment tagged "start", so this
        // check stops a second StartPageFragment being added.
        if(getSupportFragmentManager().findFragmentByTag("start") == null)
        {
        	// Create a new Fragment to be placed in the activity layout
        	final Fragment fragment = new StartPageFragment();
        	getSupportFragmentManager().beginTransaction()
        		.addToBackStack(fragment.toString())
        		.add(fragment, "start")
        		.replace(R.id.contentframe_main_activity, fragment, "start")
        		.commit();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults) {
    	if (requestCode == 11112) {
    		
    		// An empty grantResults, such as from an interrupted request, is treated as a refusal
    		// and shows the error dialog.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			TipPoliceActivity.start(MainActivity.this, 0, null, null);
    		} else {
    			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(getString(R.string.location_permission_not_granted));
    			// commitAllowingStateLoss lets the dialog be added even if the result arrives
    			// after state was saved; such a dialog may be lost on restore.
    			getSupportFragmentManager()
    				.beginTransaction()
    				.add(dialog, errorDialogTag)
    				.commitAllowingStateLoss();
    		}
    	
    	} else if(requestCode == 11113) {
    		
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			// The 11113 grant continues the same way as the callback passed in
    			// onClickStationsBtn.
    			proceedAfterNetworkCheck();
    		} else {
    			ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(getString(R.string.location_permission_not_granted));
    			getSupportFragmentManager()
    				.beginTransaction()
    				.add(dialog, errorDialogTag)
    				.commitAllowingStateLoss();
    		}
    	}
    }
    
    public void show112Info(@SuppressWarnings("unused") final View unused) {
    	
		LinearLayout l112Container = findViewById(R.id.startpage_112_container);

    	if(l112Container != null){
    		// Made visible before animating so the slide shows even if the layout starts with the
    		// container hidden.
    		l112Container.setVisibility(View.VISIBLE);
    		// Starts one own height above its place and drops in over 1500 ms with a bounce. This
    		// reverses hide112Info's upward slide.
    		TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0.0f);
    		anim.setDuration(1500);
    		anim.setFillAfter(true);
    		anim.setFillEnabled(true);
    		anim.setInterpolator(new BounceInterpolator());
    		l112Container.startAnimation(anim);
    	}
    }
}
