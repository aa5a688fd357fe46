/*
 * Fragment that shows a grid of videos for one category and loads further pages from AppController
 * as the user scrolls. A tap on a video replaces the container with a VideoView for that video.
 * Paging is tracked with currentPage and lastPage, and isUpdatingAdapter keeps scroll-triggered
 * loads to one at a time. The category id is a static field, so every instance and any caller of
 * the static accessors share it.
 */
package com.cyrorix.film;

import adapter.VideoAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrorix.film.MainActivity.UpdateVideoFinish;

import model.EntryVideo;
import model.ResponseSerializable;
import model.ResponseSerializable.Listener;
import model.ResponseSerializable.ResultResponse;

public class ListVideoFragment extends Fragment {

	private static final String ARG_ID_CATEGORY  = "id_category";
	/**
	 * Set to -1 after a video is opened, so the next UpdateVideoAdapter call treats whatever id it
	 * receives as a change and rebuilds the adapter.
	 */
	public static int currentCategoryId = -1;
	/**
	 * currentPage is the next page to request and lastPage the last one loaded. Once a page comes
	 * back empty the two become equal and scroll loading stops.
	 */
	private int currentPage = 0;
	private int lastPage   = 0;

	private ProgressBar mProgressBar;
	private GridView mGridView;
	
	private Activity mActivity;
	private boolean isPull2Refresh = false;
	/**
	 * Set true when a scroll load starts and cleared only by the finish callback.
	 */
	private boolean isUpdatingAdapter = false;
	private VideoAdapter adapter;
	private ResponseSerializable mResponseSerializable;
	private TextView tvEmpty;
	
	private final static String TAG = ListVideoFragment.class.getSimpleName();

	/**
	 * Returns a new instance of this fragment for the given category id.
	 */
	public static ListVideoFragment newInstance(int id_category) {
		ListVideoFragment fragment = new ListVideoFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ID_CATEGORY, id_category);
		fragment.setArguments(args);
		return fragment;
	}

	public ListVideoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_video,
				container, false);

		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		
		//Khoi tao Gridview Video
		mGridView = (GridView) rootView.findViewById(R.id.gridView);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
								
				EntryVideo video = (EntryVideo) parent.getAdapter().getItem(position);
				// The shared response handed to VideoView is stamped with the current category
				// before navigating.
				mResponseSerializable.id_category = currentCategoryId;
								
				VideoView videoView = VideoView.newInstance(video, mResponseSerializable);
				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, videoView).commit();
				currentCategoryId = -1;
			}
		});
		
		mGridView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last visible item reaches the end, or sits exactly one screen
				// before it. For example, with 6 visible items starting at position 6 and 18 items
				// in total, 6+6 equals 18-6, so a load starts. Because the flag is set before the
				// page check, it stays true when lastPage equals currentPage, which blocks any
				// further load.
				if (!isUpdatingAdapter
						&& (firstVisibleItem + visibleItemCount == totalItemCount
								- visibleItemCount || firstVisibleItem
								+ visibleItemCount == totalItemCount)
						&& totalItemCount != 0) {
					isUpdatingAdapter = true;
					Log.e(TAG, "request video page " + currentPage);
					if(lastPage != currentPage) {
						UpdateVideoAdapter(currentCategoryId, currentPage,
								new UpdateVideoFinish() {
	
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
		mGridView.setEmptyView(tvEmpty);

		// Initial load of currentPage with a no-op callback; this path does not set
		// isUpdatingAdapter.
		UpdateVideoAdapter(currentCategoryId, currentPage,
				new UpdateVideoFinish() {
					@Override
					public void onUpdateVideoFinish() {
					}
				});
				
		return rootView;
	}

	/**
	 * On a category change the grid and adapter are cleared, so the next successful page builds a
	 * new adapter. The first page calls the callback here. Later pages pass the callback to
	 * adapter.UpdateData, which then owns signalling the finish.
	 */
	public void UpdateVideoAdapter(final int id_category, final int page,
			final UpdateVideoFinish callback) {
		showProgressDialog();
		
		if (currentCategoryId != id_category) {
			currentCategoryId = id_category;
			mGridView.removeAllViewsInLayout(); // removekhi moi view cu .
			adapter = null;
		}
		AppController.getInstance().requestVideoByCategory(currentCategoryId, page, AppController.LIMIT_ITEM, new Listener() {				
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse result) {
				dismissProgressDialog();
				
				if(result != null && result == ResultResponse.Success) {					
					// Only result 1 with at least one video counts as a loaded page. Example:
					// after pages 0 and 1 load, lastPage is 1 and currentPage is 2. If page 2
					// comes back empty, currentPage drops to 1 and paging stops.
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
						/* Neu rs.videos k lay ve dc (k co data --> le ra pk = page - 1)*/
						currentPage--; 
						callback.onUpdateVideoFinish();
					}
				} else {
					// On failure the page counters are left as they were, and releasing the flag
					// lets a later scroll retry the same page.
					callback.onUpdateVideoFinish();
				}
			} 
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for building the adapter and for calling into MainActivity in onResume.
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument overwrites the static id, which affects every instance.
		if (getArguments() != null) {
			currentCategoryId = getArguments().getInt(ARG_ID_CATEGORY);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Assumes the host is MainActivity; a null mActivity raises a NullPointerException, which
		// is caught and ignored.
		try {			   
			((MainActivity) mActivity).AdsManager(true);
		} catch (NullPointerException e) {
			
		}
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
		// INVISIBLE hides the bar but keeps its space in the layout.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	public int getCurrentCategory() {
		return currentCategoryId;
	}

	public void setCurrentCategoryId(int id) {
		currentCategoryId = id;
	}

}
