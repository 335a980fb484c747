/*
 * Settings for a text-entry row, set through chained setters and read by DynamicListItem when it
 * builds the EditText for the INPUT type. The item is created without a dialog, so value changes
 * rebind the field instead of rebuilding it.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.text.InputType;

public class DynamicListInput extends DynamicListItem {
    int mInputType = InputType.TYPE_CLASS_TEXT;
    /**
     * When set, its attachTo result is added as the first text watcher, before the length and
     * value watchers.
     */
    ThousandsSeparatorWatcher mTextFormatter;
    String mHint = "";
    /**
     * 0 leaves the line count unset on the EditText.
     */
    int mNumOfLines = 0;
    /**
     * -1 means no length filter is added.
     */
    int mMaxLength = -1;
    TextChangedListener mOnDynamicListInputTextChangedListener = null;

    public DynamicListInput(String fieldName, String fieldValue) {
        super(fieldName, fieldValue, EDynamicListItemType.INPUT, false);
    }

    public DynamicListInput setOnDynamicListInputTextChangedListener(TextChangedListener onTextChangedListener) {
        mOnDynamicListInputTextChangedListener = onTextChangedListener;
        return this;
    }

    public TextChangedListener getOnDynamicListInputTextChangedListener() {
        return mOnDynamicListInputTextChangedListener;
    }

    public DynamicListInput setInputType(int inputType) {
        mInputType = inputType;
        return this;
    }

    public int getInputType() {
        return mInputType;
    }

    public DynamicListInput setTextFormatter(ThousandsSeparatorWatcher textFormatter) {
        mTextFormatter = textFormatter;
        return this;
    }

    public ThousandsSeparatorWatcher getTextFormatter() {
        return mTextFormatter;
    }

    public DynamicListInput setHint(String hint) {
        mHint = hint;
        return this;
    }

    public String getHint() {
        return mHint;
    }

    public DynamicListInput setMaxLength(int maxLength) {
        mMaxLength = maxLength;
        return this;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public DynamicListInput setNumOfLines(int numOfLines) {
        mNumOfLines = numOfLines;
        return this;
    }

    public int getNumOfLines() {
        return mNumOfLines;
    }

    /**
     * Called after each edit with the new text length.
     */
    public interface TextChangedListener {
        void onLengthChanged(int length);
    }
}
