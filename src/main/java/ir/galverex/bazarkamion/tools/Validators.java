/*
 * Regex checks for user input: text limited to ASCII letters, digits, space and a fixed
 * punctuation set; a mobile number of 09 followed by exactly nine digits; and an email that must
 * also pass the platform email pattern.
 */
package ir.galverex.bazarkamion.tools;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class Validators {

    public static boolean isAllowedText(String text){

        String regex =  "^[a-zA-Z !@#%^&*()_+/.,<>:\"|0-9-]*$";

        return Pattern.matches(regex, text);
    }

    public static boolean isMobileNumber(String mobile)
    {
        String regex =  "^09[0-9]{9}$";

        return Pattern.matches(regex, mobile);
    }

    public static boolean isValidEmail(String email) {
        // isEmpty runs first, so a null email short-circuits before the regex calls.
        return !TextUtils.isEmpty(email)
                && isAllowedText(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
