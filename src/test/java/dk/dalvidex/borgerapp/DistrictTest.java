/*
 * Tests the district choice screen from three entry points: the news screen's menu, the news
 * screen when no district is stored, and the tip flow's temporary district. open waits until the
 * card strip is filled. tapMap turns a point on the 640 x 640 map into a real touch through the
 * window. shown, highlight and card read back the state the tests check. Districts are numbered
 * from 1, so district n's card is at adapter position n - 1 and its name at index n of
 * R.array.politikredse.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.dalvidex.borgerapp.activities.DistrictSelectionActivity;
import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.TweetsHolderActivity;
import dk.dalvidex.borgerapp.utils.AppPrefs;

/** The district choice, from the news (its menu, or no district stored) and from a tip. */
public class DistrictTest extends AppTest {

	private static DistrictSelectionActivity open(Intent intent) {
		// Fails early if the started intent does not target the choice screen.
		assertEquals(DistrictSelectionActivity.class.getName(), intent.getComponent().getClassName());
		DistrictSelectionActivity choice = Robolectric.buildActivity(DistrictSelectionActivity.class, intent).setup().get();
		// The cards arrive asynchronously, so the test waits until the RecyclerView has laid one
		// out.
		waitFor(() -> ((RecyclerView) choice.findViewById(R.id.recyclerview)).getChildCount() > 0);
		return choice;
	}

	/** A tap on the map at a point of its 640 x 640 space, through the window as a finger gives it. */
	private static void tapMap(Activity choice, int x, int y) {
		ImageView map = choice.findViewById(R.id.imageViewDistrictAll);
		int[] at = new int[2];
		map.getLocationInWindow(at);
		// The map space is scaled to the view's shorter side: a 1280 x 960 view gives 1.5, so
		// (580, 569) lands 870 and 853.5 px inside the map.
		float scale = Math.min(map.getWidth(), map.getHeight()) / 640f;
		long t = SystemClock.uptimeMillis();
		View window = choice.getWindow().getDecorView();
		// Dispatched to the decor view so the touch goes through the view hierarchy as a finger's
		// would, including any keyboard-hiding listeners.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x * scale, at[1] + y * scale, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x * scale, at[1] + y * scale, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shown(Activity choice) {
		return ((TextView) choice.findViewById(R.id.result)).getText().toString();
	}

	private static Bitmap highlight(Activity choice) {
		Drawable image = ((ImageView) choice.findViewById(R.id.imageViewDistrictSelected)).getDrawable();
		// Null when no highlight is drawn, which is the case for districts 13 and 14; otherwise
		// the drawable is assumed to be a BitmapDrawable.
		return image == null ? null : ((BitmapDrawable) image).getBitmap();
	}

	private static View card(Activity choice, int position) {
		RecyclerView.ViewHolder holder = ((RecyclerView) choice.findViewById(R.id.recyclerview)).findViewHolderForAdapterPosition(position);
		// Null while that position has no bound view, i.e. it is scrolled out of the strip.
		return holder == null ? null : holder.itemView;
	}

	@Test
	public void choiceFromTheNewsMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With district 2 stored, the choice opens on its name and on card 1.
		AppPrefs.setKreds(main, 2);
		main.findViewById(R.id.btn_frontpage_dr).performClick();
		ActivityController<TweetsHolderActivity> newsScreen = Robolectric.buildActivity(TweetsHolderActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		TweetsHolderActivity news = newsScreen.get();
		waitFor(() -> ((TextView) news.findViewById(R.id.dr_area_selected)).length() > 0);
		shadowOf(news).clickMenuItem(R.id.action_district);
		DistrictSelectionActivity choice = open(shadowOf(news).getNextStartedActivity());
		// The news screen is paused and stopped while the choice is in front, as on a device, and
		// restarted at the end so it reloads.
		newsScreen.pause().stop();
		assertEquals("Østjyllands Politi", shown(choice));
		assertTrue(card(choice, 1).isSelected());
		// Card 11 is not bound until the strip scrolls to it.
		assertNull(card(choice, 11));

		// A region of the map: highlight, name, the strip scrolled to its card, stored at once.
		tapMap(choice, 580, 569);
		assertEquals(12, AppPrefs.getKreds(choice));
		assertEquals("Bornholms Politi", shown(choice));
		assertNotNull(highlight(choice));
		assertTrue(card(choice, 11).isSelected());
		// After scrolling, card 1 may be unbound (null); either way it must not be selected.
		assertFalse(card(choice, 1) != null && card(choice, 1).isSelected());

		// The buttons choose 13 and 14, which have no highlight.
		choice.findViewById(R.id.buttonDistrict14).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(14, AppPrefs.getKreds(choice));
		assertEquals("Færøernes Politi", shown(choice));
		assertNull(highlight(choice));
		// The chosen district's button is disabled, and it is enabled again once another district
		// is chosen.
		assertFalse(choice.findViewById(R.id.buttonDistrict14).isEnabled());
		assertTrue(card(choice, 13).isSelected());

		// A card chooses its district.
		card(choice, 10).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(11, AppPrefs.getKreds(choice));
		assertEquals("Københavns Politi", shown(choice));
		assertTrue(choice.findViewById(R.id.buttonDistrict14).isEnabled());

		// Save returns to the news, which fetch the chosen district's.
		shadowOf(choice).clickMenuItem(R.id.action_district_save);
		assertTrue(choice.isFinishing());
		// Save finishes the screen without starting another; the news screen picks up the change
		// when it restarts.
		assertNull(shadowOf(choice).getNextStartedActivity());
		newsScreen.restart().resume();
		// The news screen caches its fetch per district as news_<district>.json.
		File cache = new File(news.getCacheDir(), "news_11.json");
		waitFor(cache::exists);
		waitFor(() -> "Københavns Politi".equals(((TextView) news.findViewById(R.id.dr_area_selected)).getText().toString()));
	}

