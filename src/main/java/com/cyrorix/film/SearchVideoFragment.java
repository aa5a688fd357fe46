/*
 * Shows video search results for a keyword in a grid, loads them page by page from
 * AppController.searchVideo, and opens a tapped video in VideoView. The keyword comes from the
 * fragment arguments, and each search submitted from the action bar replaces it. The initial load,
 * the scroll listener and both response handlers share currentPage, lastPage and
 * isUpdatingAdapter. A loaded page sets lastPage to the page just shown and moves currentPage one
 * ahead, and paging continues only while the two differ. A response is applied only if its query
 * still equals keyword.
 */
package com.cyrorix.film;

import adapter.VideoAdapter;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import model.EntryVideo;
import model.ResponseSerializable;

public class SearchVideoFragment extends Fragment {

	private Activity mActivity;
	private static final String TAG = SearchVideoFragment.class.getSimpleName();
	private static final String ARG_SEARCH = "search";

	private VideoAdapter adapter;
	private GridView mGridView;
	private ProgressBar mProgressBar;
	private ResponseSerializable mResponseSerializable;
	/**
	 * Both start at 0, so the scroll listener stays idle until the first page arrives and moves
	 * currentPage to 1.
	 */
	private int lastPage = 0;
	private int currentPage = 0;
	/**
	 * Stays -1 in this class; it is sent as the category of each search and copied into the
	 * response handed to VideoView.
	 */
	private int currentCategoryId = -1;

	private boolean isUpdatingAdapter = false;

	private TextView tvEmpty;

	private String keyword = "";

	/**
	 * The keyword goes into the argument Bundle under ARG_SEARCH so onCreate can read it back,
	 * also after the system re-creates the fragment.
	 */
	public static SearchVideoFragment newInstance(String keyword) {
		SearchVideoFragment fragment = new SearchVideoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SEARCH, keyword);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View rootView = inflater.inflate(R.layout.fragment_list_video, container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);

