/*
 * Application subclass that serves as a process-wide singleton for networking against the video
 * API. It lazily builds one Volley request queue and an image loader on top of it, and loads a
 * custom font shortly after startup. Every public request method first resolves an app id, either
 * from the int stored under the app name or from the server. It then appends an encoded query to
 * an endpoint URL and sends it through requestToServer. The body is parsed with Gson into a
 * ResponseSerializable and reported to a Listener with a ResultResponse code.
 */
package com.cyrorix.film;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import model.EntryVideo;
import model.EntryVideo.Tag;
import model.NewRequestQueue;
import model.ResponseSerializable;
import model.ResponseSerializable.ResultResponse;

import util.Encrypt;
import util.LruBitmapCache;
import util.StUtils;
import util.fonts.EasyFonts;

public class AppController extends Application {
	public static final String TAG = AppController.class.getSimpleName();
	/**
	 * Each endpoint below has the output of Encrypt.encode_query appended to it, so the query text
	 * never goes on the URL as plain parameters.
	 */
	public static final String URL_SERVER = "http://api.videos.example/listvideo/video/";
	public static final String URL_GET_VIDEOS = URL_SERVER + "search?q=";
	public static final String URL_GET_CATEGORY = URL_SERVER + "categories?q=";
	public static final String URL_GET_APP_ID = URL_SERVER + "appid?q=";
	public static final String URL_GET_RELATED = URL_SERVER + "related?q=";
	/**
	 * Page size that ListVideoFragment passes as limit_page when it asks for videos by category.
	 */
	public static final int LIMIT_ITEM = 18; 
	
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the Application has
	 * been created.
	 */
	private static AppController mInstance;
	private Typeface mFont;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Posting to a Handler defers the font load to a later message on the main looper, so
		// onCreate returns without waiting for it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {		
				loadFont();
			}
		});
	}
	
	/**
	 * Loads the font on the first call and returns the same Typeface on later calls.
	 */
	public Typeface loadFont() {
		if(null == mFont) {
			mFont = EasyFonts.fontCustom(getBaseContext());
		}
		return mFont;
	}	

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/**
	 * Builds the queue on first use; every later caller shares this single instance and its cache.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = NewRequestQueue.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		// Called for its side effect, because the ImageLoader below reads the mRequestQueue field
		// directly, and that field must be non-null first.
		getRequestQueue();
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(this.mRequestQueue, new LruBitmapCache());
		}
		return this.mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) also cancels these
		// requests.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	
	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * If no request has ever been queued, the queue was never built and there is nothing to
	 * cancel.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
	
	/**
	 * A stored id of 0, which is also the default read, means no id has been saved yet and the
	 * server is asked for one. Otherwise a response with result 1 and the stored id is built
	 * locally and reported synchronously, without any network call.
	 */
	public void requestAppId(final ResponseSerializable.Listener resultCallback) {
		
		int app_id = StUtils.getInt(AppController.this, getString(R.string.app_name), 0);
		if(0 == app_id) 
		{
			/* si la request len server de nhan ve: app_id */ 
			String url = URL_GET_APP_ID;
			url += Encrypt.encode_query("time" + "&app_name=" + getString(R.string.app_name));
			
	    	// Passing false means the app id is never served from the Volley cache.
	    	requestToServer(false, url, new Response.Listener<String>() {
				
				@Override
				public void onResponse(String response) {
					ResponseSerializable rs = AppController.this.parseJson(response);						
					if(rs == null) {
						resultCallback.onResponse(null, ResultResponse.JsonParseError);
						return;
					}
					
					// Persisting the id means every later call takes the local branch above and
					// skips this request.
					StUtils.saveInt(getApplicationContext(), getString(R.string.app_name),  rs.id_app);
					resultCallback.onResponse(rs, ResultResponse.Success);
				}
			}, new ResponseErrorListener() {
				
				@Override
				public void onError(ResultResponse errorCode) {
					resultCallback.onResponse(null, errorCode);
				}
			});
		} else {
			ResponseSerializable rs = new ResponseSerializable();
			rs.result = 1;
			rs.id_app = app_id;
			resultCallback.onResponse(rs, ResultResponse.Success);
		}		
	}
	
	/**
	 * Fetches categories once the app id is known, using the cache when possible. A failed app-id
	 * step is reported as the generic Error code rather than the specific one.
	 */
	public void requestCategory(final ResponseSerializable.Listener resultCallback) {
		requestAppId(new ResponseSerializable.Listener() {

			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse result) {
				if(result == ResultResponse.Success) {					
					String url = URL_GET_CATEGORY;
					url += Encrypt.encode_query("time" + "&id_app=" + rs.id_app);
					requestToServer (true, url, new Response.Listener<String>() {
						
						@Override
						public void onResponse(String response) {
							
							ResponseSerializable rs = AppController.this.parseJson(response);
							if(rs != null) {
								resultCallback.onResponse(rs, ResultResponse.Success);
							} else{
								resultCallback.onResponse(null, ResultResponse.JsonParseError);
							}
						}
						
					}, new ResponseErrorListener() {
						
						@Override
						public void onError(ResultResponse errorCode) {
							resultCallback.onResponse(null, errorCode);
						}
					});
				} else {
					resultCallback.onResponse(null, ResultResponse.Error);
				}
			}
		});
	}

	/**
	 * With isGetFromCache set and a cached entry present, the cached body is delivered at once.
	 * The network request is still sent and its body is stored in the cache because of
	 * setShouldCache, but its success is not delivered a second time. In every other case the flag
	 * is cleared, so the network response is delivered.
	 */
	private void requestToServer(boolean isGetFromCache, final String url, final Response.Listener<String> onResponseCallback, final ResponseErrorListener onErrorCallback) {
		Log.e(TAG, "url = " + url);
		if(isGetFromCache && getRequestQueue().getCache().get(url) != null) {
			// new String(byte[]) decodes the cached bytes with the platform default charset.
			String jsonCachedData = new String (getRequestQueue().getCache().get(url).data);
			Log.e(TAG, "cache data = url : " + jsonCachedData);
			onResponseCallback.onResponse(jsonCachedData);
		} else {
			isGetFromCache = false;
		}
		
		// Anonymous classes can capture only final locals, so the possibly reassigned flag is
		// copied here.
		final boolean finalIsGetCache = isGetFromCache;
		StringRequest strReq = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {			
				if (!finalIsGetCache) {
					onResponseCallback.onResponse(response);
				}
				Log.d(TAG, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Dropping the cache entry on any error makes the next cache-enabled call for this
				// URL go to the network.
				getRequestQueue().getCache().remove(url);
				
				if (volleyError instanceof NoConnectionError){
					onErrorCallback.onError(ResultResponse.NoConnectionError);
				} else if (volleyError instanceof TimeoutError || (volleyError.networkResponse != null &&  volleyError.networkResponse.statusCode != 200)){
					Log.d(TAG, ResultResponse.NoAddressError.toString());
					onErrorCallback.onError(ResultResponse.NoAddressError);
				} else {
					Log.d(TAG, ResultResponse.Error.toString());
					onErrorCallback.onError(ResultResponse.Error);
				}
			}
		});
		strReq.setShouldCache(true);
		addToRequestQueue(strReq);
	}
	
	/**
	 * Returns null when the JSON is malformed; Gson also yields null for an empty body. Every
	 * caller maps null to JsonParseError.
	 */
	private ResponseSerializable parseJson(String jsonData) {
		Gson gson = new GsonBuilder()
	    .setDateFormat("yyyy-MM-dd HH:mm:ss")
	    .create();
		ResponseSerializable rs = null;
		try {
			rs = gson.fromJson(jsonData, ResponseSerializable.class);
		} catch (JsonSyntaxException e) {}		
		
		return rs;
	}
	
	/**
	 * Loads one page of a category. Results may be served from the cache first, then refreshed
	 * from the network.
	 */
	public void requestVideoByCategory(final int id_category, final int page, final int limit_page, final ResponseSerializable.Listener resultCallback) {
		requestAppId(new ResponseSerializable.Listener() {
			
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
				// Any non-success code from the app-id step, including null, is passed through to
				// the caller unchanged.
				if(resultCode != null && resultCode == ResultResponse.Success) 
				{	
					String url = URL_GET_VIDEOS;
					url += Encrypt.encode_query("time" + "&id_app="+rs.id_app+ "&id_category=" + id_category + "&page=" + page + "&limit=" + limit_page);

		        	requestToServer(true, url.trim(), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							ResponseSerializable rs = AppController.this.parseJson(response);							
							if(rs != null) {
								resultCallback.onResponse(rs, ResultResponse.Success);		
							} else{
								resultCallback.onResponse(null, ResultResponse.JsonParseError);
							}
						}
					}, new ResponseErrorListener() {
						
						@Override
						public void onError(ResultResponse errorCode) {
							resultCallback.onResponse(null, errorCode);
						}
					});
				}
				else
				{
					resultCallback.onResponse(null, resultCode);
				}
				
			}
		});
		
	}
	
	/**
	 * Related-video search is never served from the cache. Tags become a repeated pair, so tags
	 * with ids 3 and 7 add "&tag=3&tag=7", and a null or empty list adds nothing.
	 */
	public void searchVideoRelated(final List<EntryVideo.Tag> tags, final int id_category, int page, int limit_page, final ResponseSerializable.Listener resultCallback) {
		requestAppId(new ResponseSerializable.Listener() {
			
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
				if(resultCode != null && resultCode == ResultResponse.Success) 
				{
					
					String tagQ = "";
					if(null != tags && tags.size() > 0) {
						for(Tag tag : tags) {
							tagQ += "&tag="+tag.id;
						}
					}
					
					String url = URL_GET_RELATED;
					url += Encrypt.encode_query("time" + "&id_app="+rs.id_app+ "&id_category=" + id_category + "&page=" + page + "&limit=" + limit_page + tagQ);
					
		        	requestToServer(false, url.trim(), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							ResponseSerializable rs = AppController.this.parseJson(response);												
							if(rs != null) {
								resultCallback.onResponse(rs, ResultResponse.Success);		
							} else{
								resultCallback.onResponse(null, ResultResponse.JsonParseError);
							}
						}
					}, new ResponseErrorListener() {
						
						@Override
						public void onError(ResultResponse errorCode) {
							resultCallback.onResponse(null, errorCode);
						}
					});
				}
				else
				{
					resultCallback.onResponse(null, resultCode);
				}
				
			}
		});
		
	}
	
	/**
	 * The keyword is concatenated as given before encoding. Searches skip the cache, so each call
	 * goes to the network.
	 */
	public void searchVideo(final String keyword, final int id_category, int page, int limit_page, final ResponseSerializable.Listener resultCallback) {
		requestAppId(new ResponseSerializable.Listener() {
			
			@Override
			public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
				if(resultCode != null && resultCode == ResultResponse.Success) 
				{					
					String url = URL_GET_VIDEOS;
					url += Encrypt.encode_query("time" + "&id_app="+rs.id_app+ "&keyword=" + keyword + "&id_category=" + id_category + "&page=" + page + "&limit=" + limit_page);

		        	requestToServer(false, url.trim(), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							ResponseSerializable rs = AppController.this.parseJson(response);							
							if(rs != null) {
								resultCallback.onResponse(rs, ResultResponse.Success);		
							} else{
								resultCallback.onResponse(null, ResultResponse.JsonParseError);
							}
						}
					}, new ResponseErrorListener() {
						
						@Override
						public void onError(ResultResponse errorCode) {
							resultCallback.onResponse(null, errorCode);
						}
					});
				}
				else
				{
					resultCallback.onResponse(null, resultCode);
				}
				
			}
		});
		
	}
	
	/**
	 * Receives the ResultResponse code that requestToServer derives from a Volley error.
	 */
	public interface ResponseErrorListener {
		public void onError(ResultResponse errorCode);
	}

}
