/*
 * Checks the first run. With no stored consent MainActivity shows only a welcome screen, and
 * accepting it stores the consent and builds the five-tab shell on the home tab.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static View root(android.app.Activity a) {
        return a.findViewById(android.R.id.content);
    }

    @Test public void consentThenShell() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No shell yet, because each Robolectric test starts with empty preferences.
        assertNull(a.body);
        assertTrue(Screens.texts(root(a)).contains("به کیت نمونه خوش آمدید"));
        Screens.tap(root(a), "می‌پذیرم و ادامه می‌دهم");
        assertTrue(Ui.prefs(a).getBoolean("consent", false));
        // Five navigation items with tab 0 selected, and every label in TABS must be found in the
        // bar.
        assertEquals(5, a.nav.getChildCount());
        assertEquals(0, a.tab);
        var texts = Screens.texts(root(a));
        assertTrue(texts.toString(), texts.contains("پرکاربردها") && texts.contains("دسته‌ها"));
        for (String t : MainActivity.TABS) Screens.find(a.nav, t);
    }
}
