/*
 * Application singleton that owns the app-wide Volley request queue, a bitmap image loader and a
 * lazily loaded font, and wraps the video server's endpoints. Every public request method first
 * resolves an application id through requestAppId, which either reads it from stored preferences
 * or fetches and saves it. Each method then builds an endpoint URL whose query string is passed
 * through Encrypt.encode_query. requestToServer sends the GET, can answer first from the queue's
 * cache, and maps Volley failures to ResultResponse codes, while parseJson turns each body into a
 * ResponseSerializable. Results reach callers only through ResponseSerializable.Listener, with a
 * null response on every failure path.
 */
package com.cyrorix.techblog;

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
import model.NewRequestQueue;
import model.ResponseSerializable;
import model.ResponseSerializable.Listener;
import model.ResponseSerializable.ResultResponse;

import util.Encrypt;
import util.LruBitmapCache;
import util.StUtils;
import util.fonts.EasyFonts;

public class AppController extends Application {

    /**
     * Set in onCreate, so it stays null until the platform has created the Application and
     * getInstance returns null before that.
     */
    private static AppController mInstance;
    /**
     * Page size that ListVideoFragment passes as the limit when it requests videos by category.
     */
    public static final int LIMIT_ITEM = 18;
    public static final String URL_SERVER = "http://server.videolist.example/listvideo/video/";
    /**
     * Each endpoint URL ends in ?q= and is completed with the single encoded query string built by
     * the request methods below.
     */
    public static final String URL_GET_APP_ID = URL_SERVER + "appid" + "?q=";
    public static final String URL_GET_CATEGORY = URL_SERVER + "categories" + "?q=";
    public static final String URL_GET_VIDEOS = URL_SERVER + "search" + "?q=";
    public static final String URL_GET_RELATED = URL_SERVER + "related" + "?q=";
    public static final String TAG = AppController.class.getSimpleName();
    /**
     * Created on first use by getRequestQueue; requestToServer also reads and edits its cache
     * directly.
     */
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Cached result of loadFont; null until the first call.
     */
    private Typeface mFont;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Posting defers the font load to a later turn of the main thread's message loop, after
        // onCreate returns; a caller of loadFont before then just loads the font itself.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadFont();
            }
        });
    }

    /**
     * Loads the custom font on the first call and returns the same Typeface afterwards; there is
     * no locking around the null check.
     */
    public Typeface loadFont() {
        if (mFont == null) {
            mFont = EasyFonts.fontCustom(getBaseContext());
        }
        return mFont;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = NewRequestQueue.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Makes sure mRequestQueue exists before the ImageLoader is built on it, because the field
        // is read directly below rather than through the getter.
        getRequestQueue();
        if (mImageLoader == null)
            mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache());
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so cancelPendingRequests(TAG) cancels these
        // requests along with those from the one-argument overload.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If the queue was never created nothing has been queued, so there is nothing to cancel.
        if (mRequestQueue != null)
            mRequestQueue.cancelAll(tag);
    }

    /**
     * Receives the ResultResponse code that requestToServer maps from a Volley error.
     */
    public interface ResponseErrorListener {
        void onError(ResultResponse errorCode);
    }

    /*----------------------------------------------------------------------------------------------
     * Base API
     */
    public void requestAppId(final Listener resultCallback) {
        // The stored id is keyed by the app name string, and the default of 0 means no id has been
        // saved yet.
        int app_id = StUtils.getInt(this, getString(R.string.app_name), 0);
        if (app_id == 0) {
            String url = URL_GET_APP_ID + Encrypt.encode_query("time" + "&app_name=" + getString(R.string.app_name));

            // Fetched without the cache, because after the first success the id comes from
            // preferences instead.
            requestToServer(false, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    ResponseSerializable rs = parseJson(response);
                    if (rs == null) {
                        resultCallback.onResponse(null, ResultResponse.JsonParseError);
                        return;
                    }
                    // Saves whatever id_app the parsed body carries, so later calls take the else
                    // branch without a network call.
                    StUtils.saveInt(getApplicationContext(), getString(R.string.app_name), rs.id_app);
                    resultCallback.onResponse(rs, ResponseSerializable.ResultResponse.Success);
                }
            }, new ResponseErrorListener() {
                @Override
                public void onError(ResultResponse errorCode) {
                    resultCallback.onResponse(null, errorCode);
                }
            });
        } else {
            // Builds a success response locally with result 1, so the callback runs synchronously
            // before requestAppId returns.
            ResponseSerializable rs = new ResponseSerializable();
            rs.result = 1;
            rs.id_app = app_id;
            resultCallback.onResponse(rs, ResponseSerializable.ResultResponse.Success);
        }
    }

    public void requestCategory(final Listener resultCallback) {
        requestAppId(new Listener() {
            @Override
            public void onResponse(final ResponseSerializable rs, ResultResponse result) {
                // Any failure to get the id is reported as the generic Error, not the specific
                // code; the video methods below pass the code through instead.
                if (result == ResponseSerializable.ResultResponse.Success) {
                    String url = URL_GET_CATEGORY + Encrypt.encode_query("time" + "&id_app=" + rs.id_app);
                    // Cache allowed, so a cached category list is delivered at once and the
                    // network reply only refreshes the cache.
                    requestToServer(true, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ResponseSerializable rs = parseJson(response);
                            if (rs != null)
                                resultCallback.onResponse(rs, ResultResponse.Success);
                            else
                                resultCallback.onResponse(null, ResultResponse.JsonParseError);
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


    private void requestToServer(boolean isGetFromCache,
                                 final String url,
                                 final Response.Listener<String> onResponseCallback,
                                 final ResponseErrorListener onErrorCallback) {
        Log.e(TAG, "url = " + url);
        boolean isGetCache = isGetFromCache;
        // Answers from the cache only when the caller allows it and an entry exists for this exact
        // URL; the bytes are decoded with the platform default charset.
        if (isGetCache && getRequestQueue().getCache().get(url) != null) {
            String cache_data = new String(getRequestQueue().getCache().get(url).data);
            Log.e(TAG, "cache data = " + "url : " + cache_data);
            onResponseCallback.onResponse(cache_data);
        } else {
            // Without a cache hit the network response must reach the caller, so the flag is
            // cleared even when caching was requested.
            isGetCache = false;
        }

        // when the cached data was already delivered, the network response only refreshes the cache
        final boolean finalIsGetCache = isGetCache;
        // The request is sent in every case, including after a cache hit.
        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!finalIsGetCache) {
                            onResponseCallback.onResponse(response);
                        }
                        Log.d(AppController.class.getSimpleName(), response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The cached entry for the URL is dropped on any error, so it is not served next
                // time; after a cache hit the caller has already had the cached success and now
                // also gets this error.
                getRequestQueue().getCache().remove(url);
                // NoConnectionError is checked first. Other errors with no network response, or
                // with status 200, become Error, while timeouts and non-200 statuses become
                // NoAddressError; a 404 reply, for example, maps to NoAddressError.
                if (volleyError instanceof NoConnectionError) {
                    onErrorCallback.onError(ResultResponse.NoConnectionError);
                } else if (!(volleyError instanceof TimeoutError)
                        && (volleyError.networkResponse == null
                        || volleyError.networkResponse.statusCode == 200)) {
                    Log.d(AppController.class.getSimpleName(), ResultResponse.Error.toString());
                    onErrorCallback.onError(ResultResponse.Error);
                } else {
                    Log.d(AppController.class.getSimpleName(), ResultResponse.NoAddressError.toString());
                    onErrorCallback.onError(ResultResponse.NoAddressError);
                }
            }
        });
        // Responses are stored in the queue's cache so that later calls with caching allowed can
        // be answered from it.
        request.setShouldCache(true);
        addToRequestQueue(request);
    }

    private ResponseSerializable parseJson(String jsonData) {
        // A new Gson is built on each call; the date format applies when date fields of
        // ResponseSerializable are parsed.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();

        ResponseSerializable rs = null;
        // Malformed JSON yields null because the exception is swallowed, and Gson also returns
        // null for an empty body; callers report both as JsonParseError.
        try {
            rs = gson.fromJson(jsonData, ResponseSerializable.class);
        } catch (JsonSyntaxException e) {

        }
        return rs;
    }

    /* Request data JSON
     ------------------------------------------------------------------------------------------------**/
    public void requestVideoByCategory(final int id_category,
                                       final int page,
                                       final int limit_page,
                                       final Listener resultCallback) {
        requestAppId(new Listener() {
            @Override
            public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
                // resultCode is checked for null before the comparison, and on failure the code
                // from requestAppId is passed to the caller unchanged.
                if (resultCode != null && resultCode == ResultResponse.Success) {
                    String url = URL_GET_VIDEOS + Encrypt.encode_query("time"
                            + "&id_app=" + rs.id_app
                            + "&id_category=" + id_category
                            + "&page=" + page
                            + "&limit=" + limit_page);
                    // Cache allowed; page and limit are part of the URL, so each page has its own
                    // cache entry and can be shown at once on a repeat request.
                    requestToServer(true, url.trim(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ResponseSerializable rs = parseJson(response);
                            if (rs != null)
                                resultCallback.onResponse(rs, ResultResponse.Success);
                            else
                                resultCallback.onResponse(null, ResultResponse.JsonParseError);
                        }
                    }, new ResponseErrorListener() {
                        @Override
                        public void onError(ResultResponse errorCode) {
                            resultCallback.onResponse(null, errorCode);
                        }
                    });
                } else
                    resultCallback.onResponse(null, resultCode);
            }
        });

    }

    public void searchVideoRelated(final List<EntryVideo.Tag> tags,
                                   final int id_category,
                                   final int page,
                                   final int limit_page,
                                   final Listener resultCallback) {
        requestAppId(new Listener() {
            @Override
            public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
                if (resultCode != null && resultCode == ResultResponse.Success) {
                    String tagQ = "";
                    // A null or empty tag list adds no tag parameters; otherwise each tag adds
                    // one, so tags with ids 3 and 7 append &tag=3&tag=7 after the limit.
                    if (tags != null && tags.size() > 0) {
                        for (EntryVideo.Tag tag : tags) {
                            tagQ += "&tag=" + tag.id;
                        }
                    }
                    String url = URL_GET_RELATED + Encrypt.encode_query("time"
                            + "&id_app=" + rs.id_app
                            + "&id_category=" + id_category
                            + "&page=" + page
                            + "&limit=" + limit_page
                            + tagQ
                    );
                    // Cache bypassed, so related results always come from the network, though
                    // requestToServer still stores the response in the cache.
                    requestToServer(false, url.trim(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ResponseSerializable rs = parseJson(response);
                            if (rs != null)
                                resultCallback.onResponse(rs, ResultResponse.Success);
                            else
                                resultCallback.onResponse(null, ResultResponse.JsonParseError);
                        }
                    }, new ResponseErrorListener() {
                        @Override
                        public void onError(ResultResponse errorCode) {
                            resultCallback.onResponse(null, errorCode);
                        }
                    });
                } else
                    resultCallback.onResponse(null, resultCode);
            }
        });

    }

    public void searchVideo(final String keyword,
                            final int id_category,
                            final int page,
                            final int limit_page,
                            final Listener resultCallback) {
        requestAppId(new Listener() {
            @Override
            public void onResponse(ResponseSerializable rs, ResultResponse resultCode) {
                if (resultCode != null && resultCode == ResultResponse.Success) {
                    // The keyword is concatenated as given, and encode_query is then applied to
                    // the whole string.
                    String url = URL_GET_VIDEOS + Encrypt.encode_query("time"
                            + "&id_app=" + rs.id_app
                            + "&keyword=" + keyword
                            + "&id_category=" + id_category
                            + "&page=" + page
                            + "&limit=" + limit_page);
                    requestToServer(false, url.trim(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            ResponseSerializable rs = parseJson(response);
                            if (rs != null)
                                resultCallback.onResponse(rs, ResultResponse.Success);
                            else
                                resultCallback.onResponse(null, ResultResponse.JsonParseError);
                        }
                    }, new ResponseErrorListener() {
                        @Override
                        public void onError(ResultResponse errorCode) {
                            resultCallback.onResponse(null, errorCode);
                        }
                    });
                } else
                    resultCallback.onResponse(null, resultCode);
            }
        });

    }

}
