package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.fragments.DistrictSelectionFragment;
import dk.dalvidex.borgerapp.utils.AppPrefs;

public class DistrictSelectionActivity extends BaseActivity {
	
	private boolean tempChoice;
	private boolean showAllDistricts;

	
	/**
	 * start() always asks for all districts. The same extras are forwarded to the fragment as
	 * arguments in onCreate.
	 */
	public static void start(Context context, boolean isTempMode) {
		Intent intent = new Intent(context, DistrictSelectionActivity.class);
		intent.putExtra("ArgModeTempChoice", isTempMode);
		intent.putExtra("ArgModeShowAllDistricts", true);
		context.startActivity(intent);
		overrideSlideTransition((Activity) context);
	}
	
	@Override
	public void onBackPressed() {
		
		// Determine what to do when back is pressed
		// Leaving with no permanent district (-1) outside temp mode opens MainActivity with
		// CLEAR_TOP, which drops the activities above it, before this one finishes.
		if (tempChoice == false && AppPrefs.getKreds(this) == -1) {
			
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);			
		}
		
		// In temp mode the temporary district is never left at -1 once this screen closes.
		if (tempChoice && AppPrefs.getKredsTmp(this) == -1) {
			
			// No temporary district chosen: fall back to district 0
			AppPrefs.setKredsTmp(this, 0);
		}
		
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	final Intent i = getIntent();
    	tempChoice = i.getBooleanExtra("ArgModeTempChoice", false);
    	// The defaults match what start() sends: temp mode off, all districts shown.
    	showAllDistricts = i.getBooleanExtra("ArgModeShowAllDistricts", true);
    	
		setStyledTitle(R.string.title_district_selection_txt);
		
        setContentView(R.layout.contentframe_districtselection);
        
        // After recreation the fragment manager restores the fragment with its arguments, so a
        // new one is only added on the first creation.
        if (savedInstanceState == null) {
            // Create a new Fragment to be placed in the activity layout
            Fragment contentFragment = new DistrictSelectionFragment();
            
            // Creating the argument arguments to the Fragment
            final Bundle fragmentArgs = new Bundle();
            fragmentArgs.putBoolean("ArgModeTempChoice", tempChoice);
            fragmentArgs.putBoolean("ArgModeShowAllDistricts", showAllDistricts);
            // Setting arguments on the Fragment
            contentFragment.setArguments(fragmentArgs);
            
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentframe_districtselection, contentFragment);
            transaction.addToBackStack(null);
            transaction.commit(); 
        }
    }
	    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Respond to the action bar's Up/Home button
        	case android.R.id.home:
        		// Up/Home takes the same path as back, so the district fallbacks above apply to it
        		// too.
        		onBackPressed();
        		return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
