/*
 * Tests for the store build only, where `Data.store` is true. The store catalogue drops some
 * tools, the website category and the account row, and it adds a contact row. Inside ToolActivity,
 * navigating to a blocked site page is refused. A blocked address that lands in history with no
 * page behind it closes the screen.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs only in the store build: mvn test -Pbazaar. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test public void storeBuildDropsListedToolsWebsiteAndAccount() {
        MainActivity a = CatalogueTest.shell().get();
        // Fails straight away if the tests run without the store profile.
        assertTrue(Data.store);
        for (String id : new String[]{"resume-builder", "persian-calendar", "mawkib-page", "favicon-generator"})
            assertFalse(id, Data.TOOLS.containsKey(id));
        assertTrue(Data.TOOLS.containsKey("loan-calculator"));
        assertFalse(Data.CATS.containsKey("website"));
        assertFalse(Screens.texts(a.body).contains("وب‌سایت و کسب‌وکار"));
        Screens.tap(a.nav, "بیشتر");
        var texts = Screens.texts(a.body);
        assertFalse(texts.contains("حساب من"));
        assertTrue(texts.contains("تماس با ما"));
    }

    @Test public void blockedSitePageIsNotLoaded() {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), ToolActivity.class).putExtra("title", "x");
        ToolActivity a = WebTest.start(new Intent(page).putExtra("url", "https://dallevik.ir/fa/blog"));
        var browser = WebTest.browser(a);
        // The override claims the pricing link, starts nothing and leaves the blog as the last
        // loaded page.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(a.web.web, "https://dallevik.ir/fa/pricing"));
        assertNull(CatalogueTest.started(a));
        assertEquals("https://dallevik.ir/fa/blog", browser.getLastLoadedUrl());
        // a blocked address that reaches history with nothing to go back to closes the screen
        a = WebTest.start(new Intent(page).putExtra("url", "https://dallevik.ir/fa/dashboard"));
        WebTest.browser(a).getWebViewClient().doUpdateVisitedHistory(a.web.web, "https://dallevik.ir/fa/dashboard", false);
        assertTrue(a.isFinishing());
    }
}
