/*
 * Drives the tip form from the start page through validation, photo choice, district lookup and
 * sending, and checks what reached server's tips and photos lists. startPage grants location and
 * accepts the terms. openTip or vehicleTip then opens the form from the intent the start page
 * recorded, and placeDevice feeds it a GPS fix. pickPhoto and the camera test hand an image back
 * as an activity result; the Gallery provider and installApp make a picker and a camera app
 * resolvable. Gallery's static fields are set by the test and read by the provider instance the
 * framework creates.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dalvidex.borgerapp.activities.DistrictSelectionActivity;
import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;
import dk.dalvidex.borgerapp.api.TipStorage;
import dk.dalvidex.borgerapp.dialogs.TipPoliceSendDialog;
import server.ApiServer;

/**
 * Tipping the police, from the start page's tip button, against the server stand-in. Legacy
 * graphics (real JPEG files through the JDK's ImageIO): the native graphics runtime has no Linux Arm build.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TipTest extends AppTest {
	/**
	 * Aarhus is where the send tests place the device; Aalborg is used only to move it into
	 * another district.
	 */
	static final double AARHUS_LAT = 56.16, AARHUS_LON = 10.2; // district 02
	static final double AALBORG_LAT = 57.05, AALBORG_LON = 9.92; // district 01

	/** The gallery app's provider: the picked image's file path and contents. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because the provider instance is created by Robolectric, not by the test;
		 * pickPhoto sets this before the form queries it.
		 */
		static File image;
		/** Set for a provider that keeps no file path: it offers only the image's name. */
		static boolean pathless;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One column and one row: the file path under DATA, or only the display name when
			// pathless. In the pathless case the image can only be read through openFile.
			MatrixCursor cursor = new MatrixCursor(new String[] {pathless ? OpenableColumns.DISPLAY_NAME : MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {pathless ? image.getName() : image.getAbsolutePath()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same file read-only; the id in the URI is ignored.
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs every task waiting on the main looper, so posted UI work is done before the next
		// check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's position fix, as the GPS reports it. */
	static void placeDevice(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix carries the current time, so it looks as fresh as a real one.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Idles so the location listeners have run before this returns.
		idle();
	}

	/**
	 * A fix for the location requests still waiting, so none of them times out (after 20 s) into a
	 * later test.
	 */
	@After
	public void lastFix() {
		placeDevice(AARHUS_LAT, AARHUS_LON);
	}

	/** The start page (terms accepted), with location permission granted. */
	static MainActivity startPage() {
		// Granted before the activity is built, so its first location check already passes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		Dialog terms = ShadowDialog.getLatestDialog();
		// Accepts the terms only when their dialog is showing; otherwise the start page is
		// returned as it is.
		if (terms != null && terms.isShowing()) {
			((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}
		return main;
	}

	static ActivityController<TipPoliceActivity> open(Activity from) {
		// Builds the tip form from the next intent from recorded as started, and runs it through
		// setup.
		return Robolectric.buildActivity(TipPoliceActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** The start page's tip button. */
	static ActivityController<TipPoliceActivity> openTip() {
		MainActivity main = startPage();
		main.findViewById(R.id.btn_frontpage_tippolice).performClick();
		return open(main);
	}

	static String text(int resId) {
		// Resource strings may hold HTML markup; fromHtml turns them into the plain text that
		// dialogs and field errors show.
		return Html.fromHtml(app().getString(resId)).toString();
	}

	/** Waits for the showing alert that says the given text. */
	static AlertDialog dialogSaying(int resId) {
		String text = text(resId);
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Polls until the latest dialog is a showing AlertDialog whose message equals the
			// text; a dialog without a message is passed over, not treated as a failure.
			return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
					&& text.equals(shadowOf((AlertDialog) d).getMessage().toString());
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String error(Activity activity, int id) {
		// String.valueOf turns a field with no error into "null", which formChecks relies on.
		return String.valueOf(((EditText) activity.findViewById(id)).getError());
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void fillContact(Activity tip) {
		type(tip, R.id.tippolice_et_name, "Jens Hansen");
		type(tip, R.id.tippolice_et_email, "jens@example.dk");
		type(tip, R.id.tippolice_et_phonenumber, "12345678");
	}

	static void writeJpeg(File file, int width, int height) throws IOException {
		// Creates the parent folders, since the camera test writes into a pictures folder that may
		// not exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is blank; only its size and the JPEG format matter to the tests.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Tap the photo, choose "pick an image" and let the gallery hand back a width x height JPEG. */
	static void pickPhoto(TipPoliceActivity tip, int width, int height, String exifOrientation) throws IOException {
		Gallery.image = new File(app().getFilesDir(), "gallery.jpg");
		writeJpeg(Gallery.image, width, height);
		ExifInterface exif = new ExifInterface(Gallery.image.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation);
		// The orientation is written after compressing, because the tests read it back from the
		// file's EXIF data.
		exif.saveAttributes();
		// Registered under the authority "gallery", which the content URI handed back below uses.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// Makes an image picker resolvable, so the form has an app to start for "pick an image".
		installApp(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));

		tip.findViewById(R.id.btn_tippolice_camera).performClick();
		// Item 0 of the photo menu is "pick an image".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		IntentForResult pick = startedForResult(tip);
		// Returns RESULT_OK with a content URI, as a picker would.
		shadowOf(tip).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		// Idles so the image is read, stored and shown before this returns.
		idle();
	}

	/** The next activity started for a result (plain starts are skipped). */
	static IntentForResult startedForResult(Activity activity) {
		IntentForResult next;
		do {
			// Plain starts are recorded with request code -1 and skipped; when none remain the
			// result is null.
			next = shadowOf(activity).getNextStartedActivityForResult();
		} while (next != null && next.requestCode == -1);
		return next;
	}

	/** An app on the device that handles the intent. */
	static void installApp(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "other.app";
		info.activityInfo.name = "other.app.Main";
		// Registers a ResolveInfo, so package manager lookups for this intent find a handling app.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static File tipFile() {
		// The cache file TipStorage keeps the form in; tests check that it is gone after a send or
		// an exit.
		return new File(app().getCacheDir(), "tip.tdb");
	}

	static void send(Activity tip) {
		tip.findViewById(R.id.btn_tippolice_send).performClick();
	}

	/** Send, then the confirm dialog's send button. */
	static void sendAndConfirm(Activity tip) {
		send(tip);
		// Waits for the confirmation dialog, then presses its positive button.
		dialogSaying(R.string.tippolice_confirm_send_txt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void generalTipWithPhotoReachesServer() throws Exception {
		TipPoliceActivity tip = openTip().get();
		// The fix arrives after the form opened, which places the device in district 02.
		placeDevice(AARHUS_LAT, AARHUS_LON);
		// A 600x300 photo taken with the phone turned: EXIF says rotate 90 degrees.
		pickPhoto(tip, 600, 300, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// Kept upright as JPEG in tip.tdb, shown scaled down.
		byte[] stored = new TipStorage(tip).loadImageBytes();
		// The first two bytes are the JPEG start-of-image marker, FF D8.
		assertEquals(0xFFD8, ((stored[0] & 0xFF) << 8) | (stored[1] & 0xFF));
		// A 600 × 300 image turned by 90 degrees is stored upright, 300 wide and 600 high.
		assertEquals(600, BitmapFactory.decodeByteArray(stored, 0, stored.length).getHeight());
		Bitmap shown = ((BitmapDrawable) ((ImageView) tip.findViewById(R.id.btn_tippolice_camera)).getDrawable()).getBitmap();
		// The on-screen copy is scaled down to 150 wide.
		assertEquals(150, shown.getWidth());
		// The "add photo" hint is hidden once a photo is set.
		assertEquals(View.GONE, tip.findViewById(R.id.btn_tippolice_camera_tv).getVisibility());

		type(tip, R.id.tippolice_et, "En mistænkelig bil holder ved skolen");
		fillContact(tip);
		sendAndConfirm(tip);

		// The done dialog comes only once the tip and its photo have been sent, so waiting for it
		// waits for the upload.
		AlertDialog done = dialogSaying(R.string.tippolice_done_info_txt);
		ApiServer.StoredTip sent = server.tips.get(0);
		// "00" is the type of a general tip opened from the start page's button.
		assertEquals("00", sent.get("TipType"));
		// The district of the device's position, from the server.
		assertEquals("02", sent.get("KredsNr"));
		assertEquals("En mistænkelig bil holder ved skolen", sent.get("Besked"));
		assertEquals("jens@example.dk", sent.get("Email"));
		// Min.Latitude carries the device's latitude.
		assertEquals(AARHUS_LAT, sent.tip.getAsJsonObject("GPSKoordinater").getAsJsonObject("Min").get("Latitude").getAsDouble(), 0.001);
		assertEquals(1, server.photos.size());
		byte[] photo = Files.readAllBytes(server.photos.get(0).file.toPath());
		// The upload is the stored upright image, 300 wide, and not the on-screen copy.
		assertEquals(300, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());

		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the done dialog closes the form.
		assertTrue(tip.isFinishing());
		// tip.tdb may go only after the form has finished, so the test waits for it.
		waitFor(() -> !tipFile().exists());
	}

	@Test
	public void formChecks() throws Exception {
		TipPoliceActivity tip = openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		TextView counter = tip.findViewById(R.id.tippolice_textcount);
		// The counter counts down from 1024: three characters leave 1021.
		assertEquals("1024", counter.getText().toString());
		type(tip, R.id.tippolice_et, "abc");
		assertEquals("1021", counter.getText().toString());
		// The message is cleared again, so the empty send below fails on it too.
		type(tip, R.id.tippolice_et, "");

		// Nothing filled in: every field says what is missing, the name field gets the focus.
		send(tip);
		assertEquals(text(R.string.tippolice_error_name_txt), error(tip, R.id.tippolice_et_name));
		assertEquals(text(R.string.tippolice_error_phone_txt), error(tip, R.id.tippolice_et_phonenumber));
		assertEquals(text(R.string.tippolice_error_email_txt), error(tip, R.id.tippolice_et_email));
		assertEquals(text(R.string.tippolice_error_tip_txt), error(tip, R.id.tippolice_et));
		// Focus goes to the first field in error, the name.
		assertTrue(tip.findViewById(R.id.tippolice_et_name).hasFocus());

		// An e-mail address that is no address.
		fillContact(tip);
		// An address with nothing after the "@".
		type(tip, R.id.tippolice_et_email, "jens@");
		send(tip);
		assertEquals(text(R.string.tippolice_error_email_txt), error(tip, R.id.tippolice_et_email));
		// With only the e-mail wrong, focus moves to that field.
		assertTrue(tip.findViewById(R.id.tippolice_et_email).hasFocus());

		// A photo stands in for the message.
		type(tip, R.id.tippolice_et_email, "jens@example.dk");
		// A 40 × 30 photo with EXIF orientation 1, which needs no turning.
		pickPhoto(tip, 40, 30, "1");
		send(tip);
		dialogSaying(R.string.tippolice_confirm_send_txt);
		// No error was set on the empty message, so error gives "null".
		assertEquals("null", error(tip, R.id.tippolice_et));
	}

	/** The search's tip button after a vehicle was found. */
	static TipPoliceActivity vehicleTip(String data) {
		MainActivity main = startPage();
		// Records the start on the start page; open then builds the form from that intent.
		TipPoliceActivity.start(main, 2, "AB12345", data);
		TipPoliceActivity tip = open(main).get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		return tip;
	}

	@Test
	public void vehicleTipNeedsPlaceOnMap() {
		TipPoliceActivity tip = vehicleTip("Fabrikat=Volkswagen&Model=Golf&Årgang=2015&Registreringsnummer=null&Stelnummer=AB12345");
		// The values are joined by ", " in order, and the registration number, given as the text
		// "null", is left out.
		assertEquals("Volkswagen, Golf, 2015, AB12345",
				((EditText) tip.findViewById(R.id.tipPoliceSerialVehicle)).getText().toString());
		// The anonymous option is hidden for a vehicle tip.
		assertEquals(View.GONE, tip.findViewById(R.id.anonymousContainer).getVisibility());

		type(tip, R.id.tippolice_et, "Set ved havnen");
		fillContact(tip);
		send(tip);
		// A device fix is not enough for a vehicle tip: the location error appears, and OK closes
		// it.
		dialogSaying(R.string.tippolice_error_location_txt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Nothing is sent.
		assertTrue(server.tips.isEmpty());
	}

	@Test
	public void vehicleDataWithASpaceAndAnEmptyValue() {
		// A space is no URI query, so the pairs are split by hand; the empty colour counts as in the query parse.
		TipPoliceActivity tip = vehicleTip("Fabrikat=Land Rover&Model=Defender&Årgang=2010&Registreringsnummer=AB12345&Stelnummer=X1&Farve=");
		// The empty colour becomes an empty last entry, which leaves the text ending in ", ".
		assertEquals("Land Rover, Defender, 2010, AB12345, X1, ",
				((EditText) tip.findViewById(R.id.tipPoliceSerialVehicle)).getText().toString());
	}

	@Test
	public void anonymousTipLeavesOutContactAndPosition() {
		TipPoliceActivity tip = openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		// The switch is on for contact details: off means anonymous.
		((SwitchCompat) tip.findViewById(R.id.switchAnonymous)).setChecked(false);
		idle();
		// Turning the switch off hides the contact fields.
		assertEquals(View.GONE, tip.findViewById(R.id.anonymityContainer).getVisibility());

		type(tip, R.id.tippolice_et, "Anonymt tip");
		// A name typed before the switch went off is not sent.
		type(tip, R.id.tippolice_et_name, "Jens Hansen");
		sendAndConfirm(tip);
		dialogSaying(R.string.tippolice_done_info_txt);
		ApiServer.StoredTip sent = server.tips.get(0);
		assertEquals("true", sent.get("Anonym"));
		assertEquals("", sent.get("Navn"));
		// The district still comes from the device's position.
		assertEquals("02", sent.get("KredsNr"));
		// The coordinates are sent as 0.
		assertEquals(0, sent.tip.getAsJsonObject("GPSKoordinater").getAsJsonObject("Min").get("Latitude").getAsDouble(), 0);
	}

	@Test
	public void districtChosenByHandWithoutPosition() {
		ActivityController<TipPoliceActivity> controller = openTip();
		TipPoliceActivity tip = controller.get();
		// No fix from the device and no place on the map: the district is asked for.
		type(tip, R.id.tippolice_et, "Tip uden position");
		fillContact(tip);
		send(tip);
		// With no fix and no place on the map, the send opens the district chooser instead of the
		// confirmation.
		Intent choose = shadowOf(tip).getNextStartedActivity();
		assertEquals(DistrictSelectionActivity.class.getName(), choose.getComponent().getClassName());
		// The form is paused so it can be resumed later, as it would be after the chooser.
		controller.pause();
		DistrictSelectionActivity districts = Robolectric.buildActivity(DistrictSelectionActivity.class, choose).setup().get();
		districts.findViewById(R.id.buttonDistrict13).performClick();
		// Back closes the chooser and keeps the district picked.
		districts.onBackPressed();
		assertTrue(districts.isFinishing());
		// Resuming the form carries on with the send.
		controller.resume();

		// Back on the form the send goes on with the chosen district.
		dialogSaying(R.string.tippolice_confirm_send_txt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogSaying(R.string.tippolice_done_info_txt);
		// Button 13 gives district "13".
		assertEquals("13", server.tips.get(0).get("KredsNr"));
	}

	@Test
	public void failedSendKeepsFormAndDistrict() throws Exception {
		TipPoliceActivity tip = openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		pickPhoto(tip, 40, 30, "1");
		type(tip, R.id.tippolice_et, "Andet forsøg");
		fillContact(tip);
		// The server takes the tip but cannot store the photo.
		assertTrue(server.getStoreDir().delete());
		sendAndConfirm(tip);
		// The failed photo upload is reported with the general server error toast.
		waitFor(() -> text(R.string.general_error_server_txt).equals(ShadowToast.getTextOfLatestToast()));
		idle();
		// The tip itself is stored; the photo is not.
		assertEquals(1, server.tips.size());
		assertTrue(server.photos.isEmpty());
		assertFalse(tip.isFinishing());
		// The send button is enabled again, so the tip can be sent once more.
		assertTrue(tip.findViewById(R.id.btn_tippolice_send).isEnabled());
		assertEquals("Andet forsøg", ((EditText) tip.findViewById(R.id.tippolice_et)).getText().toString());

		// Sent again, the district found the first time is kept: the confirmation comes at once,
		// although the device has moved to another district.
		assertTrue(server.getStoreDir().mkdir());
		// Aalborg is in district 01, so a new lookup would change the district.
		placeDevice(AALBORG_LAT, AALBORG_LON);
		send(tip);
		// The confirmation shows at once, with no new district lookup.
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.tippolice_confirm_send_txt), shadowOf(again).getMessage().toString());
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogSaying(R.string.tippolice_done_info_txt);
		// The district is still "02" from the first try.
		assertEquals("02", server.tips.get(1).get("KredsNr"));
		// The retry sends the photo; the tip is stored a second time.
		assertEquals(1, server.photos.size());
	}

	@Test
	public void backWhileSendingCancels() throws IOException {
		TipPoliceActivity tip = openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		type(tip, R.id.tippolice_et, "Fortrudt");
		fillContact(tip);
		send(tip);
		AlertDialog confirm = dialogSaying(R.string.tippolice_confirm_send_txt);
		// From here the server takes the request but does not answer.
		server.stop();
		// Nothing accepts on port 8089, so the request waits in the backlog with no answer until
		// the socket closes.
		try (ServerSocket stalled = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress())) {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			FragmentManager fragments = tip.getSupportFragmentManager();
			// The sending dialog fragment appears once the confirmation is pressed.
			waitFor(() -> fragments.findFragmentByTag("dialog_sending") != null);
			TipPoliceSendDialog sending = (TipPoliceSendDialog) fragments.findFragmentByTag("dialog_sending");
			assertTrue(sending.progressDialog.isShowing());
			// A Dialog acts on back at key up, and only after it has seen the key down, so both
			// events are sent.
			sending.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			sending.progressDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle();
			assertFalse(sending.progressDialog.isShowing());
			// Back removes the sending fragment as well as its dialog.
			assertNull(fragments.findFragmentByTag("dialog_sending"));
			assertTrue(tip.findViewById(R.id.btn_tippolice_send).isEnabled());
			assertFalse(tip.isFinishing());
			// No toast appears, since cancelling is not reported as a failure.
			assertNull(ShadowToast.getLatestToast());
		}
	}

	@Test
	public void backAsksOnlyWhenThereIsInput() {
		TipPoliceActivity tip = openTip().get();
		// With nothing typed, back closes the form at once, without asking.
		tip.onBackPressed();
		assertTrue(tip.isFinishing());
		// An untouched form leaves no tip.tdb behind.
		assertFalse(tipFile().exists());

		tip = openTip().get();
		type(tip, R.id.tippolice_et, "Halvt skrevet");
		tip.onBackPressed();
		AlertDialog ask = dialogSaying(R.string.tippolice_dialog_confirm_exit_msg);
		// The negative button keeps the form open.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(tip.isFinishing());
		tip.onBackPressed();
		dialogSaying(R.string.tippolice_dialog_confirm_exit_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(tip.isFinishing());
		// Leaving after confirming removes tip.tdb.
		assertFalse(tipFile().exists());
	}

	@Test
	public void photoFromAGalleryThatGivesNoFilePath() throws Exception {
		TipPoliceActivity tip = openTip().get();
		// Set before the pick, so the query offers only the name; the finally resets it for later
		// tests even if the pick fails.
		Gallery.pathless = true;
		try {
			pickPhoto(tip, 40, 30, "1");
		} finally {
			Gallery.pathless = false;
		}
		// The image is still read in full, 40 wide, through openFile.
		assertEquals(40, new TipStorage(tip).decodeScaledImage(Bitmap.Config.ARGB_8888).getWidth());
		assertEquals(View.GONE, tip.findViewById(R.id.btn_tippolice_camera_tv).getVisibility());
	}

	@Test
	public void cameraPhotoAndRemoval() throws Exception {
		TipPoliceActivity tip = openTip().get();
		// Makes a camera app resolvable for the capture intent.
		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));

		// Without camera permission the photo is not taken.
		tip.findViewById(R.id.btn_tippolice_camera).performClick();
		// Item 1 of the photo menu takes a photo.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		startedForResult(tip); // the permission prompt
		String[] asked = shadowOf(tip).getLastRequestedPermission().requestedPermissions;
		// Answers with request code 11112 and both requested permissions denied.
		tip.onRequestPermissionsResult(11112, asked, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		dialogSaying(R.string.camera_permission_not_granted);
		// After the denial no capture is started.
		assertNull(startedForResult(tip));

		// With it the camera app writes the photo where it is told.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tip.findViewById(R.id.btn_tippolice_camera).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		IntentForResult camera = startedForResult(tip);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The last segment of the output URI is the file name in the app's external Pictures
		// folder that the form will read.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes an 80 × 60 JPEG there, as the camera app would.
		writeJpeg(new File(tip.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 80, 60);
		// The result data is null: with an output URI the picture comes only through the file.
		shadowOf(tip).receiveResult(camera.intent, Activity.RESULT_OK, null);
		idle();
		Bitmap stored = new TipStorage(tip).decodeScaledImage(Bitmap.Config.ARGB_8888);
		// No EXIF orientation is set, so the stored width stays 80.
		assertEquals(80, stored.getWidth());
		assertEquals(View.GONE, tip.findViewById(R.id.btn_tippolice_camera_tv).getVisibility());

		// The photo's menu now also removes it.
		tip.findViewById(R.id.btn_tippolice_camera).performClick();
		// The third item removes the photo.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		// Removing clears the stored image bytes.
		assertNull(new TipStorage(tip).loadImageBytes());
		// The "add photo" hint is shown again.
		assertEquals(View.VISIBLE, tip.findViewById(R.id.btn_tippolice_camera_tv).getVisibility());
	}
}
