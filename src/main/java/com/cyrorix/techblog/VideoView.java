/*
 * Plays one video in a WebView and lists related videos beneath it, paging in more as the list
 * reaches its end. The chosen EntryVideo and the response it came from arrive through the
 * arguments. onCreate drops that video from the response's list and, unless the purchase flag is
 * set, prepares an interstitial ad. onCreateView builds the VideoViewAdapter over that same
 * response, shows the video, and loads page 0 of videos related by tags and id_category through
 * UpdateVideoAdapter. Tapping a related video makes it the current one and restarts from page 0,
 * while the inner WebChromeClient moves the player's full-screen view in and out of
 * customViewContainer.
 */
package com.cyrorix.techblog;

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

	private Activity mActivity;
	private boolean isUpdatingAdapter;

	private ListView listView;
	private VideoViewAdapter adapter;
	private CheckBox checkBox;

	private WebView webView;
	private TextView tvDescription;
	private TextView tvDescriptionPopup;

	private TextView tvTitle;
	private TextView tvUpNext;

	private ImageButton btnCloseDialog;
	private RelativeLayout layoutDes;

	/**
	 * These pages work as in the search grid, except that lastPage starts at -1 so it already
	 * differs from currentPage 0; after page 0 loads they are 0 and 1.
	 */
	private int currentPage = 0;
	private int lastPage = -1;

	private ResponseSerializable mResponseSerializable;
	private EntryVideo mEntryVideo;
	private LinearLayout layoutDescriptionVideo;
	private TextView tvSeeMore;

	private WebChromeClient.CustomViewCallback customViewCallback;
	private myWebChromeClient mWebChromeClient;
	private boolean mIsPaused;
	private View mCustomView;
	private FrameLayout customViewContainer;
	private int numberLine;
	private InterstitialAd mInterstitialAd;
	/**
	 * Counts displayed videos between interstitials; it cycles through 0, 1 and 2 and is reset to
	 * 0 on the call that tries to show an ad.
	 */
	private int ADS_INTER_COUNT = 0;

	// No-op full screen listener
	private CallbackFullScreen isFullScreen = new CallbackFullScreen() {

		@Override
		public void onFullScreen(boolean isTrue) {
		}
	};

	public static VideoView newInstance(EntryVideo video,
			ResponseSerializable responseSerializable) {
		VideoView fragment = new VideoView();
		Bundle args = new Bundle();
		args.putSerializable("videos", video);
		args.putSerializable("response", responseSerializable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		if (getArguments() != null) {
			mEntryVideo = (EntryVideo) getArguments()
					.getSerializable("videos");
			mResponseSerializable = (ResponseSerializable) getArguments()
					.getSerializable("response");
			// Takes the playing video out of the list it came from so that it is not offered again
			// among the related ones; this relies on List.remove finding an equal element.
			mResponseSerializable.videos.remove(mEntryVideo);
		}
		// The support action bar is tried first and the platform one if that throws; a missing bar
		// is ignored.
		try {
			((MainActivity) mActivity).getSupportActionBar().hide();
		} catch (NullPointerException e) {
			try {
				mActivity.getActionBar().hide();
			} catch (NullPointerException e1) {
			}
		}
		MainActivity.STATE_MENU = MainActivity.STATE_FRAGMENT.ViewVideo;

		if (!StUtils.getBoolean(mActivity, MainActivity.IS_PURCHASE, false)) {
			mInterstitialAd = new InterstitialAd(mActivity);
			mInterstitialAd.setAdUnitId(getString(R.string.ads_interstitial));
			// Loading a fresh ad whenever one is closed keeps one ready for the next show.
			mInterstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					requestNewInterstitial();
				}
			});
			requestNewInterstitial();
		}
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater
				.inflate(R.layout.fragment_video_view, container, false);

		layoutDescriptionVideo = (LinearLayout) rootView
				.findViewById(R.id.layout_description_video);
		layoutDes = (RelativeLayout) rootView
				.findViewById(R.id.layoutDescription);
		btnCloseDialog = (ImageButton) rootView
				.findViewById(R.id.btn_close_dialog);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitleVideo);
		tvDescription = (TextView) rootView
				.findViewById(R.id.tvDescriptionVideo);
		tvSeeMore = (TextView) rootView.findViewById(R.id.tvSeeMore);
		tvUpNext = (TextView) rootView.findViewById(R.id.tv_up_next);
		tvDescriptionPopup = (TextView) rootView
				.findViewById(R.id.tvDescriptionVideoPopup);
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
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only the exact end of the list counts here. The flag is set before the page
				// check, so when lastPage equals currentPage it stays set, and scrolling loads
				// nothing until another load's callback clears it.
				if (!isUpdatingAdapter
						&& ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0)) {
					isUpdatingAdapter = true;
					if (lastPage != currentPage) {
						UpdateVideoAdapter(currentPage,
								new MainActivity.UpdateVideoFinish() {
									@Override
									public void onUpdateVideoFinish() {
										isUpdatingAdapter = false;
									}
								});
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				currentPage = 0;
				// mEntryVideo is replaced before the request so that the related search uses the
				// tapped video's tags.
				mEntryVideo = (EntryVideo) parent.getAdapter().getItem(position);
				// The old related items disappear at once instead of waiting for the new page.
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
		// Shows whether the video is already saved; toggling then adds it to VideoManager or
		// removes it by id.
		checkBox.setChecked(VideoManager.getInstance().isFavorite(
				mEntryVideo.id));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					VideoManager.getInstance().addVideo(mEntryVideo);
				} else {
					VideoManager.getInstance().removeVideo(mEntryVideo.id);
				}
			}
		});

		customViewContainer = (FrameLayout) rootView
				.findViewById(R.id.customViewContainer);

		webView = (WebView) rootView.findViewById(R.id.webView);
		mWebChromeClient = new myWebChromeClient(mActivity, isFullScreen);
		webView.setWebChromeClient(mWebChromeClient);
		// JavaScript is enabled because the video arrives either as embedded HTML or as an embed
		// page.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSaveFormData(false);

		if (mResponseSerializable != null
				&& mResponseSerializable.videos != null && mEntryVideo != null) {
			DisplayVideo();
		}

		layoutDes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialogNotice(layoutDescriptionVideo, tvDescriptionPopup,
						"shgbsdjbg");

				final Dialog dialog = new Dialog(mActivity,
						android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.textview_description);
				ImageButton btnCloseSetting = (ImageButton) dialog
						.findViewById(R.id.btnCloseSetting);
				btnCloseSetting.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Replaces the fixed text that showDialogNotice just set with the title and
				// description on separate lines.
				tvDescriptionPopup.setText(mEntryVideo.title + "\n"
						+ mEntryVideo.description);
			}
		});
		btnCloseDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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

	public void DisplayVideo() {
		checkBox.setChecked(VideoManager.getInstance().isFavorite(
				mEntryVideo.id));
		tvTitle.setText(mEntryVideo.title);
		tvDescription.setText(mEntryVideo.description);
		// The see-more link is hidden when the description is empty.
		if (mEntryVideo.description.length() == 0) {
			tvSeeMore.setVisibility(View.GONE);
		} else {
			tvSeeMore.setVisibility(View.VISIBLE);
		}
		// An iframe snippet is preferred and loaded as HTML; otherwise the page at embed_url is
		// loaded.
		if (mEntryVideo.iframe != null && !mEntryVideo.iframe.isEmpty()) {
			webView.loadData(mEntryVideo.iframe, "text/html", "utf-8");
		} else {
			webView.loadUrl(mEntryVideo.embed_url);
		}

		// Show an interstitial on every third video
		if (!StUtils
				.getBoolean(mActivity, MainActivity.IS_PURCHASE, false)) {
			// Trace: the first video moves the count from 0 to 1 and the second from 1 to 2. The
			// third resets it to 0 and shows the ad if one is loaded, or starts a load if not.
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
		// The count is 0 right after an ad attempt, and on every display when purchased, since the
		// counter is skipped then; a garbage collection is requested in those cases.
		if (ADS_INTER_COUNT == 0)
			Runtime.getRuntime().gc();
	}

	public void UpdateVideoAdapter(final int page,
			final MainActivity.UpdateVideoFinish callback) {
		// Related videos are looked up by the current video's tags within the category of the
		// response passed in.
		AppController.getInstance().searchVideoRelated(mEntryVideo.tags,
				mResponseSerializable.id_category, page, AppController.LIMIT_ITEM,
				new ResponseSerializable.Listener() {

					@Override
					public void onResponse(ResponseSerializable rs,
							ResponseSerializable.ResultResponse result) {
						if (result != null && result == ResponseSerializable.ResultResponse.Success) {
							if (rs.result == 1 && rs.videos.size() > 0) {
								mResponseSerializable.result = 1;
								if (adapter == null) {
									mResponseSerializable = rs;
									adapter = new VideoViewAdapter(mActivity,
											rs);
									listView.setAdapter(adapter);
									callback.onUpdateVideoFinish();
								} else {
									// UpdateData receives the callback, so it controls when
									// isUpdatingAdapter is cleared for a later page.
									adapter.UpdateData(rs, callback);
								}
								lastPage = currentPage;
								currentPage++;
							} else {
								// An empty page steps currentPage back to lastPage, for example
								// lastPage 1 and currentPage 2 become 1 and 1, which ends scroll
								// paging until an item tap resets currentPage.
								currentPage = currentPage - 1;
								callback.onUpdateVideoFinish();
							}
						} else {
							callback.onUpdateVideoFinish();
						}
					}
				});
	}

	@SuppressWarnings("deprecation")
	private void pauseBrowser() {
		// mIsPaused makes repeated pause or resume calls do nothing. pauseTimers affects every
		// WebView in the process, not only this one.
		if (!mIsPaused) {
			callHiddenWebViewMethod(webView, "onPause");
			webView.pauseTimers();
			mIsPaused = true;
		}
	}

	@SuppressWarnings("deprecation")
	private void resumeBrowser() {
		if (mIsPaused) {
			callHiddenWebViewMethod(webView, "onResume");
			webView.resumeTimers();
			mIsPaused = false;
		}
	}

	// Invokes a WebView method by name through reflection
	private void callHiddenWebViewMethod(WebView wv, String name) {
		try {
			// getMethod finds only a public method of that name with no parameters; any lookup or
			// invocation failure is ignored.
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	@SuppressWarnings("deprecation")
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public void onPause() {
		// The WebView is paused before the fragment and resumed after it, mirroring the fragment's
		// own lifecycle.
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		webView.onResume();
		// Runs on each resume; a NullPointerException from it is ignored.
		try {
			((MainActivity) mActivity).AdsManager(false);
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving full screen on stop removes the player's view from the container and reports it
		// hidden to the WebView.
		if (inCustomView()) {
			hideCustomView();
		}
	}

	public void showView(ViewGroup view, int anim) {
		try {
			// Acts only when the visibility would change, so showing a panel that is already shown
			// does not replay the animation.
			if (view != null && !view.isShown()) {
				view.setVisibility(View.VISIBLE);
				view.setAnimation(AnimationUtils.loadAnimation(mActivity, anim));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hideView(ViewGroup view, int anim) {
		try {
			if (view != null && view.isShown()) {
				view.setVisibility(View.GONE);
				view.setAnimation(AnimationUtils.loadAnimation(mActivity, anim));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDialogNotice(LinearLayout layout, TextView tv, String content) {
		showView(layout, R.anim.slide_in_bottom);
		tv.setText(content);
	}

	// Listener full screen webview
	interface CallbackFullScreen {
		void onFullScreen(boolean isTrue);
	}

	@SuppressWarnings("deprecation")
	class myWebChromeClient extends WebChromeClient {
		Context mContext;
		CallbackFullScreen mCallbackFullScreen;

		public myWebChromeClient(Context context, CallbackFullScreen c) {
			mContext = context;
			mCallbackFullScreen = c;
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			// The requested orientation is ignored; both forms share one handler.
			onShowCustomView(view, callback);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The WebView is hidden and the player's view is placed in customViewContainer; the
			// callback is kept so that onHideCustomView can report back.
			mCustomView = view;
			webView.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;
			mCallbackFullScreen.onFullScreen(true);

		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// There is nothing to undo when no custom view is showing.
			if (mCustomView == null)
				return;
			webView.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);
			mCustomView.setVisibility(View.GONE);

			// Hide the custom view.
			customViewContainer.removeView(mCustomView);
			customViewCallback.onCustomViewHidden();
			// Clearing mCustomView lets the next full-screen request through and makes
			// inCustomView return false.
			mCustomView = null;
			mCallbackFullScreen.onFullScreen(false);
		}

	}

}
