/*
 * Reformats an EditText after each edit so the integer part is grouped in threes with commas.
 * attachTo only records the target; the caller must still register the watcher on the same
 * EditText. afterTextChanged unregisters itself while rewriting, so its own setText calls do not
 * re-enter it. It re-registers afterwards, on the exception path as well.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.StringTokenizer;

public class ThousandsSeparatorWatcher implements TextWatcher
{
    EditText editText;

    public ThousandsSeparatorWatcher attachTo(EditText editText)
    {
        this.editText = editText;
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        try
        {
            // Without this, every setText below would fire afterTextChanged again recursively.
            editText.removeTextChangedListener(this);

            String text = editText.getText().toString();

            if (text != null && !text.equals(""))
            {
                // ".5" becomes "0.5". The zero check below still tests the original text, so this
                // result is not cleared.
                if (text.startsWith("."))
                    editText.setText("0" + text);

                // در صورت وارد کردن صفر در ابتدای عدد
                if (text.startsWith("0") && !text.startsWith("0."))
                    editText.setText("");

                // Old commas are stripped before regrouping so that separators never pile up. For
                // example, "1,2345" becomes "12345" and then "12,345".
                String str = editText.getText().toString().replaceAll(",", "");
                if (!str.equals(""))
                    editText.setText(formatWithCommas(str));

                // The cursor is put back at the end, since setText resets it.
                editText.setSelection(editText.getText().toString().length());

            }

            editText.addTextChangedListener(this);
        } catch (Exception e)
        {
            e.printStackTrace();

            // Re-registering here too keeps the field formatted after a failed pass.
            editText.addTextChangedListener(this);
        }
    }


    /**
     * Splits at the first point and groups the integer part from the right. "1234567.89" gives
     * "1,234,567.89", and "1234." gives "1,234.". Only the first two tokens are kept, so "1.2.3"
     * becomes "1.2".
     */
    public static String formatWithCommas(String inputString)
    {
        String outputString = "";
        String rightDecimals = "";

        StringTokenizer st = new StringTokenizer(inputString, ".");
        // A trailing point yields a single token, so the integer string keeps its point and the
        // check below handles it.
        if (st.countTokens() > 1)
        {
            inputString = st.nextToken();
            rightDecimals = st.nextToken();
        }

        // This needs a non-empty input; afterTextChanged checks for that before calling.
        int stringLength = inputString.length() - 1;

        // append the point
        if (inputString.charAt(stringLength) == '.')
        {
            stringLength--;
            outputString = ".";
        }

        int counter = 0;
        for (int i = stringLength; i >= 0; i--)
        {
            // A comma goes in before every fourth digit counted from the right: "12345" becomes
            // "12,345".
            if (counter == 3)
            {
                outputString = "," + outputString;
                counter = 0;
            }

            outputString = inputString.charAt(i) + outputString;
            counter++;
        }

        if (rightDecimals.length() > 0)
            outputString += "." + rightDecimals;

        return outputString;
    }
}
