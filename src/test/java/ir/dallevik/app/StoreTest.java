package ir.dallevik.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs only in the store build: mvn test -Pbazaar. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test public void storeBuildDropsListedToolsWebsiteAndAccount() {
        MainActivity a = CatalogueTest.shell().get();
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
}
