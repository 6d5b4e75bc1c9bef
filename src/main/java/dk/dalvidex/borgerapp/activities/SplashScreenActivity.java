package dk.dalvidex.borgerapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import dk.dalvidex.borgerapp.utils.BitmapUtils;

import java.io.File;

/**
 * Splash screen class used to display logo/splash image while setting up the environment.
 */
public class SplashScreenActivity extends Activity {

	private static final String TAG = SplashScreenActivity.class.getCanonicalName();

	Bitmap logoBitmap;

	// Splashscreen delay in milliseconds
	private static int splashDelayMs = 1000; 
	private final Handler handler = new Handler();

	
	/*
	 * Deletes the file; for a directory the entries ending in ".lock" are deleted first.
	 */
	private static boolean deleteRecursively(File file) {
		if (file != null && file.isDirectory()) {
			String[] children = file.list();
			for (int i=0; i < children.length; i++) {
				// A name without a dot is compared whole, so "lock" matches and "a.lock.bak" does
				// not.
				String[] parts = children[i].split("\\.");
				
				if(parts[parts.length-1].equals("lock")) {
					boolean success = deleteRecursively(new File(file, children[i]));
					if(!success) {
						return false;
					}
				}
			}
		}
		return file.delete();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		ImageView imgLogo = findViewById(R.id.imgLogo);
		// Decoded sampled to the screen size. RGB_565 takes 2 bytes per pixel instead of 4.
		logoBitmap = BitmapUtils.decodeSampledResource(getResources(), R.drawable.splash, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);

		imgLogo.setImageBitmap(logoBitmap);

		NetworkChecker checker = new NetworkChecker(this);
		checker.checkServerAvailability();

		// After splashDelayMs the main screen starts and the splash finishes, so back never
		// returns here. Nothing waits for the server check.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Starting main app activity
				Intent i = new Intent(SplashScreenActivity.this, MainActivity.class);
				startActivity(i);
				finish();
			}
		}, splashDelayMs);

		// Runs after the delayed start is scheduled, and its result is ignored.
		deleteRecursively(getCacheDir());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// logoBitmap is set in onCreate, and recycling frees its pixels once the screen is gone.
		logoBitmap.recycle();
		// Left (back) or turned within the delay, this screen must not still open the main screen.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
