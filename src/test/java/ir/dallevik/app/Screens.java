package ir.dallevik.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Test helper: reads and taps a view tree the way a person sees it. */
final class Screens {
    private Screens() {}

    /** Texts of the shown TextViews, in tree order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        walk(v, out, null);
        return out;
    }

    /** The first shown view whose text, hint or content description equals the given one. */
    static View find(View v, String text) {
        List<View> hit = new ArrayList<>();
        walk(v, null, x -> {
            CharSequence t = x instanceof TextView ? ((TextView) x).getText() : x.getContentDescription();
            CharSequence h = x instanceof TextView ? ((TextView) x).getHint() : null;
            if (hit.isEmpty() && (t != null && t.toString().equals(text) || h != null && h.toString().equals(text))) hit.add(x);
        });
        if (hit.isEmpty()) throw new AssertionError("not on screen: " + text + " in " + texts(v));
        return hit.get(0);
    }

    /** Clicks the nearest clickable view at or above the one that shows the text. */
    static void tap(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    /** Texts of the shown TextViews of an activity's content. */
    static List<String> texts(android.app.Activity a) {
        return texts(a.findViewById(android.R.id.content));
    }

    /** The shown views of a type, in tree order. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        walk(v, null, x -> { if (type.isInstance(x)) out.add(type.cast(x)); });
        return out;
    }

    /** Types the values into the shown text fields, first to last. */
    static void type(View root, String... values) {
        List<android.widget.EditText> in = all(root, android.widget.EditText.class);
        for (int i = 0; i < values.length; i++) in.get(i).setText(values[i]);
    }

    /** Runs the main looper while worker threads post back, until done holds (at most 30 s). */
    static void until(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out waiting");
    }

    private static void walk(View v, List<String> out, java.util.function.Consumer<View> each) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (each != null) each.accept(v);
        if (out != null && v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out, each);
    }
}
