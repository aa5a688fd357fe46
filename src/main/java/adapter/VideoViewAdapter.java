/*
 * Shows videos as full-width thumbnail tiles with a title strip, from the videos list in the given
 * ResponseSerializable. Tile height and title font size are chosen at construction from the screen
 * height and the isTablet resource. getView starts one Picasso load per row into a Target kept on
 * the holder, and cancels that row's previous load first. UpdateData appends every incoming video
 * with no duplicate check, then calls the given callback.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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

import model.EntryVideo;
import model.ResponseSerializable;

import util.StUtils;

public class VideoViewAdapter extends BaseAdapter {

    private static final String TAG = VideoViewAdapter.class.getSimpleName();

    private Activity mActivity;
    private ResponseSerializable mDataVideos;
    private ImageLoader mImageLoader;

    /**
     * Static and shared by every instance; each constructor call replaces it.
     */
    private static LayoutInflater inflater = null;

    private int HEIGHT_FRAME;
    private float FONT_SIZE;
    private Resources mResources;

    private Handler mHandler;

    public VideoViewAdapter(Activity activity, ResponseSerializable videos) {
        this.mActivity = activity;
        this.mResources = mActivity.getResources();
        inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataVideos = videos;
        mImageLoader = AppController.getInstance().getImageLoader();
        mImageLoader.setBatchedResponseDelay(0);

        mHandler = mActivity.getWindow().getDecorView().getHandler();
        // The decor view has no handler before it is attached to a window, so a Handler on the
        // current thread's looper is the fallback.
        if (mHandler == null) mHandler = new Handler();

        Point SIZE_SCREEN = StUtils.getScreenSize(mActivity.getWindowManager());
        // Tablets get a 12 dp font and a tile of screen height divided by 3.1; phones get 5 dp and
        // height divided by 2.5. On a 1920-pixel-tall screen that is 619 or 768 pixels.
        if (mResources.getBoolean(R.bool.isTablet)) {
            FONT_SIZE = StUtils.dpToPx(12, mResources);
            HEIGHT_FRAME = (int) (SIZE_SCREEN.y / 3.1);
        } else {
            FONT_SIZE = StUtils.dpToPx(5, mResources);
            HEIGHT_FRAME = (int) (SIZE_SCREEN.y / 2.5);
        }
    }

    @Override
    public int getCount() {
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
            viewHolder = new ViewHolder(convertView, 0, HEIGHT_FRAME, FONT_SIZE);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Title and typeface are set on every call because the row may have shown another video
        // before.
        viewHolder.tvTitle.setText(mDataVideos.videos.get(position).title);
        viewHolder.tvTitle.setTypeface(AppController.getInstance().loadFont());

        // A recycled tile drops the load that it started for another video.
        Picasso.with(mActivity).cancelRequest(viewHolder.target);
        // load the thumbnail as the image background
        if (!mDataVideos.videos.get(position).full_image_url.isEmpty()) {

            final ViewHolder holder = viewHolder;
            // The image becomes the background, with the placeholder set first; a failed load
            // leaves the background unchanged. The holder keeps the target, which Picasso holds
            // only weakly.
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
            // An empty url skips Picasso and shows the default background; a null one would throw
            // at the isEmpty call.
            viewHolder.image.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.video_ic_background));
        }

        return convertView;
    }


    public void UpdateData(ResponseSerializable videos, final MainActivity.UpdateVideoFinish updateAdapter) {

        // Incoming videos are appended as they come, so a video present in both lists appears
        // twice. The callback runs right after the notify, on the calling thread.
        mDataVideos.videos.addAll(videos.videos);
        notifyDataSetChanged();
        updateAdapter.onUpdateVideoFinish();
    }

    static class ViewHolder {
        @Bind(R.id.imgThumbnailVideo)
        ImageView image;

        @Bind(R.id.tvTitleVideo)
        TextView tvTitle;

        Target target;

        public ViewHolder(View convertView, int width, int height, float fontSize) {
            ButterKnife.bind(this, convertView);

            FrameLayout frameLayout = (FrameLayout) convertView.findViewById(R.id.frameLayoutItemVideo);
            frameLayout.setPadding(0, 8, 0, 8);
            // The frame takes the full width at the computed height, with 8-pixel vertical
            // padding. The title strip is the height divided by 4.5 and sits at the bottom centre,
            // so a 768-pixel tile gets a 170-pixel strip.
            frameLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            View linearLayout = convertView.findViewById(R.id.linearLayoutItemVideo);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) (height / 4.5));
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

            linearLayout.setLayoutParams(layoutParams);
            // Strip and title share one LayoutParams object, and the title's text size is the
            // FONT_SIZE chosen in the constructor.
            tvTitle.setLayoutParams(layoutParams);
            tvTitle.setPadding(7, 0, 7, 0);
            tvTitle.setTextSize(fontSize);
        }
    }

}
