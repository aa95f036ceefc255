/*
 * Tests tools whose results come back from script. Each step fills a field found by its hint, then
 * idles the main looper so the posted evaluation and its callback run before the screen is read.
 * The last test makes a fresh Js and shows that a call made before the logic has loaded is held,
 * then answered once the looper runs.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The json-spec tools and the Qibla, run by logic.js in Js's hidden WebView. */
@RunWith(RobolectricTestRunner.class)
public class JsTest {

    static void type(ToolActivity a, String hint, String text) {
        ((EditText) Screens.find(a.findViewById(android.R.id.content), hint)).setText(text);
        // Without this idle the result of the typing would not yet be on screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void expenseSplitSharesTheBillAndFlagsBadEntries() {
        ToolActivity a = WebTest.tool("expense-split");
        type(a, "مثلاً ۲٬۴۰۰٬۰۰۰", "۲٬۴۰۰٬۰۰۰");
        type(a, "مثلاً ۴", "3");
        // 2,400,000 with 10% among 3 people: 2,400,000 × 1.1 / 3 = 880,000 each, and the 10% is
        // 240,000.
        type(a, "۰", "10");
        assertTrue(Screens.texts(a).toString(), Screens.texts(a).containsAll(List.of("۸۸۰٬۰۰۰ تومان", "۲۴۰٬۰۰۰ تومان")));
        // Zero people is refused.
        type(a, "مثلاً ۴", "0");
        assertTrue(Screens.texts(a).contains("عددها را بررسی کنید."));

        // who paid what: the balances against an equal share
        Screens.tap(a.findViewById(android.R.id.content), "هر کس چقدر داده");
        // Five people with one payment of 300,000. The equal share is 60,000, so the payer gets
        // 240,000 back and each other person owes 60,000.
        type(a, "مثلاً ۵", "5");
        type(a, "۰", "300000");
        assertTrue(Screens.texts(a).toString(), Screens.texts(a).containsAll(List.of("۶۰٬۰۰۰ تومان",
                "می‌گیرد ۲۴۰٬۰۰۰ تومان", "می‌دهد ۶۰٬۰۰۰ تومان")));
    }

    @Test public void qiblaShowsBearingAndDistanceForEachCity() {
        ToolActivity a = WebTest.tool("qibla-finder");
        // The default city's line shows bearing, compass direction and distance.
        assertEquals("قبله: ۲۱۸° جنوب غربی  ·  ۱٬۹۴۴ کیلومتر تا کعبه", a.extra.text.getText().toString());
        Screens.tap(a.findViewById(android.R.id.content), "کربلا");
        // Picking another city recomputes the line once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("قبله: ۱۹۹° جنوب  ·  ۱٬۳۱۲ کیلومتر تا کعبه", a.extra.text.getText().toString());
    }

    @Test public void callsWaitUntilLogicIsLoaded() throws Exception {
        Constructor<Js> c = Js.class.getDeclaredConstructor(android.content.Context.class);
        c.setAccessible(true);
        // A fresh Js built through its declared Context constructor by reflection, so no logic has
        // loaded when call is made.
        Js js = c.newInstance(RuntimeEnvironment.getApplication());
        String[] got = {null};
        js.call("typeof AVT", s -> got[0] = s);
        // The callback has not fired yet, because the call waits for the page to load.
        assertEquals(null, got[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper idles, the held expression is evaluated and its result delivered.
        assertEquals("object", got[0]);
    }
}
