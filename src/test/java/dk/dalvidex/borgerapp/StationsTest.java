/*
 * Tests the stations map and list screens, the 24-hour rule for fetching the station store again,
 * the nearest-station lookup, and the JSON importer that fills the store. Location comes from the
 * shadowed LocationManager: both providers are off unless a test turns GPS on and simulates a fix
 * with locate. The store is a tightdb file in the cache dir. StationCacheSync fills it without a
 * screen, setTimestamp makes it older, and server.stop makes any fetch fail. Markers and list
 * cards are read back through the same info window and card views the user sees, as "name|address"
 * and "name distance" strings.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tightdb.SharedGroup;
import com.tightdb.Table;
import com.tightdb.WriteTransaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.PoliceStationActivity;
import dk.dalvidex.borgerapp.activities.PoliceStationDetailedActivity;
import dk.dalvidex.borgerapp.location.StationCache;
import dk.dalvidex.network.TightDbImportHandler;

/** The stations map and the station list, and the rules they rest on. */
public class StationsTest extends AppTest {
	/**
	 * Each station as its info window shows it: name and address joined by "|", with the address
	 * holding the street line and the postcode line. The order is the store's row order, which the
	 * markers and the list without a fix both follow.
	 */
	static final String[] STATIONS = {
			"Nordhavn Politistation|Havnegade 12\n9000 Nordhavn", "Vestby Nærpoliti|Torvet 3\n9400 Vestby",
			"Søndersted Politistation|Ågade 40\n8000 Søndersted", "Østerå Lokalpoliti|Bygaden 7\n8500 Østerå"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Held so each test can switch providers and simulate fixes on the same shadowed service.
	 */
	private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void grantLocation() {
		// Granted before any screen is built, so the screens may ask for a fix from the start.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// No fix unless a test gives one (the finder otherwise waits 20 s for one).
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, no fix arrives unless a test turns GPS on and calls locate.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// The cache is a process-wide single instance; this is how the start page stops a sync.
		StationCache.getInstance(app).cancelFetchAllPoliceStations();
	}

	@Test
	public void mapShowsEveryStationAndZoomsToTheNearest() {
		// GPS is turned on only in the tests that go on to simulate a fix.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The map screen is built from the intent the start page's button recorded, so the
		// button's target is checked as well.
		main.findViewById(R.id.btn_frontpage_policestations).performClick();
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The progress dialog may come up only after setup has returned, so the test waits for it.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Location device = locate(57.09, 9.78); // 2 km from Vestby
		waitFor(() -> !progress.isShowing());
		// Progress is a percentage, so the last batch reports 100.
		assertEquals(100, progress.getProgress()); // batch 14 of 14

		CameraPosition camera = map(map).getCameraPosition();
		// The camera centres on the device, not on the station.
		assertEquals(device.getLatitude(), camera.target.latitude, 1e-9);
		assertEquals(device.getLongitude(), camera.target.longitude, 1e-9);
		float[] toVestby = new float[1];
		Location.distanceBetween(device.getLatitude(), device.getLongitude(), 57.1004, 9.7502, toVestby);
		// The visible width is the device-to-station distance on both sides plus 2000 m. Vestby is
		// about 2000 m away, so this gives 2000 + 2 × 2000 = 6000 m, checked to within 2 m.
		assertEquals(2000 + 2 * toVestby[0], visibleWidth(map, camera), 2); // whole metres

		// Every stored station gets a marker, in store order, wherever the device is.
		assertEquals(Arrays.asList(STATIONS), markers(map));
	}

	@Test
	public void listIsSortedByDistanceAndPickingOneOpensItsInfoWindowAndDetails() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		locate(57.05, 9.92); // by Nordhavn
		// The list is opened only after the sync's dialog has closed, so all four stations are in
		// it.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		map.findViewById(R.id.action_stationlist).performClick();
		// Runs the posted toggle, so the list view exists before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = map.findViewById(R.id.recyclerview_stationlist);
		// Cards are sorted by distance from the fix, nearest first, in kilometres with one
		// decimal.
		assertEquals(Arrays.asList("Nordhavn Politistation 0.2 km", "Vestby Nærpoliti 11.7 km",
				"Østerå Lokalpoliti 92.4 km", "Søndersted Politistation 101.0 km"), cards(list));

		// Picks the second card, which is Vestby, so it cannot pass by matching the first station.
		list.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a card removes the list from the screen.
		assertNull(map.findViewById(R.id.recyclerview_stationlist));
		CameraPosition camera = map(map).getCameraPosition();
		assertEquals(57.1004, camera.target.latitude, 1e-9);
		assertEquals(9.7502, camera.target.longitude, 1e-9);
		// The camera centres on the picked station at zoom 15, and that station's info window
		// opens.
		assertEquals(15, camera.zoom, 0);
		TextView name = map.findViewById(R.id.infowindow_name);
		TextView address = map.findViewById(R.id.infowindow_address);
		assertEquals(STATIONS[1], name.getText() + "|" + address.getText());

		((View) name.getParent()).performClick();
		// Tapping the info window starts the details screen; building it from that intent shows
		// the intent carries the right station.
		Intent details = shadowOf(map).getNextStartedActivity();
		PoliceStationDetailedActivity station = Robolectric.buildActivity(PoliceStationDetailedActivity.class, details).setup().get();
		assertEquals("Vestby Nærpoliti", ((TextView) station.findViewById(R.id.police_stations_detailed_header)).getText());
	}

