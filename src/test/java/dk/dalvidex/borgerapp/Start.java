/*
 * Runs the app as the launcher would and reports what the start page shows. The splash screen is
 * built from a launcher intent, and the main looper is idled for a second so its delayed hand-over
 * runs. MainActivity is then built from the intent the splash started, and the visible texts of
 * its window and of any dialog showing over it are printed. Only under native graphics mode is the
 * window drawn into a bitmap and saved as a PNG.
 */
package dk.dalvidex.borgerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import dk.dalvidex.borgerapp.activities.MainActivity;
import dk.dalvidex.borgerapp.activities.SplashScreenActivity;

/**
 * The start (README): launches the app as the launcher does, against the server stand-in, lets the
 * splash hand over to the start page, prints what it shows and, where Robolectric's native graphics
 * run (-Drobolectric.graphicsMode=NATIVE, x86_64), saves target/start.png.
 */
public class Start extends AppTest {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		// Idling one second of main-looper time lets delayed work posted by the splash run, so it
		// starts the next activity.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> true);
		View root = main.getWindow().getDecorView();
		System.out.println("Start page:");
		print(root);
		Dialog eula = ShadowDialog.getLatestDialog();
		if (eula != null && eula.isShowing()) {
			System.out.println("Dialog over it:");
			print(eula.getWindow().getDecorView());
		}
		// Without native graphics the draw would not yield a real picture, so the test stops after
		// printing.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			return;
		}
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	/**
	 * Walks the view tree depth first, printing every TextView with non-empty text. A view that is
	 * not VISIBLE is skipped together with all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
