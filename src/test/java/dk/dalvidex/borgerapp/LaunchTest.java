/*
 * Tests the launch flow. launch builds the splash from a launcher intent, runs a callback while it
 * is up, advances the main looper by a second so the splash hands over, and builds the start page
 * from the intent it started. latestDialog reads the dialog the start page shows. The tests cover
 * the server's update check, accepting and declining the terms, a later launch and leaving during
 * the splash.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.SplashScreenActivity;
import dk.dalvidex.borgerapp.fragments.StartPageFragment;
import dk.dalvidex.borgerapp.network.NetworkChecker;

/** The launch through the splash and its server check, and the terms dialog on first run. */
public class LaunchTest extends AppTest {

	/** Launches the splash as the launcher does and lets it hand over to the start page. */
	static MainActivity launch(Runnable whileSplashShows) {
		// A launcher intent, so the splash sees a normal app start.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		assertNotNull(((ImageView) splash.findViewById(R.id.imgLogo)).getDrawable());
		// Runs before the second passes, so a test can wait for the server check here.
		whileSplashShows.run();
		// Advances simulated time by a second; the splash's delayed handover runs within it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void launchChecksTheServerAndOpensTheStartPage() {
		// A stale "must update" is overwritten by the server's answer for this version (allowed).
		NetworkChecker.forceUpdate = true;
		// Waits until the server's answer has reset the flag before the splash hands over.
		MainActivity main = launch(() -> waitFor(() -> !NetworkChecker.forceUpdate));
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("start") instanceof StartPageFragment);
		assertNotNull(main.findViewById(R.id.btn_frontpage_tippolice));

		// First run: the terms, not the force-update dialog; accepting keeps them for this version
		// and drops in the 112 panel.
		AlertDialog eula = latestDialog();
		assertTrue(eula.isShowing());
		assertEquals(main.getString(R.string.title_disclaimer_txt), shadowOf(eula).getTitle().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(eula.isShowing());
		// Accepting stores true under "eula_1".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("eula_1", false));
		View panel = main.findViewById(R.id.startpage_112_container);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// An attached animation shows the panel is being shown with a running animation.
		assertNotNull(panel.getAnimation());

		// A later launch asks no more and keeps the panel out of sight.
		ShadowDialog.reset();
		MainActivity again = launch(() -> { });
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.startpage_112_container).getVisibility());
	}

	@Test
	public void backDuringTheSplashOpensNothing() {
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		splash.get().onBackPressed();
		// Destroyed before the delayed handover runs; the second of idle time below then proves
		// the pending start was dropped.
		splash.pause().stop().destroy();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void declineClosesTheAppAndStoresNothing() {
		MainActivity main = launch(() -> { });
		AlertDialog eula = latestDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		// Read through the application's context because main is finishing; the default
		// preferences are the same file.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("eula_1", false));
	}
}
