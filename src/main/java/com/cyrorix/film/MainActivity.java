/*
 * Builds the main screen: a drawer menu whose rows are fixed entries around the server's category
 * list, a container whose screen each row replaces, an action-bar search box and an ad banner.
 * onCreate loads the favorites, wires the drawer, asks for the categories and shows Home at once;
 * the category reply then builds the menu. showMenu and onMenuRow must agree on row order, because
 * positions are mapped back to actions by offsets from the category count. Home, category, search
 * and favorites screens go through showScreen, which records the state that onBackPressed uses to
 * return from a video. Favorites are saved on each pause.
 */
package com.cyrorix.film;

import adapter.MenuAdapter;
import adapter.VideoAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import billing.BillingService;

import java.util.ArrayList;
import java.util.List;

import model.EntryVideo;
import model.ResponseSerializable;
import model.ResponseSerializable.Category;
import model.ResponseSerializable.ResultResponse;
import model.VideoManager;

import util.StUtils;

/**
 * The app's start: the side menu (home, favorites, the categories and the tools) beside the screen
 * of the chosen row, the search box in the action bar and the banner below.
 */
public class MainActivity extends AppCompatActivity {

	public interface UpdateVideoFinish {
		void onUpdateVideoFinish();
	}

	public enum STATE_FRAGMENT {
		ListVideo, SearchVideo, Favorite, ViewVideo
	}

	/**
	 * Static, so it is shared by every instance of this activity. showScreen sets it, and
	 * onBackPressed only departs from the default back when it is ViewVideo.
	 */
	public static STATE_FRAGMENT STATE_MENU = STATE_FRAGMENT.ListVideo;
	/**
	 * Preference key, true once ads are paid away.
	 */
	public static final String IS_PURCHASE = "is_purchase";
	/**
	 * Product id passed to BillingService.purchase by removeAds.
	 */
	private static final String PRODUCT_REMOVE_ADS = "remove_ads";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private View mAdView;
	private List<Category> mCategories = new ArrayList<>();

	/**
	 * The list screen last shown, where back on a video returns.
	 */
	private STATE_FRAGMENT mListState = STATE_FRAGMENT.ListVideo;
	/**
	 * Category of the last list shown, -1 for Home; back from a video reopens this one.
	 */
	private int mCategoryId = -1;
	/**
	 * The keyword whose results the search screen shows; SearchVideoFragment sets it on a submit.
	 */
	String mKeyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Favorites are read before any screen asks for them.
		VideoManager.getInstance().loadVideoData(this);

