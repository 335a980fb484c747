/*
 * Builds the rows of a navigation drawer list from the activity_main_drawer menu resource, keeping
 * only the items for the current login state and putting a separator between groups.
 * refreshLoginState reads the UserSession and rebuilds items only when the state changes. The
 * constructor calls it, so items is set before the list asks for rows. getView turns each MenuItem
 * into a row whose click reports the item id to the listener, and each separator entry into a
 * separator layout.
 */
package ir.galverex.bazarkamion.userinterface.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.session.UserSession;

import java.util.ArrayList;

public class NavigationAdapter extends BaseAdapter {
    private final Context context;
    private final String fontName;
    ArrayList<Object> items;
    /**
     * NONE holds only until the first refresh, so the constructor's call always builds items.
     */
    ELoginState loginState;
    OnNavigationItemListener listener;

    public interface OnNavigationItemListener {
        void onItemSelected(int itemId);
    }

    enum ELoginState {
        NONE,
        LOGGED_IN,
        NOT_LOGGED_IN
    }

    public NavigationAdapter(Context context, OnNavigationItemListener listener) {
        this.context = context;
        this.listener = listener;
        fontName = this.context.getString(R.string.app_font_name);
        loginState = ELoginState.NONE;
        refreshLoginState();
    }

    public void refreshLoginState() {
        UserSession session = new UserSession(context);
        session.loadPreferences();
        // Logged in needs both the session flag and a non-empty mobile number.
        boolean logged = session.isLoggedIn() && !session.getMobile().isEmpty();
        ELoginState loginState = logged ? ELoginState.LOGGED_IN : ELoginState.NOT_LOGGED_IN;
        // Items are rebuilt only on a change, and nothing here notifies the list.
        if (this.loginState != loginState) {
            rebuildItems(logged);
        }
        this.loginState = loginState;
    }

    private void rebuildItems(boolean logged) {
        MenuItem item;
        int preGroupId = -1;
        // A PopupMenu is created only to get a Menu to inflate the resource into; it is never
        // shown.
        Menu menu = new PopupMenu(context, null).getMenu();
        MenuInflater mi = new MenuInflater(context);
        mi.inflate(R.menu.activity_main_drawer, menu);
        items = new ArrayList<>(menu.size());
        for (int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            // Items in the group for the other login state are skipped.
            if (logged && item.getGroupId() == R.id.group_not_logged_in ||
                    !logged && item.getGroupId() == R.id.group_logged_in) {
                continue;
            }
            // A separator goes in front of each kept item whose group differs from the previous
            // kept item's. preGroupId starts at -1, so if the first menu item is skipped, the
            // first kept item also gets one.
            if (i > 0 && item.getGroupId() != preGroupId) {
                // A plain View serves as the separator marker; getView tells it apart by type, not
                // by this instance.
                items.add(new View(context));
            }
            preGroupId = item.getGroupId();
            items.add(item);
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof MenuItem) {
            final ViewGroup viewGroup = getRowContainer(convertView);
            final MenuItem menuItem = (MenuItem) item;
            viewGroup.setTag(position);
            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.row_navigation_icon);
            imageView.setImageDrawable(menuItem.getIcon());
            TextView textView = (TextView) viewGroup.findViewById(R.id.row_navigation_title);
            textView.setText(menuItem.getTitle());
            DisplayTools.setFont(context, textView, fontName, Typeface.BOLD);
            DisplayTools.setBackground(viewGroup, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.navigation_items_color_selected)));
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(menuItem.getItemId());
                    }
                }
            });
            return viewGroup;
        }
        // Separator rows are inflated anew each time, ignoring convertView.
        convertView = LayoutInflater.from(context).inflate(R.layout.row_hor_separator, null);
        return convertView;
    }

    public ViewGroup getRowContainer(View convertView) {
        // A RelativeLayout convertView is taken to be an earlier menu row and reused; anything
        // else, including null, gets a fresh row_navigation.
        if (!(convertView instanceof RelativeLayout)) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return (ViewGroup) inflater.inflate(R.layout.row_navigation, null);
        } else {
            return (ViewGroup) convertView;
        }
    }

    /**
     * Depends on items having been built by the constructor's refresh.
     */
    @Override
    public int getCount() {
        return items.size();
    }
}
