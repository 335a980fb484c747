/*
 * Checks that YesNoDialog sends its OK and cancel buttons to the matching Callback method and then
 * closes. Two dialogs share one callback that appends to a StringBuilder, so the final text shows
 * which methods ran and in what order.
 */
package ir.galverex.bazarkamion.userinterface.dialog;

import android.support.v7.app.AppCompatActivity;

import ir.galverex.bazarkamion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class YesNoDialogTest {

    @Test
    public void eachAnswerReachesTheCallbackAndClosesTheDialog() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The callback writes into this builder, and its final text holds the whole history of
        // calls.
        final StringBuilder answers = new StringBuilder();
        YesNoDialog.Callback callback = new YesNoDialog.Callback() {
            @Override
            public void onConfirm() {
                // The trailing space lets the two answers join into one readable string.
                answers.append("yes ");
            }

            @Override
            public void onCancel() {
                answers.append("no");
            }
        };

        YesNoDialog confirmed = new YesNoDialog(activity, "حذف", "آیا مطمئن هستید؟", callback);
        confirmed.show();
        confirmed.findViewById(R.id.okButton).performClick();
        YesNoDialog cancelled = new YesNoDialog(activity, "حذف", "آیا مطمئن هستید؟", callback);
        cancelled.show();
        cancelled.findViewById(R.id.cancelButton).performClick();

        // Only the exact string "yes no" passes: it proves onConfirm ran once before onCancel ran
        // once, and that neither ran twice.
        assertEquals("yes no", answers.toString());
        // One check covers both dialogs, and it fails if either is still showing after its button
        // was clicked.
        assertFalse(confirmed.isShowing() || cancelled.isShowing());
    }
}
