package com.cyrorix.film;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import model.EntryVideo;
import model.VideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import videoserver.VideoServer;

/**
 * Runs MainActivity from the manifest's Application against the video server stand-in, reached
 * through the proxy settings, and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static VideoServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;
	/** URLs of the requests that the app queued since it started. */
	protected final List<String> requests = new CopyOnWriteArrayList<>();
	private final AtomicInteger finished = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = VideoServer.start(0);
		}
	}

	/** Forgets the favorites held in memory, as a new process would. */
	@Before
	public void newProcess() throws ReflectiveOperationException {
		Field instance = VideoManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void restoreServer() {
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		AppController.getInstance().getRequestQueue().stop();
	}

	/** Points the app at a port where nothing listens. */
	protected static void serverDown() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	protected MainActivity startApp() {
		AppController.getInstance().getRequestQueue().addRequestEventListener(new RequestQueue.RequestEventListener() {
			@Override
			public void onRequestEvent(com.android.volley.Request<?> request, int event) {
				if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
					requests.add(request.getUrl());
				} else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
					finished.incrementAndGet();
				}
			}
		});
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return activity;
	}

	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			settle(50);
		}
	}

	/** How many requests the app queued to that endpoint, such as "/search?". */
	protected int requestsTo(String endpoint) {
		int count = 0;
		for (String url : requests) {
			count += url.contains(endpoint) ? 1 : 0;
		}
		return count;
	}

	/** Waits for every request queued to be answered. */
	protected void waitForReplies() {
		waitFor(() -> finished.get() == requests.size());
	}

	/** Lets the main looper, the clock and the app's threads run for a while. */
	protected static void settle(int millis) {
		for (int i = 0; i < millis / 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen in the container. */
	protected Fragment shown() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	protected GridView grid() {
		return (GridView) activity.findViewById(R.id.gridView);
	}

	protected List<String> titles(AdapterView<?> view) {
		List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; view != null && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			titles.add(((EntryVideo) view.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	protected static void click(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		settle(50);
	}

	protected void clickMenuRow(int position) {
		click((ListView) activity.findViewById(R.id.left_drawer), position);
	}

	/** Waits for the grid shown to hold at least that many tiles. */
	protected void waitForTiles(int count) {
		waitFor(() -> grid() != null && grid().getAdapter() != null && grid().getAdapter().getCount() >= count);
	}

	/** The thumbnail that a tile shows: null while it shows the placeholder or nothing. */
	protected static Bitmap thumbnail(View tile) {
		Drawable background = tile.findViewById(R.id.imgThumbnailVideo).getBackground();
		// The stand-in's thumbnails are 64 pixels wide, the placeholder 32.
		boolean shown = background instanceof BitmapDrawable && ((BitmapDrawable) background).getBitmap().getWidth() == 64;
		return shown ? ((BitmapDrawable) background).getBitmap() : null;
	}

	/**
	 * A tile gets the first video's thumbnail though memory is collected while it downloads, and a
	 * tile reused for the second video before that download ends keeps the second's.
	 */
	protected void assertThumbnailsReachTheirTiles(AdapterView<?> view) {
		Adapter adapter = view.getAdapter();
		String first = ((EntryVideo) adapter.getItem(0)).full_image_url;
		View second = adapter.getView(1, null, view);
		waitFor(() -> thumbnail(second) != null);

		Picasso.with(activity).invalidate(first);
		View tile = adapter.getView(0, null, view);
		System.gc();
		waitFor(() -> thumbnail(tile) != null);

		Picasso.with(activity).invalidate(first);
		View reused = adapter.getView(0, null, view);
		adapter.getView(1, reused, view);
		settle(1000);
		assertSame(thumbnail(second), thumbnail(reused));
	}

	protected SearchView searchView() {
		settle(50);
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));
	}

	/** Submits a keyword and waits for the search screen to show that many results. */
	protected void search(String keyword, int results) {
		searchView().setQuery(keyword, true);
		waitFor(() -> shown() instanceof SearchVideoFragment && titles(grid()).size() == results);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
