package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.List;

/**
 * TextView with justified text.
 * This view handles bidirectional text in right to left, left to right or automatic (default) layout.
 */
public class JustifyTextView extends TextView
{
    /**
     * Layout of text
     */
    private JustifyTextViewLayout layout = JustifyTextViewLayout.AUTOMATIC;
    /**
     * Y location of drawing
     */
    private int baselineY;
    /**
     * space available for drawing line
     */
    private int availableWidth;
    /**
     * Width of space character
     */
    private float spaceWidth;
    /**
     * True when the base direction of the text is left to right
     */
    private boolean isLeftToRight;
    /**
     * Constructors
     */
    public JustifyTextView(Context context)
    {
        super(context);
    }

    public JustifyTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JustifyTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures the view.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    public enum JustifyTextViewLayout
    {
        RIGHT_TO_LEFT,
        LEFT_TO_RIGHT,
        AUTOMATIC;
    }

    /**
     * Sets layout direction
     *
     * @param layout
     */
    public void setTextLayout(JustifyTextViewLayout layout)
    {
        this.layout = layout;
    }

    /**
     * callback method to be invoked when the view should be drawn
     *
     * @param canvas
     *         the canvas on which the view is to be drawn
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // The text is drawn here line by line from getLayout(); super.onDraw is not called.
        TextPaint tp = getPaint();
        tp.setColor(getCurrentTextColor());
        tp.drawableState = getDrawableState();
        // Getting left padding and right padding since we want to justify
        // taking the padding into account.
        int paddingLeft = getCompoundPaddingLeft();
        int paddingRight = getCompoundPaddingRight();
        int lineSpacing = getLineHeight();
        String textToDraw = getText().toString();
        // Figure out the direction using layout(ltr | rtl)
        isLeftToRight = (layout == JustifyTextViewLayout.LEFT_TO_RIGHT);
        if (layout == JustifyTextViewLayout.AUTOMATIC)
        {
            // Assuming that direction can be guessed from first 20 characters
            Bidi bidi = new Bidi(getText().toString().substring(0, Math.min(getText().length(), 20)), Bidi.DIRECTION_DEFAULT_RIGHT_TO_LEFT);
            isLeftToRight = bidi.baseIsLeftToRight();
        }
        Layout layout = getLayout();
        // Updating the available width which is used in justification
        availableWidth = getMeasuredWidth() - paddingLeft - paddingRight;
        baselineY = getCompoundPaddingTop() + layout.getLineBaseline(0);
        int lineCount = getLayout().getLineCount();
        // Getting information of space character
        spaceWidth = StaticLayout.getDesiredWidth(" ", getPaint());
        for (int i = 0; i < lineCount; ++i)
        {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            // trim() removes every character up to ' ', including '\n'. The width of each removed
            // character is taken as one space. For example, "ab \n" has 4 characters and trims to
            // "ab", so 2 * spaceWidth is subtracted.
            String lineString = textToDraw.substring(lineStart, lineEnd).trim();
            float lineWidth = layout.getLineWidth(i) -
                    (lineEnd - lineStart - lineString.length()) * spaceWidth;
            // No justification on the last line, on lines ending with a line
            // break and on empty lines
            boolean ifMustJustify = (i != lineCount - 1) && textToDraw.charAt(lineEnd - 1) != '\n' &&
                    lineStart != lineEnd;
            if (ifMustJustify)
            {
                drawJustifiedLine(canvas, lineString, lineWidth);
            }
            else
            {
                drawAlignedLine(canvas, lineString, lineWidth, paddingLeft);
            }
            baselineY += lineSpacing;
        }
    }

    /**
     * Draws justified line
     *
     * @param canvas
     * @param lineString
     * @param lineWidth
     */
    private void drawJustifiedLine(Canvas canvas, String lineString, float lineWidth)
    {
        List<Integer> spacesIndices = findSpaceIndices(lineString);
        // The spare width is shared equally among the spaces. For example, availableWidth 300,
        // lineWidth 270 and 3 spaces give 10 px each. Math.max keeps a line without spaces from
        // dividing by zero.
        float spaceExtra = (availableWidth - lineWidth) / Math.max(1, spacesIndices.size());
        // Step after each word: one normal space plus its share of the spare width.
        float shift = spaceExtra + spaceWidth;
        Bidi bidi = new Bidi(lineString, isLeftToRight ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT);
        // x starts at the left edge for a left-to-right base, or at the right edge otherwise, and
        // moves inward one bidi run at a time.
        float x = isLeftToRight ? getPaddingLeft() : getPaddingLeft() + availableWidth;
        for (int i = 0; i < bidi.getRunCount(); i++)
        {
            String runStr = lineString.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            // Even embedding levels are left-to-right runs.
            boolean isLtr = bidi.getRunLevel(i) % 2 == 0;
            float w = StaticLayout.getDesiredWidth(runStr, getPaint());
            int length = runStr.length();
            runStr = trimLeadingSpaces(runStr);
            int leadSpcount = length - runStr.length();
            length = runStr.length();
            runStr = trimTrailingSpaces(runStr);
            int traiSpcount = length - runStr.length();
            // Two spaces in a row give an empty word. It draws nothing but still advances by
            // shift, so repeated spaces each get widened.
            String runString[] = runStr.split(" ");
            w += spaceExtra * (runString.length - 1);
            float leadWidth = 0;
            if (isLtr)
            {
                float tx = isLeftToRight ? x : x - w;
                leadWidth += leadSpcount * shift;
                tx += leadWidth;
                for (int j = 0; j < runString.length; j++)
                {
                    String s = runString[j];
                    float sw = StaticLayout.getDesiredWidth(s, getPaint());
                    canvas.drawText(s, tx, baselineY, getPaint());
                    tx += sw + shift;
                    leadWidth += sw + shift;
                }
            }
            else
            {
                float tx = isLeftToRight ? x + w : x;
                leadWidth += leadSpcount * shift;
                tx -= leadWidth;
                for (int j = 0; j < runString.length; j++)
                {
                    String s = runString[j];
                    float sw = StaticLayout.getDesiredWidth(s, getPaint());
                    // The U+200F right-to-left mark makes each word of a right-to-left run draw
                    // with right-to-left direction.
                    canvas.drawText('\u200F' + s, tx - sw, baselineY, getPaint());
                    tx -= sw + shift;
                    leadWidth += sw + shift;
                }
            }
            // The word loop also adds a shift after the last word. Taking one shift off leaves the
            // run's leading spaces, words, gaps and trailing spaces.
            leadWidth += traiSpcount * shift - shift;
            if (isLeftToRight)
                x += leadWidth;
            else
                x -= leadWidth;

        }
    }

