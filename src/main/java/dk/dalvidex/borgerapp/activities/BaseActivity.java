/*
 * Shared base for the app's screens. It inflates the options menu named by menuResId, sends the
 * action bar's up button to the back handling, and plays a slide-back animation whenever the
 * screen finishes. It also offers helpers for the forward slide and for a styled, up-enabled
 * title. Subclasses set menuResId in onCreate, before the menu is built.
 */
package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.utils.CustomTypefaceSpan;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Menu id to inflate.
	 */
	int menuResId = R.menu.menu_empty;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish so the closing screen leaves with the left-to-right slide, the
		// reverse of overrideSlideTransition.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(menuResId, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home: {
				// The up arrow behaves like the back key, so it also ends in finish and its slide
				// animation.
				onBackPressed();
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * Callers use this right after startActivity so the new screen enters with the right-to-left
	 * slide.
	 */
	protected static void overrideSlideTransition(Activity activity) {
		activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
	}
	
	protected final void setStyledTitle(int titleResId) {
		SpannableString title = new SpannableString(getString(titleResId));
		// The span covers the whole title, from index 0 to its length.
		title.setSpan(new CustomTypefaceSpan(this, "fonts/dalvidex.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(title);
	}
}
