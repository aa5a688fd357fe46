/*
 * Shows video search results for a keyword in a grid and pages in more results as the user
 * scrolls. The keyword arrives through the arguments bundle and is read in onCreate. onCreateView
 * then starts the first request for page 0, and the options-menu search box can later replace the
 * keyword and restart the search. Each reply from AppController.searchVideo either builds the
 * VideoAdapter over the first response or hands further pages to it. currentPage, lastPage and
 * isUpdatingAdapter decide whether the scroll listener may ask for another page, and tapping a
 * result opens VideoView in R.id.container with the chosen video and the current response.
 */
package com.cyrorix.techblog;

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

	private static final String TAG = SearchVideoFragment.class.getSimpleName();
	private static final String ARG_SEARCH = "search";

	private Activity mActivity;
	private ProgressBar mProgressBar;
	private GridView mGridView;
	private VideoAdapter adapter;

	/**
	 * currentPage is the next page to ask for and lastPage the last one that brought videos, so
	 * the scroll listener may page only while they differ. Example: after page 0 loads, lastPage
	 * is 0 and currentPage 1, so reaching the end asks for page 1.
	 */
	private int lastPage = 0;
	private int currentPage = 0;
	/**
	 * Sent with every search and copied into the response handed to VideoView; it is never
	 * reassigned in this class, so it stays -1.
	 */
	private int currentCategoryId = -1;

	/**
	 * Set while a scroll-triggered page load is in flight so that repeated onScroll calls send
	 * only one request.
	 */
	private boolean isUpdatingAdapter = false;

	private ResponseSerializable mResponseSerializable;
	private TextView tvEmpty;

	/**
	 * Set from the argument in onCreate and from each submitted query; replies whose query differs
	 * from it are ignored.
	 */
	private String keyword = "";

	public static SearchVideoFragment newInstance(String keyword) {
		SearchVideoFragment fragment = new SearchVideoFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SEARCH, keyword);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_video,
				container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		showProgressDialog();

		mGridView = (GridView) rootView.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EntryVideo video = (EntryVideo) parent.getAdapter().getItem(
						position);
				// VideoView searches related videos by this response's id_category, so the grid's
				// category is written into it before handing it over.
				mResponseSerializable.id_category = currentCategoryId;

				VideoView videoView = VideoView.newInstance(video,
						mResponseSerializable);

				getActivity().getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, videoView).commit();
			}
		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page when the grid is one screen from its end or at its end. An empty
				// page steps currentPage back to lastPage, which ends paging for this keyword.
				if (!isUpdatingAdapter && lastPage != currentPage
						&& (((firstVisibleItem + visibleItemCount == totalItemCount
								- visibleItemCount) || firstVisibleItem
								+ visibleItemCount == totalItemCount) && totalItemCount != 0)) {
					// Cleared only through the callback, which UpdateVideoAdapter either runs
					// itself or passes on to adapter.UpdateData.
					isUpdatingAdapter = true;
					UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {
						@Override
						public void onUpdateVideoFinish() {
							isUpdatingAdapter = false;
						}
					});
				}
			}
		});
		tvEmpty = (TextView) rootView.findViewById(R.id.tv_empty);
		tvEmpty.setPadding(0, 24, 0, 0);
		// keyword is already set here because onCreate runs before onCreateView.
		tvEmpty.setText(String.format("%s \"%s\"",
				getString(R.string.video_not_found), keyword));
		mGridView.setEmptyView(tvEmpty);
		// The first page gets a do-nothing callback and does not set isUpdatingAdapter; scrolling
		// is held off meanwhile because lastPage and currentPage are both 0 until this reply
		// succeeds.
		UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {
			@Override
			public void onUpdateVideoFinish() {
			}
		});
		return rootView;
	}

	public void fetchVideoAsync() {

	}

	public void UpdateVideoAdapter(final int page,
			final MainActivity.UpdateVideoFinish callback) {
		// A reply for a keyword that a submit has replaced since only releases the scroll flag.
		final String query = keyword;
		AppController.getInstance().searchVideo(query, currentCategoryId,
				page, AppController.LIMIT_ITEM, new ResponseSerializable.Listener() {

					@Override
					public void onResponse(ResponseSerializable rs,
							ResponseSerializable.ResultResponse result) {
						// The spinner is hidden on any reply, failed ones included.
						dismissProgressDialog();

						if (result != null
								&& result == ResponseSerializable.ResultResponse.Success
								&& query.equals(keyword)) {
							if (rs.result == 1 && rs.videos.size() > 0) {
								// The first page with videos builds the adapter over this response
								// object. Later pages go through UpdateData, which receives the
								// callback and so decides when isUpdatingAdapter is released.
								if (adapter == null) {
									mResponseSerializable = rs;

									adapter = new VideoAdapter(mActivity,
											mResponseSerializable);
									mGridView.setAdapter(adapter);
									callback.onUpdateVideoFinish();
								} else {
									adapter.UpdateData(rs, callback);
								}
								// The bookkeeping uses the fields rather than page, so it assumes
								// the request was for currentPage.
								lastPage = currentPage;
								currentPage++;
							} else {
								// Example: with lastPage 1 and currentPage 2, an empty reply
								// leaves currentPage at 1, equal to lastPage, so scrolling asks
								// for nothing more.
								currentPage = currentPage - 1;
								// Callback still runs so a scroll after a new submit can request
								// again.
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
		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			keyword = getArguments().getString(ARG_SEARCH);
		}
		mActivity = getActivity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.action_search));
		// Binds the search box to the activity's searchable configuration.
		SearchManager searchManager = (SearchManager) mActivity
				.getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(mActivity.getComponentName()));

		// A submitted query replaces the grid contents instead of appending, and restarts paging
		// after its page 0. lastPage equal to currentPage keeps the scroll listener from asking
		// for that page too.
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				keyword = query;
				currentPage = 0;
				lastPage = 0;

				AppController.getInstance().searchVideo(query,
						currentCategoryId, currentPage, AppController.LIMIT_ITEM,
						new ResponseSerializable.Listener() {

							@Override
							public void onResponse(ResponseSerializable rs,
									ResponseSerializable.ResultResponse result) {
								// A reply for a keyword submitted before the current one is
								// dropped.
								if (!query.equals(keyword)) {
									return;
								}
								if (result == ResponseSerializable.ResultResponse.Success
										&& rs.videos.size() > 0) {
									if (adapter == null) {
										mResponseSerializable = rs;
										adapter = new VideoAdapter(
												mActivity,
												mResponseSerializable);
										mGridView.setAdapter(adapter);
									} else {
										mResponseSerializable.videos = rs.videos;
										adapter.notifyDataSetChanged();
									}
									// currentPage becomes 1 while lastPage stays 0, so scrolling
									// to the end asks for page 1 of the new keyword.
									currentPage++;
								} else {
									// A failed or empty reply empties the current list so that the
									// grid's empty view shows, with its text naming the new
									// keyword.
									if (mResponseSerializable != null
											&& mResponseSerializable.videos != null) {
										mResponseSerializable.videos.clear();
									}
									tvEmpty.setText(String.format(
											"%s \"%s\"",
											getString(R.string.video_not_found),
											keyword));
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						});
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true without searching means typing alone never changes the results;
				// only a submit does.
				return true;
			}
		};
		searchView.setOnQueryTextListener(queryTextListener);
	}
}
