/*
 * Tests picking the tip's place on the map under Robolectric. DeviceGeocoder replaces every
 * Geocoder through static fields: a test sets the address it answers with, and can hold a lookup
 * with the busy latch to observe the waiting state. openMap taps a view on the tip form, checks
 * the map screen was started for 660 and waits until OK is enabled, i.e. the address lookup has
 * finished; pick pans the map and confirms; returnTo hands the map screen's result back to the
 * form. The tests then check the form's fields and visibility and the tip the server stored.
 */
package dk.dalvidex.borgerapp;

import static dk.dalvidex.borgerapp.TipTest.AALBORG_LAT;
import static dk.dalvidex.borgerapp.TipTest.AALBORG_LON;
import static dk.dalvidex.borgerapp.TipTest.AARHUS_LAT;
import static dk.dalvidex.borgerapp.TipTest.AARHUS_LON;
import static dk.dalvidex.borgerapp.TipTest.dialogSaying;
import static dk.dalvidex.borgerapp.TipTest.idle;
import static dk.dalvidex.borgerapp.TipTest.placeDevice;
import static dk.dalvidex.borgerapp.TipTest.startedForResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import dk.dalvidex.borgerapp.activities.MapActivity;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;
import dk.dalvidex.borgerapp.location.MapController;
import server.ApiServer;

