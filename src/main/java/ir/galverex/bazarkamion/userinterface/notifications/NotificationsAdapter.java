/*
 * Binds a list of NotificationDetails to row_notifications_list rows, each showing the title, the
 * formatted date and a read marker. Clicks go to an optional listener along with the row position
 * and its item. The list is held by reference and returned by getNotifications, so a caller can
 * edit items in place and call notifyDataSetChanged.
 */
package ir.galverex.bazarkamion.userinterface.notifications;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.NotificationDetails;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;

public class NotificationsAdapter extends RecyclerView.Adapter {

    /**
     * Stored as given, not copied; getItemCount and bindRow read it directly.
     */
    private ArrayList<NotificationDetails> notifications;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int pos, NotificationDetails notificationDetails);
    }

    /**
     * Looks up the row views and sets their fonts once per inflated row, not on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View rowView;
        private TextView titleView;
        private TextView dateView;
        private View readIndicator;

        public ViewHolder(View itemView) {
            super(itemView);

            String fontName = itemView.getContext().getString(R.string.app_font_name);

            // find views
            rowView = itemView.findViewById(R.id.row_notifications_list_row);
            readIndicator = itemView.findViewById(R.id.row_notifications_list_read);
            titleView = (TextView)itemView.findViewById(R.id.row_notifications_list_title);
            DisplayTools.setFont(itemView.getContext(), titleView, fontName, Typeface.NORMAL);
            dateView = (TextView)itemView.findViewById(R.id.row_notifications_list_date);
            DisplayTools.setFont(itemView.getContext(), dateView, fontName, Typeface.NORMAL);
        }
    }

    public NotificationsAdapter(ArrayList<NotificationDetails> notifications) {
        this.notifications = notifications;
    }

    public ArrayList<NotificationDetails> getNotifications() {
        return notifications;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ViewHolder)holder, position);
    }

    public ViewHolder createRowHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notifications_list, parent, false);
        return new ViewHolder(itemView);
    }

    public void bindRow(ViewHolder holder, final int position) {
        final NotificationDetails notification = notifications.get(position);

        holder.titleView.setText(notification.getTitle());
        holder.dateView.setText(DisplayTools.formatText(notification.getDate()));
        // The marker is shown for read items. INVISIBLE keeps its space for unread ones, so the
        // row layout does not shift.
        holder.readIndicator.setVisibility(notification.isRead() ? View.VISIBLE : View.INVISIBLE);

        // Each bind sets a selector built from transparent and the selected-row colour as the row
        // background.
        DisplayTools.setBackground(
                holder.rowView,
                DisplayTools.createSelector(Color.TRANSPARENT , ContextCompat.getColor(holder.titleView.getContext(), R.color.ads_list_background_color_selected))
        );
        // A new click handler on each bind captures this bind's position and item. Without a
        // listener, as in the starting empty adapter, clicks do nothing.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(position, notification);
            }
        });

    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }
}
