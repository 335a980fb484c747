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

    public static void setupMainActionBar(final AppCompatActivity activity, final DrawerLayout drawer, int notificationCount)
    {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null)
            return;

        actionBar.e(true);
        actionBar.c(false);
        actionBar.b(false);

        actionBar.d(false);
        actionBar.a(false);
        actionBar.h(false);
        actionBar.f(false);

        // inflate custom action bar view
        LayoutInflater imageInflater = activity.getLayoutInflater();
        View imageLayout = imageInflater.inflate( R.layout.view_action_bar_main, null );

        actionBar.setCustomView(imageLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        Toolbar parent =(Toolbar)imageLayout.getParent();
        parent.b(0,0);

        String fontName = activity.getString(R.string.app_font_name);
        TextView tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_header );
        DisplayTools.setFont(activity, tv, fontName, Typeface.BOLD);

        ViewGroup imageContainer = (ViewGroup) imageLayout.findViewById( R.id.view_action_bar_logo);
        Drawable logoDrawable = DisplayTools.createSelectorDrawable( 0, ContextCompat.c(activity, R.color.action_nav_background_color_selected) );
        DisplayTools.setBackground(imageContainer, logoDrawable);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // toggle the right-hand drawer
                if (drawer.g(Gravity.RIGHT))
                    drawer.f(Gravity.RIGHT);
                else
                    drawer.e(Gravity.RIGHT);
            }
        });

        tv = (TextView)imageLayout.findViewById( R.id.view_action_bar_notification_count );
        tv.setVisibility(notificationCount == 0 ? View.INVISIBLE : View.VISIBLE);
        tv.setText(DisplayTools.formatNumber(String.valueOf(notificationCount)));
        DisplayTools.setFont(activity, tv, fontName, Typeface.NORMAL);
        Drawable countBackground = DisplayTools.createBadgeDrawable(activity, ContextCompat.c(activity, R.color.action_bar_header_color), ContextCompat.c(activity, R.color.action_bar_header_color));
        DisplayTools.setBackground(tv, countBackground);

        imageContainer = (ViewGroup) imageLayout.findViewById( R.id.view_action_bar_notification);
        DisplayTools.setBackground(imageContainer, DisplayTools.createSelectorDrawable( 0, ContextCompat.c(activity, R.color.action_nav_background_color_selected) ));
        imageContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent  = new Intent(activity, NotificationsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    public static void setupTitleActionBar(final AppCompatActivity activity, String title, boolean removeBackButton)
    {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null)
            return;

        actionBar.e(true);
        actionBar.c(false);
        actionBar.b(false);

        actionBar.d(false);
        actionBar.a(false);
        actionBar.h(false);
        actionBar.f(false);

        // inflate custom action bar view
        LayoutInflater imageInflater = activity.getLayoutInflater();
        View imageLayout = imageInflater.inflate( R.layout.view_action_bar_title_back, null );

        actionBar.setCustomView(imageLayout, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );

        Toolbar parent =(Toolbar)imageLayout.getParent();
        parent.b(0,0);

        String fontName = activity.getString(R.string.app_font_name);
        TextView tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_title );
        tv.setText(title);
        DisplayTools.setFont(activity, tv, fontName, Typeface.BOLD);

        tv = (TextView) imageLayout.findViewById( R.id.view_action_bar_back );
        DisplayTools.setFont(activity, tv, fontName, Typeface.NORMAL);
        tv.setVisibility(removeBackButton ? View.GONE : View.VISIBLE);
        DisplayTools.setBackground( tv, DisplayTools.createSelectorDrawable( 0, ContextCompat.c(activity, R.color.action_nav_background_color_selected) ) );

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }
}
