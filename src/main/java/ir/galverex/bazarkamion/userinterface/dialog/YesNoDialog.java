/*
 * Asks a yes/no question in a title-less dialog. onCreate fills and styles the title, body,
 * dividers and two buttons from resources. Each button dismisses the dialog and then tells the
 * optional Callback which choice was made. Title and body are shown exactly as given, without
 * DisplayTools.formatText. Closing by back press or an outside touch goes through Dialog's own
 * cancel handling, and neither callback method runs then.
 */
package ir.galverex.bazarkamion.userinterface.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;

public class YesNoDialog extends Dialog {

    String title;
    String body;
    /**
     * May be null; both click handlers check it before calling.
     */
    Callback callback;

    public YesNoDialog(Context context, String title, String body, Callback callback) {
        super(context);
        this.title = title;
        this.body = body;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yes_no);

        TextView titleLabel = (TextView) findViewById(R.id.dialog_yes_no_title);
        titleLabel.setText(title);
        DisplayTools.setFont(getContext(), titleLabel, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialogs_title_font_size));
        titleLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogs_title_color_normal));
        titleLabel.setGravity(Gravity.CENTER);

        TextView bodyLabel = (TextView) findViewById(R.id.dialog_yes_no_body);
        bodyLabel.setText(body);
        // The body is right-aligned and vertically centered, unlike the centered title.
        bodyLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        DisplayTools.setFont(getContext(), bodyLabel, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        // The body uses the fields font size rather than the title size; getDimension returns
        // pixels, hence COMPLEX_UNIT_PX.
        bodyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialogs_fields_font_size));
        bodyLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.dialogs_buttons_color));

        findViewById(R.id.titleHorizontalDivider).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_date_time_gray_holo_light));
        findViewById(R.id.buttonVerticalDivider).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_date_time_gray_holo_light));
        findViewById(R.id.buttonHorizontalDivider).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_date_time_gray_holo_light));

        Button okButton = (Button) findViewById(R.id.okButton);
        DisplayTools.setFont(getContext(), okButton, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        okButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the dialog is already closed when onConfirm
                // runs, whatever the callback then does.
                dismiss();
                if (callback != null) callback.onConfirm();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        DisplayTools.setFont(getContext(), cancelButton, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Reached only by the cancel button, not by back press or an outside touch.
                if (callback != null) callback.onCancel();
            }
        });
    }

    /**
     * Implemented by the caller to learn which button was pressed; exactly one method runs per
     * button click.
     */
    public interface Callback {
        void onConfirm();

        void onCancel();
    }
}
