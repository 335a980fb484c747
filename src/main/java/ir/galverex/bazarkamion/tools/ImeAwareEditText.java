/*
 * Extends EditText to notify one listener whenever editing appears to end: on losing focus, on
 * releasing Back while the keyboard is up, and on the Search or Done keyboard action. The listener
 * may be called more than once per edit, for example Done followed by focus loss, so handlers must
 * tolerate repeats. Every path still calls the superclass, so standard behavior is kept.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class ImeAwareEditText extends EditText {

    public interface OnEditingFinishedListener {
        void onEditingFinished(EditText editText);
    }

    OnEditingFinishedListener listener;

    public ImeAwareEditText(Context context) {
        super(context);
    }

    public void setOnEditingStatusListener(OnEditingFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused) {
            if (listener != null)
                listener.onEditingFinished(this);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // The check sits in onKeyPreIme so the Back press is seen before the input method uses it
        // to close the keyboard; only ACTION_UP counts, giving one call per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
            // User has pressed Back key while editing
            if (listener != null)
                listener.onEditingFinished(this);
        }

        return super.onKeyPreIme(keyCode, event);
    }


    @Override
    public void onEditorAction(int actionCode) {
        if (actionCode==EditorInfo.IME_ACTION_SEARCH || actionCode==EditorInfo.IME_ACTION_DONE) {

            // Search or Done pressed on the keyboard finishes editing
            if (listener != null)
                listener.onEditingFinished(this);
        }

        super.onEditorAction(actionCode);
    }
}
