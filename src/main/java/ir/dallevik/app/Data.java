/*
 * Loads the category and tool catalog from the tools.json asset into two static insertion-ordered
 * maps, dropping some entries when the flavor.txt asset marks a store build. The lookup, listing,
 * colour and search methods read those maps, so load must run before them. Search folds letter
 * variants on both sides and ranks name matches first. Favorites and recent tools persist as
 * comma-joined id strings in the preferences returned by Ui.prefs; list maps the stored ids back
 * to tools.
 */
package ir.dallevik.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Data {
    /**
     * Set by load; true only when flavor.txt, once trimmed, equals "bazaar". A missing asset reads
     * as "", so it stays false.
     */
    static boolean store;

    static final class Cat { String id, name, icon; int color; }
    static final class Tool {
        String id, slug, name, desc, keys, cat, icon;
        boolean offline, server;
    }

    /**
     * Both maps are keyed by id, and LinkedHashMap keeps the JSON order, so in, search and bySlug
     * all follow the file's order.
     */
    static final Map<String, Cat> CATS = new LinkedHashMap<>();
    static final Map<String, Tool> TOOLS = new LinkedHashMap<>();

    private Data() {}

    /* reads tools.json once; a failure to parse it is rethrown */
    static void load(Context ctx) {
        // A non-empty TOOLS map makes later calls return at once; an empty tools array would leave
        // it empty, and every call would parse again.
        if (!TOOLS.isEmpty()) return;
        store = asset(ctx, "flavor.txt").trim().equals("bazaar");
        try {
            JSONObject j = new JSONObject(asset(ctx, "tools.json"));
            JSONArray cats = j.getJSONArray("cats");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject o = cats.getJSONObject(i);
                // the store build leaves out the "website" category
                if (store && o.getString("id").equals("website")) continue;
                Cat c = new Cat();
                c.id = o.getString("id");
                c.name = o.getString("n");
                c.icon = o.getString("i");
                // The "c" field is hex without alpha, and OR-ing in 0xFF000000 makes it opaque:
                // "0F766E" gives 0xFF0F766E.
                c.color = 0xFF000000 | Integer.parseInt(o.getString("c"), 16);
                CATS.put(c.id, c);
            }
            JSONArray tools = j.getJSONArray("tools");
            for (int i = 0; i < tools.length(); i++) {
                JSONObject o = tools.getJSONObject(i);
                // tools left out of the store build
                if (store && o.getString("id").matches(
                    "resume-builder|contract-maker|product-ad-maker|sticker-maker"
                    + "|favicon-generator|invoice-generator|pilgrim-phrasebook"
                    + "|arbaeen-pole-calculator|inheritance-calculator|mahr-calculator"
                    + "|persian-calendar")) continue;
                // Tools in the skipped "website" category are dropped too, so in the store build
                // no kept tool names that category.
                if (store && (o.getString("c").equals("website")
                              || o.getString("id").equals("mawkib-page"))) continue;
                Tool t = new Tool();
                t.id = o.getString("id");
                t.slug = o.getString("slug");
                t.name = o.getString("n");
                t.desc = o.getString("d");
                t.keys = o.getString("k");
                t.cat = o.getString("c");
                t.icon = o.getString("i");
                t.offline = o.getBoolean("off");
                t.server = o.getBoolean("srv");
                TOOLS.put(t.id, t);
            }
        } catch (Exception e) {
            // A missing key, a wrong type or a bad hex colour ends up here; entries put into the
            // maps before the failure stay there.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8; any failure, such as a missing
     * asset, yields "" instead of an exception.
     */
    static String asset(Context ctx, String name) {
        try {
            InputStream in = ctx.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static Tool bySlug(String slug) {
        // Linear scan that returns the first tool with that slug in catalog order, or null when
        // none matches.
        for (Tool t : TOOLS.values()) if (t.slug.equals(slug)) return t;
        return null;
    }

    /**
     * A null category returns every tool; each call builds a new list.
     */
    static List<Tool> in(String cat) {
        List<Tool> r = new ArrayList<>();
        for (Tool t : TOOLS.values()) {
            if (cat == null || t.cat.equals(cat)) r.add(t);
        }
        return r;
    }

    static int color(Tool t) {
        Cat c = CATS.get(t.cat);
        // Falls back to Ui.BRAND when the tool's category is not in CATS.
        return c == null ? Ui.BRAND : c.color;
    }

    /**
     * Maps several letter code points onto one form each, and turns a combining mark and the
     * zero-width non-joiner into spaces. It then lowercases under Locale.ROOT and trims, so query
     * and catalog text compare alike.
     */
    static String fold(String s) {
        return s.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace('\u0629', '\u0647')
            .replace('\u0623', '\u0627').replace('\u0625', '\u0627').replace('\u0622', '\u0627')
            .replace('\u0654', ' ').replace("\u200C", " ").toLowerCase(Locale.ROOT).trim();
    }

    static List<Tool> search(String query) {
        // An empty or blank query folds to "" and splits to [""]; every string contains "", so
        // every tool lands in byName.
        String[] words = fold(query).split("\\s+");
        List<Tool> byName = new ArrayList<Tool>();
        List<Tool> byRest = new ArrayList<Tool>();
        for (Tool t : TOOLS.values()) {
            String name = fold(t.name);
            // rest starts with the name, so one word can match the name while another matches the
            // keywords or description.
            String rest = name + " " + fold(t.keys) + " " + fold(t.desc);
            boolean allName = true, all = true;
            for (String w : words) {
                allName &= name.contains(w);
                all &= rest.contains(w);
            }
            // Tools whose name alone holds every word come first; otherwise every word must appear
            // somewhere in rest. Order within each group follows the catalog.
            if (allName) byName.add(t);
            else if (all) byRest.add(t);
        }
        byName.addAll(byRest);
        return byName;
    }

    private static List<String> ids(Context ctx, String key) {
        String s = Ui.prefs(ctx).getString(key, "");
        // Wraps the split result in an ArrayList because the list from Arrays.asList is
        // fixed-size, and callers add and remove ids. An empty preference gives an empty list.
        return s.isEmpty() ? new ArrayList<String>()
                : new ArrayList<String>(Arrays.asList(s.split(",")));
    }

    private static void put(Context ctx, String key, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        // Adds a comma before every id except the first: ["a","b"] gives "a,b".
        for (String id : ids) sb.append(sb.length() > 0 ? "," : "").append(id);
        Ui.prefs(ctx).edit().putString(key, sb.toString()).apply();
    }

    static List<Tool> list(Context ctx, String key) {
        List<Tool> r = new ArrayList<>();
        // Stored ids with no tool, such as ones filtered out in the store build, are skipped but
        // stay in the preference.
        for (String id : ids(ctx, key)) if (TOOLS.containsKey(id)) r.add(TOOLS.get(id));
        return r;
    }

    static boolean isFav(Context ctx, String id) {
        return ids(ctx, "fav").contains(id);
    }

    static boolean toggleFav(Context ctx, String id) {
        List<String> f = ids(ctx, "fav");
        // remove returns true when the id was present, so a toggle removes an existing favorite or
        // else puts the id first. The method returns true only when it added.
        boolean added = !f.remove(id);
        if (added) f.add(0, id);
        put(ctx, "fav", f);
        return added;
    }

    /**
     * Moves the id to the front without duplicating it, then trims the list to 12 entries by
     * dropping from the end, the least recently used.
     */
    static void used(Context ctx, String id) {
        List<String> r = ids(ctx, "recent");
        r.remove(id);
        r.add(0, id);
        while (r.size() > 12) r.remove(r.size() - 1);
        put(ctx, "recent", r);
    }
}
