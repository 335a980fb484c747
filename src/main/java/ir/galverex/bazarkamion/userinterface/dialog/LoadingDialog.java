/*
 * Shows a title-less dialog with a centered message and a tinted indeterminate progress bar. The
 * message goes through DisplayTools.formatText once, at construction; when no message is given,
 * the loading string resource is used instead. onCreate then styles the layout from resources.
 */
package ir.galverex.bazarkamion.userinterface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;

public class LoadingDialog extends Dialog {

    String message;

    public LoadingDialog(Context context, String message) {
        super(context);
        this.message = DisplayTools.formatText(message);
    }

    public LoadingDialog(Context context) {
        super(context);
        // getContext() already works here because super(context) has stored the context.
        this.message = DisplayTools.formatText(getContext().getString(R.string.messages_loading));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);

        TextView title = (TextView) findViewById(R.id.dialog_loading_title);
        title.setText(message);
        DisplayTools.setFont(getContext(), title, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialogs_title_font_size));
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogs_title_color_normal));
        title.setGravity(Gravity.CENTER);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.dialog_loading_progress_bar);
        // SRC_IN keeps the spinner's shape and replaces its color with the dialog button
        // background color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.dialogs_buttons_color_background_normal), PorterDuff.Mode.SRC_IN);
    }
}