/** Picking the tip's place on the map, from the tip form's location button. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = MapPickTest.DeviceGeocoder.class)
public class MapPickTest extends AppTest {
	/**
	 * The device's geocoder service, answering the address set in {@link #answer} (ShadowGeocoder
	 * keeps its answer per instance, and MapActivity makes its own for each lookup).
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Volatile because the test thread writes these fields and the app's lookup thread reads
		 * them. A null answer makes getFromLocation return null.
		 */
		static volatile List<Address> answer;
		/**
		 * The coordinates of the latest lookup, set only after the latch opens.
		 */
		static volatile LatLng asked;
		/**
		 * Holds lookups until counted down; a count of 0 lets them answer at once.
		 */
		static volatile CountDownLatch busy;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available, so the app goes ahead with lookups.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws InterruptedException {
			// Blocks the lookup thread, not the main looper, so the test can still see the screen
			// waiting.
			busy.await();
			asked = new LatLng(latitude, longitude);
			// Trims the answer to maxResults; a null answer stays null.
			return answer == null ? null : answer.subList(0, Math.min(maxResults, answer.size()));
		}
	}

	static void answer(String street, String zipAndCity, String zip) {
		// The three address lines are shown one per line, each followed by a newline, as the
		// address text asserted below shows.
		Address address = new Address(new Locale("da", "DK"));
		address.setAddressLine(0, street);
		address.setAddressLine(1, zipAndCity);
		address.setAddressLine(2, "Danmark");
		address.setPostalCode(zip);
		DeviceGeocoder.answer = Collections.singletonList(address);
	}

	@Before
	public void geocoderAnswers() {
		answer("Banegårdspladsen 1", "8000 Aarhus", "8000");
		// A latch of 0, so a lookup never waits unless a test puts in a latch with a count.
		DeviceGeocoder.busy = new CountDownLatch(0);
	}

	/** See TipTest.lastFix. */
	@After
	public void lastFix() {
		placeDevice(AARHUS_LAT, AARHUS_LON);
	}

	/** A tap on the form's location button, map or marker; the map screen opens for request 660 and settles. */
	static MapActivity openMap(TipPoliceActivity tip, View tapped) {
		tapped.performClick();
		// Request code 660 is the map screen's; OK is enabled only once the first address lookup
		// has answered.
		IntentForResult request = startedForResult(tip);
		assertEquals(660, request.requestCode);
		MapActivity map = Robolectric.buildActivity(MapActivity.class, request.intent).setup().get();
		waitFor(() -> map.findViewById(R.id.tippolice_btn_map_popup_ok).isEnabled());
		return map;
	}

	/** The map screen's answer reaches the form. */
	static void returnTo(TipPoliceActivity tip, MapActivity map) {
		assertTrue(map.isFinishing());
		// Delivers the map screen's result code and intent to the form, as the framework would.
		shadowOf(tip).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		idle();
	}

	/** Pans the map to the spot and chooses it. */
	static void pick(TipPoliceActivity tip, double lat, double lon) {
		MapActivity map = openMap(tip, tip.findViewById(R.id.btn_tippolice_loadmap));
		// Moves the map held by the MapController singleton, which starts an address lookup for
		// the new centre.
		MapController.getInstance().map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
		idle();
		// The new centre's lookup disables OK again, so the test waits a second time.
		waitFor(() -> map.findViewById(R.id.tippolice_btn_map_popup_ok).isEnabled());
		map.findViewById(R.id.tippolice_btn_map_popup_ok).performClick();
		returnTo(tip, map);
	}

	/** The form's small map, shown once a place is chosen. */
	static ViewGroup formMap(TipPoliceActivity tip) {
		return (ViewGroup) tip.getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mapPick() {
		TipPoliceActivity tip = TipTest.openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		MapActivity map = openMap(tip, tip.findViewById(R.id.btn_tippolice_loadmap));
		// The map opens on the device's position and shows its address.
		TextView address = map.findViewById(R.id.addressInfo);
		assertEquals("Banegårdspladsen 1\n8000 Aarhus\nDanmark\n", address.getText().toString());

		// Panning asks for the address of the new centre; OK waits for it.
		answer("Vesterbro 1", "9000 Aalborg", "9000");
		// A count of one holds the next lookup, so OK stays disabled with the waiting text until
		// the count-down below.
		DeviceGeocoder.busy = new CountDownLatch(1);
		MapController.getInstance().map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(AALBORG_LAT, AALBORG_LON)));
		idle();
		Button ok = map.findViewById(R.id.tippolice_btn_map_popup_ok);
		assertFalse(ok.isEnabled());
		assertEquals(map.getString(R.string.tippolice_map_choose_button_wait), ok.getText().toString());
		DeviceGeocoder.busy.countDown();
		waitFor(ok::isEnabled);
		// Proves the lookup was made for the panned-to centre, not for the device's position.
		assertEquals(AALBORG_LAT, DeviceGeocoder.asked.latitude, 1e-9);
		assertEquals("Vesterbro 1\n9000 Aalborg\nDanmark\n", address.getText().toString());

		ok.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals(String.valueOf(AALBORG_LAT), shadowOf(map).getResultIntent().getStringExtra("markerLat"));
		// The result carries both the marker's and the device's position, as strings.
		assertEquals(String.valueOf(AARHUS_LAT), shadowOf(map).getResultIntent().getStringExtra("currentLat"));
		returnTo(tip, map);

		// The form shows the map with the marker and the address.
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tippolice_map_map_layout).getVisibility());
		assertEquals(View.GONE, tip.findViewById(R.id.tippolice_map_nomap_layout).getVisibility());
		assertEquals(AALBORG_LAT, TipPoliceActivity.map.getCameraPosition().target.latitude, 1e-9);
		// One child on the form's map; the clear step below taps it as the marker.
		assertEquals(1, formMap(tip).getChildCount());
		assertEquals("Vesterbro 1", field(tip, R.id.tipPoliceAddress1));
		assertEquals("9000", field(tip, R.id.tipPoliceZipcode));
		// The city is split off from the "9000 Aalborg" line.
		assertEquals("Aalborg", field(tip, R.id.tipPoliceCity));
	}

	@Test
	public void geocoderWithoutABackendAnswersNull() {
		TipPoliceActivity tip = TipTest.openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		DeviceGeocoder.answer = null;
		MapActivity map = openMap(tip, tip.findViewById(R.id.btn_tippolice_loadmap));
		// A null answer leaves the address empty instead of failing.
		assertEquals("", ((TextView) map.findViewById(R.id.addressInfo)).getText().toString());
	}

	@Test
	public void turnedBeforeTheMapIsReady() {
		TipPoliceActivity tip = TipTest.openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		pick(tip, AALBORG_LAT, AALBORG_LON);
		formMap(tip).performClick();
		// Turned while the map still loads: the new screen opens on the marker, not at 0,0.
		MapActivity map = Robolectric.buildActivity(MapActivity.class, startedForResult(tip).intent).create().start().resume().recreate().get();
		waitFor(() -> map.findViewById(R.id.tippolice_btn_map_popup_ok).isEnabled());
		assertEquals(AALBORG_LAT, DeviceGeocoder.asked.latitude, 1e-9);
	}

	@Test
	public void bicycleTipSendsPlaceFrameAndKind() {
		Activity main = TipTest.startPage();
		// The search's tip button after a wanted bicycle was found.
		TipPoliceActivity.start(main, 1, "WBK123456", "");
		TipPoliceActivity tip = TipTest.open(main).get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		assertEquals("WBK123456", field(tip, R.id.tipPoliceSerial));
		((Spinner) tip.findViewById(R.id.spinnerTipPoliceKind)).setSelection(1);
		answer("Vesterbro 1", "9000 Aalborg", "9000");
		pick(tip, AALBORG_LAT, AALBORG_LON);

		TipTest.type(tip, R.id.tippolice_et, "Cyklen står her");
		TipTest.fillContact(tip);
		TipTest.sendAndConfirm(tip);
		dialogSaying(R.string.tippolice_done_bicycle_info_txt);
		ApiServer.StoredTip sent = server.tips.get(0);
		assertEquals("02", sent.get("TipType"));
		// The marker's district, not the device's.
		assertEquals("01", sent.get("KredsNr"));
		assertEquals("Stelnummer=WBK123456&Type=" + tip.getString(R.string.tippolice_bicycle_kind_female_sel), sent.get("Data"));
		assertEquals("Vesterbro 1", sent.get("Adresse1"));
		assertEquals("9000", sent.get("Postnr"));
		assertEquals("Aalborg", sent.get("By"));
		// Compared within 0.001, so small rounding on the way to the server does not fail the
		// test.
		assertEquals(AALBORG_LAT, sent.tip.getAsJsonObject("GPSKoordinater").getAsJsonObject("Hvor").get("Latitude").getAsDouble(), 0.001);
	}

	@Test
	public void backKeepsAndClearRemovesThePlace() {
		TipPoliceActivity tip = TipTest.openTip().get();
		placeDevice(AARHUS_LAT, AARHUS_LON);
		pick(tip, AALBORG_LAT, AALBORG_LON);

		// Back from the map (opened by a tap on the form's map): 661, the place stays.
		MapActivity map = openMap(tip, formMap(tip));
		map.onBackPressed();
		// 661 is the result of back, which keeps the place.
		assertEquals(661, shadowOf(map).getResultCode());
		returnTo(tip, map);
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tipPoliceAddress1).getVisibility());
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tippolice_map_map_layout).getVisibility());

		// Clear (opened by a tap on the marker): 662, the place and its address are gone.
		map = openMap(tip, formMap(tip).getChildAt(0));
		Button clear = map.findViewById(R.id.tippolice_btn_map_popup_clear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		// 662 is the result of clear, which removes the place.
		assertEquals(662, shadowOf(map).getResultCode());
		returnTo(tip, map);
		assertEquals(View.GONE, tip.findViewById(R.id.tipPoliceAddress1).getVisibility());
		assertEquals(View.GONE, tip.findViewById(R.id.tipPoliceCity).getVisibility());
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tippolice_map_nomap_layout).getVisibility());

		// The tip now goes without a place, to the device's district.
		TipTest.type(tip, R.id.tippolice_et, "Uden sted");
		TipTest.fillContact(tip);
		TipTest.sendAndConfirm(tip);
		dialogSaying(R.string.tippolice_done_info_txt);
		assertEquals("02", server.tips.get(0).get("KredsNr"));
		// Without a place the tip is sent with latitude 0.
		assertEquals(0, server.tips.get(0).tip.getAsJsonObject("GPSKoordinater").getAsJsonObject("Hvor").get("Latitude").getAsDouble(), 0);
	}
}
