/*
 * Static helpers for the screens, with no instance state apart from a shared typeface cache.
 * STATES drives both the drawable selectors and the colour lists, so the two agree on which states
 * count as selected. The text helpers go in two directions: formatText and localizeDigits prepare
 * text for display, while toPlainNumber and normalizePhone undo them for input. formatPrice runs
 * both ways, first to plain, then grouped and localized.
 */
package ir.galverex.bazarkamion.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import ir.galverex.bazarkamion.sharedstructures.SimpleItem;

/**
 * Fonts, drawables and the text forms the screens show. Digits are shown in Persian form; a
 * "plain" number has ASCII digits and no separators, as inputs and the server take it.
 */
public class DisplayTools {

    /**
     * Indexed by digit value, so charAt(5) gives the Persian five.
     */
    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    /**
     * Longest side, in pixels, that a thumbnail is reduced toward.
     */
    private static final int THUMBNAIL_SIZE = 200;
    // pressed, selected and checked take the second colour of a selector, any other state the first
    private static final int[][] STATES = {{android.R.attr.state_pressed}, {android.R.attr.state_selected},
            {android.R.attr.state_checked}, {}};
    // a font that cannot be loaded is kept as null, which leaves the default typeface
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    public static void setFont(Context context, TextView textView, String fontName, int style) {
        // A failed load is cached as null too; containsKey then returns true, so the asset is not
        // tried again.
        if (fontName != null && !typefaces.containsKey(fontName)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            typefaces.put(fontName, typeface);
        }
        // The style is applied even when the typeface is null, on top of the default.
        textView.setTypeface(fontName == null ? null : typefaces.get(fontName), style);
    }

