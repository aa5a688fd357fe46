/*
 * Used by ButterKnife.bind in VideoViewAdapter.ViewHolder. bind finds the imgThumbnailVideo and
 * tvTitleVideo views in the row and assigns them to the holder's image and tvTitle, and fails with
 * the quoted field name if either is missing; unbind sets both fields back to null.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyrorix.film.R;

/**
 * ViewBinding using ButterKnife
 */
public class VideoViewAdapter$ViewHolder$$ViewBinder<T extends VideoViewAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.imgThumbnailVideo, "field 'image'");
        target.image = finder.castView(view, R.id.imgThumbnailVideo, "field 'image'");

        view = finder.findRequiredView(source, R.id.tvTitleVideo, "field 'tvTitle'");
        target.tvTitle = finder.castView(view, R.id.tvTitleVideo, "field 'tvTitle'");
    }

    @Override
    public void unbind(T target) {
        target.image = null;
        target.tvTitle = null;
    }
}
