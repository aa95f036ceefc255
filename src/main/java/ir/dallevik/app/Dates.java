/*
 * Converts between Jalali, Gregorian and Hijri dates through integer Julian day numbers (JDN).
 * Each calendar has a to-JDN and a from-JDN routine, and the formatting, validation, weekday and
 * difference helpers build on them. Jalali conversion first finds, through jalaliYearInfo, the
 * Gregorian year and March day of Farvardin 1, then counts days with the 31/30-day month pattern.
 * Gregorian conversion is pure integer arithmetic. Hijri lookups fail soft, returning null or -1.
 * Name tables are indexed by month minus one, and numbers are printed through Num.fa.
 */
package ir.dallevik.app;

/* Jalali, Gregorian and Hijri dates over Julian day numbers.
   Hijri dates come from java.time, looked up by reflection. */
final class Dates {
    private Dates() {}

    /**
     * Indexed by Jalali month minus one; G_MONTHS is used the same way for Gregorian months.
     */
    static final String[] MONTHS = {
        "\u0641\u0631\u0648\u0631\u062f\u06cc\u0646", "\u0627\u0631\u062f\u06cc\u0628\u0647\u0634\u062a",
        "\u062e\u0631\u062f\u0627\u062f", "\u062a\u06cc\u0631", "\u0645\u0631\u062f\u0627\u062f",
        "\u0634\u0647\u0631\u06cc\u0648\u0631", "\u0645\u0647\u0631", "\u0622\u0628\u0627\u0646",
        "\u0622\u0630\u0631", "\u062f\u06cc", "\u0628\u0647\u0645\u0646", "\u0627\u0633\u0641\u0646\u062f"
    };
    static final String[] G_MONTHS = {
        "\u0698\u0627\u0646\u0648\u06cc\u0647", "\u0641\u0648\u0631\u06cc\u0647", "\u0645\u0627\u0631\u0633",
        "\u0622\u0648\u0631\u06cc\u0644", "\u0645\u0647", "\u0698\u0648\u0626\u0646",
        "\u0698\u0648\u0626\u06cc\u0647", "\u0627\u0648\u062a", "\u0633\u067e\u062a\u0627\u0645\u0628\u0631",
        "\u0627\u06a9\u062a\u0628\u0631", "\u0646\u0648\u0627\u0645\u0628\u0631", "\u062f\u0633\u0627\u0645\u0628\u0631"
    };
    /**
     * Indexed by (jdn + 1) % 7. EPOCH, 1970-01-01 (a Thursday), gives 2440589 % 7 = 4, which makes
     * index 0 Sunday.
     */
    static final String[] DAYS =
        {"\u06cc\u06a9\u0634\u0646\u0628\u0647", "\u062f\u0648\u0634\u0646\u0628\u0647",
         "\u0633\u0647\u200c\u0634\u0646\u0628\u0647", "\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647",
         "\u067e\u0646\u062c\u0634\u0646\u0628\u0647", "\u062c\u0645\u0639\u0647", "\u0634\u0646\u0628\u0647"};

    private static final int EPOCH = 2440588; // JDN of 1970-01-01

    /**
     * Consecutive entries bound spans of Jalali years; jalaliYearInfo walks the spans up to the
     * requested year, and years from the last entry on fall outside them.
     */
    private static final int[] BREAKS = {
        -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635,
        2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178
    };

    /**
     * Truncates toward zero, as Java's / does; the formulas below add large offsets to keep
     * dividends positive, where truncation matches floor.
     */
    private static int div(int a, int b) { return (a - (a % b)) / b; }

    /* leap info: returns {0 (leap) or 1..4, gregorian year containing
       Farvardin 1, day in March of that gregorian year on which Farvardin 1 falls} */
    private static int[] jalaliYearInfo(int year) {
        int gy = year + 621, leap = -14;
        int jp = BREAKS[0], jump = 0;
        // For each span that ends at or before the year, adds 8 leaps per whole 33-year block plus
        // one per 4 leftover years. The loop stops at the first bound above the year, leaving jp
        // as the span start and jump as its length.
        for (int j = 1; j < BREAKS.length; j++) {
            int jm = BREAKS[j];
            jump = jm - jp;
            if (year < jm) break;
            leap += div(jump, 33) * 8 + div(jump % 33, 4);
            jp = jm;
        }
        int n = year - jp;
        leap += div(n, 33) * 8 + div((n % 33) + 3, 4);
        if (jump % 33 == 4 && jump - n == 4) leap++;
        // gl is the matching Gregorian leap count with its own offset, so 20 + leap - gl is the
        // March day of Farvardin 1.
        int gl = div(gy, 4) - div(3 * (div(gy, 100) + 1), 4) - 150;
        int march = 20 + leap - gl;
        // Near the end of a span, n is re-based so that the leap test below measures the year's
        // position in the span's last 33-year cycle.
        if (jump - n < 6) n = n - jump + div(jump + 4, 33) * 33;
        int yearLeap = (((n + 1) % 33) - 1) % 4;
        // 0 means leap. The % 4 gives -1 when (n + 1) % 33 is 0, and that case is mapped to 4. For
        // 1403: leap = 341 and gl = 341, so March 20, and n = 193 gives (194 % 33 - 1) % 4 = 0, a
        // leap year.
        if (yearLeap == -1) yearLeap = 4;
        return new int[]{ yearLeap, gy, march };
    }

