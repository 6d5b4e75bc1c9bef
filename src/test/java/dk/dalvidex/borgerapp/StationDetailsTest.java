/*
 * Opens the station details screen for two stations and checks what it shows and which intents its
 * buttons start. Before each test the shared station cache is synced, so the store holds every
 * station. open then looks up the row id of the station nearest a position and starts the screen
 * with it. The department list is an ExpandableListView whose flat child positions shift as groups
 * open and close, so tap and the reads that follow it use flat positions. Each click is checked
 * through the next intent the activity recorded as started.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dk.dalvidex.borgerapp.activities.PoliceStationDetailedActivity;
import dk.dalvidex.borgerapp.location.StationCache;

/** Station details, for a station with departments and for one without. */
public class StationDetailsTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fetchStations() {
		// Stops any sync the singleton cache may still be running from an earlier test, so two
		// syncs never fill the store at once.
		StationCache.getInstance(app).cancelFetchAllPoliceStations();
		// Blocks until the whole store is fetched, so every test starts with all four stations.
		StationsTest.StationCacheSync.run(app);
	}

	@Test
	public void detailsOfAStationWithDepartments() {
		// These are Nordhavn's own coordinates, so the nearest lookup picks its row.
		Activity details = open(57.0488, 9.9217);
		assertEquals(Arrays.asList("Nordhavn Politistation", "Havnegade 12", "9000 Nordhavn"), texts(details,
				R.id.police_stations_detailed_header, R.id.police_station_detailed_streetname, R.id.police_station_detailed_zip));

		ViewGroup phones = details.findViewById(R.id.police_stations_detailed_numberButtons);
		// The number buttons keep the station's order: its own number first, then the short
		// number.
		assertEquals(Arrays.asList("9810 1100", "114"), Arrays.asList(text(phones.getChildAt(0), R.id.phoneNumber),
				text(phones.getChildAt(1), R.id.phoneNumber)));
		// Only the second row's call button is clicked, so the tel URI must carry that row's
		// number and not the first.
		assertEquals("tel:114", clicked(details, phones.getChildAt(1).findViewById(R.id.buttonPhonecall)).getDataString());
		assertEquals("nordhavn@politi.example", text(details, R.id.textViewEmail));
		assertEquals("mailto:nordhavn@politi.example", clicked(details, details.findViewById(R.id.buttonEmail)).getDataString());
		// At station level the fax line and each service end with a newline, the last one
		// included.
		assertEquals(Arrays.asList("Fax: 9810 1199\n", "Anmeldelser\nHittegods\nPas og kørekort\n"),
				texts(details, R.id.police_station_detailed_phonenumber, R.id.police_station_detailed_services));
		assertEquals(Arrays.asList("Man-Søn\n", "Døgnåbent\n", "Man-Søn\n", "Døgnåbent\n"), texts(details,
				R.id.police_station_detailed_openingdays_personal, R.id.police_station_detailed_openinghours_personal,
				R.id.police_station_detailed_openingdays_phone, R.id.police_station_detailed_openinghours_phone));
		// The station has no closing dates, so their title is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.police_station_detailed_closinghours_title).getVisibility());

		ExpandableListView departments = details.findViewById(R.id.police_station_lvExp_subarea);
		assertEquals(View.VISIBLE, departments.getVisibility());
		assertEquals(Arrays.asList("Efterforskning", "Færdselsafdelingen"),
				Arrays.asList(text(departments.getChildAt(0), R.id.lblListHeader), text(departments.getChildAt(1), R.id.lblListHeader)));
		// Expanding group 0 puts its detail view at flat position 1, which is why the next read
		// uses getChildAt(1) and not the header at 0.
		tap(departments, 0);
		// Inside a department the closing dates are joined by a comma and space, and the services
		// by newlines with no trailing one, unlike the station-level lists.
		assertEquals(Arrays.asList("Efterforskning af indbrud, tyveri og vold.", "Telefon: 9810 1120",
				"E-mail: efterforskning.nordhavn@politi.example", "Man-Fre\n", "08:00-15:00\n", "Man-Fre\n", "08:00-16:00\n",
				"2025-12-24, 2025-12-31", "Vidneafhøring\nAnmeldelser"), texts(departments.getChildAt(1),
				R.id.police_station_subarea_description, R.id.police_station_subarea_phonenumber, R.id.police_station_subarea_email,
				R.id.police_station_subarea_openingdays_personal, R.id.police_station_subarea_openinghours_personal,
				R.id.police_station_subarea_openingdays_phone, R.id.police_station_subarea_openinghours_phone,
				R.id.police_station_subarea_closinghours, R.id.police_station_subarea_services));

		tap(departments, 2); // the second group: only one is open at a time
		assertFalse(departments.isGroupExpanded(0));
		assertTrue(departments.isGroupExpanded(1));
		// With group 0 collapsed the flat order is header 0, header 1, then group 1's detail, so
		// the detail sits at position 2.
		View second = departments.getChildAt(2);
		// A department with several numbers shows them joined by a slash on one line.
		assertEquals(Arrays.asList("Telefon: 9810 1130/9810 1131", "Man-Tor\n", "09:00-15:00\n"), texts(second,
				R.id.police_station_subarea_phonenumber, R.id.police_station_subarea_openingdays_phone,
				R.id.police_station_subarea_openinghours_phone));
		// This department has phone hours only, so its personal-hours block is hidden.
		assertEquals(View.GONE, second.findViewById(R.id.police_station_subarea_openinghours_type_personal).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.police_station_subarea_closinghours_title).getVisibility());

		Intent declaration = clicked(details, details.findViewById(R.id.police_station_declaration_container));
		assertEquals(Intent.ACTION_VIEW, declaration.getAction());
		// Only the end of the link is checked, so any host passes.
		assertTrue(declaration.getDataString().endsWith("/Servicedeklarationer"));
	}

	@Test
	public void detailsOfAStationWithoutDepartments() {
		Activity details = open(56.4103, 10.8811); // no departments, e-mail, fax, phone hours or closing dates
		// With no fax the phone-number text is left empty, with no label in it.
		assertEquals(Arrays.asList("Østerå Lokalpoliti", "Bygaden 7", "8500 Østerå", "", "Tir, Tor\n", "12:00-16:00\n"),
				texts(details, R.id.police_stations_detailed_header, R.id.police_station_detailed_streetname,
						R.id.police_station_detailed_zip, R.id.police_station_detailed_phonenumber,
						R.id.police_station_detailed_openingdays_personal, R.id.police_station_detailed_openinghours_personal));
		// findViewById returns the first match, which is the only number button here.
		assertEquals("8731 1300", text(details, R.id.phoneNumber));
		// The e-mail container stays in the layout but gets no buttons.
		assertEquals(0, ((ViewGroup) details.findViewById(R.id.police_stations_detailed_emailButtons)).getChildCount());
		for (int gone : new int[] {R.id.police_station_detailed_openinghours_type_phone,
				R.id.police_station_detailed_closinghours_title, R.id.police_station_detailed_listheader,
				R.id.police_station_lvExp_subarea}) {
			assertEquals(View.GONE, details.findViewById(gone).getVisibility());
		}
	}

	/** The details of the station at this place, opened as a tap on its info window opens them. */
	private Activity open(double latitude, double longitude) {
		Location place = new Location("test");
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		// This row id is what the info window tap passes as the "RowId" extra; a place far from
		// every station would give -1.
		long rowId = StationCache.getInstance(app).findNearestStationId(place);
		Intent intent = new Intent(app, PoliceStationDetailedActivity.class).putExtra("RowId", rowId);
		// setup runs the activity through create, start and resume, so its views are filled when
		// it returns.
		return Robolectric.buildActivity(PoliceStationDetailedActivity.class, intent).setup().get();
	}

	private static void tap(ExpandableListView list, int position) {
		// performItemClick goes through the list's own click handling, which expands or collapses
		// the group at that flat position; the id is the adapter's id for that position.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// Runs what the click posted to the main looper, so the new layout is in place before the
		// next read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent clicked(Activity activity, View view) {
		view.performClick();
		// The intent the click started, or null if it started none; each call consumes one
		// recorded start.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String text(Object parent, int id) {
		// The parent may be the whole Activity or one row View of a list; anything else fails the
		// cast.
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		// A view that is not a TextView fails with a ClassCastException.
		return ((TextView) view).getText().toString();
	}

	private static List<String> texts(Object parent, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(text(parent, id));
		}
		return texts;
	}
}
