/*
 * Robolectric tests of BicycleActivity's bicycle and vehicle search, reached through the start
 * page. The helpers chain together: open() builds the screen, search() types a number, sends it
 * and waits for the answer, rejected() checks the click-time length rules by toast with nothing
 * sent, and tip() follows a tip button into TipPoliceActivity. The screen starts in vehicle mode
 * with the registration radio checked. The bicycle selector switches the button text, the hint and
 * the field's length filter, and the frame radio switches the vehicle rules. Some tests stop the
 * shared server or put a bare HttpServer on its port to reach the error paths.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import dk.dalvidex.borgerapp.activities.BicycleActivity;
import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.TipPoliceActivity;

/**
 * The bicycle and vehicle search, opened from the start page's bicycle button, against
 * the server stand-in (stubs/server/data/bicycles.json and vehicles.json).
 */
public class SearchTest extends AppTest {

	/** Taps the start page's bicycle button and opens the search screen it starts. */
	private static Activity open() {
		// The screen is entered through the start page's button, so it receives the same intent a
		// user's tap gives it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_frontpage_bicycle).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BicycleActivity.class.getName(), next.getComponent().getClassName());
		Activity search = Robolectric.buildActivity(BicycleActivity.class, next).setup().get();
		waitFor(() -> true);
		return search;
	}

	/**
	 * These helpers read views by id on any activity, so the same calls work on the search screen
	 * and on the tip screen.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static EditText field(Activity a) {
		return a.findViewById(R.id.cykeldb_search_edittext);
	}

	/** Types the number, taps search and waits until the search button is back. */
	private static void search(Activity a, String number) {
		// A visible progress bar straight after the click proves a request went out. The search
		// button coming back marks the answer as handled, and the progress bar must be gone by
		// then.
		field(a).setText(number);
		a.findViewById(R.id.btn_kos_search).performClick();
		assertTrue("request sent", shown(a, R.id.progressSearch));
		waitFor(() -> shown(a, R.id.btn_kos_search));
		assertFalse(shown(a, R.id.progressSearch));
	}

	/** Taps search with what the field holds: the toast says why and nothing is sent. */
	private static void rejected(Activity a, String toast) {
		// The reset drops toasts from earlier steps, so only this click's toast can pass the
		// check.
		ShadowToast.reset();
		a.findViewById(R.id.btn_kos_search).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertFalse("request sent", shown(a, R.id.progressSearch));
		assertTrue(shown(a, R.id.btn_kos_search));
	}

	/** Opens the tip the tip button starts. */
	private static Activity tip(Activity a, int button) {
		// The intent is built without checking its class. The later view checks on the result tell
		// the bicycle tip form apart from the vehicle one.
		a.findViewById(button).performClick();
		Intent tip = shadowOf(a).getNextStartedActivity();
		return Robolectric.buildActivity(TipPoliceActivity.class, tip).setup().get();
	}

	@Test
	public void bicycleSearchFindsAWantedBicycleAndOpensTheTip() {
		Activity a = open();
		// Bicycle mode hides the registration and frame radios. They do not go at once, so the
		// test waits.
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		waitFor(() -> !shown(a, R.id.cykeldb_radiobuttons));
		assertEquals(a.getString(R.string.btn_search_bicycle), text(a, R.id.btn_kos_search));
		assertEquals(a.getString(R.string.bicycle_serial_hint), field(a).getHint().toString());

		search(a, "WBK123456");
		// The header is the searched number, a space, and the found text.
		assertEquals("WBK123456 " + a.getString(R.string.bicycle_found_header), text(a, R.id.cykeldb_result_bike_header));
		assertEquals(a.getString(R.string.bicycle_found_txt), text(a, R.id.cykeldb_result_bike_content));

		Activity tip = tip(a, R.id.btn_bicycle_tip_police);
		assertTrue(shown(tip, R.id.bicycleContainer));
		assertFalse(shown(tip, R.id.vehicleContainer));
		assertEquals("WBK123456", text(tip, R.id.tipPoliceSerial));
	}

