/*
 * Binds a list of CarShowInfo records to RecyclerView rows and reports row taps to a
 * CarShowClickListener. The list starts empty. setCarShows replaces it as a whole and triggers a
 * full rebind, and getItemCount and onBindViewHolder both read that same list. CarShowViewHolder
 * looks up the row views and sets their fonts once per holder. onBindViewHolder runs each time a
 * row is shown: it fills the texts and sets a pressed-state background, a fresh click handler and
 * the thumbnail. Thumbnails load through Glide from a base link string followed by each show's
 * image address.
 */
package ir.galverex.bazarkamion.userinterface.car_show;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.CarShowInfo;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;
import java.util.Locale;

public class CarShowAdapter extends RecyclerView.Adapter<CarShowAdapter.CarShowViewHolder> {

    /**
     * The constructor's context, used during binding for the selected color, the thumbnail base
     * string and Glide, so it must stay valid while rows are bound.
     */
    Context context;
    /**
     * Must not be null, since getItemCount calls size() on it directly.
     */
    private ArrayList<CarShowInfo> carShows;
    /**
     * May be null; the row click handler checks it before calling.
     */
    private CarShowClickListener listener;

    /**
     * Receives the position the row had when it was bound, together with the record bound to it.
     */
    public interface CarShowClickListener{
        void onCarShowClick(int position, CarShowInfo carShow);
    }

    public CarShowAdapter(Context _context, CarShowClickListener clickListener) {
        context = _context;
        listener = clickListener;
        carShows = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so later changes by the caller
     * appear only after another notify call.
     */
    public void setCarShows(ArrayList<CarShowInfo> list){
        carShows = list;
        notifyDataSetChanged();
    }

    @Override
    public CarShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_car_shows_list, parent, false);
        return new CarShowViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final CarShowViewHolder holder, final int position) {
        final CarShowInfo carShow = carShows.get(position);
        // The background is rebuilt on every bind from transparent and the selected-row color, so
        // a recycled row never keeps another row's drawable.
        DisplayTools.setBackground(
                holder.root,
                DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.ads_list_background_color_selected)));

        // A new handler is set on each bind and replaces the old one, so a recycled holder reports
        // the record it currently shows.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onCarShowClick(position, carShow);
                }
            }
        });

        holder.title.setText(carShow.getTitle());
        // TextUtils.isEmpty is true for both null and "", and in either case the row shows nothing
        // instead of a bare label.
        holder.moderatorName.setText(
                TextUtils.isEmpty(carShow.getModeratorName()) ?
                        "" : String.format(Locale.ENGLISH, "مدیریت: %s", carShow.getModeratorName()));
        // City and address are joined with a Persian comma; for city "A" and address "B" the text
        // is "A، B", and a null part is printed as "null".
        holder.location.setText(String.format(Locale.ENGLISH, "%s، %s", carShow.getCity(), carShow.getAddress()));
        holder.contacts.setText(DisplayTools.localizeDigits(carShow.getContacts()));
        // Locale.ENGLISH formats %d in ASCII digits before localizeDigits. For example, a count of
        // 12 gives "12" followed by the label.
        holder.adsCount.setText(DisplayTools.localizeDigits(String.format(Locale.ENGLISH, "%d آگهی", carShow.getAdsCount())));

        // The placeholder is set first because recycled holders keep the previous row's image, and
        // the previous row's load, still running, is cleared. Without this, a car show with no
        // image would show another show's photo.
        Glide.clear(holder.photo);
        holder.photo.setImageResource(R.drawable.ic_no_image);
        // With no image address only the placeholder set above remains.
        if (DisplayTools.isEmpty(carShow.getImageAddress()) == false) {
            // The base string and the image address are joined with nothing between them, so any
            // separator must already be in one of them.
            Glide.with(context)
                        .load(String.format(
                                Locale.ENGLISH,
                                "%s%s",
                                context.getResources().getString(R.string.links_thumbnails_base),
                                carShow.getImageAddress()))
                        .into(holder.photo);
        }
    }

    /**
     * Caches the row's views so onBindViewHolder does no lookups; fonts are applied here once, not
     * on every bind.
     */
    public class CarShowViewHolder extends RecyclerView.ViewHolder {
        ViewGroup root;
        TextView title;
        TextView moderatorName;
        TextView location;
        TextView contacts;
        TextView adsCount;
        ImageView photo;

        public CarShowViewHolder(View itemView) {
            super(itemView);

            final Context context = itemView.getContext();
            final String font = context.getString(R.string.app_font_name);

            // The layout must put this id on a ViewGroup, or the cast fails when the holder is
            // created.
            root = (ViewGroup) itemView.findViewById(R.id.row_car_shows_list_root);
            title = (TextView) itemView.findViewById(R.id.row_car_shows_list_header1);
            DisplayTools.setFont(context, title, font, Typeface.BOLD);

            moderatorName = (TextView) itemView.findViewById(R.id.row_car_shows_list_header2);
            DisplayTools.setFont(context, moderatorName, font, Typeface.NORMAL);

            location = (TextView) itemView.findViewById(R.id.row_car_shows_list_header3);
            DisplayTools.setFont(context, location, font, Typeface.NORMAL);

            contacts = (TextView) itemView.findViewById(R.id.row_car_shows_list_tel);
            DisplayTools.setFont(context, contacts, font, Typeface.NORMAL);

            adsCount = (TextView) itemView.findViewById(R.id.row_car_shows_list_extra);
            DisplayTools.setFont(context, adsCount, font, Typeface.NORMAL);

            // The photo gets no font; onBindViewHolder fills it with the placeholder and then the
            // Glide image.
            photo = (ImageView) itemView.findViewById(R.id.row_car_shows_list_photo);
        }
    }

    @Override
    public int getItemCount() {
        // Matches the list that onBindViewHolder indexes, so positions passed to it are always in
        // range.
        return carShows.size();
    }
}
