/*
 * Fragment that shows one category's videos in a paged grid. onCreate copies the category argument
 * into the static currentCategoryId, onCreateView loads the first page, and scrolling near the end
 * of the grid requests the next page through AppController.requestVideoByCategory.
 * UpdateVideoAdapter creates the adapter from the first non-empty page and appends later pages,
 * while currentPage, lastPage and isUpdatingAdapter together keep scroll events from issuing
 * overlapping or repeated loads. Tapping a video replaces the container with a VideoView built
 * from the tapped entry and the first page's response.
 */
package com.cyrorix.techblog;

import adapter.VideoAdapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import model.EntryVideo;
import model.ResponseSerializable;

public class ListVideoFragment extends Fragment {
    private static final String TAG = ListVideoFragment.class.getSimpleName();
    private static final String ARG_ID_CATEGORY = "id_category";
    /**
     * Next page to request; advanced after each non-empty page and decremented after an empty one.
     */
    private int currentPage = 0;
    /**
     * Page number of the last non-empty load; it equals currentPage once an empty page has come
     * back, which stops scroll loading.
     */
    private int lastPage = 0;
    private boolean isPull2Refresh = false;
    private VideoAdapter adapter;
    private Activity mActivity;
    private ProgressBar mProgressBar;
    private GridView mGridView;
    private TextView tvEmpty;
    /**
     * First non-empty page response, used by the adapter and handed to VideoView; later appended
     * pages are not stored here.
     */
    private ResponseSerializable mResponseSerializable;
    /**
     * Static, so the value is shared by every instance of this fragment; -1 marks no category.
     */
    public static int currentCategoryId = -1;
    /**
     * True while a scroll-triggered page load is pending.
     */
    private boolean isUpdatingAdapter = false;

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
        View rootView = inflater.inflate(R.layout.fragment_list_video, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mGridView = (GridView) rootView.findViewById(R.id.gridView);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EntryVideo video = (EntryVideo) parent.getAdapter().getItem(position);
                // Items exist only after a first page has loaded, so mResponseSerializable is set
                // by now; the category id is stamped on it for VideoView.
                mResponseSerializable.id_category = currentCategoryId;
                VideoView videoView = VideoView.newInstance(video, mResponseSerializable);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, videoView).commit();
                // Reset to -1 so the next UpdateVideoAdapter call with a real category sees a
                // change and rebuilds the adapter.
                currentCategoryId = -1;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            // Fires when the last visible item is the last item, or exactly one screen before it:
            // with 36 items and 9 visible, firstVisibleItem 18 or 27 triggers, and an empty grid
            // never does.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // load the next page when the grid is scrolled near its end
                if (!isUpdatingAdapter &&
                        (((firstVisibleItem + visibleItemCount == totalItemCount - visibleItemCount) ||
                                (firstVisibleItem + visibleItemCount == totalItemCount)))
                        && totalItemCount != 0) {
                    isUpdatingAdapter = true;
                    Log.e(TAG, "request video page " + currentPage);
                    // When lastPage equals currentPage no request is made and isUpdatingAdapter
                    // stays true, so scrolling issues no further loads.
                    if (lastPage != currentPage) {
                        UpdateVideoAdapter(currentCategoryId, currentPage, new MainActivity.UpdateVideoFinish() {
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

        // Initial load of currentPage, which is 0 for a new fragment; nothing waits on its
        // completion.
        UpdateVideoAdapter(currentCategoryId, currentPage, new MainActivity.UpdateVideoFinish() {
            @Override
            public void onUpdateVideoFinish() {

            }
        });

        return rootView;
    }

    /*
     * Update Video ListView
     */
    public void UpdateVideoAdapter(int id_category, int page, final MainActivity.UpdateVideoFinish callback) {
        showProgressDialog();

        // A different category clears the old grid contents and the adapter, so the next
        // successful page builds a fresh adapter.
        if (currentCategoryId != id_category) {
            currentCategoryId = id_category;
            mGridView.removeAllViewsInLayout();
            adapter = null;
        }
        AppController.getInstance().requestVideoByCategory(currentCategoryId, page, AppController.LIMIT_ITEM, new ResponseSerializable.Listener() {
            @Override
            public void onResponse(ResponseSerializable rs, ResponseSerializable.ResultResponse result) {
                dismissProgressDialog();
                if (result != null && result == ResponseSerializable.ResultResponse.Success) {
                    // Only a success with result 1 and at least one video counts as a page;
                    // anything else is treated as the end of the list.
                    if (rs.result == 1 && rs.videos.size() > 0) {
                        if (adapter == null) {
                            mResponseSerializable = rs;
                            adapter = new VideoAdapter(mActivity, mResponseSerializable);
                            mGridView.setAdapter(adapter);
                            callback.onUpdateVideoFinish();
                        } else {// is append adapter
                            // The callback is handed to UpdateData rather than called here.
                            adapter.UpdateData(rs, callback);
                        }
                        // After page 1 loads, lastPage becomes 1 and currentPage becomes 2; if
                        // page 2 comes back empty, currentPage drops back to 1 and equals
                        // lastPage.
                        lastPage = currentPage;
                        currentPage++;
                    } else {
                        currentPage--;
                        callback.onUpdateVideoFinish();
                    }
                } else {
                    // Network or parse failures leave the counters unchanged, so a later scroll
                    // retries the same page.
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
        // Kept for building the adapter and for the MainActivity cast in onResume.
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentCategoryId = getArguments().getInt(ARG_ID_CATEGORY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null mActivity raises NullPointerException, which is caught and ignored.
        try {
            ((MainActivity) mActivity).AdsManager(true);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a request for garbage collection, which the runtime may ignore.
        Runtime.getRuntime().gc();
    }

    private void showProgressDialog() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void dismissProgressDialog() {
        // INVISIBLE keeps the bar's layout space while it is hidden.
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    public int getCurrentCategory() {
        return currentCategoryId;
    }

    public void setCurrentCategoryId(int id) {
        currentCategoryId = id;
    }
}
