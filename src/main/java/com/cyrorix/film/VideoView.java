/*
 * Plays one video in a WebView and lists related videos below it, fetched page by page from
 * AppController.searchVideoRelated by the video's tags and the category of the response passed in.
 * The list starts as the response handed over from the grid, minus the played video. Tapping an
 * entry plays it, empties the list and reloads page 0 for the new tags. A WebChromeClient moves
 * the page's full-screen view into a separate container and back. Unless a purchase is recorded,
 * an interstitial is kept loaded and shown on every third video displayed.
 */
package com.cyrorix.film;

import adapter.VideoViewAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;

import model.EntryVideo;
import model.ResponseSerializable;
import model.VideoManager;

import util.StUtils;

public class VideoView extends Fragment {

	/**
	 * Receives true when the page's video enters full screen and false when it leaves; the
	 * instance used here does nothing with it.
	 */
	interface CallbackFullScreen {
		void onFullScreen(boolean isTrue);
	}

	/**
	 * As an inner class it reads and writes the fragment's mCustomView, webView,
	 * customViewContainer and customViewCallback directly.
	 */
	class myWebChromeClient extends WebChromeClient {

		Context mContext;
		CallbackFullScreen mCallbackFullScreen;

		public myWebChromeClient(Context context, CallbackFullScreen callbackFullScreen) {
			mContext = context;
			mCallbackFullScreen = callbackFullScreen;
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				WebChromeClient.CustomViewCallback callback) {
			// The orientation request is dropped, and the call is handled like the two-argument
			// form.
			onShowCustomView(view, callback);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Only one custom view is shown at a time; a second request is declined at once by
			// telling its callback the view is hidden.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			// The callback is kept so onHideCustomView can tell the page that full screen ended.
			customViewCallback = callback;
			mCallbackFullScreen.onFullScreen(true);
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			if (mCustomView != null) {
				webView.setVisibility(View.VISIBLE);
				customViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				customViewContainer.removeView(mCustomView);

				// The page learns its view is gone before mCustomView is cleared, and clearing it
				// makes inCustomView return false.
				customViewCallback.onCustomViewHidden();

				mCustomView = null;
				mCallbackFullScreen.onFullScreen(false);
			}
		}
	}

	private FrameLayout customViewContainer;

	private ListView listView;

	private static final String ARG_VIDEO = "videos";
	private static final String ARG_RESPONSE_VIDEO_SERIALIZABLE = "response";// response obj

	/**
	 * It is reset to 0 when an ad is due and stays 0 while a purchase is recorded.
	 */
	private int ADS_INTER_COUNT = 0;

	private Activity mActivity;
	private EntryVideo mEntryVideo;
	private WebView webView;
	private ResponseSerializable mResponseSerializable;
	private VideoViewAdapter adapter;
	private boolean isUpdatingAdapter;

	private RelativeLayout layoutDes;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private View mCustomView;
	private myWebChromeClient mWebChromeClient;
	/**
	 * Guards pauseBrowser and resumeBrowser so repeated calls do nothing.
	 */
	private boolean mIsPaused;
	private CheckBox checkBox;

	private int currentPage = 0;
	/**
	 * It starts below currentPage, so lastPage != currentPage holds before the first page;
	 * isUpdatingAdapter in onCreateView guards that page instead.
	 */
	private int lastPage = -1;

	private TextView tvTitle, tvDescription, tvSeeMore, tvUpNext;
	private LinearLayout layoutDescriptionVideo;
	private ImageButton btnCloseDialog;
	private TextView tvDescriptionPopup;
	private int numberLine;

