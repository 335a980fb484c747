/*
 * Model and view binder for one row of a dynamic form: it holds the field name and value, builds
 * the value widgets into a LinearLayout according to its item type, and keeps those widgets and
 * the status listener in step as the value changes. The type-specific subclasses (input, image,
 * radio groups) carry their own settings, and loadFieldValueIntoViewGroup casts this to the
 * subclass that matches the type, so the two must agree. Until a container is loaded, setters only
 * store values; afterwards setFieldValue either rebuilds the container (items that need a dialog)
 * or rebinds the text through updateView.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.tools.ImeAwareEditText;
import ir.galverex.bazarkamion.tools.SegmentedGroup;
import ir.galverex.bazarkamion.userinterface.ad_details.ZoomActivity;
import ir.galverex.bazarkamion.userinterface.dialog.YesNoDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DynamicListItem implements Serializable {
    //view reference
    TextView mFieldNameView;
    /**
     * Set by loadFieldValueIntoViewGroup and kept, so later value changes update that same
     * container.
     */
    LinearLayout mFieldValueView;
    int mFieldNameIconResource = 0;
    String mFieldValue = "";

    //fields
    String mFieldName = "";
    String mExtraTag = "";
    String mTag = "";

    EDynamicListItemType mDynamicListItemType = EDynamicListItemType.TEXT;
    /**
     * Gravity for the value text and the radio group, combined with vertical centering where it is
     * applied.
     */
    int mAlignment = Gravity.RIGHT;
    ItemStatusListener mOnDynamicListItemStatusListener = null;
    ERowDisplayType mRowDisplayType = ERowDisplayType.BOTH;

    //text view
    int mTextColor;

    //is list view or edit text view
    boolean mNeedDialog = false;

    //background color of container
    int backgroundColor = 0;

    public DynamicListItem() {
    }

    /**
     * Type and needDialog are assigned after the name and value calls, so those calls run with the
     * defaults; no views are attached yet, so they only store the values and the listener is not
     * called.
     */
    public DynamicListItem(String fieldName, String fieldValue, EDynamicListItemType dynamicListItemType, boolean needDialog) {
        this();

        setFieldName(fieldName);

        setFieldValue(fieldValue, false);

        mDynamicListItemType = dynamicListItemType;
        mNeedDialog = needDialog;
    }

    /**
     * Prefers the value container and falls back to the name view; null until one of them is
     * attached.
     */
    public Context getContext() {
        if (mFieldValueView != null) return mFieldValueView.getContext();
        if (mFieldNameView != null) return mFieldNameView.getContext();
        return null;
    }

    /**
     * The name view is only stored here; its text is set through updateView.
     */
    public void setFieldNameView(TextView fieldNameView) {
        mFieldNameView = fieldNameView;
    }

    public DynamicListItem setOnDynamicListItemStatusListener(ItemStatusListener onDynamicListItemStatusListener) {
        mOnDynamicListItemStatusListener = onDynamicListItemStatusListener;
        return this;
    }

    /**
     * Applied to text and hint when views are built, so a later change affects only views built
     * afterwards.
     */
    void setTextColor(int textColor) {
        mTextColor = textColor;
    }

    /**
     * The type selects which branch of loadFieldValueIntoViewGroup builds the value view.
     */
    public enum EDynamicListItemType {
        TEXT,
        INPUT,
        IMAGE,
        RADIO_GROUPS,
    }

    public enum ERowDisplayType {
        BOTH,
        FIELD_NAME, // display that row just have FieldNameView
        FIELD_VALUE, // display that row just have FieldValueView
    }

    public interface ItemStatusListener {
        void onAction(DynamicListItem dynamicListItem);

        // items FieldValue is changed
        void onValueChanged(DynamicListItem dynamicListItem);
    }

    public DynamicListItem setFieldNameIconResource(int fieldNameIconResource) {
        mFieldNameIconResource = fieldNameIconResource;
        return this;
    }

    public int getFieldNameIconResource() {
        return mFieldNameIconResource;
    }

    public DynamicListItem setRowDisplayType(ERowDisplayType rowDisplayType) {
        mRowDisplayType = rowDisplayType;
        return this;
    }

    public ERowDisplayType getRowDisplayType() {
        return mRowDisplayType;
    }

    public ItemStatusListener getOnDynamicListItemStatusListener() {
        return mOnDynamicListItemStatusListener;
    }

    public DynamicListItem setAlignment(int alignment) {
        mAlignment = alignment;
        return this;
    }

    public int getAlignment() {
        return mAlignment;
    }

    public DynamicListItem setTag(String tag) {
        mTag = tag;
        return this;
    }

    public String getTag() {
        return mTag;
    }

    public DynamicListItem setExtraTag(String extraTag) {
        mExtraTag = extraTag;
        return this;
    }

    public String getExtraTag() {
        return mExtraTag;
    }

    /**
     * Also refreshes the name view if one is attached.
     */
    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
        updateView();
    }

    public String getFieldName() {
        return mFieldName;
    }

    /**
     * isFinalValue decides whether onValueChanged fires: typing in an input passes false, while
     * deleting, choosing a radio option or a crop result pass true. With mNeedDialog the whole
     * container is rebuilt, so the delete and arrow icons match the new value.
     */
    public DynamicListItem setFieldValue(String fieldValue, boolean isFinalValue) {
        mFieldValue = fieldValue;

        if (mNeedDialog)
            loadFieldValueIntoViewGroup(mFieldValueView, true);
        else
            updateView();

        if (isFinalValue && mOnDynamicListItemStatusListener != null) //finished update the the view
            mOnDynamicListItemStatusListener.onValueChanged(this);

        return this;
    }

    public String getFieldValue() {
        return mFieldValue;
    }

    public EDynamicListItemType getDynamicListItemType() {
        return mDynamicListItemType;
    }

    public DynamicListItem setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Builds the value widgets for this item's type; with clearContainer false they are appended
     * to what is already there. It also remembers the container, so it must run before updateView
     * can touch views; a null container leaves everything untouched.
     */
    public void loadFieldValueIntoViewGroup(LinearLayout fieldValueViewGroup, boolean clearContainer) {
        if (fieldValueViewGroup == null) return;
        mFieldValueView = fieldValueViewGroup;
        int rowLayerIndex = 0;
        int imageLayerIndex = 1;
        if (clearContainer)
            fieldValueViewGroup.removeAllViews();

        final Context context = fieldValueViewGroup.getContext();

        // These params are shared by the views added below. The IMAGE case sets the delete icon's
        // width on them and gives the thumbnail params of its own.
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (mDynamicListItemType) {
            case INPUT:
                // The cast relies on INPUT items being DynamicListInput instances.
                final DynamicListInput input = (DynamicListInput) this;
                ImeAwareEditText editText = new ImeAwareEditText(context);
                editText.setInputType(input.getInputType());
                editText.setGravity(input.getAlignment());
                editText.setHint(input.getHint());

                // Line count and length filter apply only when changed from their defaults 0 and
                // -1; setFilters replaces any filters already on the view.
                if (input.getNumOfLines() > 0)
                    editText.setLines(input.getNumOfLines());

                //set max length
                if (input.getMaxLength() != -1)
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(input.getMaxLength())});

                //attach text formatter
                if (input.getTextFormatter() != null)
                    editText.addTextChangedListener(input.getTextFormatter().attachTo(editText));

                // Styling also sets the current value as text; it runs before the change watchers
                // are added, so that initial text triggers none of them.
                applyTextStyle(editText, context, mTextColor);

                if (input.getOnDynamicListInputTextChangedListener() != null)
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            input.getOnDynamicListInputTextChangedListener().onLengthChanged(s.length());
                        }
                    });

                //on item text changed listener
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Not final, so each keystroke stores the value without notifying;
                        // updateView then finds the text already equal and does not set it again,
                        // which avoids a loop.
                        setFieldValue(editable.toString(), false);
                    }
                });

                //on editing completed
                editText.setOnEditingStatusListener(new ImeAwareEditText.OnEditingFinishedListener() {
                    @Override
                    public void onEditingFinished(EditText editText) {
                        // For inputs, the final notification comes here, when the IME reports that
                        // editing has finished.
                        if (mOnDynamicListItemStatusListener != null)
                            mOnDynamicListItemStatusListener.onValueChanged(DynamicListItem.this);
                    }
                });

                // The shared params make the field full width and as tall as its content.
                fieldValueViewGroup.addView(editText, params);
                break;
            case RADIO_GROUPS:
                final DynamicListRadioGroups radioGroups = (DynamicListRadioGroups) this;
                //radio value
                DynamicListRadioGroups.RadioValue[] radioValues = new DynamicListRadioGroups.RadioValue[radioGroups.getEnumsCount()];
                int i=0;
                while(i<radioValues.length) {
                    radioValues[i] = radioGroups.getEnumAt(i);
                    i++;
                }
                SegmentedGroup segmentedGroup = new SegmentedGroup(context);
                segmentedGroup.setOrientation(radioGroups.getOrientation());
                segmentedGroup.setHorLayout(radioGroups.getHorLayout());
                segmentedGroup.setFontName(context.getString(R.string.app_font_name));
                segmentedGroup.setTextSize((int) context.getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
                segmentedGroup.setTextNormalColor(ContextCompat.getColor(context, R.color.row_dynamic_list_fields_value_color));
                segmentedGroup.setGravity(Gravity.CENTER_VERTICAL | mAlignment);

                // The option equal to the current value starts selected.
                for (i = 0; i < radioValues.length; i++)
                    segmentedGroup.addItem(radioGroups.getValueString(radioValues[i]), radioGroups.getValue() == radioValues[i]);

                segmentedGroup.setSelectionListener(new SegmentedGroup.SelectionListener() {
                    @Override
                    public void onItemSelected(SegmentedGroup segmentedGroup, int selectedIndex) {
                        // A tap stores the option at that index as a final value, which notifies
                        // the listener.
                        radioGroups.setValue(radioGroups.getEnumAt(selectedIndex), true);
                    }

                    @Override
                    public void onItemsSelected(SegmentedGroup segmentedGroup, ArrayList<Integer> selectedIndeces) {
                        //do nothing on selecting multiple items
                    }
                });
                // The subclass keeps a reference to the group built here.
                radioGroups.mSegmentedGroup = segmentedGroup;

                fieldValueViewGroup.addView(segmentedGroup.getView(), params);
                break;
            case IMAGE:
                final DynamicListImage image = (DynamicListImage) this;
                // The ids are the layer index plus 10 times IMAGE's ordinal: 2 * 10 gives 20 for
                // the delete icon and 21 for the thumbnail.
                int idBase = EDynamicListItemType.IMAGE.ordinal() *10;
                // Views are added only when a file exists at the stored path; otherwise nothing is
                // added for the image.
                if (new File(image.getFieldValue()).exists()) {
                    ImageView deleteImage = new ImageView(context);
                    deleteImage.setId(rowLayerIndex + idBase);
                    deleteImage.setImageResource(R.drawable.ic_delete);
                    deleteImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    DisplayTools.setBackground(deleteImage, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.row_dynamic_list_background_color_selected)));
                    deleteImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new YesNoDialog(context, context.getString(R.string.buttons_delete), context.getString(R.string.dialog_delete_body), new YesNoDialog.Callback() {
                                @Override
                                public void onConfirm() {
                                    // Deletes the file after confirmation and clears the value as
                                    // final; image items need a dialog, so this rebuilds the row
                                    // without the image.
                                    File imgFile = new File(image.getFieldValue());
                                    if (imgFile.exists())
                                        imgFile.delete();
                                    image.setFieldValue("", true);
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show();
                        }
                    });
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

                    fieldValueViewGroup.addView(deleteImage, params);

                    // A zero-width view with weight 1 takes the free space, pushing the thumbnail
                    // to the far end from the delete icon.
                    View view = new View(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1F);
                    fieldValueViewGroup.addView(view, layoutParams);

                    ImageView thumbnailView = new ImageView(context);
                    thumbnailView.setId(imageLayerIndex + idBase);
                    thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    DisplayTools.loadImage(thumbnailView, image.getFieldValue(), true);
                    DisplayTools.setBackground(thumbnailView, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.row_dynamic_list_background_color_selected)));
                    thumbnailView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the full image by passing its path as the imagePath extra.
                            Intent intent = new Intent(context, ZoomActivity.class);
                            intent.putExtra("imagePath", image.getFieldValue());
                            context.startActivity(intent);
                        }
                    });
                    // The thumbnail is a square whose side is this dimension.
                    int thumbnailSize = (int) context.getResources().getDimension(R.dimen.dynamic_list_image_thumbnail_size);

                    fieldValueViewGroup.addView(thumbnailView, new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
                break;
            default:
                // TEXT and any other type fall through to here and show the value as text.
                final int hMargin = (int) context.getResources().getDimension(R.dimen.views_drawable_horizontal_margin);

                TextView textView = new TextView(context);
                applyTextStyle(textView, context, mTextColor);

                if (mNeedDialog) {
                    // The delete icon is added only when there is a value, before the down arrow,
                    // so the text ends up at child 1 without a value and at child 2 with one.
                    if (!TextUtils.isEmpty(getFieldValue())) {
                        final ImageView deleteImageView = new ImageView(context);
                        deleteImageView.setImageResource(R.drawable.ic_delete);
                        deleteImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        DisplayTools.setBackground(deleteImageView,
                                DisplayTools.createSelector(Color.TRANSPARENT,
                                        ContextCompat.getColor(context, R.color.row_dynamic_list_background_color_selected)));

                        deleteImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clears the extra tag as well as the value, and fires
                                // onValueChanged.
                                setExtraTag("");
                                setFieldValue("", true);
                            }
                        });

                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        layoutParams.rightMargin = hMargin;
                        fieldValueViewGroup.addView(deleteImageView, layoutParams);
                    }
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.ic_down);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    DisplayTools.setBackground(imageView,
                            DisplayTools.createRoundedRippleDrawable(context, 0,
                                    ContextCompat.getColor(context, R.color.row_dynamic_list_background_color_selected)));
                    // The down arrow is added for every dialog item, whether or not it has a
                    // value.
                    fieldValueViewGroup.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    //constant padding for items
                    textView.setPadding(hMargin, 0, 0, 0);
                }
                fieldValueViewGroup.addView(textView, params);
        }
    }

    /**
     * Text size is read as pixels from the dimension, and the same color is used for both text and
     * hint.
     */
    private void applyTextStyle(TextView textView, Context context, int textColor)
    {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
        textView.setTextColor(textColor);
        textView.setHintTextColor(textColor);
        DisplayTools.setFont(context, textView, context.getString(R.string.app_font_name), Typeface.NORMAL);

        // bindText sets the stored value, so a rebuilt view shows the current value.
        bindText(textView);
        textView.setGravity(mAlignment | Gravity.CENTER_VERTICAL);

        textView.setIncludeFontPadding(false);
    }

    private void bindText(TextView textView)
    {
        textView.setText(getFieldValue());
    }

    /**
     * Rebinds the name and value text without rebuilding. For non-input items it looks for a
     * TextView at child 0 (no dialog) or at child 1 (dialog with an empty value).
     */
    public void updateView() {
        if (mFieldNameView != null)
            mFieldNameView.setText(mFieldName);
        if(mFieldValueView == null) return;

        if (mDynamicListItemType != EDynamicListItemType.INPUT) {
            if (mFieldValueView.getChildCount() > 0 && mFieldValueView.getChildAt(0) instanceof TextView)
                bindText((TextView)mFieldValueView.getChildAt(0));
            else if (mFieldValueView.getChildCount() > 1 && mFieldValueView.getChildAt(1) instanceof TextView)
                bindText((TextView)mFieldValueView.getChildAt(1));
        } else {
            // Inputs expect the EditText built by loadFieldValueIntoViewGroup at child 0; the text
            // is set only when it differs, so values coming from the watcher do not reset the
            // cursor or re-enter the watcher.
            final EditText editText = (EditText) mFieldValueView.getChildAt(0);
            if (!editText.getText().toString().equals(mFieldValue))
                editText.setText(mFieldValue);
        }
    }

    /**
     * Inputs focus their EditText; other types focus the row holding the value container, which
     * must be a View.
     */
    public void requestFocus() {
        if (mFieldValueView != null) {
            if (mDynamicListItemType == EDynamicListItemType.INPUT && mFieldValueView.getChildCount() > 0) {
                View view = mFieldValueView.getChildAt(0);
                if (view instanceof EditText)
                    view.requestFocus();
            } else
                ((View) mFieldValueView.getParent()).requestFocus();
        }
    }
}