	@Test
	public void mapRegionsHitTheirDistricts() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppPrefs.setKreds(main, 14);
		// false marks a normal choice, as opposed to the tip's temporary one.
		DistrictSelectionActivity.start(main, false);
		DistrictSelectionActivity choice = open(shadowOf(main).getNextStartedActivity());
		String[] names = choice.getResources().getStringArray(R.array.politikredse);
		// {x, y, district}: a point inside each region, where two overlap the first wins, a
		// region holds its left and top edge but not its right and bottom one.
		int[][] taps = {{271, 129, 1}, {293, 311, 2}, {118, 244, 3}, {195, 397, 4}, {153, 513, 5},
				{294, 501, 6}, {426, 535, 7}, {411, 419, 8}, {493, 363, 9}, {491, 417, 10}, {536, 417, 11},
				{580, 569, 12}, {175, 200, 1}, {500, 397, 10}, {472, 397, 10}, {512, 437, 11}};
		for (int[] tap : taps) {
			tapMap(choice, tap[0], tap[1]);
			// The message names the point that failed.
			assertEquals(tap[0] + "," + tap[1], tap[2], AppPrefs.getKreds(choice));
			assertEquals(names[tap[2]], shown(choice));
			// Cards sit at district - 1.
			assertTrue(card(choice, tap[2] - 1).isSelected());
		}
		// Outside every region (off the map, on a right edge, on a bottom edge) nothing changes.
		for (int[] tap : new int[][] {{20, 20}, {511, 420}, {600, 601}}) {
			tapMap(choice, tap[0], tap[1]);
			// The last tap of the list chose 11, so 11 must still be stored.
			assertEquals(11, AppPrefs.getKreds(choice));
		}
	}

	@Test
	public void tipChoosesATemporaryDistrict() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppPrefs.setKreds(main, 3);
		// -1 so the first opening shows no name.
		AppPrefs.setKredsTmp(main, -1);
		// Leaving without a choice stores 0 as the temporary district, and returns.
		DistrictSelectionActivity.start(main, true);
		DistrictSelectionActivity choice = open(shadowOf(main).getNextStartedActivity());
		assertEquals("", shown(choice));
		choice.onBackPressed();
		assertTrue(choice.isFinishing());
		assertNull(shadowOf(choice).getNextStartedActivity());
		// Leaving without a choice stores 0 rather than keeping -1.
		assertEquals(0, AppPrefs.getKredsTmp(main));

		// Choices go to the temporary district alone; the next time it opens on them.
		DistrictSelectionActivity.start(main, true);
		choice = open(shadowOf(main).getNextStartedActivity());
		tapMap(choice, 293, 311);
		assertEquals(2, AppPrefs.getKredsTmp(main));
		choice.findViewById(R.id.buttonDistrict13).performClick();
		assertEquals(13, AppPrefs.getKredsTmp(main));
		choice.onBackPressed();
		assertEquals(13, AppPrefs.getKredsTmp(main));
		// The permanent district from the start of the test is untouched.
		assertEquals(3, AppPrefs.getKreds(main));
		DistrictSelectionActivity.start(main, true);
		// 13, the temporary district stored above, is the one shown on opening.
		assertEquals("Grønlands Politi", shown(open(shadowOf(main).getNextStartedActivity())));
	}

	@Test
	public void noDistrictStoredOpensTheChoiceFirstAndBackReturnsToTheStartPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nothing stored, so the news screen opens the choice at once.
		main.findViewById(R.id.btn_frontpage_dr).performClick();
		TweetsHolderActivity news = Robolectric.buildActivity(TweetsHolderActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		DistrictSelectionActivity choice = open(shadowOf(news).getNextStartedActivity());
		assertEquals("", shown(choice));
		choice.onBackPressed();
		Intent start = shadowOf(choice).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// CLEAR_TOP brings back the existing start page instead of stacking a new one.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(choice.isFinishing());
		// Leaving this way stores nothing; the district stays -1.
		assertEquals(-1, AppPrefs.getKreds(choice));
	}

	@Test
	public void turningTheScreenKeepsOneChoice() {
		// recreate stands for turning the screen; a single fragment shows the choice fragment was
		// not added a second time.
		DistrictSelectionActivity choice = Robolectric.buildActivity(DistrictSelectionActivity.class).setup().recreate().get();
		assertEquals(1, choice.getSupportFragmentManager().getFragments().size());
	}
}
