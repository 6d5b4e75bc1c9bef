/*
 * Robolectric tests of the news screen reached from the start page's news button. Each test stores
 * a district and clicks through from MainActivity, or builds TweetsHolderActivity directly, then
 * waits through AppTest's waitFor for the list the request fills. One long test checks the rows
 * against the JSON the request wrote to the cache directory, then hashtag spans, images, clicks
 * and pull-to-refresh. The others cover how the cache file's age chooses between showing it and
 * deleting it, the cache loader on a missing path, recreation, and the error and reload path. All
 * of them share the inherited server field, and stopping it leaves only the cache to feed the
 * screen.
 */
package dk.dalvidex.borgerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.TweetsHolderActivity;
import dk.dalvidex.borgerapp.api.NewsRequest;
import dk.dalvidex.borgerapp.dialogs.TweetImageDialog;
import dk.dalvidex.borgerapp.utils.AppPrefs;
import dk.dalvidex.network.JsonFileCacheHandler;
import dk.dalvidex.util.FileObjectLoader;
import server.ApiServer;

/** The news of the stored district, from the start page's news button (a screen tall enough for three rows). */
@Config(qualifiers = "h1000dp")
public class NewsTest extends AppTest {

	/**
	 * A district of 0 or less skips setKreds, so whatever district is already stored stays. The
	 * intent the button started is captured and built, so the news activity gets its extras
	 * exactly as the click made them.
	 */
	private TweetsHolderActivity openNews(int district) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (district > 0) {
			AppPrefs.setKreds(main, district);
		}
		main.findViewById(R.id.btn_frontpage_dr).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TweetsHolderActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TweetsHolderActivity.class, next).setup().get();
	}

	/**
	 * The tests below expect one file per district, named with two digits: "news_01.json" for
	 * district 1 and "news_02.json" for district 2.
	 */
	private static File cacheFile(TweetsHolderActivity news, String name) {
		return new File(news.getCacheDir(), name);
	}

	@Test
	public void newsOfTheStoredDistrict() throws Exception {
		TweetsHolderActivity news = openNews(1);
		ListView list = news.findViewById(R.id.dr_area_reportlist);
		// This waits for three laid-out child views, not just three adapter items. That needs the
		// tall screen from @Config, because a shorter one lays out fewer rows and never reaches
		// three children.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Nordjyllands Politi", ((TextView) news.findViewById(R.id.dr_area_selected)).getText().toString());
		assertEquals(3, list.getAdapter().getCount());

		// The rows against what the server sent (read back from the cache file the request wrote).
		File cache = cacheFile(news, "news_01.json");
		JsonObject sent;
		// The cache holds a Java-serialised String of the response JSON, so it is read back with
		// ObjectInputStream, cast, and then parsed with Gson.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
			sent = JsonParser.parseString((String) in.readObject()).getAsJsonObject();
		}
		LocalDate today = LocalDate.now();
		for (int i = 0; i < 3; i++) {
			JsonObject tweet = sent.getAsJsonArray("Tweets").get(i).getAsJsonObject();
			// The pattern's Z takes offsets written without a colon, such as +0000. The time is
			// moved to the system zone because the row shows local time.
			ZonedDateTime created = OffsetDateTime.parse(tweet.get("CreatedDate").getAsString(),
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).atZoneSameInstant(ZoneId.systemDefault());
			// A date prefix is expected only for a tweet from an earlier day of the current year.
			// For example, 3 March at 14:05 seen on 5 March gives "3/3 14:05", while a tweet from
			// today gives just "14:05".
			String day = created.getYear() == today.getYear() && created.getDayOfYear() < today.getDayOfYear()
					? created.getDayOfMonth() + "/" + created.getMonthValue() + " " : "";
			View row = list.getChildAt(i);
			assertEquals(day + created.format(DateTimeFormatter.ofPattern("HH:mm")),
					((TextView) row.findViewById(R.id.tvTweetDate)).getText().toString());
			assertEquals("NordhavnPoliti", ((TextView) row.findViewById(R.id.tvTweetAuthor)).getText().toString());
		}

		// Hashtags bold and coloured, the rest plain.
		View first = list.getChildAt(0);
		Spanned text = (Spanned) ((TextView) first.findViewById(R.id.tvTweetContent)).getText();
		assertTrue(text.toString().startsWith("Trafikuheld på Havnegade"));
		// "#trafik" is 7 characters long, so the bold and colour spans must cover exactly tag to
		// tag + 7.
		int tag = text.toString().indexOf("#trafik");
		StyleSpan[] bold = text.getSpans(tag, tag + 7, StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(tag, text.getSpanStart(bold[0]));
		assertEquals(tag + 7, text.getSpanEnd(bold[0]));
		ForegroundColorSpan[] colour = text.getSpans(tag, tag + 7, ForegroundColorSpan.class);
		assertEquals(news.getResources().getColor(R.color.dalvidex_darkblue), colour[0].getForegroundColor());
		assertEquals(0, text.getSpans(0, text.toString().indexOf("#politi") - 1, StyleSpan.class).length);

		// Author and media images come from the server through Universal Image Loader.
		ImageView author = first.findViewById(R.id.tvTweetAuthorImage);
		ViewGroup media = first.findViewById(R.id.tweetImageContainer);
		assertEquals(View.VISIBLE, media.getVisibility());
		ImageView image = media.findViewById(R.id.tvTweetImage);
		// Both images load off the main thread. They count as loaded only once each ImageView
		// holds a BitmapDrawable.
		waitFor(() -> author.getDrawable() instanceof BitmapDrawable && image.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tweetImageContainer).getVisibility());

		// Text, author and date open the tweet's address.
		for (int id : new int[] {R.id.tvTweetContent, R.id.tvTweetAuthor, R.id.tvTweetDate}) {
			first.findViewById(id).performClick();
			Intent open = shadowOf(news).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("https://twitter.com/NordhavnPoliti/status/900000000000000101", open.getDataString());
		}

		// An image opens full screen; a tap there closes it.
		image.performClick();
		Intent show = shadowOf(news).getNextStartedActivity();
		assertEquals(TweetImageDialog.class.getName(), show.getComponent().getClassName());
		// The full-screen image is an activity, so it is built from the captured intent like the
		// news screen was.
		TweetImageDialog dialog = Robolectric.buildActivity(TweetImageDialog.class, show).setup().get();
		ImageView full = dialog.findViewById(R.id.dialog_tweet_img);
		waitFor(() -> full.getDrawable() instanceof BitmapDrawable);
		DisplayMetrics screen = dialog.getResources().getDisplayMetrics();
		assertEquals(screen.widthPixels, full.getLayoutParams().width);
		assertEquals(screen.heightPixels, full.getLayoutParams().height);
		full.performClick();
		assertTrue(dialog.isFinishing());

		// Pulling the list down fetches again: the request writes the cache file anew. Robolectric
		// runs the spinner's animation but does not tell the view it ended, as a drawn frame does,
		// which hands over to the refresh listener: that call is made here.
		assertTrue(cache.delete());
		SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_refresh_layout);
		long t = SystemClock.uptimeMillis();
		// The drag starts at y 10 and moves in 20 px steps to 600, far enough to pass the layout's
		// refresh trigger. The release at 600 lets the refresh begin.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(swipe.isRefreshing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// onAnimationEnd is protected on View, so it is reached through reflection. It is called
		// on child 1, the view the spinner's animation ran on.
		Method ended = View.class.getDeclaredMethod("onAnimationEnd");
		ended.setAccessible(true);
		ended.invoke(swipe.getChildAt(1));
		// The test ends only when both things hold: a new cache file exists and the spinner has
		// stopped.
		waitFor(() -> cache.exists() && !swipe.isRefreshing());
	}

	@Test
	public void cacheUnderAnHourShowsAtOnceAnOlderOneIsDeleted() {
		TweetsHolderActivity news = openNews(2);
		ListView list = news.findViewById(R.id.dr_area_reportlist);
		// A non-null adapter means the first fetch has finished, so the cache file for district 2
		// exists.
		waitFor(() -> list.getAdapter() != null);
		File cache = cacheFile(news, "news_02.json");
		server.stop(); // whatever shows next comes from the cache

		// At 59 minutes old the file is under an hour. The new activity, built without an intent,
		// takes district 2 from prefs and shows the two cached rows at once, with no wait.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 59 * 60 * 1000));
		news = Robolectric.buildActivity(TweetsHolderActivity.class).setup().get();
		ListView again = news.findViewById(R.id.dr_area_reportlist);
		assertEquals(2, again.getAdapter().getCount());
		assertEquals("Østjyllands Politi", ((TextView) news.findViewById(R.id.dr_area_selected)).getText().toString());

		// At 61 minutes old the file is deleted on start. With the server stopped, nothing fills
		// the list, so the adapter stays null.
		assertTrue(cache.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));
		news = Robolectric.buildActivity(TweetsHolderActivity.class).setup().get();
		assertFalse(cache.exists());
		assertEquals(null, ((ListView) news.findViewById(R.id.dr_area_reportlist)).getAdapter());
	}

	@Test
	public void cacheLoaderGivesNullForAMissingFile() {
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "news_01.json");
		// Writing "{}" through the cache handler makes a real cache file to load.
		new JsonFileCacheHandler(NewsRequest.NewsResponse.class, cache.getPath()).consume(new ByteArrayInputStream("{}".getBytes()));
		FileObjectLoader loader = new FileObjectLoader();
		String missing = cache.getPath() + ".gone";
		assertNull(loader.loadObject(missing, NewsRequest.NewsResponse.class));
		assertNotNull(loader.loadObject(cache.getPath(), NewsRequest.NewsResponse.class));
		// A second miss after a successful load checks that the missing path still gives null and
		// not the object loaded before.
		assertNull(loader.loadObject(missing, NewsRequest.NewsResponse.class));
	}

	@Test
	public void turningTheScreenKeepsOneNewsList() {
		// The district goes straight into prefs on the application, so no start page is needed
		// before the news screen.
		AppPrefs.setKreds(RuntimeEnvironment.getApplication(), 1);
		// recreate() destroys the activity and builds it again. A single fragment afterwards shows
		// the restore does not add a second news list.
		TweetsHolderActivity news = Robolectric.buildActivity(TweetsHolderActivity.class).setup().recreate().get();
		assertEquals(1, news.getSupportFragmentManager().getFragments().size());
	}

	@Test
	public void failedFetchShowsTheErrorAndReloadFetchesAgain() {
		// The server is stopped before the screen opens, so the very first fetch fails.
		server.stop();
		TweetsHolderActivity news = openNews(1);
		View reload = news.findViewById(R.id.dr_area_reload_btn);
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals(news.getString(R.string.general_error_server_txt), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, news.findViewById(R.id.dr_area_progressbar).getVisibility());

		// A reload that fails too stops the spinner it started.
		SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_refresh_layout);
		// With the server still down, the reload click starts the swipe spinner at once.
		reload.performClick();
		assertTrue(swipe.isRefreshing());
		waitFor(() -> reload.getVisibility() == View.VISIBLE);
		assertFalse(swipe.isRefreshing());

		// The field is reassigned, so later uses of server refer to the new instance on the same
		// port.
		server = new ApiServer(8089, new File(ApiServer.DEFAULT_DATA_DIR)).start();
		reload.performClick();
		// The reload button hides right on the click, before the answer arrives.
		assertEquals(View.GONE, reload.getVisibility());
		ListView list = news.findViewById(R.id.dr_area_reportlist);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertFalse(swipe.isRefreshing());
	}
}
