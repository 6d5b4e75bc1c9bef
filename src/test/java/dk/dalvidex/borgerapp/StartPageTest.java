/*
 * Robolectric tests of the start page. Each test starts the app through LaunchTest.launch, passing
 * a step to run, and reads dialogs through LaunchTest.latestDialog. click() idles the main looper
 * after each tap, and opened() turns the next started intent into a comparable string. The tests
 * cover the normal buttons, the links and the 112 panel; a forced update served from a copied data
 * set; no network; and a refused location permission, where the result is fed to
 * onRequestPermissionsResult directly.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import dk.dalvidex.borgerapp.activities.BicycleActivity;
import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.PoliceStationActivity;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;
import dk.dalvidex.borgerapp.activities.TweetsHolderActivity;
import dk.dalvidex.borgerapp.network.NetworkChecker;
import server.ApiServer;

/** The start page's buttons, links and panels, offline and under a forced update. */
public class StartPageTest extends AppTest {
	/**
	 * These are the four buttons that open screens. The forced-update and offline tests click each
	 * one and expect it to be blocked.
	 */
	private static final int[] BUTTONS = {R.id.btn_frontpage_tippolice, R.id.btn_frontpage_bicycle,
			R.id.btn_frontpage_policestations, R.id.btn_frontpage_dr};

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Idling after the click runs the work the click posted, such as dialogs or started
	 * activities, before anything is asserted.
	 */
	private static void click(View view) {
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * It consumes the next started intent. It returns the class name for an explicit intent,
	 * otherwise the action and data, such as "android.intent.action.DIAL tel:114", and null when
	 * nothing was started.
	 */
	private static String opened(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
	}

	/**
	 * The permission is granted on the application, so the activity sees it the next time it
	 * checks.
	 */
	private static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void buttonsLinksAndPanelsWork() {
		MainActivity main = LaunchTest.launch(() -> { });
		// The positive button of the dialog shown after launch is clicked, so the page below it
		// can take taps.
		click(LaunchTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));

		// Tips asks for the location first; once the user allows it the tip form opens.
		click(main.findViewById(R.id.btn_frontpage_tippolice));
		ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, ask.requestedPermissions[0]);
		// Intents started before the answer are cleared, so opened() sees only what the permission
		// result starts.
		shadowOf(main).clearNextStartedActivities();
		grantLocation();
		main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(TipPoliceActivity.class.getName(), opened(main));
		click(main.findViewById(R.id.btn_frontpage_bicycle));
		assertEquals(BicycleActivity.class.getName(), opened(main));
		click(main.findViewById(R.id.btn_frontpage_policestations));
		assertEquals(PoliceStationActivity.class.getName(), opened(main));
		click(main.findViewById(R.id.btn_frontpage_dr));
		assertEquals(TweetsHolderActivity.class.getName(), opened(main));

		// The disclaimer's address is a link that opens.
		click(main.findViewById(R.id.btn_frontpage_disclaimer));
		TextView message = LaunchTest.latestDialog().findViewById(android.R.id.message);
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals("https://www.example.dk/vilkaar", links[0].getURL());
		links[0].onClick(message);
		assertEquals(Intent.ACTION_VIEW + " https://www.example.dk/vilkaar", opened(main));

		click(main.findViewById(R.id.btn_frontpage_call_114));
		assertEquals(Intent.ACTION_DIAL + " tel:114", opened(main));

		// The 112 panel: its link opens the store page, its close slides it up out of sight.
		View panel = main.findViewById(R.id.startpage_112_container);
		// The panel's first touchable is its link and the second is its close.
		click(panel.getTouchables().get(0));
		assertEquals(Intent.ACTION_VIEW + " https://play.google.com/store/apps/details?id=dk.gst.emergencycall", opened(main));
		click(panel.getTouchables().get(1));
		// The slide animation is run to its end offline, the same way SearchTest reads the arrow's
		// end position.
		Animation slide = panel.getAnimation();
		slide.initialize(panel.getWidth(), panel.getHeight(), 0, 0);
		Transformation moved = new Transformation();
		slide.setStartTime(0);
		slide.getTransformation(slide.getDuration(), moved);
		float[] matrix = new float[9];
		moved.getMatrix().getValues(matrix);
		// A positive height keeps the next check from passing trivially, with 0 against 0.
		assertTrue(panel.getHeight() > 0);
		// Its final translation is minus its own height, so it ends exactly above its place.
		assertEquals(-panel.getHeight(), matrix[Matrix.MTRANS_Y], 0.5f);
	}

	@Test
	public void forceUpdateBlocksTheStartAndEveryButton() throws Exception {
		// The server on a data set whose lowest allowed version is above the app's.
		File data = temp.newFolder();
		for (File f : new File(ApiServer.DEFAULT_DATA_DIR).listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		}
		Files.write(new File(data, "settings.json").toPath(), "{\"LavesteVersion\": \"99.0\"}".getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = new ApiServer(8089, data).start();
		grantLocation();

		// The launch step waits until NetworkChecker.forceUpdate is set, so the settings answer
		// has arrived before anything is checked.
		MainActivity main = LaunchTest.launch(() -> waitFor(() -> NetworkChecker.forceUpdate));
		String update = main.getString(R.string.forceupdate_header_txt);
		assertEquals(update, shadowOf(LaunchTest.latestDialog()).getTitle().toString());
		for (int button : BUTTONS) {
			// After the reset, any dialog latestDialog returns must have come from this button's
			// click.
			ShadowDialog.reset();
			click(main.findViewById(button));
			assertNull(opened(main));
			assertEquals(update, shadowOf(LaunchTest.latestDialog()).getTitle().toString());
		}
		// Its only answer closes the app.
		click(LaunchTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(main.isFinishing());
	}

	@Test
	public void offlineTheStartPageWarnsAndButtonsToast() {
		// A null active network makes the app see itself as offline from the start.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		grantLocation();
		MainActivity main = LaunchTest.launch(() -> { });
		String offline = main.getString(R.string.general_error_network_info_txt);
		AlertDialog warning = LaunchTest.latestDialog();
		assertEquals(main.getString(R.string.general_error_network_txt), shadowOf(warning).getTitle().toString());
		assertEquals(offline, shadowOf(warning).getMessage().toString());
		for (int button : BUTTONS) {
			// The toast list is reset, so each button must raise its own offline toast.
			ShadowToast.reset();
			click(main.findViewById(button));
			assertEquals(offline, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void refusedLocationShowsTheErrorAndOpensNothing() {
		// Location is not granted here, so both buttons ask for it, and the test answers with a
		// refusal.
		MainActivity main = LaunchTest.launch(() -> { });
		for (int button : new int[] {R.id.btn_frontpage_tippolice, R.id.btn_frontpage_policestations}) {
			ShadowDialog.reset();
			click(main.findViewById(button));
			ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
			shadowOf(main).clearNextStartedActivities();
			main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
			// The looper is idled so the error dialog posted by the refusal exists before it is
			// read.
			ShadowLooper.idleMainLooper();
			assertNull(opened(main));
			assertEquals(main.getString(R.string.location_permission_not_granted), shadowOf(LaunchTest.latestDialog()).getMessage().toString());
		}
	}
}
