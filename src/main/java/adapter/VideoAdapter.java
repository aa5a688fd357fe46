/*
 * Shows videos as fixed-size thumbnail tiles with a title strip, reading the videos list inside
 * the given ResponseSerializable. getView loads each thumbnail through Picasso into a Target kept
 * on the row's holder, and first cancels any earlier load for that recycled row. UpdateData
 * appends only videos not already shown. getFilter swaps mDataVideos.videos for a filtered list
 * and keeps a snapshot of the full list in mOriginalValues, which later pages are appended to as
 * well. Tile sizes are taken from the screen size at construction.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.cyrorix.film.AppController;
import com.cyrorix.film.MainActivity;
import com.cyrorix.film.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import model.EntryVideo;
import model.ResponseSerializable;

import util.StUtils;

public class VideoAdapter extends BaseAdapter implements Filterable {

    private static final String TAG = VideoAdapter.class.getSimpleName();

    private Activity mActivity;
    private ResponseSerializable mDataVideos;
    private ImageLoader mImageLoader;

    /**
     * Static, so every instance shares it, and each constructor call replaces it with one from the
     * latest activity.
     */
    private static LayoutInflater inflater = null;

    private int WIDTH_FRAME;
    private int HEIGHT_FRAME;
    private Resources mResources;

    // use for filtering
    private ArrayList<EntryVideo> mOriginalValues;

    private Handler mHandler;

    public VideoAdapter(Activity activity, ResponseSerializable videos) {
        this.mActivity = activity;
        this.mResources = mActivity.getResources();
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataVideos = videos;
        mImageLoader = AppController.getInstance().getImageLoader();
        // Sets the Volley image loader's batching delay to zero, so loaded images are delivered
        // without a pause.
        mImageLoader.setBatchedResponseDelay(0);

        Point SIZE_SCREEN = StUtils.getScreenSize(mActivity.getWindowManager());
        // Each tile is a third of the screen width wide and the screen height divided by 2.5 tall;
        // a 1080 by 1920 screen gives 360 by 768 pixels.
        WIDTH_FRAME = SIZE_SCREEN.x / 3;
        HEIGHT_FRAME = (int) (SIZE_SCREEN.y / 2.5);

        // The decor view has no handler until it is attached to a window, so a Handler on the
        // current thread's looper serves as the fallback.
        mHandler = mActivity.getWindow().getDecorView().getHandler();
        if (mHandler == null) mHandler = new Handler();
    }


    @Override
    public int getCount() {
        // Every position indexes mDataVideos.videos, which is the filtered list while a filter is
        // in effect.
        return mDataVideos.videos.size();
    }

    @Override
    public EntryVideo getItem(int position) {
        return mDataVideos.videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_video, null);
            viewHolder = new ViewHolder(convertView, WIDTH_FRAME, HEIGHT_FRAME);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvTitle.setTypeface(AppController.getInstance().loadFont());
        viewHolder.tvTitle.setText(mDataVideos.videos.get(position).title);

        // A recycled tile drops the load that it started for another video.
        Picasso.with(mActivity).cancelRequest(viewHolder.target);
        // load the thumbnail as the image background
        if (!mDataVideos.videos.get(position).full_image_url.isEmpty()) {

            final ViewHolder holder = viewHolder;
            // The image is applied as a background, not as the ImageView source. A failed load
            // leaves the current background in place. The holder keeps the target, which Picasso
            // holds only weakly.
            Picasso
                    .with(mActivity)
                    .load(mDataVideos.videos.get(position).full_image_url)
                    .into(holder.target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            holder.image.setBackground(new BitmapDrawable(mResources, bitmap));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            holder.image.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.video_ic_background));
                        }
                    });
        } else {
            // Only an empty url reaches here, because a null full_image_url would throw at the
            // isEmpty call. No load is started, so the default background stays.
            Log.e(TAG, "No thmbnail url");
            viewHolder.image.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.video_ic_background));
        }

        return convertView;
    }

    public void UpdateData(ResponseSerializable videos, MainActivity.UpdateVideoFinish updateAdapter) {

        // Both lists are copied so removeAll changes neither source. removeAll drops every
        // incoming video equal to one already shown, by EntryVideo.equals: for shown [A, B] and
        // incoming [B, C], only C is appended. While a filter is in effect, the check is against
        // the filtered list only.
        Collection<EntryVideo> parent = new ArrayList<>(mDataVideos.videos);
        Collection<EntryVideo> children = new ArrayList<>(videos.videos);
        children.removeAll(parent);
        mDataVideos.videos.addAll(children);
        // While a filter is shown, its snapshot takes them too, so a later filter still has them.
        if (mOriginalValues != null && mOriginalValues != mDataVideos.videos) {
            // The identity check matters after an empty search. publishResults then makes
            // mDataVideos.videos the snapshot itself, and adding again would put each new video in
            // it twice.
            mOriginalValues.addAll(children);
        }

        // The callback runs right after notifyDataSetChanged, on the thread that called
        // UpdateData.
        notifyDataSetChanged();
        updateAdapter.onUpdateVideoFinish();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call, and all of them share mOriginalValues. Android runs
        // performFiltering on a worker thread and publishResults on the UI thread.
        Filter filter = new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast expects the ArrayList stored by performFiltering. After an empty search
                // this is mOriginalValues itself, so the adapter and the snapshot share one list.
                mDataVideos.videos = (ArrayList<EntryVideo>) results.values; // has the filtered values
                notifyDataSetChanged();  // notifies the data with new filtered values
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();        // Holds the results of a filtering values
                List<EntryVideo> FilteredArrList = new ArrayList<>();

                // The snapshot is taken on the first filter only; UpdateData adds later pages to
                // it, so every later filter searches all the loaded videos.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(mDataVideos.videos); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Both sides are lowercased, so matching ignores case: a search for Cat
                    // matches text containing cat or CAT. The text searched is
                    // EntryVideo.toString().
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).toString();
                        if (data.toLowerCase().contains(constraint.toString())) {
                            FilteredArrList.add(mOriginalValues.get(i));
                        }
                    }
                    // set the Filtered result to return
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
        return filter;
    }

    /**
     * image and tvTitle are bound by ButterKnife in the constructor; target is the row's current
     * Picasso callback, which getView cancels when the row is reused.
     */
    static class ViewHolder {
        @Bind(R.id.imgThumbnailVideo)
        ImageView image;

        @Bind(R.id.tvTitleVideo)
        TextView tvTitle;

        Target target;

        public ViewHolder(View convertView, int width, int height) {
            ButterKnife.bind(this, convertView);

            FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.frameLayoutItemVideo);
            // The frame gets the tile size. The title strip is a fifth of the height and sits at
            // the bottom centre, so a 768-pixel tile gets a 153-pixel strip.
            frameLayout.setLayoutParams(new AbsListView.LayoutParams(width, height));
            View linearLayout = convertView.findViewById(R.id.linearLayoutItemVideo);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height / 5);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            linearLayout.setLayoutParams(layoutParams);
            // One LayoutParams object is given to both the strip and the title. The padding is in
            // pixels, and setTextSize(14) is in sp.
            tvTitle.setLayoutParams(layoutParams);
            tvTitle.setLines(1);
            tvTitle.setPadding(20, 0, 8, 0);
            tvTitle.setTextSize(14);
        }
    }
}