    /* gregorian to JDN */
    static int jdn(int gy, int gm, int gd) {
        // Counts years from March: div(gm - 8, 6) is -1 for January and February and 0 otherwise,
        // and (gm + 9) % 12 makes March month 0. This puts February's leap day at the end of the
        // counted year.
        return div((gy + 100100 + div(gm - 8, 6)) * 1461, 4)
            + div((gm + 9) % 12 * 153 + 2, 5) + gd - 34840408
            - div(div(gy + 100100 + div(gm - 8, 6), 100) * 3, 4) + 752;
    }

    /* from JDN -> {year, month, day} */
    static int[] gregorian(int j) {
        // Inverse of jdn, with the same March-based year; div(8 - gm, 6) adds the year back for
        // January and February.
        int cen3 = div(div(4 * j + 183187720, 146097) * 3, 4);
        int days = 4 * j + 139361631 + cen3 * 4 - 3908;
        int doy = div(days % 1461, 4) * 5 + 308;
        int gd = div(doy % 153, 5) + 1;
        int gm = div(doy, 153) % 12 + 1;
        int gy = div(days, 1461) - 100100 + div(8 - gm, 6);
        return new int[]{gy, gm, gd};
    }

    static int jalaliJdn(int jy, int jm, int jd) {
        int[] inf = jalaliYearInfo(jy);
        int jdn1 = jdn(inf[1], 3, inf[2]);
        // Days before the month plus jd - 1: months 1 to 6 add 31 each, then months of 30. For jm
        // = 8 and jd = 1: 7*31 - 1*(8 - 7) = 216 = 6*31 + 30.
        int intv = (jm - 1) * 31 - div(jm, 7) * (jm - 7) + jd - 1;
        return jdn1 + intv;
    }

    static int[] jalali(int jdn) {
        int gy = gregorian(jdn)[0];
        int jy = gy - 621;
        int[] inf = jalaliYearInfo(jy);
        // Tries jy = gy - 621 first; diff is the day's offset from Farvardin 1 of that year, which
        // falls in Gregorian year gy.
        int diff = jdn - jdn(gy, 3, inf[2]);
        if (diff >= 0) {
            // Offsets 0 to 185 lie in the six 31-day months; later offsets are re-based at month 7
            // and counted in 30-day months.
            if (diff <= 185) {
                int m = 1 + div(diff, 31);
                return new int[]{ jy, m, 1 + (diff % 31) };
            }
            diff -= 186;
        } else {
            jy -= 1;
            // A day before Farvardin 1 belongs to the previous Jalali year's second half. For
            // March 19, 2024 (diff -1, inf[0] 0), 178 gives month 12, day 29. For March 20, 2025
            // (1404 has inf[0] 1), the extra day gives 179, which is month 12, day 30.
            diff += 179;
            if (inf[0] == 1) diff += 1;
        }
        int m = 7 + div(diff, 30);
        return new int[]{ jy, m, 1 + (diff % 30) };
    }

    static boolean leap(int jy) { return jalaliYearInfo(jy)[0] == 0; }

    static int monthLength(int jy, int jm) {
        // Months 1 to 6 have 31 days and 7 to 11 have 30; month 12 has 30 in a leap year, else 29.
        return jm <= 6 ? 31 : (jm <= 11 ? 30 : (leap(jy) ? 30 : 29));
    }

    static boolean validJalali(int y, int m, int d) {
        return y >= 1178 && y <= 1633 && m >= 1 && m <= 12 && d >= 1
                && d <= monthLength(y, m);
    }