		mAdView = findViewById(R.id.adView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer is closed before the screen changes, so the new screen is not left
				// under it.
				mDrawerLayout.closeDrawer(mDrawerList);
				onMenuRow(position);
			}
		});
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Matches the toggle's icon to the drawer's current state.
		mDrawerToggle.syncState();

		// A failed request leaves the categories out: the menu still shows its other rows.
		AppController.getInstance().requestCategory(new ResponseSerializable.Listener() {
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse result) {
				// On a null reply or null categories the earlier list, empty at first, is kept,
				// and showMenu still runs so the fixed rows appear.
				if (rs != null && rs.categories != null) {
					mCategories = rs.categories;
				}
				showMenu();
			}
		});
		// Home is shown without waiting for the categories; -1 asks for every category.
		showList(-1);
	}

	/**
	 * Rows in MenuAdapter's order; the category header is position 2.
	 */
	private void showMenu() {
		// With 3 categories the rows are 0 home, 1 favorites, 2 category header, 3 to 5
		// categories, 6 tools header, 7 setting, 8 more apps and 9 about.
		List<String> rows = new ArrayList<>();
		rows.add(getString(R.string.menu_home));
		rows.add(getString(R.string.menu_favorite));
		rows.add(getString(R.string.menu_parent_category));
		for (Category category : mCategories) {
			rows.add(category.name);
		}
		rows.add(getString(R.string.menu_parent_tool));
		rows.add(getString(R.string.setting));
		rows.add(getString(R.string.menu_more_app));
		rows.add(getString(R.string.menu_about_us));
		// Published for the menu's use, where 0 means the category header is hidden.
		StUtils.numberItemCategories = mCategories.size();
		mDrawerList.setAdapter(new MenuAdapter(this, rows.toArray(new String[0])));
	}

	/**
	 * With 3 categories, position 4 opens mCategories.get(1), 7 settings, 8 more apps and 9 about.
	 * Positions 2 and 6 are headers that match no branch, so tapping them only closes the drawer.
	 */
	private void onMenuRow(int position) {
		int categories = mCategories.size();
		if (position == 0) {
			showList(-1);
		} else if (position == 1) {
			showFavorites();
		} else if (position > 2 && position < 3 + categories) {
			showList(mCategories.get(position - 3).id);
		} else if (position == 4 + categories) {
			showSetting();
		} else if (position == 5 + categories) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_more_app))));
		} else if (position == 6 + categories) {
			showAboutUs();
		}
	}

	/**
	 * Sets both states, so a later video knows which list to return to. The action bar is shown
	 * again, and replace drops the previous screen without a back-stack entry, so back is decided
	 * in onBackPressed.
	 */
	private void showScreen(Fragment fragment, STATE_FRAGMENT state) {
		STATE_MENU = state;
		mListState = state;
		getSupportActionBar().show();
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	private void showList(int idCategory) {
		mCategoryId = idCategory;
		showScreen(ListVideoFragment.newInstance(idCategory), STATE_FRAGMENT.ListVideo);
	}

	/**
	 * The keyword is kept so back from a video reruns this same search.
	 */
	private void showSearch(String keyword) {
		mKeyword = keyword;
		showScreen(SearchVideoFragment.newInstance(keyword), STATE_FRAGMENT.SearchVideo);
	}

	private void showFavorites() {
		showScreen(new FavoriteFragment(), STATE_FRAGMENT.Favorite);
	}

	private void showSetting() {
		// The dialog has one item, so any tap on it starts the purchase.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting)
				.setItems(new String[] { getString(R.string.remove_ads) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeAds();
					}
				}).show();
	}

	private void removeAds() {
		BillingService.purchase(PRODUCT_REMOVE_ADS, new BillingService.PurchaseListener() {
			@Override
			public void onPurchaseFinished(boolean paid) {
				// The flag is saved before AdsManager runs, so the banner is hidden now and stays
				// hidden on later AdsManager(true) calls.
				if (paid) {
					StUtils.saveBoolean(MainActivity.this, IS_PURCHASE, true);
					AdsManager(false);
				}
				Toast.makeText(MainActivity.this, paid ? R.string.purchase_done : R.string.purchase_failed,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showAboutUs() {
		// If the package lookup fails the version stays empty and the dialog still opens.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.version, version))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Shows or hides the banner; it stays hidden once ads are paid away.
	 */
	public void AdsManager(boolean isShow) {
		// For example, isShow true with a purchase saved gives GONE; isShow true without one gives
		// VISIBLE.
		boolean show = isShow && !StUtils.getBoolean(this, IS_PURCHASE, false);
		mAdView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		// SearchVideoFragment sets its own listener while it is shown.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// A submitted query replaces the current screen with the search screen.
				showSearch(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing filters the tiles of whatever grid is in the container. With no grid, or
				// an adapter that is not Filterable, nothing happens, but the change is still
				// reported as handled.
				GridView gridView = (GridView) findViewById(R.id.gridView);
				if (gridView != null && gridView.getAdapter() instanceof Filterable) {
					((Filterable) gridView.getAdapter()).getFilter().filter(newText);
				}
				return true;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home-icon tap that opens or closes the drawer; other items fall
		// through.
		return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Only a video screen is handled here. Back first leaves the video's custom view, then
		// reopens the last search, favorites or category list. Any other screen uses the default
		// back, which leaves the activity because showScreen adds no back-stack entries.
		if (STATE_MENU == STATE_FRAGMENT.ViewVideo) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if (fragment instanceof VideoView && ((VideoView) fragment).inCustomView()) {
				((VideoView) fragment).hideCustomView();
			} else if (mListState == STATE_FRAGMENT.SearchVideo) {
				showSearch(mKeyword);
			} else if (mListState == STATE_FRAGMENT.Favorite) {
				showFavorites();
			} else {
				showList(mCategoryId);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the load in onCreate, so favorites changed while a screen was shown are
		// written each time the activity pauses.
		VideoManager.getInstance().saveVideoData(this);
	}

	/**
	 * The saved favorites as tiles; tapping one plays it.
	 */
	public static class FavoriteFragment extends Fragment {

		/**
		 * Shows a snapshot of the favorites taken when the view is created. Favorites changed
		 * later appear only when the fragment is created again.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_list_video, container, false);
			// The progress bar is hidden because the list comes from memory, with nothing to wait
			// for.
			rootView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

			final ResponseSerializable favorites = new ResponseSerializable();
			favorites.id_category = -1;
			favorites.videos.addAll(VideoManager.getInstance().getAll());

			GridView gridView = (GridView) rootView.findViewById(R.id.gridView);
			// With no favorites the grid is empty, so the empty-view text shows instead.
			gridView.setEmptyView(rootView.findViewById(R.id.tv_empty));
			gridView.setAdapter(new VideoAdapter(getActivity(), favorites));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					EntryVideo video = (EntryVideo) parent.getAdapter().getItem(position);
					// The video replaces this screen directly, not through showScreen, so
					// mListState is still Favorite and back from the video reopens favorites.
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.container, VideoView.newInstance(video, favorites)).commit();
				}
			});
			return rootView;
		}

		@Override
		public void onResume() {
			// The banner is requested on each resume; AdsManager keeps it hidden after a purchase.
			super.onResume();
			((MainActivity) getActivity()).AdsManager(true);
		}
	}
}
