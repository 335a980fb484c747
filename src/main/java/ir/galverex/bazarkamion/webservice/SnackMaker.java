/*
 * Builds custom message bars for a CoordinatorLayout in two ways. makeNotConnectedSnack hides the
 * Snackbar's own text and action and fills it with a refresh icon and a not-connected message,
 * both calling the given listener; it returns the Snackbar for the caller to show.
 * showMessageWithMargin never shows a Snackbar: it creates one only to borrow its action view's
 * background. It then adds a coloured row directly to the top of the layout, slides it in, and
 * removes it after a pause when no listener was given. showMessage is the same with a zero top
 * margin.
 */
package ir.galverex.bazarkamion.webservice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;

public class SnackMaker {
    public static Snackbar makeNotConnectedSnack(CoordinatorLayout cLayout, final View.OnClickListener listener) {
        Context context = cLayout.getContext();
        // Not connected to internet
        Snackbar snack = Snackbar.make(cLayout, "", Snackbar.LENGTH_INDEFINITE).setAction(" ", listener);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
        layout.findViewById(R.id.snackbar_text).setVisibility(View.INVISIBLE);
        layout.findViewById(R.id.snackbar_action).setVisibility(View.INVISIBLE);

        int defaultVPadding = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        int defaultHPadding = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);

        LinearLayout simpleBarLayout = new LinearLayout(context);

        // Change settings for the simple text bar
        simpleBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Vertical padding is half the activity margin, so a 16 px margin gives 8 px above and
        // below.
        simpleBarLayout.setPadding(defaultHPadding, defaultVPadding / 2, defaultHPadding, defaultVPadding / 2);
        simpleBarLayout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView noIntView = new ImageView(context);
        noIntView.setImageResource(R.drawable.ic_refresh);
        noIntView.setOnClickListener(listener);

        TextView noIntTextView = new TextView(context);
        noIntTextView.setText(context.getString(R.string.messages_not_connected));
        noIntTextView.setGravity(Gravity.RIGHT);
        DisplayTools.setFont(context, noIntTextView, context.getString(R.string.app_font_name), Typeface.NORMAL);
        noIntTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialogs_title_font_size));
        noIntTextView.setTextColor(Color.WHITE);
        noIntTextView.setOnClickListener(listener);

        simpleBarLayout.addView(noIntView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the text fill all the space the icon leaves, and its right
        // gravity pushes the words to the far edge.
        simpleBarLayout.addView(noIntTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(simpleBarLayout);
        return snack;
    }

    public static ViewGroup showMessage(final CoordinatorLayout cLayout, String message, EMessageType messageType, View.OnClickListener listener) {
        // A zero margin puts the message flush with the top of the layout.
        return showMessageWithMargin(cLayout, message, messageType, 0, listener);
    }

    public static ViewGroup showMessageWithMargin(final CoordinatorLayout cLayout, String message, EMessageType messageType, int topMargin, final View.OnClickListener listener) {
        Context context = cLayout.getContext();
        // Only one message is kept at a time: a previous row carrying snackViewId is removed
        // before the new one is added.
        View oldSnack = cLayout.findViewById(R.id.snackViewId);
        if (oldSnack != null) {
            cLayout.removeView(oldSnack);
        }
        // This Snackbar is never shown; it exists only so its action view's background can be
        // reused on the clickable icon.
        Snackbar snack = Snackbar.make(cLayout, "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snack.getView();
        TextView actionTextView = (TextView) layout.findViewById(R.id.snackbar_action);

        int defaultVPadding = (int) context.getResources().getDimension(R.dimen.activity_vertical_margin);
        int defaultHPadding = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        int contentsPadding = (int) context.getResources().getDimension(R.dimen.contents_padding);
        int backColor = ContextCompat.getColor(context, R.color.dialogs_background_color_normal);
        // NORMAL matches no case below, so it keeps the normal colour and drawable 0, which leaves
        // the icon empty.
        int backDrawable = 0;

        switch (messageType) {
            case GOOD:
                backColor = ContextCompat.getColor(context, R.color.dialogs_background_color_good);
                backDrawable = R.drawable.ic_ok;
                break;
            case BAD:
                backColor = ContextCompat.getColor(context, R.color.dialogs_background_color_error);
                backDrawable = R.drawable.ic_error;
                break;
        }

        final LinearLayout messageLayout = new LinearLayout(context);
        messageLayout.setId(R.id.snackViewId);
        // "yes" marks the entrance animation as pending. onGlobalLayout flips it to "no", so later
        // layout passes do not restart it, and removes itself after that first pass.
        messageLayout.setTag("yes");

        // Change settings for the simple text bar
        messageLayout.setOrientation(LinearLayout.HORIZONTAL);
        messageLayout.setPadding(defaultHPadding, defaultVPadding / 2, defaultHPadding, defaultVPadding / 2);
        messageLayout.setGravity(Gravity.CENTER_VERTICAL);
        messageLayout.setBackgroundColor(backColor);

        TextView messageTextView = new TextView(context);
        messageTextView.setText(DisplayTools.formatText(message));
        messageTextView.setPadding(contentsPadding, contentsPadding, contentsPadding, contentsPadding);
        DisplayTools.setFont(context, messageTextView, context.getString(R.string.app_font_name), Typeface.NORMAL);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dialogs_fields_font_size));
        messageTextView.setTextColor(Color.WHITE);

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(backDrawable);
        if (listener != null) {
            // The icon only looks and acts clickable when a listener exists. A listener also keeps
            // the row on screen, since the auto-hide below runs only without one.
            DisplayTools.setBackground(imageView, actionTextView.getBackground());
            imageView.setOnClickListener(listener);
        }
        messageLayout.addView(imageView);
        messageLayout.addView(messageTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT);
        // The row is added straight to the CoordinatorLayout, pinned to the top and pushed down by
        // topMargin, rather than shown as a Snackbar at the bottom.
        params.gravity = Gravity.TOP;
        params.topMargin = topMargin;
        cLayout.addView(messageLayout, params);
        // Slide the message in once; without a listener it slides out again after a delay
        messageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // This runs after layout so getWidth is measured; before the first pass the width
                // is 0, and both slides would move nothing.
                if (messageLayout.getTag().toString().equals("yes")) {
                    messageLayout.setTag("no");
                    messageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The row starts one full width to the right and moves into place in 500 ms.
                    TranslateAnimation startAnimation = new TranslateAnimation(messageLayout.getWidth(), 0, 0, 0);
                    startAnimation.setDuration(500);
                    startAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation myStartAnimation) {
                            if (listener == null) {
                                // Without a listener the message waits 2000 ms after sliding in,
                                // then leaves in 200 ms, for about 2.7 s on screen in total.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Slides left by its own width, leaving on the opposite
                                        // side from where it entered.
                                        TranslateAnimation finishAnimation = new TranslateAnimation(0, -messageLayout.getWidth(), 0, 0);
                                        finishAnimation.setDuration(200);
                                        finishAnimation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation myFinishAnimation) {
                                                // Detaching the row here is what clears it; the
                                                // animation alone only moves where it is drawn.
                                                cLayout.removeView(messageLayout);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }
                                        });
                                        messageLayout.startAnimation(finishAnimation);
                                    }
                                }, 2000);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    messageLayout.setAnimation(startAnimation);
                }
            }
        });

        // The row is returned because, when a listener was given, only the caller or a later
        // showMessage call removes it.
        return messageLayout;
    }

    public enum EMessageType {
        /**
         * Chooses the background colour and icon: GOOD and BAD have their own, and NORMAL uses the
         * defaults.
         */
        GOOD, NORMAL, BAD
    }
}