    /** Sets the font of every TextView (Buttons and EditTexts too) inside the group. */
    public static void setViewGroupFont(ViewGroup group, String fontName, int style) {
        // Recurses depth-first into nested groups, so nested TextViews are reached too.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup)
                setViewGroupFont((ViewGroup) child, fontName, style);
            else if (child instanceof TextView)
                setFont(group.getContext(), (TextView) child, fontName, style);
        }
    }

    /** Null-safe; a dialog whose window is already gone is left as it is. */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing())
            return;
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground needs API 16 or higher.
        view.setBackground(drawable);
    }

    /** A colour of 0 is transparent. */
    public static StateListDrawable createSelector(int normalColor, int selectedColor) {
        return createSelector(new ColorDrawable(normalColor), new ColorDrawable(selectedColor));
    }

    /** A page-indicator dot: a bordered circle that takes selectedColor when selected. */
    public static Drawable createSelectorDrawable(int normalColor, int selectedColor, int borderColor, int borderWidth) {
        return createSelector(createShape(GradientDrawable.OVAL, normalColor, borderColor, borderWidth),
                createShape(GradientDrawable.OVAL, selectedColor, borderColor, borderWidth));
    }

    public static Drawable createRoundedRippleDrawable(Context context, int normalColor, int pressedColor) {
        GradientDrawable normal = createShape(GradientDrawable.RECTANGLE, normalColor, 0, 0);
        GradientDrawable pressed = createShape(GradientDrawable.RECTANGLE, pressedColor, 0, 0);
        // Both states get the same 8dp corners, so pressing changes only the colour.
        normal.setCornerRadius(dpToPx(context, 8));
        pressed.setCornerRadius(dpToPx(context, 8));
        return createSelector(normal, pressed);
    }

    /** A rectangle whose flagged corners (clockwise from the top left) are rounded by radiusDp. */
    public static Drawable createShapeDrawable(Context context, int color, int strokeColor, int radiusDp,
                                               boolean topLeft, boolean topRight, boolean bottomRight, boolean bottomLeft) {
        // A stroke colour of 0 means no border at all; any other colour gets a 1dp border.
        GradientDrawable shape = createShape(GradientDrawable.RECTANGLE, color, strokeColor, strokeColor == 0 ? 0 : dpToPx(context, 1));
        float[] radii = new float[8];
        boolean[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        // The radii hold an x and a y value per corner, so i / 2 picks the corner: with radiusDp 4
        // at density 2, each flagged corner gets 8px on both axes and every other corner gets 0.
        for (int i = 0; i < 8; i++)
            radii[i] = corners[i / 2] ? dpToPx(context, radiusDp) : 0;
        shape.setCornerRadii(radii);
        return shape;
    }

    public static Drawable createBadgeDrawable(Context context, int fillColor, int strokeColor) {
        // The 1dp border is always drawn, even when strokeColor is 0.
        return createShape(GradientDrawable.OVAL, fillColor, strokeColor, dpToPx(context, 1));
    }

    public static ColorStateList createColorStateList(int normalColor, int checkedColor) {
        // The colours line up with STATES by index: the three flagged states take checkedColor and
        // the fallback takes normalColor.
        return new ColorStateList(STATES, new int[]{checkedColor, checkedColor, checkedColor, normalColor});
    }

    private static StateListDrawable createSelector(Drawable normal, Drawable selected) {
        StateListDrawable drawable = new StateListDrawable();
        for (int i = 0; i < STATES.length; i++)
            drawable.addState(STATES[i], i < STATES.length - 1 ? selected : normal);
        return drawable;
    }

    private static GradientDrawable createShape(int shape, int color, int strokeColor, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        // A width of 0 or less leaves the shape with no stroke.
        if (strokeWidth > 0)
            drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel: 8dp at density 1.5 gives 12px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for text it can't parse.
        return Color.parseColor(color);
    }

    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    /** Shows the image file; a thumbnail is decoded at a reduced size. */
    public static void loadImage(ImageView imageView, String path, boolean thumbnail) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (thumbnail) {
            // The first pass reads only the image's dimensions and decodes no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // A 1600x1200 image gives 1600 / 200 = 8, asking for about a 200x150 bitmap; images
            // smaller than 200 give 1, which is full size.
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
            options.inJustDecodeBounds = false;
        }
        // BitmapFactory returns null for a file it can't decode, which leaves the ImageView empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }

    /** The index of the item with this id, or -1. */
    public static int findItemIndex(ArrayList<SimpleItem> items, String id) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).getId(), id))
                return i;
        return -1;
    }

    /** Null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Null, "" or only whitespace. */
    public static boolean isBlank(String text) {
        // trim drops every character up to and including the space, control characters included.
        return text == null || text.trim().length() == 0;
    }

    /** ASCII digits become Persian digits; anything else is kept. */
    public static String localizeDigits(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (chars[i] >= '0' && chars[i] <= '9')
                chars[i] = PERSIAN_DIGITS.charAt(chars[i] - '0');
        return new String(chars);
    }

    public static String localizeDigits(int number) {
        return localizeDigits(String.valueOf(number));
    }

    /** Server and UI text for display: Arabic yeh and kaf become Persian, all digits Persian. */
    public static String formatText(String text) {
        if (text == null)
            return null;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == 'ي' || chars[i] == 'ى')
                chars[i] = 'ی';
            else if (chars[i] == 'ك')
                chars[i] = 'ک';
            else if (chars[i] >= '٠' && chars[i] <= '٩')
                chars[i] = PERSIAN_DIGITS.charAt(chars[i] - '٠');
        }
        return localizeDigits(new String(chars));
    }

    public static String[] formatTexts(String[] texts) {
        if (texts == null)
            return null;
        String[] formatted = new String[texts.length];
        // A null entry stays null in the result, at the same index.
        for (int i = 0; i < texts.length; i++)
            formatted[i] = formatText(texts[i]);
        return formatted;
    }

    /** The ad description, trimmed as the list parsers trim it before formatText. */
    public static String formatDescription(String text) {
        return text == null ? null : formatText(text.trim());
    }

    /** A whole number is grouped by thousands in Persian digits: "1500000" gives "۱,۵۰۰,۰۰۰". */
    public static String formatPrice(String price) {
        // Text that isn't only digits once made plain, such as "12.5" or "-5", is returned
        // unchanged. BigInteger has no upper limit, so numbers of any length are grouped.
        String number = toPlainNumber(price);
        if (number == null || !number.matches("[0-9]+"))
            return price;
        return localizeDigits(String.format(Locale.ENGLISH, "%,d", new BigInteger(number)));
    }

    /** The plain form of a shown number: ASCII digits, separators dropped ("۱,۵۰۰" gives "1500"). */
    public static String toPlainNumber(String number) {
        if (number == null)
            return null;
        // Drops both the ASCII comma and the Arabic thousands separator.
        return toAsciiDigits(number).replace(",", "").replace("٬", "");
    }

    /** The digits (and a leading +) of a shown phone number, for dialling. */
    public static String normalizePhone(String phone) {
        // Every plus sign is kept, wherever it occurs, along with the digits; all other characters
        // go.
        return phone == null ? null : toAsciiDigits(phone).replaceAll("[^0-9+]", "");
    }

    private static String toAsciiDigits(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++)
            if (Character.isDigit(chars[i]))
                chars[i] = (char) ('0' + Character.digit(chars[i], 10));
        return new String(chars);
    }
}
