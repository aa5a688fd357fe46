/*
 * Starts the video server on a free port, then runs this class's own start method through JUnit so
 * that MainActivity gets Robolectric's sandbox. It prints any failure traces, stops the server and
 * exits with 0 or 1. The start method builds the activity and pumps the main looper until Home's
 * first page is in with its thumbnails, or until 30 seconds pass. It then prints the menu rows and
 * tile titles and draws the window into a PNG.
 */
package com.cyrorix.film;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import model.EntryVideo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import videoserver.VideoServer;

/**
 * The start: runs MainActivity in its host, Robolectric, against the video server stand-in, then
 * prints the menu rows and Home's tiles and saves a PNG of the window under target/. A launcher,
 * not a test: it asserts nothing, and JUnit only gives it Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) throws Exception {
		VideoServer server = VideoServer.start(0);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		server.stop();
		// The exit code reports the run: 0 only when the start method finished without throwing.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// After 30 seconds the loop gives up and the rest still runs, printing and drawing
		// whatever has loaded.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end && !homeShown(activity, grid)) {
			// idleFor advances Robolectric's clock and runs the main-looper tasks that fall due;
			// the sleep gives the network threads real time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}

		ListAdapter menu = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		System.out.println("Menu:");
		// The menu adapter is only set when the category reply arrives, so it may still be null
		// here.
		for (int i = 0; menu != null && i < menu.getCount(); i++) {
			System.out.println("  " + menu.getItem(i));
		}
		System.out.println("Home:");
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			System.out.println("  " + ((EntryVideo) grid.getAdapter().getItem(i)).title);
		}

		View window = activity.getWindow().getDecorView();
		// The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window: " + file.getAbsolutePath());
	}

	/**
	 * Home's first page is in and each tile on screen shows its thumbnail, not the placeholder.
	 */
	private static boolean homeShown(Activity activity, GridView grid) {
		Drawable.ConstantState placeholder = ContextCompat.getDrawable(activity, R.drawable.video_ic_background)
				.getConstantState();
		// Fewer than LIMIT_ITEM tiles means the first page has not arrived yet.
		if (grid.getAdapter() == null || grid.getAdapter().getCount() < AppController.LIMIT_ITEM) {
			return false;
		}
		// Only the tiles on screen, the grid's children, are checked.
		for (int i = 0; i < grid.getChildCount(); i++) {
			Drawable thumbnail = grid.getChildAt(i).findViewById(R.id.imgThumbnailVideo).getBackground();
			// Tiles whose drawable shares the placeholder's constant state still show the
			// placeholder.
			if (thumbnail == null || thumbnail.getConstantState() == placeholder) {
				return false;
			}
		}
		return true;
	}
}