	@Test
	public void withoutALocationTheListShowsNoDistancesAndABlankAddressHidesItsRow() {
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class).setup().get();
		// Without a fix the sync still runs; the test waits until its dialog has been shown and
		// closed.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());

		map.findViewById(R.id.action_stationlist).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = map.findViewById(R.id.recyclerview_stationlist);
		// Without a fix the cards keep store order and hide their distance.
		assertEquals(Arrays.asList("Nordhavn Politistation", "Vestby Nærpoliti", "Søndersted Politistation",
				"Østerå Lokalpoliti"), cards(list));
		map.findViewById(R.id.action_stationlist).performClick(); // the menu item toggles the list
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(map.findViewById(R.id.recyclerview_stationlist));

		// The one info window view serves every marker: a blank address hides the row, the next shows it.
		GoogleMap googleMap = map(map);
		googleMap.addMarker(new MarkerOptions().position(new LatLng(56, 10)).title("Uden adresse").snippet("\n ")).showInfoWindow(); // no address, postcode or city
		// The address row is hidden for the blank snippet.
		assertEquals(View.GONE, map.findViewById(R.id.infowindow_address).getVisibility());
		((ViewGroup) map.findViewById(R.id.map_police_station_fragment)).getChildAt(0).performClick();
		// After a click on the map view's first child, the same info window view shows the address
		// row again, so the hiding is undone for each marker.
		assertEquals(View.VISIBLE, map.findViewById(R.id.infowindow_address).getVisibility());
	}

	@Test
	public void secondVisitWithin24HoursFetchesNothing() {
		// Fills the store first, so the screen has stations to show without fetching any.
		StationCacheSync.run(app);
		// Dates the store 86,340 s back, one minute short of 24 hours.
		setTimestamp(System.currentTimeMillis() / 1000 - 86400 + 60);
		// With the server stopped a fetch would fail and close the screen, so the asserts below
		// show that none was made.
		server.stop();
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The progress dialog is created but never shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(map.isFinishing());
		// The markers come from the stored copy alone.
		assertEquals(Arrays.asList(STATIONS), markers(map));
	}

	@Test
	public void after24HoursTheStoreIsFetchedAgainAndReplaced() {
		StationCacheSync.run(app);
		// 86,400 s back is a full day, which starts a new fetch.
		setTimestamp(System.currentTimeMillis() / 1000 - 86400);
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class).setup().get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The first batch cleared the tables, so every station is there once, under its first row ids.
		assertEquals(Arrays.asList(STATIONS), markers(map));
		// Østerå is the fourth station; if the second fetch had appended rows, its id would be 8.
		assertEquals(4, StationCache.getInstance(app).findNearestStationId(at(56.4103, 10.8811)));
	}

	@Test
	public void failedFetchShowsTheServerErrorAndClosesTheScreen() {
		// With the server stopped the fetch fails at once.
		server.stop();
		PoliceStationActivity map = Robolectric.buildActivity(PoliceStationActivity.class).setup().get();
		// The failed fetch finishes the screen, so the test waits on isFinishing.
		waitFor(map::isFinishing);
		// The user sees the general server error as a toast.
		assertEquals(app.getString(R.string.general_error_server_txt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leftDuringTheFetchHearsNothingOfItsLaterFailure() throws IOException {
		server.stop();
		// The server takes the request but fails it only after the user has cancelled the wait.
		try (ServerSocket stalled = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress())) {
			// Nothing ever accepts on port 8089, so the connection waits in the socket's backlog
			// of 50 with no answer until the socket closes.
			ActivityController<PoliceStationActivity> screen = Robolectric.buildActivity(PoliceStationActivity.class).setup();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			// Cancelling the progress dialog is the user leaving the wait, and the screen
			// finishes.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.get().isFinishing());
			// The screen is taken all the way to destroyed before the socket closes, so the
			// request only fails after the screen is gone.
			screen.pause().stop().destroy();
		}
		// Waits until the sync has ended, which comes after the socket has closed and the request
		// has failed.
		waitFor(() -> !StationCache.getInstance(app).syncing);
		// No toast appears: the failure is never reported to the screen that was left.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void nearestStationIsTheClosestOneWithin5000Km() {
		StationCacheSync.run(app);
		StationCache cache = StationCache.getInstance(app);
		// This point is about 5 km from Østerå, so its row, 4, is returned.
		assertEquals(4, cache.findNearestStationId(at(56.40, 10.80)));
		// Row ids follow store order, so Søndersted is row 3.
		assertEquals(3, cache.findNearestStationId(at(56.20, 10.30)));
		// findNearestPoint gives the station's own position, here Vestby's, and not the query
		// point.
		Location nearest = cache.findNearestPoint(at(57.09, 9.78));
		assertEquals(57.1004, nearest.getLatitude(), 1e-9);
		assertEquals(9.7502, nearest.getLongitude(), 1e-9);
		// A point far from every station gives a null point and the id -1.
		assertNull(cache.findNearestPoint(at(10, -60)));
		assertEquals(-1, cache.findNearestStationId(at(10, -60)));
	}

	@Test
	public void importerNamesTablesByTheirKeyPathAndLinksRowsToTheirParents() throws Exception {
		// A separate file from stations.tdb, so the import leaves the app's store alone.
		File file = new File(app.getCacheDir(), "import.tdb");
		String batch = "{\"Stationer\": [{\"StationsNavn\": \"%s\", \"Stationsadresse\": {\"Adresse\": \"Vej 1\", "
				+ "\"Telefoner\": [\"11111111\"]}, \"GPSPosition\": {\"Latitude\": 56.5, \"Longitude\": 10.25}, "
				+ "\"Afdelinger\": [{\"Navn\": \"A\", \"Telefoner\": [\"22222222\", \"33333333\"]}, {\"Navn\": \"B\", \"Telefoner\": []}]}]}";
		// true marks a first batch, which clears the tables it writes; the second handler, given
		// false, appends to them.
		new TightDbImportHandler(new SharedGroup(file.getPath()), true).consume(stream(String.format(batch, "Første")));
		new TightDbImportHandler(new SharedGroup(file.getPath()), false).consume(stream(String.format(batch, "Anden")));

		// Reads inside a write transaction, which is rolled back so the file stays as the import
		// left it.
		WriteTransaction db = new SharedGroup(file.getPath()).beginWrite();
		Table stations = db.getTable("Stationer");
		// Each consume adds one Root row, and row ids count from 1.
		assertEquals("[1, 2]", rows(db.getTable("Root"), "rowId", null));
		// Each station row points through parentRowId to the Root row of its own batch.
		assertEquals("[1 Første ← 1, 2 Anden ← 2]", rows(stations, "StationsNavn", "parentRowId"));
		// Nested objects are flattened into columns named by their key path joined with "_"; row
		// index 1 holds the second batch's station.
		assertEquals("Vej 1", stations.getString(stations.getColumnIndex("Stationsadresse_Adresse"), 1));
		assertEquals(10.25, stations.getDouble(stations.getColumnIndex("GPSPosition_Longitude"), 1), 0);
		// An array inside a nested object gets its own table, named by the full key path. Its
		// values go in a column named by the path below the table, here Stationsadresse_Telefoner.
		assertEquals("[1 11111111 ← 1, 2 11111111 ← 2]",
				rows(db.getTable("Stationer_Stationsadresse_Telefoner"), "Stationsadresse_Telefoner", "parentRowId"));
		// Department ids run on across batches: the second station's two departments are 3 and 4,
		// and both point at station 2.
		assertEquals("[1 A ← 1, 2 B ← 1, 3 A ← 2, 4 B ← 2]", rows(db.getTable("Stationer_Afdelinger"), "Navn", "parentRowId"));
		// The empty phone array of B adds no rows, so only departments 1 and 3, both named A, have
		// phones.
		assertEquals("[1 22222222 ← 1, 2 33333333 ← 1, 3 22222222 ← 3, 4 33333333 ← 3]",
				rows(db.getTable("Stationer_Afdelinger_Telefoner"), "Telefoner", "parentRowId"));
		db.rollback();

		// A first batch clears every table it meets and numbers from 1 again.
		new TightDbImportHandler(new SharedGroup(file.getPath()), true).consume(stream(String.format(batch, "Ny")));
		db = new SharedGroup(file.getPath()).beginWrite();
		// Only the new batch is left, numbered from 1 again, with its parent being Root row 1.
		assertEquals("[1 Ny ← 1]", rows(db.getTable("Stationer"), "StationsNavn", "parentRowId"));
		// Department tables below the stations are cleared too, not only the table the batch
		// starts at.
		assertEquals("[1 A ← 1, 2 B ← 1]", rows(db.getTable("Stationer_Afdelinger"), "Navn", "parentRowId"));
		assertEquals("[1 22222222 ← 1, 2 33333333 ← 1]", rows(db.getTable("Stationer_Afdelinger_Telefoner"), "Telefoner", "parentRowId"));
		db.rollback();
	}

	/** Fills stations.tdb as the stations screen does, without the screen. */
	static final class StationCacheSync {
		/**
		 * Replaces the singleton's listener, sets districtNumber to 1 and asks for the next batch.
		 * The test thread then waits for onDone and fails if it reports no success. The
		 * two-element array lets the anonymous listener hand back both "done" and "success", since
		 * it cannot assign the method's locals.
		 */
		static void run(Context context) {
			StationCache cache = StationCache.getInstance(context);
			final boolean[] done = new boolean[2];
			cache.listener = new StationCache.SyncListener() {
				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onDone(boolean success) {
					done[0] = true;
					done[1] = success;
				}
			};
			cache.districtNumber = 1;
			cache.requestNextBatch();
			waitFor(() -> done[0]);
			// A failed sync fails the calling test in its setup, before any screen is built.
			assertTrue(done[1]);
		}
	}

	private Location locate(double latitude, double longitude) {
		Location location = at(latitude, longitude);
		// The fix carries the current time, so it looks as fresh as a real one.
		location.setTime(System.currentTimeMillis());
		// Hands the fix to every registered location listener.
		shadowOf(locationManager).simulateLocation(location);
		return location;
	}

	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	private void setTimestamp(long seconds) {
		// Opens the app's own store; row 0 of Root holds the fetch time in seconds since the
		// epoch, matching currentTimeMillis() / 1000.
		WriteTransaction db = new SharedGroup(new File(app.getCacheDir(), "stations.tdb").getPath()).beginWrite();
		Table root = db.getTable("Root");
		root.setLong(root.getColumnIndex("timestamp"), 0, seconds);
		// Committed, so the screen built next reads the new time.
		db.commit();
	}

	private static GoogleMap map(PoliceStationActivity activity) {
		// A one-element array receives the map from the callback, since a lambda cannot assign a
		// local.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_police_station_fragment))
				.getMapAsync(m -> map[0] = m);
		// The callback may come later than getMapAsync returns, so the test waits for it.
		waitFor(() -> map[0] != null);
		return map[0];
	}

	/** The ground width in metres the map shows at this camera (256 px tiles at zoom 0). */
	private static double visibleWidth(PoliceStationActivity activity, CameraPosition camera) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Pixels divided by density give the width in dp, which is what the tile arithmetic uses.
		double widthDp = metrics.widthPixels / metrics.density;
		// A 256-dp tile spans the whole world at zoom 0 and half of that per zoom step, and the
		// width shrinks with the cosine of latitude. With a 360-dp screen at zoom 10 and latitude
		// 57.09, this is 360 / 256 / 1024 × 40075004 × 0.543, about 29.9 km.
		return widthDp / 256 / Math.pow(2, camera.zoom) * 40075004.0 * Math.cos(Math.toRadians(camera.target.latitude));
	}

	/** Taps each marker on the map and reads its info window: "name|address". */
	private static List<String> markers(PoliceStationActivity activity) {
		ViewGroup mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map_police_station_fragment).getView();
		List<View> dots = new ArrayList<View>();
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// The test is for the exact class and not instanceof, so only plain Views count as
			// dots; TextViews and layouts, the info window among them, are skipped.
			if (mapView.getChildAt(i).getClass() == View.class) {
				dots.add(mapView.getChildAt(i));
			}
		}
		List<String> shown = new ArrayList<String>();
		for (View dot : dots) {
			// A click opens that marker's info window; its views are shared by all markers, so
			// they are read straight after each click.
			dot.performClick();
			TextView address = mapView.findViewById(R.id.infowindow_address);
			shown.add(((TextView) mapView.findViewById(R.id.infowindow_name)).getText() + "|" + address.getText());
		}
		return shown;
	}

	/** Each card of the list as "name distance" (no distance when it is hidden). */
	private static List<String> cards(RecyclerView list) {
		List<String> cards = new ArrayList<String>();
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// A fresh holder is bound for each position, so items the RecyclerView has not laid
			// out are read too. View type 0 assumes the adapter has a single type.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, i);
			View distance = holder.itemView.findViewById(R.id.cv_stationlist_distance);
			cards.add(((TextView) holder.itemView.findViewById(R.id.cv_stationlist_name)).getText()
					+ (distance.getVisibility() == View.VISIBLE ? " " + ((TextView) distance).getText() : ""));
		}
		return cards;
	}

	private static String rows(Table table, String column, String parentColumn) {
		List<String> rows = new ArrayList<String>();
		for (long row = 0; row < table.size(); row++) {
			// For the column "rowId" only the ids are listed, as the Root check needs.
			String value = column.equals("rowId") ? "" : " " + table.getString(table.getColumnIndex(column), row);
			// Each row reads as "rowId value ← parentRowId", for example "3 A ← 2".
			rows.add(table.getLong(table.getColumnIndex("rowId"), row) + value
					+ (parentColumn == null ? "" : " ← " + table.getLong(table.getColumnIndex(parentColumn), row)));
		}
		return rows.toString();
	}

	private static ByteArrayInputStream stream(String json) {
		// UTF-8 keeps the Danish letters in the station names intact.
		return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
	}
}
