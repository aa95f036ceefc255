/*
 * Checks the catalogue shell of MainActivity. It covers categories and popular tools on the home
 * tab, filtering by category chip and by search text, favourites, the recent strip and the privacy
 * document. shell() stores consent before building the activity, so each test starts on the tabbed
 * shell instead of the welcome screen. started() pops the next intent the activity tried to
 * launch, as Robolectric records it instead of starting it.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /** MainActivity after the first-run consent. */
    static ActivityController<MainActivity> shell() {
        // commit() writes synchronously, so the flag is in place before setup() creates the
        // activity. Without it body stays null behind the consent screen.
        Ui.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("consent", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Intent started(android.app.Activity a) {
        // Each call removes the intent it returns, so a later call gives the next start or null.
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test public void homeShowsCategoriesAndPopularTools() {
        MainActivity a = shell().get();
        var texts = Screens.texts(a.body);
        // Every category name, and the name of every id in POPULAR, must be on screen.
        for (var c : Data.CATS.values()) assertTrue(c.name, texts.contains(c.name));
        for (String id : MainActivity.POPULAR) assertTrue(id, texts.contains(Data.TOOLS.get(id).name));
    }

    @Test public void toolsFilterByChipAndByFoldedWord() {
        MainActivity a = shell().get();
        Screens.tap(a.nav, "ابزارها");
        // Narrowing to the voice category keeps both speech tools and drops the loan calculator.
        Screens.tap(a.body, Data.CATS.get("voice").name);
        var texts = Screens.texts(a.body);
        assertTrue(texts.contains("ویس به متن") && texts.contains("متن به صدا"));
        assertFalse(texts.contains("محاسبه‌گر وام"));
        // Arabic kaf and yeh fold onto the Persian letters
        EditText q = find(a);
        // After folding, the query matches only the QR maker's name.
        q.setText("ساخت \u0643\u064a\u0648");
        texts = Screens.texts(a.body);
        assertTrue(texts.toString(), texts.contains("ساخت کیو آر کد"));
        assertFalse(texts.contains("ویس به متن"));
        q.setText("zzzz");
        // A query that matches nothing shows the empty message.
        assertTrue(Screens.texts(a.body).contains("ابزاری پیدا نشد"));
    }

    static EditText find(MainActivity a) {
        // Screens.find locates the view carrying this hint, which is the search field itself.
        var hint = Screens.find(a.body, "نام ابزار یا کاری که لازم دارید");
        return (EditText) hint;
    }

    @Test public void starAddsFavouriteToSaved() {
        MainActivity a = shell().get();
        Screens.tap(a.nav, "ابزارها");
        // The row sits two parents above the tool's name, and its third child is the star that
        // toggles the favourite.
        var row = Screens.find(a.body, "محاسبه‌ی BMI").getParent().getParent();
        ((android.view.ViewGroup) row).getChildAt(2).performClick();
        assertTrue(Data.isFav(a, "bmi-calculator"));
        Screens.tap(a.nav, "ذخیره‌ها");
        var texts = Screens.texts(a.body);
        // The saved tab lists the favourite in place of its empty message.
        assertTrue(texts.contains("محاسبه‌ی BMI"));
        assertFalse(texts.contains("هنوز علاقه‌مندی ندارید"));
    }

    @Test public void openedToolLeadsRecentStrip() {
        var c = shell();
        MainActivity a = c.get();
        Screens.tap(a.body, "تبدیل واحد");
        Screens.tap(a.body, "محاسبه‌گر وام");
        assertEquals("loan-calculator", started(a).getStringExtra("id"));
        // After a pause and resume, the home screen must list the tool opened last right after the
        // heading, followed by the one opened before it.
        c.pause().resume();
        var texts = Screens.texts(a.body);
        int at = texts.indexOf("آخرین استفاده‌ها");
        assertEquals("محاسبه‌گر وام", texts.get(at + 1));
        assertEquals("تبدیل واحد", texts.get(at + 2));
    }

    @Test public void privacyDocumentShowsHeadings() {
        MainActivity a = shell().get();
        Screens.tap(a.nav, "بیشتر");
        Screens.tap(a.body, "حریم خصوصی");
        // The privacy entry starts ToolActivity, which is built from that recorded intent to read
        // the document.
        ToolActivity t = Robolectric.buildActivity(ToolActivity.class, started(a)).setup().get();
        var texts = Screens.texts(t.findViewById(android.R.id.content));
        assertTrue(texts.contains("ویس به متن و متن به صدا"));
        // No shown line may still begin with '# ', so heading markers are stripped for display.
        assertFalse(texts.stream().anyMatch(s -> s.startsWith("# ")));
    }
}