		// The bar stays visible until the first response of UpdateVideoAdapter hides it, whatever
		// that response's result.
		showProgressDialog();
		mGridView = (GridView) rootView.findViewById(R.id.gridView);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EntryVideo video = (EntryVideo) parent.getAdapter().getItem(position);
				// The shared response carries the category to VideoView, which passes its
				// id_category to the related-video search.
				mResponseSerializable.id_category = currentCategoryId;
				VideoView videoView = VideoView.newInstance(video, mResponseSerializable);
				// Replacing the container swaps this grid for the player; no back-stack entry is
				// added here.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, videoView).commit();
			}
		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The flag is set before the request and cleared only from the callback, so the
				// many onScroll calls fired during a load do not request the same page twice. An empty
				// page steps currentPage back to lastPage, which ends paging for this keyword.
				if (!isUpdatingAdapter && lastPage != currentPage) {
					// Loading starts at one of two exact positions: the last visible item is one
					// screen from the end, or at the end. With 40 items and 10 visible, a load
					// fires when firstVisibleItem + visibleItemCount is 30 or 40, but not at 35.
					if (((firstVisibleItem + visibleItemCount == totalItemCount - visibleItemCount) || (firstVisibleItem + visibleItemCount == totalItemCount)) && totalItemCount != 0) {
						isUpdatingAdapter = true;
						UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {

							@Override
							public void onUpdateVideoFinish() {
								isUpdatingAdapter = false;
							}
						});

					}
				}
			}
		});

		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
		tvEmpty.setPadding(0, 24, 0, 0);
		// The message quotes the keyword read in onCreate; a submit rewrites it only when its
		// search fails or finds nothing.
		tvEmpty.setText(String.format("%s \"%s\"", getString(R.string.video_not_found), keyword));
		mGridView.setEmptyView(tvEmpty);
		// The first page needs no scroll flag, because while lastPage equals currentPage the
		// scroll listener requests nothing.
		UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {

			@Override
			public void onUpdateVideoFinish() {
			}
		});
		return rootView;
	}

	public void fetchVideoAsync() {
	}

	/**
	 * On success with videos, it builds the adapter for the first page or hands later pages to
	 * adapter.UpdateData together with callback; every other outcome calls callback directly.
	 * lastPage and currentPage advance from the fields, not from page.
	 */
	public void UpdateVideoAdapter(int page, final MainActivity.UpdateVideoFinish callback) {
		// A reply for a keyword that a submit has replaced since only releases the scroll flag.
		final String query = keyword;
		AppController.getInstance().searchVideo(query, currentCategoryId, page, AppController.LIMIT_ITEM, new ResponseSerializable.Listener() {

			@Override
			public void onResponse(ResponseSerializable rs, ResponseSerializable.ResultResponse result) {
				// The progress bar is hidden for every response, including failures and stale
				// keywords.
				dismissProgressDialog();
				if (result != null && result == ResponseSerializable.ResultResponse.Success && query.equals(keyword)) {
					// After pages 0 and 1 have loaded, currentPage is 2 and lastPage is 1. An
					// empty page 2 makes currentPage 1, equal to lastPage.
					if (rs.result == 1 && rs.videos.size() > 0) {
						if (adapter == null) {
							mResponseSerializable = rs;
							adapter = new VideoAdapter(mActivity, mResponseSerializable);
							mGridView.setAdapter(adapter);
							callback.onUpdateVideoFinish();
						} else {
							adapter.UpdateData(rs, callback);
						}
						lastPage = currentPage;
						currentPage++;
					} else {
						currentPage--;
						callback.onUpdateVideoFinish();
					}
				} else {
					callback.onUpdateVideoFinish();
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is not called, and the search field gets
		// no listener.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			keyword = getArguments().getString(ARG_SEARCH);
		}
		mActivity = getActivity();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This only asks the runtime for a collection once the fragment is destroyed; the runtime
		// may ignore it.
		Runtime.getRuntime().gc();
	}

	private void showProgressDialog() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void dismissProgressDialog() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		SearchManager searchManager = (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity.getComponentName()));

		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone starts no search; returning true marks the change as handled.
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				// A new query restarts paging from page 0, which this submit loads itself. lastPage
				// equal to currentPage keeps the scroll listener from asking for it too.
				keyword = query;
				((MainActivity) mActivity).mKeyword = query;

				// The cast above requires the host to be a MainActivity; any other activity throws
				// ClassCastException.
				currentPage = 0;
				lastPage = 0;
				// Page 0 is fetched here directly, not through UpdateVideoAdapter, so the progress
				// bar and isUpdatingAdapter are left as they are.
				AppController.getInstance().searchVideo(query, currentCategoryId, currentPage, AppController.LIMIT_ITEM, new ResponseSerializable.Listener() {

					@Override
					public void onResponse(ResponseSerializable rs, ResponseSerializable.ResultResponse result) {
						// A reply for a keyword submitted before the current one is dropped.
						if (!query.equals(keyword)) {
							return;
						}
						// Unlike UpdateVideoAdapter, this path replaces the shown list instead of
						// appending to it; like it, it advances currentPage past the page shown.
						if (result == ResponseSerializable.ResultResponse.Success && rs.videos.size() > 0) {
							if (adapter == null) {
								mResponseSerializable = rs;
								adapter = new VideoAdapter(mActivity, mResponseSerializable);
								mGridView.setAdapter(adapter);
							} else {
								// The new list goes into the response object the adapter was
								// created with, and notifyDataSetChanged redraws the grid from it.
								mResponseSerializable.videos = rs.videos;
								adapter.notifyDataSetChanged();
							}
							// currentPage becomes 1 while lastPage stays 0, which lets the scroll
							// listener fetch page 1.
							currentPage++;
						} else {
							// Emptying the list lets the grid fall back to tvEmpty, which now
							// shows the new keyword.
							if (mResponseSerializable != null && mResponseSerializable.videos != null) {
								mResponseSerializable.videos.clear();
							}
							tvEmpty.setText(String.format("%s \"%s\"", getString(R.string.video_not_found), keyword));
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				});

				// Returning true tells the SearchView the submit was handled, so it does not
				// launch its own search intent.
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
	}
}
