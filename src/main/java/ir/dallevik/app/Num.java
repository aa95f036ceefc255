/*
 * Persian number helpers: reading user digits into ASCII, rendering numbers with Persian digits
 * and separators, spelling whole numbers as Persian words, and checking Iranian national codes,
 * 16-digit card numbers and Sheba account numbers. Parsing runs through latin() first, so inputs
 * may mix Persian, Arabic-Indic and ASCII digits. Output runs through fa() last, so all arithmetic
 * and grouping happen on ASCII strings.
 */
package ir.dallevik.app;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;

/** Persian digit/number/text helpers. All user-visible math renders Persian; inputs read both. */
final class Num {
    private Num() {}

    /** Persian & Arabic-Indic digits → ASCII, Persian decimal sep → '.', strip separators/ZWNJ. */
    static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each digit maps by its offset from its script's zero, so '۳' becomes '3'.
            if (c >= '۰' && c <= '۹') b.append((char) ('0' + c - '۰'));
            else if (c >= '٠' && c <= '٩') b.append((char) ('0' + c - '٠'));
            else if (c == '٫') b.append('.');
            else if (c == ',' || c == '٬' || c == '،' || c == ' ' || c == '\u200c') { /* drop */ }
            else b.append(c);
        }
        return b.toString();
    }

    /** ASCII digits → Persian digits. */
    static String fa(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') c = (char) ('۰' + c - '0');
            b.append(c);
        }
        return b.toString();
    }

    /** Persian digits for a number with no grouping. */
    static String fa(long n) { return fa(String.valueOf(n)); }

    /** Parse ASCII/Persian digits (also '/' as decimal point). NaN if invalid. */
    static double parse(String s) {
        s = latin(s).replace('/', '.');
        // Accepts up to 18 integer digits with an optional fraction, which may be empty as in
        // "12.", or a bare fraction such as ".5"; a lone "-" fails. Example: "۱۲/۵" becomes
        // "12.5".
        if (!s.matches("-?\\d{1,18}(\\.\\d*)?|-?\\.\\d+")) return Double.NaN;
        return Double.parseDouble(s);
    }

    /** Display a number with Persian digits, ٬ thousands, ٫ decimals, −. */
    static String format(double v, int decimals) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "—";
        // BigDecimal(v) keeps the double's exact binary value before HALF_UP rounding; stripping
        // zeros turns 2.50 into 2.5, and toPlainString avoids the "1E+3" form stripping gives
        // 1000.
        BigDecimal bd = new BigDecimal(v).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        String raw = bd.abs().toPlainString();
        int dot = raw.indexOf('.');
        String whole = dot < 0 ? raw : raw.substring(0, dot);
        String frac = dot < 0 ? "" : raw.substring(dot + 1);

        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A separator goes before each digit that leaves a multiple of three digits after it:
            // "1234567" gives ۱٬۲۳۴٬۵۶۷.
            if (i > 0 && (whole.length() - i) % 3 == 0) grouped.append('٬');
            grouped.append(whole.charAt(i));
        }
        StringBuilder out = new StringBuilder();
        // The sign is read after rounding, so -0.001 with 2 decimals rounds to zero and prints
        // without a minus.
        if (bd.signum() < 0) out.append('−');
        out.append(fa(grouped.toString()));
        if (!frac.isEmpty()) out.append('٫').append(fa(frac));
        return out.toString();
    }

    static String format(double v) { return format(v, 2); }

    /* ---------------- Persian words (فارسی) ---------------- */

    private static final String[] ONES = {"", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه"};
    private static final String[] TEENS = {"ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده",
            "شانزده", "هفده", "هجده", "نوزده"};
    private static final String[] TENS = {"", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
    private static final String[] HUNDREDS = {"", "صد", "دویست", "سیصد", "چهارصد", "پانصد",
            "ششصد", "هفتصد", "هشتصد", "نهصد"};
    private static final String[] SCALES = {"", "هزار", "میلیون", "میلیارد", "تریلیون"};

    /** “یک میلیون و پانصد هزار” */
    static String words(long n) {
        // Caps input at fifteen digits, which is five three-digit groups, exactly the entries in
        // SCALES.
        if (n < 0 || n > 999999999999999L) return null;
        if (n == 0) return "صفر";
        StringBuilder res = new StringBuilder();
        int scale = 0;
        while (n > 0) {
            int group = (int) (n % 1000);
            if (group != 0) {
                // A lone thousand reads "هزار" rather than "یک هزار"; trim drops the blank suffix
                // of the units group.
                String g = group == 1 && scale == 1 ? "هزار" : (group(group) + " " + SCALES[scale]).trim();
                // Groups are read from lowest to highest and prepended with " و ": 1,500,000 skips
                // the zero group, then gives "پانصد هزار" and then "یک میلیون و پانصد هزار".
                res.insert(0, res.length() == 0 ? g : g + " و ");
            }
            n /= 1000;
            scale++;
        }
        return res.toString();
    }

    private static String group(int n) {
        // n must be 0–999; 215 gives h=2, rem=15 and so "دویست و پانزده".
        int h = n / 100, rem = n % 100;
        String body;
        if (rem >= 10 && rem < 20) body = TEENS[rem - 10];
        else {
            String t = TENS[rem / 10];
            int u = rem % 10;
            body = t.isEmpty() ? ONES[u] : (u > 0 ? t + " و " + ONES[u] : t);
        }
        String hs = HUNDREDS[h];
        if (!hs.isEmpty()) body = body.isEmpty() ? hs : hs + " و " + body;
        return body;
    }

    /* ---------------- Identity validators ---------------- */

    /** کد ملی (10-digit) checksum. */
    static boolean nationalCode(String code) {
        // Ten equal digits pass the checksum arithmetic, so they are rejected up front.
        if (!code.matches("\\d{10}") || code.matches("(\\d)\\1{9}")) return false;
        int sum = 0;
        // The first nine digits carry weights 10 down to 2; the check digit equals the remainder
        // when it is 0 or 1, else 11 minus it.
        for (int i = 0; i < 9; i++) sum += (code.charAt(i) - '0') * (10 - i);
        int r = sum % 11, check = code.charAt(9) - '0';
        return r < 2 ? check == r : check == 11 - r;
    }

    /** Luhn check for 16-digit card PANs. */
    static boolean card(String pan) {
        if (!pan.matches("\\d{16}") || pan.matches("0{16}")) return false;
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            int d = pan.charAt(i) - '0';
            // Luhn: digits at even zero-based positions are doubled, with 9 subtracted from
            // results above 9.
            sum += (i % 2 == 0) ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    /** Sheba / IBAN mod-97. */
    static boolean sheba(String iban) {
        String s = iban.toUpperCase(Locale.ROOT);
        if (!s.startsWith("IR")) s = "IR" + s;
        if (!s.matches("IR\\d{24}")) return false;
        // Moving the country and check digits to the end, with I=18 and R=27, gives the standard
        // IBAN number that must leave remainder 1 modulo 97.
        String moved = s.substring(4) + "1827" + s.substring(2, 4);
        return new BigInteger(moved).mod(BigInteger.valueOf(97)).intValue() == 1;
    }
}
