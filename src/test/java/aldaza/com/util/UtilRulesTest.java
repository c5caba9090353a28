/*
 * Robolectric checks on small utilities: the nine-digit device ID from GET9ID, GNConfigHelper
 * defaults, OnlyView's single visible child, and GNUtilFunction's OLE date string and bitmap
 * overlay. Native graphics mode gives real pixel storage, so the overlay's pixels can be read
 * back.
 */
package aldaza.com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.LocalTime;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdHasNineDigitsAndIsStable() {
        String sign = GET9ID.getPhoneSign(context);
        // The ID comes from the md5 of the phone sign, so the same sign yields the same ID.
        String id = GET9ID.calcUniqueID(GET9ID.md5(sign));
        assertEquals(id, GET9ID.calcUniqueID(GET9ID.md5(GET9ID.getPhoneSign(context))));
        // The first pass checks the real ID, and later passes check sign+1 through sign+199; each
        // must be nine digits with no leading zero.
        for (int i = 0; i < 200; i++, id = GET9ID.calcUniqueID(GET9ID.md5(sign + i))) {
            assertTrue(id, id.matches("[1-9][0-9]{8}"));
        }
        assertEquals("100000000", GET9ID.calcUniqueID("00000000000000000000000000000000"));
    }

    @Test
    public void configDefaults() {
        GNConfigHelper config = GNConfigHelper.getInstance(context);
        assertEquals("", config.load("absent"));
        assertFalse(config.loadBool("absent"));
        // The static overload returns the given default for an absent key.
        assertTrue(GNConfigHelper.loadBool(context, "absent", true));
        config.saveBool("flag", true);
        assertTrue(GNConfigHelper.loadBool(context, "flag", false));
    }

    @Test
    public void onlyViewShowsExactlyOneChild() {
        OnlyView only = new OnlyView(context);
        View a = new View(context), b = new View(context);
        only.addView(a);
        only.addView(b);
        // setChildView shows b and hides the other child.
        only.setChildView(b);
        assertEquals(View.GONE, a.getVisibility());
        assertEquals(View.VISIBLE, b.getVisibility());
        // The animated variant ends with the same visibility rule.
        only.setChildViewWithAnimal(a);
        assertEquals(View.VISIBLE, a.getVisibility());
        assertEquals(View.GONE, b.getVisibility());
    }

    @Test
    public void oleDateAndUnitBitmap() {
        // Parsed as an OLE date: whole days since the base date on the next line, plus the
        // fraction of the current day.
        double ole = Double.parseDouble(GNUtilFunction.FormatDateToWindowDoubleString());
        assertEquals(LocalDate.now().toEpochDay() - LocalDate.of(1899, 12, 30).toEpochDay(), (long) ole);
        // The fraction times 86400 is seconds since midnight, allowed to differ from now by 60 s.
        assertEquals(LocalTime.now().toSecondOfDay(), (ole - (long) ole) * 86400, 60);

        Bitmap base = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.RED);
        Bitmap dot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLUE);
        // The 2x2 dot is drawn with its top left at (2, 1), covering x 2–3 and y 1–2, so (3, 2)
        // turns blue while (1, 1) and (3, 3) stay red.
        Bitmap unit = GNUtilFunction.UnitBitmap(base, dot, 2, 1);
        assertEquals(Color.RED, unit.getPixel(1, 1));
        assertEquals(Color.BLUE, unit.getPixel(3, 2));
        assertEquals(Color.RED, unit.getPixel(3, 3));
        // base itself is unchanged, so the overlay goes into a new bitmap.
        assertEquals(Color.RED, base.getPixel(3, 2));
    }
}
