/*
 * Builds the rows of a navigation menu from an array of label strings, and picks each row's role
 * by checking whether its text contains one of several string resources. Rows containing the
 * parent-category or parent-tool label are disabled headers with their own padding and background.
 * Other rows get an icon from getIdIcon, and the settings, about and more-app rows also get an
 * arrow. Pixel sizes are fixed once in the constructor from dp values and the isTablet resource.
 * getView reapplies every style on each call because list rows are recycled.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrorix.film.AppController;
import com.cyrorix.film.R;
import com.squareup.picasso.Picasso;

import util.StUtils;

public class MenuAdapter extends BaseAdapter {

    private static final String TAG = MenuAdapter.class.getSimpleName();
    /**
     * Icon and text sizes in dp; the constructor converts only the pair that matches the device
     * type to pixels.
     */
    private final int SIZE_TABLET = 56;
    private final int TEXT_SIZE_TABLET = 20;
    private final int SIZE_PHONE = 45;
    private final int TEXT_SIZE_PHONE = 7;

    private final LayoutInflater inflater;
    private final int SIZE_BITMAP;
    private final int SIZE_TEXT;

    Context mContext;
    /**
     * These start as dp values, and the constructor overwrites each with its pixel value through
     * StUtils.dpToPx, so after construction they hold pixels.
     */
    private int PADDING_TEXT_DEFAULT_TOP = 8;
    private int PADDING_TEXT_CUSTOM_LEFT = 12;
    private int PADDING_TEXT_CUSTOM_TOP = 6;
    String[] mStrings;
    private Resources mResources;

    public MenuAdapter(Context context, String[] string) {
        mContext = context;
        mStrings = string;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResources = mContext.getResources();

        PADDING_TEXT_DEFAULT_TOP = (int) StUtils.dpToPx(PADDING_TEXT_DEFAULT_TOP, mResources);
        PADDING_TEXT_CUSTOM_LEFT = (int) StUtils.dpToPx(PADDING_TEXT_CUSTOM_LEFT, mResources);
        PADDING_TEXT_CUSTOM_TOP = (int) StUtils.dpToPx(PADDING_TEXT_CUSTOM_TOP, mResources);

        // Tablet values are used when the isTablet boolean resource is true, phone values
        // otherwise. SIZE_BITMAP later serves as both width and height of every icon and arrow.
        if (mResources.getBoolean(R.bool.isTablet)) {
            SIZE_BITMAP = (int) StUtils.dpToPx(SIZE_TABLET, mResources);
            SIZE_TEXT = (int) StUtils.dpToPx(TEXT_SIZE_TABLET, mResources);
        } else {
            SIZE_BITMAP = (int) StUtils.dpToPx(SIZE_PHONE, mResources);
            SIZE_TEXT = (int) StUtils.dpToPx(TEXT_SIZE_PHONE, mResources);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is disabled, so it cannot be selected, when its text contains either header label
        // anywhere, not only when it equals it.
        return !mStrings[position].contains(mResources.getString(R.string.menu_parent_category)) &&
                !mStrings[position].contains(mResources.getString(R.string.menu_parent_tool));
    }

    @Override
    public int getCount() {
        return mStrings.length;
    }

    @Override
    public String getItem(int position) {
        return mStrings[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_menu, null);
            viewHolder = new ViewHolder();

            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
            viewHolder.imgArrow = (ImageView) convertView.findViewById(R.id.img_icon_arrow);
            viewHolder.tvNameMenu = (TextView) convertView.findViewById(R.id.tv_title_menu);

            // The holder is stored as the row's tag, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvNameMenu.setText(mStrings[position].trim());

        // Color, padding, typeface and background are reset here because a recycled row may still
        // carry a header's styling. The left padding of 5 is raw pixels, while top and bottom use
        // the converted value.
        viewHolder.tvNameMenu.setTextColor(mResources.getColor(R.color.cE91E63));
        viewHolder.tvNameMenu.setPadding(5, PADDING_TEXT_DEFAULT_TOP, 0, PADDING_TEXT_DEFAULT_TOP);
        viewHolder.tvNameMenu.setTypeface(AppController.getInstance().loadFont());

        convertView.setBackgroundResource(R.drawable.video_item_lv_select);
        // The hidden category header's view may come back for another row.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        convertView.setVisibility(View.VISIBLE);

        int id_icon = getIdIcon(position);

        if (id_icon < 0) {
            if (mStrings[position].contains(mResources.getString(R.string.menu_parent_category)) ||
                    mStrings[position].contains(mResources.getString(R.string.menu_parent_tool))) {

                viewHolder.imgIcon.setVisibility(View.GONE);
                viewHolder.tvNameMenu.setTextColor(mResources.getColor(R.color.cE91E63));
                viewHolder.tvNameMenu.setPadding(PADDING_TEXT_CUSTOM_LEFT, PADDING_TEXT_CUSTOM_TOP, 0, PADDING_TEXT_CUSTOM_TOP);
                convertView.setBackgroundColor(mResources.getColor(R.color.ff5722));

            } else {
                // INVISIBLE keeps the icon's space so the text lines up with rows that show an
                // icon. Headers use GONE and are shifted by the custom left padding instead.
                viewHolder.imgIcon.setVisibility(View.INVISIBLE);
            }

            // A negative id means getIdIcon matched no label. The home drawable is substituted so
            // Picasso always gets a valid resource id, while the icon view stays hidden in this
            // branch.
            id_icon = R.drawable.video_ic_home;
        } else {
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
        }

        Picasso.with(inflater.getContext())
                .load(id_icon)
                .resize(SIZE_BITMAP, SIZE_BITMAP)
                .into(viewHolder.imgIcon);

        // Uses the same contains-based matching as getIdIcon; a row that matches none of the three
        // has its arrow set to GONE.
        if (mStrings[position].contains(mResources.getString(R.string.setting)) ||
                mStrings[position].contains(mResources.getString(R.string.menu_about_us)) ||
                mStrings[position].contains(mResources.getString(R.string.menu_more_app))) {

            viewHolder.imgArrow.setVisibility(View.VISIBLE);

            Picasso.with(inflater.getContext())
                    .load(R.drawable.video_ic_arrow)
                    .resize(SIZE_BITMAP, SIZE_BITMAP)
                    .into(viewHolder.imgArrow);

        } else {
            viewHolder.imgArrow.setVisibility(View.GONE);
        }

        // hide the third item when there are no categories
        if (StUtils.numberItemCategories == 0) {
            // Position 2 is shrunk to a 1-pixel height and hidden rather than removed, so getCount
            // and the positions of later rows do not change.
            switch (position) {
                case 2:
                    convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                    convertView.setVisibility(View.GONE);
                    break;
            }
        }

        return convertView;
    }

    static class ViewHolder {

        ImageView imgIcon;
        TextView tvNameMenu;
        ImageView imgArrow;
    }

    /**
     * Checks the labels in a fixed order and returns the first match, so a row containing both the
     * home and favorite labels gets the home icon; -1 means no match.
     */
    private int getIdIcon(int position) {
        int id_icon;
        if (mStrings[position].contains(mContext.getString(R.string.menu_home))) {
            id_icon = R.drawable.video_ic_home;
        } else if (mStrings[position].contains(mContext.getString(R.string.menu_favorite))) {
            id_icon = R.drawable.video_ic_favorite;
        } else if (mStrings[position].contains(mContext.getString(R.string.setting))) {
            id_icon = R.drawable.video_ic_setting;
        } else if (mStrings[position].contains(mContext.getString(R.string.menu_more_app))) {
            id_icon = R.drawable.video_ic_more_app;
        } else if (mStrings[position].contains(mContext.getString(R.string.menu_about_us))) {
            id_icon = R.drawable.video_ic_info;
        } else {
            id_icon = -1;
        }
        return id_icon;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