    /**
     * Find the position of all spaces
     *
     * @param lineString
     * @return list of indices
     */
    private List<Integer> findSpaceIndices(String lineString)
    {
        List<Integer> spacesIndices = new ArrayList<Integer>();
        for (int i = 0; i < lineString.length(); i++)
        {
            if (lineString.charAt(i) == ' ')
            {
                spacesIndices.add(i);
            }
        }
        return spacesIndices;
    }

    /**
     * Draws align line
     *
     * @param canvas
     * @param lineString
     * @param lineWidth
     * @param paddingLeft
     */
    private void drawAlignedLine(Canvas canvas, String lineString, float lineWidth, int paddingLeft)
    {
        // x is the start point for a left-to-right base and the right end otherwise. RIGHT, LEFT
        // and CENTER are tested in that order. If none matches, x stays 0.
        int gravity = getGravity();
        float x = 0;
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT)
            x = paddingLeft + availableWidth - (isLeftToRight ? lineWidth : 0);
        else if ((gravity & Gravity.LEFT) == Gravity.LEFT)
            x = paddingLeft + (isLeftToRight ? 0 : lineWidth);
        else if ((gravity & Gravity.CENTER) == Gravity.CENTER)
            x = (availableWidth - lineWidth) / 2 + (isLeftToRight ? 0 : lineWidth);
        // Runs are drawn in logical order, each placed next to the one before.
        Bidi bidi = new Bidi(lineString, isLeftToRight ? Bidi.DIRECTION_LEFT_TO_RIGHT : Bidi.DIRECTION_RIGHT_TO_LEFT);
        for (int i = 0; i < bidi.getRunCount(); i++)
        {
            String sub = lineString.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            float w = StaticLayout.getDesiredWidth(sub, getPaint());
            if (isLeftToRight)
            {
                canvas.drawText(sub, x, baselineY, getPaint());
                x += w;
            }
            else
            {
                sub = '\u200F' + sub;
                x -= w;
                canvas.drawText(sub, x, baselineY, getPaint());
            }
        }
    }

    /**
     * Remove spaces from the beginning of the line
     *
     * @param text
     * @return trimmed string
     */
    private String trimLeadingSpaces(String text)
    {
        int count = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ' ')
                count++;
            else
                break;
        }
        return text.substring(count);
    }

    /**
     * Remove spaces from the end of the line
     *
     * @param text
     * @return trimmed string
     */
    private String trimTrailingSpaces(String text)
    {
        int count = 0;
        for (int i = text.length() - 1; i >= 0; i--)
        {
            if (text.charAt(i) == ' ')
                count++;
            else
                break;
        }
        return text.substring(0, text.length() - count);
    }
}