    static boolean validGregorian(int y, int m, int d) {
        if (y < 1800 || y > 2254 || m < 1 || m > 12 || d < 1) return false;
        // GregorianCalendar months are 0-based, and the actual maximum covers February in leap
        // years.
        java.util.GregorianCalendar c = new java.util.GregorianCalendar(y, m - 1, 1);
        return d <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    static String weekday(int jdn) { return DAYS[(jdn + 1) % 7]; }

    static int todayJdn() {
        // Reads the date fields in the device's default time zone and locale.
        java.util.Calendar c = java.util.Calendar.getInstance();
        return jdn(c.get(java.util.Calendar.YEAR),
                   c.get(java.util.Calendar.MONTH) + 1,
                   c.get(java.util.Calendar.DAY_OF_MONTH));
    }

    static String longJalali(int jdn) {
        int[] d = jalali(jdn);
        return weekday(jdn) + " " + Num.fa(d[2]) + " " + MONTHS[d[1] - 1]
                + " " + Num.fa(d[0]);
    }

    static String longGregorian(int jdn) {
        int[] g = gregorian(jdn);
        return Num.fa(g[2]) + " " + G_MONTHS[g[1] - 1] + " " + Num.fa(g[0]);
    }

    static String todayLong() { return longJalali(todayJdn()); }

    /* loose date parsing: accepts 1404/1/8, 1404-1-8, 1404.1.8 */
    static int[] parse(String s) {
        // Spaces become slashes before the text passes through Num.latin; the split treats a run
        // of separators as one. Anything but three parts, or a non-integer part, gives null.
        // Ranges are not checked here.
        s = Num.latin(s.trim().replace(' ', '/'));
        String[] p = s.split("[/\\-.]+");
        if (p.length != 3) return null;
        try {
            return new int[]{ Integer.parseInt(p[0]),
                Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
        } catch (NumberFormatException e) { return null; }
    }

    /* Hijri {year, month, day} via java.time; null when unavailable */
    static int[] hijri(int jdn) {
        try {
            // Every class and method is looked up by name, so a missing class, method or parse
            // error all fall into the catch and give null.
            Class<?> ld = Class.forName("java.time.LocalDate");
            Object date = ld.getMethod("ofEpochDay", long.class)
                    .invoke(null, (long) (jdn - EPOCH));
            Class<?> hd = Class.forName("java.time.chrono.HijrahDate");
            Object h = hd.getMethod("from",
                    Class.forName("java.time.temporal.TemporalAccessor"))
                    .invoke(null, date);
            // Takes the text after the last space of the date's toString and splits it on '-' into
            // year, month and day.
            String[] p = h.toString().substring(h.toString().lastIndexOf(' ') + 1)
                    .split("-");
            return new int[]{ Integer.parseInt(p[0]),
                Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
        } catch (Exception e) {
            return null;
        }
    }

    static int hijriJdn(int year, int month, int day) {
        try {
            Class<?> hd = Class.forName("java.time.chrono.HijrahDate");
            Object h = hd.getMethod("of", int.class, int.class, int.class)
                    .invoke(null, year, month, day);
            // Epoch days plus EPOCH turn the epoch day back into a JDN; an invalid date or missing
            // class gives -1.
            long e = (Long) hd.getMethod("toEpochDay").invoke(h);
            return (int) (e + EPOCH);
        } catch (Exception e) {
            return -1;
        }
    }

    static final String[] H_MONTHS = {
        "\u0645\u062d\u0631\u0645", "\u0635\u0641\u0631",
        "\u0631\u0628\u06cc\u0639\u200c\u0627\u0644\u0627\u0648\u0644",
        "\u0631\u0628\u06cc\u0639\u200c\u0627\u0644\u062b\u0627\u0646\u06cc",
        "\u062c\u0645\u0627\u062f\u06cc\u200c\u0627\u0644\u0627\u0648\u0644",
        "\u062c\u0645\u0627\u062f\u06cc\u200c\u0627\u0644\u062b\u0627\u0646\u06cc", "\u0631\u062c\u0628",
        "\u0634\u0639\u0628\u0627\u0646", "\u0631\u0645\u0636\u0627\u0646", "\u0634\u0648\u0627\u0644",
        "\u0630\u06cc\u200c\u0627\u0644\u0642\u0639\u062f\u0647",
        "\u0630\u06cc\u200c\u0627\u0644\u062d\u062c\u0647"
    };

    static String longHijri(int jdn) {
        int[] h = hijri(jdn);
        // Returns null whenever hijri does, so callers must check before display.
        return h == null ? null
            : Num.fa(h[2]) + " " + H_MONTHS[h[1] - 1] + " " + Num.fa(h[0]);
    }

    /* difference between two {y,m,d} as {years, months, days} */
    static int[] between(int[] from, int[] to) {
        // Subtracts field by field and borrows when needed; the borrowed days use Jalali month
        // lengths, so the inputs are taken as Jalali dates. From {1403,1,20} to {1403,2,5}: d =
        // -15 borrows 31 days from month 1, giving {0,0,16}.
        int y = to[0] - from[0], m = to[1] - from[1], d = to[2] - from[2];
        if (d < 0) {
            m -= 1;
            int pm = to[1] == 1 ? 12 : to[1] - 1;
            int pyJ = to[1] == 1 ? to[0] - 1 : to[0];
            d += monthLength(pyJ, pm);
            // When the from-day is past the previous month's length, the days clamp to 0 instead
            // of going negative.
            if (d < 0) d = 0;
        }
        // A negative month count borrows one year.
        if (m < 0) { y -= 1; m += 12; }
        return new int[]{ y, m, d };
    }
}
