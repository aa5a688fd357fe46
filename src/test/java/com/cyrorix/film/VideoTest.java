/*
 * Tests playing a video from a tile. They cover what the player shows and hides, the related list
 * built from the grid's other videos and then from related pages, favorites kept across a restart,
 * where back returns to, and how ads behave. play taps a tile and waits until the shown fragment
 * is a VideoView whose view exists, so later lookups by id find the player's widgets. The
 * interstitial checks read a count kept for the whole process, so each test takes its own starting
 * value.
 */
package com.cyrorix.film;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import model.VideoManager;

import org.junit.Test;

import util.StUtils;

public class VideoTest extends AppTestCase {

	/**
	 * Waiting on getView() as well as the fragment type keeps the lookups that follow from running
	 * before the player's layout exists.
	 */
	private VideoView play(int tile) {
		click(grid(), tile);
		waitFor(() -> shown() instanceof VideoView && shown().getView() != null);
		return (VideoView) shown();
	}

	private ListView related() {
		return (ListView) activity.findViewById(R.id.listView);
	}

	private WebView webView() {
		return (WebView) activity.findViewById(R.id.webView);
	}

	@Test
	public void tappingATilePlaysItsEmbedUrlOrIframeWithBarAndBannerHidden() {
		startApp();
		waitForTiles(18);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		// Tile 1 (Mountain Chase) must load its embed URL into the web view, while tile 4 (Forest
		// Chase) below is loaded as iframe data. getLastLoadedUrl and getLastLoadData tell the two
		// cases apart.
		play(1);
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals("Mountain Chase", text(R.id.tvTitleVideo));
		assertEquals("A trailer set by the mountain.", text(R.id.tvDescriptionVideo));
		assertEquals("http://api.videos.example/embed/2", shadowOf(webView()).getLastLoadedUrl());

		// Back leaves the player. Waiting for 18 tiles again makes sure the grid is back before
		// another tile is tapped.
		activity.onBackPressed();
		waitForTiles(18);
		play(4);
		assertEquals("Forest Chase", text(R.id.tvTitleVideo));
		assertTrue(shadowOf(webView()).getLastLoadData().data.startsWith("<iframe"));
	}

	@Test
	public void theVideoListsTheGridsOtherVideosThenRelatedPagesAndPlaysOneTapped() {
		startApp();
		waitForTiles(18);
		// The related list starts with the grid's other 17 videos in grid order, so the tapped
		// title is removed from the expected list.
		List<String> others = titles(grid());
		others.remove("Ocean Chase");
		play(0);
		// Ocean Chase is tagged action and nature: 24 videos share one of them.
		waitFor(() -> related().getAdapter().getCount() == 17 + 18);
		assertEquals(others, titles(related()).subList(0, 17));
		// Selecting row 34, the last of 35, asks for the next related page. The count grows from
		// 17 + 18 to 17 + 24, adding the 6 shared videos left after the first page of 18.
		related().setSelection(34);
		waitFor(() -> related().getAdapter().getCount() == 17 + 24);

		// Position 37 is 17 + 20, the 21st related video, which is Ocean Live.
		click(related(), 17 + 20);
		assertEquals("Ocean Live", text(R.id.tvTitleVideo));
		// Ocean Live is tagged live and nature: 24 videos share one of them.
		waitFor(() -> related().getAdapter().getCount() == 18);
		assertTrue(titles(related()).contains("Mountain Live"));
		assertThumbnailsReachTheirTiles(related());
	}

	@Test
	public void aListShownWholeAsksForTheFirstRelatedPageOnce() {
		startApp();
		waitForTiles(18);
		search("harbor s", 2);
		play(0);
		waitFor(() -> related().getAdapter().getCount() > 1);
		waitForReplies();
		// When the list is short enough to be shown whole, the first related page must be asked
		// for once only and no title may appear twice. waitForReplies runs first so that a second
		// request, if one were made, would be counted.
		assertEquals(1, requestsTo("/related?"));
		assertEquals(titles(related()).size(), titles(related()).stream().distinct().count());
	}

