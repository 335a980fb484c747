/*
 * Launches dialer, share-chooser and browser intents from any Context. FLAG_ACTIVITY_NEW_TASK lets
 * a non-Activity context start them. Every failure, such as no app handling the intent or a null
 * argument, is swallowed, so callers get no signal.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {

    // open dialer and prepare to call number
    public static void dialNumber(Context context, String mobileNumber) {

        try {

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mobileNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        }
        catch (Exception ex){
            // let pass
        }
    }

    public static void shareText(Context context, String text) {

        try{
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(Intent.createChooser(intent, "انتخاب نرم افزار"));

        } catch (Exception ignore) {}
    }

    public static void openUrl(Context context, String url){
        try
        {
            url = url.trim();
            if (!(url.startsWith("http://") || url.startsWith("https://")))
                url = "http://" + url;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        } catch (Exception ignore) {}
    }
}
