package com.cyrorix.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

/**
 * UI tests of the video grid: category rows and their cache, paging on scroll, paged search, live
 * filtering and submitted keywords. Each test starts the app and waits for Home's first 18 tiles.
 * scrollToEnd selects the last tile and settles for 300 ms, so the grid can ask for its next page.
 * The counts follow the server's data: 40 videos in all, served in pages of 18.
 */
public class GridTest extends AppTestCase {

	private void scrollToEnd() {
		// Selecting the last position scrolls the grid to its end, where it asks for the next
		// page.
		grid().setSelection(grid().getAdapter().getCount() - 1);
		settle(300);
	}

	@Test
	public void aCategoryRowShowsThatCategoryServedFromCacheWhenRevisited() throws Exception {
		startApp();
		waitForTiles(18);
		// Row 4 is the second category, since categories start at row 3.
		clickMenuRow(4);
		waitFor(() -> titles(grid()).contains("Ocean Session"));
		// That category holds 16 videos, whose titles all end in Session or Live.
		assertEquals(16, grid().getAdapter().getCount());
		for (String title : titles(grid())) {
			assertTrue(title, title.endsWith("Session") || title.endsWith("Live"));
		}

		clickMenuRow(0);
		waitFor(() -> titles(grid()).contains("Ocean Chase"));
		// With the server down, the revisit is checked without waiting, so the category must come
		// from the cache at once.
		serverDown();
		clickMenuRow(4);
		assertTrue(shown() instanceof ListVideoFragment);
		assertEquals(16, grid().getAdapter().getCount());
	}

	@Test
	public void scrollingNearTheEndAppendsPagesUntilAnEmptyOne() {
		startApp();
		waitForTiles(18);
		// Pages of 18 give 18, then 36, then 40 after the last page's 4 videos.
		scrollToEnd();
		waitForTiles(36);
		scrollToEnd();
		waitForTiles(40);
		scrollToEnd();
		// The scroll before this count asks for the empty page after the last; the search count
		// taken here must not grow on further scrolls.
		int searches = requestsTo("/search?");
		scrollToEnd();
		scrollToEnd();
		assertEquals(40, grid().getAdapter().getCount());
		assertEquals(searches, requestsTo("/search?"));
	}

	@Test
	public void searchPagesShowEachVideoOnceAndEndAtAnEmptyOne() {
		startApp();
		waitForTiles(18);
		search("ocean", 5);
		waitForReplies();
		int searches = requestsTo("/search?");
		// The keyword "a" matches all 40 videos, enough for several pages.
		searchView().setQuery("a", true);
		waitForTiles(18);
		// Five scrolls are more than the pages need; the asserts below show that the extra scrolls
		// ask for nothing and add no duplicates.
		for (int i = 0; i < 5; i++) {
			scrollToEnd();
		}
		waitForReplies();
		assertEquals(40, grid().getAdapter().getCount());
		assertEquals(40, titles(grid()).stream().distinct().count());
		// Pages 0 to 2 and the empty page 3, each asked for once.
		assertEquals(searches + 4, requestsTo("/search?"));
	}

	@Test
	public void typingFiltersTheLoadedTilesAndClearingRestoresThem() {
		startApp();
		waitForTiles(18);
		SearchView search = searchView();
		// Passing false only changes the text, so the loaded tiles are filtered without a new
		// search.
		search.setQuery("ocean", false);
		waitFor(() -> !titles(grid()).contains("Mountain Chase"));
		// The filter keeps the order in which the tiles were loaded.
		assertEquals(Arrays.asList("Ocean Chase", "Ocean Secret", "Ocean Dawn"), titles(grid()).subList(0, 3));
		// The short filtered grid asks for the next page, and the next filter searches it too.
		waitFor(() -> requestsTo("/search?") == 2);
		waitForReplies();

		search.setQuery("mountain", false);
		waitFor(() -> titles(grid()).contains("Mountain Session"));
		assertEquals(Arrays.asList("Mountain Chase", "Mountain Secret", "Mountain Dawn", "Mountain Session",
				"Mountain Live"), titles(grid()).subList(0, 5));
		waitFor(() -> requestsTo("/search?") == 3);
		waitForReplies();

		// Clearing the text brings back every tile, including the pages loaded while the filter
		// was on, giving 40.
		search.setQuery("", false);
		waitFor(() -> grid().getAdapter().getCount() == 40);
	}

	@Test
	public void submittingAKeywordSearchesAndANewOneReplacesTheResults() {
		startApp();
		waitForTiles(18);
		search("ocean", 5);
		assertEquals(Arrays.asList("Ocean Chase", "Ocean Secret", "Ocean Dawn", "Ocean Session", "Ocean Live"),
				titles(grid()));

		// A new keyword replaces the results: the count is 5, not 10.
		searchView().setQuery("river", true);
		waitFor(() -> titles(grid()).contains("River Chase"));
		assertEquals(5, grid().getAdapter().getCount());
		// A page that the grid asked for while it was shown comes back before the next keyword.
		waitForReplies();

		searchView().setQuery("nothing", true);
		waitFor(() -> grid().getAdapter().getCount() == 0);
		// With no results the empty view shows the keyword in its message.
		assertEquals("Not found \"nothing\"", text(R.id.tv_empty));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
	}
}
