/*
 * Tests the app's start. They check the drawer menu's rows and which of them are section headers,
 * the first page of 18 home tiles with their titles, font and thumbnails, and that the app id
 * fetched at start is not asked for again. They also check what the screens show when the server
 * can't be reached. Most tests start the app through AppTestCase and wait for the tiles before
 * asserting.
 */
package com.cyrorix.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import util.StUtils;

public class StartTest extends AppTestCase {

	/**
	 * Reads the drawer's rows through its adapter and casts each item to String, so a row that is
	 * not a String fails the cast. The lists compared below depend on the adapter's order.
	 */
	private List<String> menuRows() {
		ListAdapter menu = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < menu.getCount(); i++) {
			rows.add((String) menu.getItem(i));
		}
		return rows;
	}

	@Test
	public void startShowsTheMenuAndHomesFirstPage() {
		startApp();
		waitForTiles(18);

		// CATEGORIES and TOOLS, at positions 2 and 5, are headers and are checked below as
		// disabled. Trailers and Music are missing when the server is down in the last test, so
		// they come from the fetched categories.
		assertEquals(Arrays.asList("Home", "Favorite", "CATEGORIES", "Trailers", "Music", "TOOLS", "Setting",
				"More apps", "About us"), menuRows());
		ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
		assertFalse(menu.getAdapter().isEnabled(2));
		assertFalse(menu.getAdapter().isEnabled(5));
		assertTrue(menu.getAdapter().isEnabled(3));
		// A header row is disabled yet still visible here; with no categories under it, the last
		// test expects it GONE instead.
		assertEquals(View.VISIBLE, menu.getAdapter().getView(2, null, menu).getVisibility());

		assertEquals(18, grid().getAdapter().getCount());
		TextView title = (TextView) grid().getChildAt(0).findViewById(R.id.tvTitleVideo);
		assertEquals("Ocean Chase", title.getText().toString());
		// assertSame, not equals, checks that the tile uses the very typeface object the
		// controller hands out.
		assertSame(AppController.getInstance().loadFont(), title.getTypeface());
		assertEquals(7, StUtils.getInt(activity, "Film", 0));
	}

	@Test
	public void thumbnailsReachTheirOwnTiles() {
		startApp();
		waitForTiles(18);
		assertThumbnailsReachTheirTiles(grid());
	}

	@Test
	public void theAppIdIsKeptAndNotFetchedAgain() {
		startApp();
		waitForTiles(18);
		// Counts the app-id requests so far as a baseline. The check below then sees only requests
		// caused by opening menu row 4 (Music), whose page holds Ocean Session.
		int appIdRequests = requestsTo("/appid?");
		clickMenuRow(4);
		waitFor(() -> titles(grid()).contains("Ocean Session"));
		assertEquals(appIdRequests, requestsTo("/appid?"));
	}

	@Test
	public void anUnreachableServerLeavesEmptyTextsAndNoCategories() throws Exception {
		// Taking the server down before start makes the app id, categories and first page all
		// fail. The checks below expect the spinner hidden, the empty text shown and both category
		// rows gone.
		serverDown();
		startApp();

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(Arrays.asList("Home", "Favorite", "CATEGORIES", "TOOLS", "Setting", "More apps", "About us"),
				menuRows());
		ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
		// Position 2 is the CATEGORIES header, which now has no category rows under it, so its
		// view is expected GONE.
		View header = menu.getAdapter().getView(2, null, menu);
		assertEquals(View.GONE, header.getVisibility());
		// The hidden header's view, reused for another row, shows that row.
		View reused = menu.getAdapter().getView(4, header, menu);
		assertEquals(View.VISIBLE, reused.getVisibility());
		// A reused header view must get back both its visibility and a wrap-content height.
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, reused.getLayoutParams().height);

		// Submitting a search still opens the search fragment. The wait ends once that fragment is
		// shown and the spinner is hidden, and the empty text then quotes the query.
		searchView().setQuery("ocean", true);
		waitFor(() -> shown() instanceof SearchVideoFragment
				&& activity.findViewById(R.id.progress).getVisibility() == View.INVISIBLE);
		assertEquals("Not found \"ocean\"", text(R.id.tv_empty));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
	}
}
