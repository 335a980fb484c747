/*
 * Hosts a two-column picker in a title-less DialogFragment. newInstance puts the title, starting
 * indices and item lists in the arguments, and onCreate reads them back. onCreateView inflates the
 * frame, adds a child TwoPartPickerFragment holding the wheels, and styles the title, dividers and
 * buttons. The child reports every wheel change through onPartChanged, which keeps part1Index and
 * part2Index current, and the OK button hands those two fields to the PickerCallback. The callback
 * lives only in a field, and the instance is retained across configuration changes, so the same
 * object and callback stay in use.
 */
package ir.galverex.bazarkamion.userinterface.dialog.twopart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;

public class TwoPartPickerDialog extends DialogFragment implements TwoPartPickerFragment.OnPartChangedListener {

    private PickerCallback callback;
    private int part1Index;
    private int part2Index;
    private String title;
    private ArrayList<SimpleItem> part1Items;
    private ArrayList<SimpleItem> part2Items;
    private Context context;
    private TextView titleLabel;
    private Button okButton;
    private Button cancelButton;
    private View titleDivider;
    private View buttonHorizontalDivider;
    private View buttonVerticalDivider;

    public static TwoPartPickerDialog newInstance(PickerCallback callback, int part1Index, int part2Index, String title, ArrayList<SimpleItem> part1Items, ArrayList<SimpleItem> part2Items) {
        TwoPartPickerDialog fragment = new TwoPartPickerDialog();
        // Kept out of the Bundle, so it is lost whenever the fragment is rebuilt from its
        // arguments alone; every use below checks for null.
        fragment.callback = callback;

        Bundle args = new Bundle();
        // These keys match the ones TwoPartPickerFragment reads from its own arguments.
        args.putString("title", title);
        args.putInt("initialPart1", part1Index);
        args.putInt("initialPart2", part2Index);
        args.putSerializable("arrayPart1", part1Items);
        args.putSerializable("arrayPart2", part2Items);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the font calls in bindViews.
        context = activity;
    }

    // Reads the arguments and applies a dialog style without a title.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the callback field and the latest indices when the activity
        // is recreated.
        setRetainInstance(true);

        readArguments();

        // setStyle only takes effect before the dialog is created, and onCreate runs before that.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_two_part_picker, container);

        // bindViews must run first, because the next three calls use the views it stores in
        // fields.
        bindViews(view);
        applyDividerColors();
        bindClickListeners();
        bindTitle();

        return view;
    }

    // Clears the dialog's dismiss message before the view is torn down.
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        if (dialog != null && getRetainInstance()) {
            // With the message cleared, the dialog closing as the view is destroyed does not
            // deliver a dismiss notification to this fragment. A retained instance is therefore
            // not removed when the activity is recreated.
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    private void readArguments() {
        Bundle args = getArguments();
        // A missing key reads as 0, so the first item of each list is selected by default.
        part1Index = args.getInt("initialPart1");
        part2Index = args.getInt("initialPart2");
        title = args.getString("title");
        part1Items = (ArrayList<SimpleItem>) args.getSerializable("arrayPart1");
        part2Items = (ArrayList<SimpleItem>) args.getSerializable("arrayPart2");
    }

    private void bindViews(View view) {
        // Built from the current fields, which onPartChanged keeps up to date, so a view created
        // again starts at the latest selection. This dialog is the child's parent fragment, which
        // is how the child finds its listener. commitAllowingStateLoss does not throw if the
        // host's state has already been saved.
        TwoPartPickerFragment fragment = TwoPartPickerFragment.newInstance(part1Index, part2Index, part1Items, part2Items);
        getChildFragmentManager().beginTransaction().add(R.id.fragment, fragment, "tagSlideTwoPartDialogFragment").commitAllowingStateLoss();

        titleLabel = (TextView) view.findViewById(R.id.titleLabel);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dialogs_title_font_size));
        titleLabel.setGravity(Gravity.CENTER);
        DisplayTools.setFont(context, titleLabel, getContext().getString(R.string.app_font_name), Typeface.BOLD);

        titleDivider = view.findViewById(R.id.titleHorizontalDivider);
        buttonHorizontalDivider = view.findViewById(R.id.buttonHorizontalDivider);
        buttonVerticalDivider = view.findViewById(R.id.buttonVerticalDivider);

        okButton = (Button) view.findViewById(R.id.okButton);
        DisplayTools.setFont(context, okButton, getContext().getString(R.string.app_font_name), Typeface.BOLD);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        DisplayTools.setFont(context, cancelButton, getContext().getString(R.string.app_font_name), Typeface.BOLD);
    }

    private void applyDividerColors() {
        Context context = getContext();

        titleDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.dialog_date_time_gray_holo_light));
        buttonHorizontalDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.dialog_date_time_gray_holo_light));
        buttonVerticalDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.dialog_date_time_gray_holo_light));
    }

    private void bindClickListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // These are the last values the wheels reported, or the starting ones if
                    // neither wheel moved.
                    callback.onConfirm(part1Index, part2Index);
                }
                // dismiss needs the fragment to still be attached, so it is skipped otherwise.
                if (isAdded()) {
                    dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // Called directly here because dismiss does not pass through onCancel below,
                    // so the callback runs once per button press.
                    callback.onCancel();
                }
                if (isAdded()) {
                    dismiss();
                }
            }
        });
    }

    private void bindTitle() {
        titleLabel.setText(DisplayTools.formatText(title));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached when the dialog is cancelled by back press or an outside touch, not through
        // either button, since the buttons use dismiss.
        super.onCancel(dialog);
        if (callback != null) callback.onCancel();
    }

    @Override
    public void onPartChanged(int part1, int part2) {
        // Only stores the values; nothing reaches the callback until OK is pressed.
        part1Index = part1;
        part2Index = part2;
    }
}
