/*
 * Checks DisplayTools' text helpers: Persian digits and letters for display, trimming, empty
 * versus blank, and grouping prices for display and reading them back as plain ASCII numbers.
 */
package ir.galverex.bazarkamion.tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayToolsTest {

    @Test
    public void digitsAreLocalizedForDisplay() {
        // ASCII digits become Persian digits, and the rest of the text is left as it is.
        assertEquals("۱۲ آگهی", DisplayTools.localizeDigits("12 آگهی"));
        // server text: Arabic yeh/kaf and Arabic-Indic digits take their Persian forms
        assertEquals("کامیون علی ۱۳۹۵ ۴", DisplayTools.formatText("كاميون علي 1395 ٤"));
        // Null passes through as null rather than throwing.
        assertNull(DisplayTools.formatText(null));
        // Leading and trailing spaces and newlines are removed.
        assertEquals("متن", DisplayTools.formatDescription("  متن \n"));
    }

    @Test
    public void emptyAndBlankDiffer() {
        // isEmpty is true only for null and "", so a single space is not empty.
        assertTrue(DisplayTools.isEmpty(null) && DisplayTools.isEmpty(""));
        assertFalse(DisplayTools.isEmpty(" "));
        // isBlank also counts whitespace-only text, but not text with a letter inside.
        assertTrue(DisplayTools.isBlank(null) && DisplayTools.isBlank(" \t"));
        assertFalse(DisplayTools.isBlank(" a "));
    }

    @Test
    public void priceIsShownGroupedAndReadBackPlain() throws Exception {
        String shown = DisplayTools.formatPrice("1500000");
        // Digits are grouped by thousands with commas and shown in Persian; toPlainNumber removes
        // the commas and restores ASCII digits.
        assertEquals("۱,۵۰۰,۰۰۰", shown);
        assertEquals("1500000", DisplayTools.toPlainNumber(shown));
        // getFormattedPrice parses the shown form; a level is free when its plain form is "0"
        assertEquals(1500000, NumberFormat.getInstance().parse(shown).intValue());
        assertEquals("0", DisplayTools.toPlainNumber(DisplayTools.formatPrice("0")));
        // A non-numeric price is returned unchanged.
        assertEquals("توافقی", DisplayTools.formatPrice("توافقی"));
        // a shown phone number is dialled with ASCII digits
        assertEquals("09123456789", DisplayTools.normalizePhone(DisplayTools.formatText("0912 345 6789")));
    }
}
