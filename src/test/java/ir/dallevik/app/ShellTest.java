/*
 * Tests MainActivity's shell: the More tab's theme choice, its share, licences and site rows, deep
 * links from the site's host, the consent gate, back navigation and the home hero shortcut. The
 * theme is kept in the "theme" preference, with 0 following the phone, 1 light and 2 dark, and the
 * nav bar colour shows which one is applied. Deep links are sent through `newIntent` on one
 * controller, and each case checks the single activity it starts, if any. Known tools open by id,
 * the scanner opens directly, and `/fa/tools` only switches tabs. Other site paths open as pages,
 * and a link from a foreign host starts nothing.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's More tab, site links, back and home shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Casts the nav background to a ColorDrawable, so this helper fails if the nav background is
     * any other kind of drawable.
     */
    static int navColor(MainActivity a) {
        return ((ColorDrawable) a.nav.getBackground()).getColor();
    }

    @Test public void moreTabThemesSharesAndOpensPages() {
        MainActivity a = CatalogueTest.shell().get();
        Screens.tap(a.nav, "بیشتر");
        Screens.tap(a.body, "تاریک");
        // Dark is stored as 2 and gives the dark nav colour, and the shell stays on tab 4, the
        // More tab.
        assertEquals(2, Ui.prefs(a).getInt("theme", 0));
        assertEquals(0xFF182125, navColor(a));
        assertEquals(4, a.tab);
        Screens.tap(a.body, "روشن");
        assertEquals(1, Ui.prefs(a).getInt("theme", 0));
        assertEquals(0xFFFFFFFF, navColor(a));
        Screens.tap(a.body, "تاریک");
        Screens.tap(a.body, "مطابق گوشی");   // the phone here is in day mode
        // The default of -1 tells a stored 0 ("follow the phone") apart from a missing key.
        assertEquals(0, Ui.prefs(a).getInt("theme", -1));
        assertEquals(0xFFFFFFFF, navColor(a));

        Screens.tap(a.body, "معرفی به دوستان");
        Intent share = CatalogueTest.started(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://dallevik.ir/fa/app"));
        Screens.tap(a.body, "منابع و مجوزها");
        assertEquals("licenses", CatalogueTest.started(a).getStringExtra("doc"));
        assertTrue(Screens.texts(a.body).contains("نسخه‌ی ۲.۰"));

        // Each row pairs a More-tab label with the site path that its page should load.
        String[][] rows = {{"حساب من", "/fa/dashboard"}, {"قالب‌های سایت و لندینگ", "/fa/templates"},
                {"قیمت و پلن‌ها", "/fa/pricing"}, {"پشتیبانی", "/fa/dashboard/support"}, {"درباره‌ی کیت نمونه", "/fa/about"}};
        for (String[] r : rows) {
            Screens.tap(a.body, r[0]);
            Intent page = CatalogueTest.started(a);
            assertEquals(ToolActivity.class.getName(), page.getComponent().getClassName());
            // Each page URL is the site root joined to the row's path, and it opens in
            // ToolActivity.
            assertEquals("https://dallevik.ir" + r[1], page.getStringExtra("url"));
        }
    }

    /**
     * Builds a VIEW link on the site's host, aimed explicitly at MainActivity.
     */
    static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://dallevik.ir" + path))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test public void siteLinksOpenToolsTabOrPage() {
        // Consent is stored before launch, so links act at once; linkWaitsForConsent covers the
        // case without it.
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("consent", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link("/fa/tools/loan-calculator")).setup();
        MainActivity a = c.get();
        assertEquals("loan-calculator", CatalogueTest.started(a).getStringExtra("id"));

        // `newIntent` delivers each further link to the same activity, so only the routing of the
        // new link is checked.
        c.newIntent(link("/fa/tools/qr-scanner"));
        assertEquals(ScanActivity.class.getName(), CatalogueTest.started(a).getComponent().getClassName());
        c.newIntent(link("/fa/tools"));
        // The bare tools path only selects tab 1 and launches nothing.
        assertEquals(1, a.tab);
        assertNull(CatalogueTest.started(a));
        // An unknown tool id falls back to opening the full address as a page.
        c.newIntent(link("/fa/tools/no-such-tool"));
        assertEquals("https://dallevik.ir/fa/tools/no-such-tool", CatalogueTest.started(a).getStringExtra("url"));
        c.newIntent(link("/fa/blog/first-post"));
        assertEquals("https://dallevik.ir/fa/blog/first-post", CatalogueTest.started(a).getStringExtra("url"));
        // A link from another host is ignored: nothing is started.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/fa/tools/loan-calculator")));
        assertNull(CatalogueTest.started(a));
        c.recreate();   // saved state brings the shell back, not the launch link's tool
        assertNull(CatalogueTest.started(c.get()));
    }

    @Test public void linkWaitsForConsent() {
        // With no stored consent, the launch link is held back until the consent button is tapped,
        // and then its tool opens.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link("/fa/tools/bmi-calculator")).setup().get();
        assertNull(CatalogueTest.started(a));
        Screens.tap(a.findViewById(android.R.id.content), "می‌پذیرم و ادامه می‌دهم");
        assertEquals("bmi-calculator", CatalogueTest.started(a).getStringExtra("id"));
    }

    @Test public void backStepsOutThenExitsOnASecondPress() {
        MainActivity a = CatalogueTest.shell().get();
        // Takes the first category in Data.CATS iteration order.
        Data.Cat first = Data.CATS.values().iterator().next();
        Screens.tap(a.body, first.name);
        assertEquals(first.id, a.cat);
        // Back first leaves the open category and returns to the tools list on tab 1, then goes to
        // tab 0. On the home tab it shows a toast, and only a second press finishes the activity.
        a.onBackPressed();
        assertEquals(1, a.tab);
        assertNull(a.cat);
        a.onBackPressed();
        assertEquals(0, a.tab);
        a.onBackPressed();
        assertEquals("برای خروج، دوباره بازگشت را بزنید.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void heroOpensSpeechToText() {
        MainActivity a = CatalogueTest.shell().get();
        // The hero button opens the speech-to-text tool by id.
        Screens.tap(a.body, "ویس را به متن تبدیل کن");
        assertEquals("speech-to-text", CatalogueTest.started(a).getStringExtra("id"));
    }
}