	@Test
	public void theDescriptionPanelSlidesInAndCloses() {
		startApp();
		waitForTiles(18);
		play(0);
		View panel = activity.findViewById(R.id.layout_description_video);
		// Tapping the description area shows the panel with the title and description joined by a
		// newline; the close button hides it with GONE.
		activity.findViewById(R.id.layoutDescription).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Ocean Chase\nA trailer set by the ocean.", text(R.id.tvDescriptionVideoPopup));
		activity.findViewById(R.id.btn_close_dialog).performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void aFavoriteIsKeptAcrossARestartAndDroppedWhenUnticked() throws Exception {
		startApp();
		waitForTiles(18);
		play(0);
		CheckBox favorite = (CheckBox) activity.findViewById(R.id.cbFavorite);
		assertFalse(favorite.isChecked());
		favorite.performClick();
		// The activity is destroyed and newProcess runs before a fresh start, so the favorite must
		// survive the restart. Id 1 belongs to the video on tile 0.
		controller.pause().stop().destroy();

		newProcess();
		startApp();
		waitForTiles(18);
		assertTrue(VideoManager.getInstance().isFavorite(1));
		play(0);
		favorite = (CheckBox) activity.findViewById(R.id.cbFavorite);
		assertTrue(favorite.isChecked());
		favorite.performClick();
		assertFalse(VideoManager.getInstance().isFavorite(1));
	}

	@Test
	public void theFavoriteRowShowsTheSavedFavoritesAndPlaysOneTapped() {
		startApp();
		waitForTiles(18);
		clickMenuRow(1);
		assertTrue(shown() instanceof MainActivity.FavoriteFragment);
		// The empty text shows while no favorite is saved. After City Chase (tile 2) is ticked,
		// the favorite grid holds only that one video.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());

		clickMenuRow(0);
		waitForTiles(18);
		play(2);
		((CheckBox) activity.findViewById(R.id.cbFavorite)).performClick();
		clickMenuRow(1);
		assertEquals(1, grid().getAdapter().getCount());
		play(0);
		assertEquals("City Chase", text(R.id.tvTitleVideo));
	}

	@Test
	public void backReturnsToWhereTheVideoCameFromAfterLeavingFullScreen() {
		startApp();
		waitForTiles(18);
		clickMenuRow(4);
		waitFor(() -> titles(grid()).contains("Ocean Session"));
		VideoView video = play(0);
		// Calling the web chrome client's onShowCustomView enters full screen the way a web video
		// would. The first back must only leave full screen and keep the VideoView shown.
		shadowOf(webView()).getWebChromeClient().onShowCustomView(new View(activity), () -> { });
		assertTrue(video.inCustomView());
		activity.onBackPressed();
		assertFalse(video.inCustomView());
		assertEquals(View.VISIBLE, webView().getVisibility());
		assertTrue(shown() instanceof VideoView);

		// The second back returns to the Music page the video came from, with the action bar shown
		// again and its 16 tiles.
		activity.onBackPressed();
		waitFor(() -> titles(grid()).contains("Ocean Session"));
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals(16, grid().getAdapter().getCount());

		search("river", 5);
		waitForReplies();
		// A second query replaces the river results. Back from a video played there must return to
		// the search page with the 5 ocean results, which include Ocean Secret.
		searchView().setQuery("ocean", true);
		waitFor(() -> titles(grid()).contains("Ocean Chase"));
		play(1);
		activity.onBackPressed();
		waitFor(() -> shown() instanceof SearchVideoFragment && titles(grid()).size() == 5);
		assertTrue(titles(grid()).contains("Ocean Secret"));
	}

	/**
	 * Plays tile 0 and then the first related row twice, waiting each time for the related list to
	 * fill so the click has a row to hit.
	 */
	private void playThreeVideos() {
		play(0);
		waitFor(() -> related().getAdapter().getCount() > 0);
		click(related(), 0);
		waitFor(() -> related().getAdapter().getCount() > 0);
		click(related(), 0);
	}

	@Test
	public void everyThirdVideoBringsAnInterstitial() {
		startApp();
		waitForTiles(18);
		// Only the change from this baseline is checked: no interstitial after the second video,
		// one after the third.
		int shown = InterstitialAd.getShownCount();
		play(0);
		waitFor(() -> related().getAdapter().getCount() > 0);
		click(related(), 0);
		assertEquals(shown, InterstitialAd.getShownCount());
		waitFor(() -> related().getAdapter().getCount() > 0);
		click(related(), 0);
		assertEquals(shown + 1, InterstitialAd.getShownCount());
	}

	@Test
	public void purchasedShowsNoBannerAndNoInterstitial() {
		startApp();
		// The purchase flag is saved after start and Home is opened again before the checks. The
		// banner must then be GONE, and three videos must bring no interstitial.
		StUtils.saveBoolean(activity, MainActivity.IS_PURCHASE, true);
		clickMenuRow(0);
		waitForTiles(18);
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		int shown = InterstitialAd.getShownCount();
		playThreeVideos();
		assertEquals(shown, InterstitialAd.getShownCount());
	}
}