	@Test
	public void vehicleSearchShowsAWantedVehicleAndOpensTheTip() {
		Activity a = open();
		assertEquals(R.id.cykeldb_radio_registration, ((RadioGroup) a.findViewById(R.id.cykeldb_radiobuttons)).getCheckedRadioButtonId());
		assertEquals(a.getString(R.string.btn_search_vehicle), text(a, R.id.btn_kos_search));
		assertEquals(a.getString(R.string.vehicle_serial_hint_reg), field(a).getHint().toString());

		// Lower-case "ab12345" comes back as "AB 12 345": upper case, grouped 2, 2 and 3.
		search(a, "ab12345");
		assertEquals("AB 12 345", text(a, R.id.vehicle_result_explaination_plate));
		assertEquals(a.getString(R.string.vehicle_found_header), text(a, R.id.vehicle_result_explaination_header));
		assertEquals(a.getString(R.string.vehicle_found_reg), text(a, R.id.vehicle_result_explaination_content));
		assertEquals("Volkswagen Golf", text(a, R.id.vehicle_result_brand_content));
		assertEquals("2015", text(a, R.id.vehicle_result_year_content));
		assertEquals("AB 12 345", text(a, R.id.vehicle_result_id_content));
		assertEquals("WVWZZZ1JZXW000001", text(a, R.id.vehicle_result_reg_content));
		assertTrue(shown(a, R.id.vehicle_result_color_container));
		assertEquals("Sølv", text(a, R.id.vehicle_result_color_content));

		Activity tip = tip(a, R.id.btn_vehicle_tip_police);
		assertTrue(shown(tip, R.id.vehicleContainer));
		assertFalse(shown(tip, R.id.bicycleContainer));
		// The tip joins brand, model, year, the plate without spaces, the frame number and the
		// colour, separated by ", ".
		assertEquals("Volkswagen, Golf, 2015, AB12345, WVWZZZ1JZXW000001, Sølv", text(tip, R.id.tipPoliceSerialVehicle));
	}

