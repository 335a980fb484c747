/*
 * Replaces the activity's support action bar content with one of two inflated custom layouts and
 * wires up their controls. Both methods return early when the activity has no support action bar.
 * They turn off the built-in title, home and up display, attach the custom view at full size, and
 * zero the host Toolbar's insets. setupMainActionBar adds a right-drawer toggle and a notification
 * badge that opens NotificationsActivity. setupTitleActionBar shows a given title and an optional
 * back control. Fonts, backgrounds and digit localization all come from DisplayTools.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.userinterface.notifications.NotificationsActivity;

public class ActionBarHelper {

    /**
     * The drawer is expected to hold a panel at its right edge, since a logo tap toggles
     * Gravity.RIGHT; notificationCount only sets the badge text and visibility.
     */
    public static void setupMainActionBar(final AppCompatActivity activity, final DrawerLayout drawer, int notificationCount)
    {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null)
            return;

        // With custom display on and every built-in title, logo, home and up flag off, the
        // inflated layout is the bar's only content; setupTitleActionBar repeats the same
        // sequence.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // inflate custom action bar view
        LayoutInflater imageInflater = activity.getLayoutInflater();
        // Inflating with a null root leaves the view without a parent until setCustomView attaches
        // it.
        View imageLayout = imageInflater.inflate( R.layout.view_action_bar_main, null );

        actionBar.setCustomView(imageLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        // This works only after setCustomView, which places the view inside the bar's Toolbar;
        // before that, getParent is null. Zeroing the insets removes the Toolbar's default start
        // padding so the layout spans the full width.
        Toolbar parent =(Toolbar)imageLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);

        String fontName = activity.getString(R.string.app_font_name);
        TextView tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_header );
        DisplayTools.setFont(activity, tv, fontName, Typeface.BOLD);

        ViewGroup imageContainer = (ViewGroup) imageLayout.findViewById( R.id.view_action_bar_logo);
        // The tappable logo's background is built by DisplayTools.createSelector from 0 and the
        // selected-navigation color.
        Drawable logoDrawable = DisplayTools.createSelector( 0, ContextCompat.getColor(activity, R.color.action_nav_background_color_selected) );
        DisplayTools.setBackground(imageContainer, logoDrawable);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // toggle the right-hand drawer
                if (drawer.isDrawerOpen(Gravity.RIGHT))
                    drawer.closeDrawer(Gravity.RIGHT);
                else
                    drawer.openDrawer(Gravity.RIGHT);
            }
        });

        tv = (TextView)imageLayout.findViewById( R.id.view_action_bar_notification_count );
        // INVISIBLE rather than GONE keeps the badge's space in the layout, so the icon does not
        // shift when the count is 0; the text is still set in that case.
        tv.setVisibility(notificationCount == 0 ? View.INVISIBLE : View.VISIBLE);
        tv.setText(DisplayTools.localizeDigits(String.valueOf(notificationCount)));
        DisplayTools.setFont(activity, tv, fontName, Typeface.NORMAL);
        Drawable countBackground = DisplayTools.createBadgeDrawable(activity, ContextCompat.getColor(activity, R.color.action_bar_header_color), ContextCompat.getColor(activity, R.color.action_bar_header_color));
        DisplayTools.setBackground(tv, countBackground);

        imageContainer = (ViewGroup) imageLayout.findViewById( R.id.view_action_bar_notification);
        DisplayTools.setBackground(imageContainer, DisplayTools.createSelector( 0, ContextCompat.getColor(activity, R.color.action_nav_background_color_selected) ));
        imageContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent  = new Intent(activity, NotificationsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Uses the same bar setup as setupMainActionBar with the title layout; when removeBackButton
     * is true, the back control is set to GONE so it takes no space.
     */
    public static void setupTitleActionBar(final AppCompatActivity activity, String title, boolean removeBackButton)
    {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null)
            return;

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // inflate custom action bar view
        LayoutInflater imageInflater = activity.getLayoutInflater();
        View imageLayout = imageInflater.inflate( R.layout.view_action_bar_title_back, null );

        actionBar.setCustomView(imageLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        Toolbar parent =(Toolbar)imageLayout.getParent();
        parent.setContentInsetsAbsolute(0,0);

        String fontName = activity.getString(R.string.app_font_name);
        TextView tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_title );
        tv.setText(title);
        DisplayTools.setFont(activity, tv, fontName, Typeface.BOLD);

        tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_back );
        DisplayTools.setFont(activity, tv, fontName, Typeface.NORMAL);
        tv.setVisibility(removeBackButton ? View.GONE : View.VISIBLE);
        DisplayTools.setBackground( tv, DisplayTools.createSelector( 0, ContextCompat.getColor(activity, R.color.action_nav_background_color_selected) ) );

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Goes through onBackPressed, so a tap behaves like the system Back key, including
                // any override in the activity.
                activity.onBackPressed();
            }
        });
    }
}