	public static VideoView newInstance(EntryVideo video, ResponseSerializable rs) {
		VideoView fragment = new VideoView();
		Bundle args = new Bundle();
		args.putSerializable(ARG_VIDEO, video);
		args.putSerializable(ARG_RESPONSE_VIDEO_SERIALIZABLE, rs);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		if (getArguments() != null) {
			mEntryVideo = (EntryVideo) getArguments().getSerializable(ARG_VIDEO);
			mResponseSerializable = (ResponseSerializable) getArguments().getSerializable(ARG_RESPONSE_VIDEO_SERIALIZABLE);
			// List.remove matches by equals, so the played video is taken out of the list the
			// adapter starts with.
			mResponseSerializable.videos.remove(mEntryVideo);
		}
		// The support action bar is tried first; on a null the platform action bar is tried, and a
		// second null is ignored.
		try {
			((MainActivity) mActivity).getSupportActionBar().hide();
		} catch (NullPointerException e) {
			try {
				mActivity.getActionBar().hide();
			} catch (NullPointerException ee) {

			}
		}
		// The shared static menu state tells MainActivity that the video view is showing.
		MainActivity.STATE_MENU = MainActivity.STATE_FRAGMENT.ViewVideo;

		// With a purchase recorded mInterstitialAd stays null, and DisplayVideo checks the same
		// flag before touching it.
		if (!StUtils.getBoolean(mActivity, MainActivity.IS_PURCHASE, false)) {
			mInterstitialAd = new InterstitialAd(mActivity);
			mInterstitialAd.setAdUnitId(getString(R.string.ads_interstitial));
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					// A fresh ad is requested after each one closes, so the next due display can
					// find one loaded.
					requestNewInterstitial();
				}
			});
			requestNewInterstitial();
		}
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mInterstitialAd.loadAd(adRequest);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View rootView = inflater.inflate(R.layout.fragment_video_view, container, false);

		layoutDescriptionVideo = (LinearLayout) rootView.findViewById(R.id.layout_description_video);
		layoutDes = (RelativeLayout) rootView.findViewById(R.id.layoutDescription);
		btnCloseDialog = (ImageButton) rootView.findViewById(R.id.btn_close_dialog);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitleVideo);
		tvDescription = (TextView) rootView.findViewById(R.id.tvDescriptionVideo);
		tvSeeMore = (TextView) rootView.findViewById(R.id.tvSeeMore);
		tvUpNext = (TextView) rootView.findViewById(R.id.tv_up_next);
		tvDescriptionPopup = (TextView) rootView.findViewById(R.id.tvDescriptionVideoPopup);

		tvTitle.setTypeface(AppController.getInstance().loadFont());
		tvDescription.setTypeface(AppController.getInstance().loadFont());
		tvUpNext.setTypeface(AppController.getInstance().loadFont());
		tvDescriptionPopup.setTypeface(AppController.getInstance().loadFont());

		listView = (ListView) rootView.findViewById(R.id.listView);
		adapter = new VideoViewAdapter(mActivity, mResponseSerializable);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (!isUpdatingAdapter) {
					// Unlike the search grid, a page is requested only when the last item is the
					// last visible one.
					if (((firstVisibleItem + visibleItemCount == totalItemCount)) && totalItemCount != 0) {
						// The flag is set before lastPage is compared. Once the two are equal it
						// stays set, so scrolling requests nothing until a callback clears it, as
						// the item-click reload does.
						isUpdatingAdapter = true;
						if (lastPage != currentPage) {
							UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {

								@Override
								public void onUpdateVideoFinish() {
									isUpdatingAdapter = false;
								}
							});
						}
					}
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only currentPage is reset; UpdateVideoAdapter fetches whatever page it is given
				// and does not look at lastPage.
				currentPage = 0;

				mEntryVideo = (EntryVideo) parent.getAdapter().getItem(position);
				// The old entries are cleared and redrawn away before the new video's related list
				// arrives.
				mResponseSerializable.videos.clear();
				adapter.notifyDataSetChanged();
				UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {

					@Override
					public void onUpdateVideoFinish() {
						isUpdatingAdapter = false;
					}
				});
				DisplayVideo();
			}
		});

		checkBox = (CheckBox) rootView.findViewById(R.id.cbFavorite);

		// The state is set before the listener is attached, so this first setChecked adds or
		// removes nothing.
		checkBox.setChecked(VideoManager.getInstance().isFavorite(mEntryVideo.id));

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stores the whole entry; unchecking removes it by id.
				if (isChecked) {
					VideoManager.getInstance().addVideo(mEntryVideo);
				} else {
					VideoManager.getInstance().removeVideo(mEntryVideo.id);
				}
			}
		});

		customViewContainer = (FrameLayout) rootView.findViewById(R.id.customViewContainer);

		webView = (WebView) rootView.findViewById(R.id.webView);
		mWebChromeClient = new myWebChromeClient(mActivity, isFullScreen);
		webView.setWebChromeClient(mWebChromeClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSaveFormData(false);

		// The video is shown only when both the list and the entry came through the arguments.
		if (mResponseSerializable != null && mResponseSerializable.videos != null) {
			if (mEntryVideo != null) {
				DisplayVideo();
			}
		}

		layoutDes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDialogNotice(layoutDescriptionVideo, tvDescriptionPopup, "shgbsdjbg");
				final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.textview_description);

				ImageButton btnCloseSetting = (ImageButton) dialog.findViewById(R.id.btnCloseSetting);
				btnCloseSetting.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// This replaces the text showDialogNotice has just set, so the panel shows the
				// current video's title and description.
				tvDescriptionPopup.setText(mEntryVideo.title + "\n" + mEntryVideo.description);
			}
		});

		btnCloseDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideView(layoutDescriptionVideo, R.anim.slide_out_bottom);
			}
		});

		// The scroll listener waits for this first page, which the layout of a short list would
		// otherwise ask for again.
		isUpdatingAdapter = true;
		UpdateVideoAdapter(currentPage, new MainActivity.UpdateVideoFinish() {

			@Override
			public void onUpdateVideoFinish() {
				isUpdatingAdapter = false;
			}
		});

		return rootView;
	}

	/**
	 * Fills the favorite box, title and description from mEntryVideo, loads it into the WebView
	 * and counts it toward the interstitial. The See more link is hidden when the description is
	 * empty.
	 */
	public void DisplayVideo() {
		checkBox.setChecked(VideoManager.getInstance().isFavorite(mEntryVideo.id));
		tvTitle.setText(mEntryVideo.title);
		tvDescription.setText(mEntryVideo.description);
		if (mEntryVideo.description.length() == 0) {
			tvSeeMore.setVisibility(View.GONE);
		} else {
			tvSeeMore.setVisibility(View.VISIBLE);
		}
		// Iframe markup, when present, is loaded as HTML data; otherwise embed_url is loaded
		// directly.
		if (mEntryVideo.iframe == null || mEntryVideo.iframe.isEmpty()) {
			webView.loadUrl(mEntryVideo.embed_url);
		} else {
			webView.loadData(mEntryVideo.iframe, "text/html", "utf-8");
		}

		// Show an interstitial on every third video
		if (!StUtils.getBoolean(mActivity, MainActivity.IS_PURCHASE, false)) {
			// The count goes from 0 to 1 on the first display and from 1 to 2 on the second. The
			// third display finds 2, resets it and shows the ad if one is loaded, or requests one
			// if not.
			if (ADS_INTER_COUNT == 2) {
				ADS_INTER_COUNT = 0;

				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				} else {
					requestNewInterstitial();
				}
			} else {
				ADS_INTER_COUNT++;
			}
		}

		// The counter is 0 right after an ad is due and, with a purchase recorded, on every
		// display; a collection is requested then.
		if (ADS_INTER_COUNT == 0) {
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * On success with videos, it marks the shared response with result 1 and hands the page and
	 * callback to adapter.UpdateData. It then advances lastPage and currentPage from the fields;
	 * every other outcome calls callback directly. An empty page steps currentPage back to
	 * lastPage, which ends paging.
	 */
	public void UpdateVideoAdapter(int page, final MainActivity.UpdateVideoFinish callback) {
		AppController.getInstance().searchVideoRelated(mEntryVideo.tags, mResponseSerializable.id_category, page, AppController.LIMIT_ITEM, new ResponseSerializable.Listener() {

			@Override
			public void onResponse(ResponseSerializable rs, ResponseSerializable.ResultResponse result) {
				if (result != null && result == ResponseSerializable.ResultResponse.Success) {
					if (rs.result == 1 && rs.videos.size() > 0) {
						mResponseSerializable.result = 1;

						if (adapter == null) {
							mResponseSerializable = rs;
							adapter = new VideoViewAdapter(mActivity, rs);
							listView.setAdapter(adapter);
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

	/**
	 * The pause and resume pair call WebView's onPause or onResume by name and pause or resume
	 * JavaScript timers, which apply to every WebView in the process.
	 */
	private void pauseBrowser() {
		if (!mIsPaused) {

			callHiddenWebViewMethod(webView, "onPause");
			webView.pauseTimers();
			mIsPaused = true;
		}
	}

	private void resumeBrowser() {
		if (mIsPaused) {
			callHiddenWebViewMethod(webView, "onResume");
			webView.resumeTimers();
			mIsPaused = false;
		}
	}

	private void callHiddenWebViewMethod(WebView wv, String name) {
		try {
			// Looks up a public no-argument method by name; any failure to find or call it is
			// swallowed.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (Exception ignored) {
		}
	}

	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	private CallbackFullScreen isFullScreen = new CallbackFullScreen() {

		@Override
		public void onFullScreen(boolean isTrue) {
		}
	};

	private InterstitialAd mInterstitialAd;

	@Override
	public void onPause() {
		// The page's processing is paused while the fragment is not resumed and restarted in
		// onResume.
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
		// The host activity must be a MainActivity; a null activity here is ignored.
		try {
			((MainActivity) mActivity).AdsManager(false);
		} catch (NullPointerException ex) {

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving full screen on stop puts the WebView back and tells the page its custom view is
		// gone.
		if (inCustomView()) {
			hideCustomView();
		}
	}

	public void showView(final ViewGroup view, int anim) {
		try {
			// isShown is also false when an ancestor is hidden; a null view is skipped, and the
			// animation is set after the visibility changes.
			if (view != null && !view.isShown()) {
				view.setVisibility(View.VISIBLE);
				view.setAnimation(AnimationUtils.loadAnimation(mActivity, anim));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideView(final ViewGroup view, int anim) {
		try {
			if (view != null && view.isShown()) {
				view.setVisibility(View.GONE);
				view.setAnimation(AnimationUtils.loadAnimation(mActivity, anim));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slides the panel in, then sets its text.
	 */
	public void showDialogNotice(LinearLayout layout, TextView textView, String content) {
		showView(layout, R.anim.slide_in_bottom);
		textView.setText(content);
	}
}