	/** Where the arrow's animation leaves it: {x, y} offset from its place in the layout. */
	private static float[] arrowEnd(View arrow) {
		// The animation is run offline to its last frame. It is set up with the arrow's size,
		// started at time 0 and sampled at its full duration, and the translation is read out of
		// the resulting matrix.
		Animation slide = arrow.getAnimation();
		slide.initialize(arrow.getWidth(), arrow.getHeight(), 0, 0);
		slide.setStartTime(0);
		Transformation end = new Transformation();
		slide.getTransformation(slide.getDuration(), end);
		float[] m = new float[9];
		end.getMatrix().getValues(m);
		return new float[] {m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
	}

	@Test
	public void theArrowStopsUnderTheChosenTypeAndASecondTapBouncesItInPlace() {
		Activity a = open();
		View arrow = a.findViewById(R.id.cykeldb_selector_arrow);
		// This is the x offset at which the arrow would sit centred in its parent.
		float centre = ((View) arrow.getParent()).getWidth() / 2f - arrow.getWidth() / 2f;
		float[] car = arrowEnd(arrow);
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		float[] bicycle = arrowEnd(arrow);
		// The check allows 1 px either way. For example, with centre 100 and car ending at 60,
		// bicycle must end near 140.
		assertEquals(centre - car[0], bicycle[0] - centre, 1); // as far right of the centre as car is left

		// A second tap on the chosen type ends where the arrow was (its top in its row is not 0).
		assertTrue(arrow.getTop() > 0);
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		assertArrayEquals(bicycle, arrowEnd(arrow), 0.1f);
		// The first tap moves the arrow back to car, and the second is the bounce that must end
		// where the first tap left it.
		a.findViewById(R.id.btn_bicycle_selector_car).performClick();
		a.findViewById(R.id.btn_bicycle_selector_car).performClick();
		assertArrayEquals(car, arrowEnd(arrow), 0.1f);
	}

	@Test
	public void turningTheScreenKeepsOneSearch() {
		// The screen is built without an intent. One fragment after recreate() shows the restore
		// does not add a second search.
		BicycleActivity search = Robolectric.buildActivity(BicycleActivity.class).setup().recreate().get();
		assertEquals(1, search.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void lengthRulesToastAndSendNothing() {
		Activity a = open();
		// Registration numbers must be 2 to 7 characters: "A" is too short and the 8-character
		// "AB123456" is too long.
		field(a).setText("A");
		rejected(a, "Søgning på nummerplader kræver mindst 2 karakterer.");
		field(a).setText("AB123456");
		rejected(a, "Søgning på nummerplader kan højest være 7 karakterer.");

		// The frame radio switches to frame-number rules, which need at least 5 characters, and to
		// the frame hint.
		a.findViewById(R.id.cykeldb_radio_frame).performClick();
		assertEquals(a.getString(R.string.vehicle_serial_hint_frame), field(a).getHint().toString());
		field(a).setText("WVWZ");
		rejected(a, "Søgning på stelnumre kræver mindst 5 karakterer.");

		// Bicycle mode: the field takes 20 characters, and an empty one is refused.
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		field(a).setText("");
		rejected(a, a.getString(R.string.empty_field));
		// The 21 typed characters are cut to 20 by the bicycle field's filter.
		field(a).setText("123456789012345678901");
		assertEquals("12345678901234567890", field(a).getText().toString());

		// Back in vehicle mode the 20 characters stay in the field (filter 17) and are too many
		// for a frame number.
		a.findViewById(R.id.btn_bicycle_selector_car).performClick();
		rejected(a, "Søgning på stelnumre kan højest være 17 karakterer.");

		// The bicycle check itself, for a number that gets past the field's filter.
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		// With the filters removed, all 21 characters reach the field, so the click handler's own
		// 20-character check is the one that refuses them.
		field(a).setFilters(new InputFilter[0]);
		field(a).setText("123456789012345678901");
		rejected(a, "Der kan højest søges på 20 karakterer for cykler.");
	}

	@Test
	public void bicycleNotFoundAndServerError() {
		Activity a = open();
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();

		// A bicycle that is not wanted gets the not-found texts and no tip button.
		search(a, "DK0000000");
		assertEquals("DK0000000 " + a.getString(R.string.bicycle_not_found_header), text(a, R.id.cykeldb_result_bike_header));
		assertEquals(a.getString(R.string.bicycle_not_found_txt), text(a, R.id.cykeldb_result_bike_content));
		assertFalse(shown(a, R.id.btn_bicycle_tip_police));

		// Only spaces: the server finds no frame number and answers with its error.
		search(a, " ");
		assertEquals("Stelnummer mangler", text(a, R.id.cykeldb_result_bike_header));
		assertFalse(shown(a, R.id.btn_bicycle_tip_police));
	}

	@Test
	public void bicycleAnswerWithoutItsStatusIsAServerError() throws Exception {
		Activity a = open();
		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		// In the stand-in's place, a server that answers every request with 200 and an empty object.
		server.stop();
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		empty.createContext("/", x -> {
			// The declared length of 2 matches the two bytes of "{}" written next.
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		empty.start();
		try {
			search(a, "WBK123456");
			// An answer without its status ends in the general server error toast, and the result
			// view stays hidden.
			assertEquals(a.getString(R.string.general_error_server_txt), ShadowToast.getTextOfLatestToast());
			assertFalse(shown(a, R.id.cykeldb_result_view));
		} finally {
			// The server is stopped in finally, so the port is freed even when an assertion fails.
			empty.stop(0);
		}
	}

	@Test
	public void vehicleByFrameNotWantedAndErrors() {
		Activity a = open();
		a.findViewById(R.id.cykeldb_radio_frame).performClick();
		// The lower-case frame number comes back in upper case as the plate line. Being wanted
		// here shows the tip button.
		search(a, "wvwzzz1jzxw000001");
		assertEquals("WVWZZZ1JZXW000001", text(a, R.id.vehicle_result_explaination_plate));
		assertEquals(a.getString(R.string.vehicle_found_frame), text(a, R.id.vehicle_result_explaination_content));
		assertTrue(shown(a, R.id.btn_vehicle_tip_police));

		// Wanted, with no colour: the colour row goes.
		search(a, "WF0XXXTTGX9000002");
		assertEquals("Ford Transit", text(a, R.id.vehicle_result_brand_content));
		assertFalse(shown(a, R.id.vehicle_result_color_container));

		a.findViewById(R.id.cykeldb_radio_registration).performClick();
		// A plate that is not wanted still shows the grouped plate, but hides the details and the
		// tip button.
		search(a, "CD67890");
		assertEquals(a.getString(R.string.vehicle_not_found_header), text(a, R.id.vehicle_result_explaination_header));
		assertEquals("CD 67 890", text(a, R.id.vehicle_result_explaination_plate));
		assertFalse(shown(a, R.id.vehicle_result_container));
		assertFalse(shown(a, R.id.btn_vehicle_tip_police));

		// Error 2 (not known) has its own text; the server's message is toasted.
		search(a, "XY99999");
		assertEquals(a.getString(R.string.vehicle_search_error_id2), text(a, R.id.vehicle_result_explaination_content));
		assertEquals("Der skete en fejl: Køretøjet er ikke kendt: XY99999", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(a, R.id.vehicle_result_explaination_header));
		assertFalse(shown(a, R.id.btn_vehicle_tip_police));

		// Any other error shows the server's message.
		search(a, "  ");
		assertEquals("Registreringsnummer eller stelnummer mangler", text(a, R.id.vehicle_result_explaination_content));
	}

	@Test
	public void serverUnreachableGivesTheRequestsErrorText() {
		Activity a = open();
		// The server stops only after the screen has opened, so the failure comes from the search
		// requests themselves.
		server.stop();
		String error = a.getString(R.string.general_error_server_txt);

		search(a, "AB12345");
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFalse(shown(a, R.id.cykeldb_result_view));

		a.findViewById(R.id.btn_bicycle_selector_bicycle).performClick();
		// The reset clears the vehicle search's toast, so the bicycle search must raise its own.
		ShadowToast.reset();
		search(a, "WBK123456");
		assertEquals(error, ShadowToast.getTextOfLatestToast());
		assertFalse(shown(a, R.id.btn_bicycle_tip_police));
	}
}
