/*
 * Holds a registry of small calculators and tools. Each is an anonymous Calc subclass stored in
 * ALL under a string key, in insertion order. A caller asks an entry for its modes, then for the
 * input fields of the chosen mode, and then passes that mode and the entered strings to run, index
 * for index with those fields. Each numeric input goes through n() and bad(), and a NaN result
 * counts as incomplete input that yields null instead of an error. The three card and code
 * validators come from one factory, check, which varies only by length and checksum routine.
 */
package ir.dallevik.app;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A calculation or tool. run() returns result rows [label, value], null when there is
 *  nothing to show, or a single row labelled "!" holding an error message. */
abstract class Calc {
    /**
     * An empty array means the tool has a single mode; run still receives a mode index, which such
     * tools ignore.
     */
    String[] modes() { return new String[0]; }

    /**
     * Each returned row is [label, hint, input type], where the type is "n" or "t"; a row's
     * position is the index run reads from its inputs array.
     */
    abstract String[][] fields(int mode);

    abstract String[][] run(int mode, String[] inputs);

    /**
     * Null means there is no footnote to show under the tool.
     */
    String note() { return null; }

    static final String TOMAN = " تومان";

    /**
     * Single parsing point for numeric input; callers test the result with bad() and treat NaN as
     * not yet filled in.
     */
    static double n(String s) { return Num.parse(s); }

    /**
     * True when any argument is NaN; with no arguments it returns false.
     */
    static boolean bad(double... vs) {
        for (double v : vs) if (Double.isNaN(v)) return true;
        return false;
    }

    static String[][] error(String message) { return new String[][]{new String[]{"!", message}}; }

    /**
     * LinkedHashMap keeps keys in insertion order, so iterating lists the tools in the order of
     * the put calls below.
     */
    static final Map<String, Calc> ALL = new LinkedHashMap<>();

    static {
        ALL.put("loan-calculator", new Calc() {
            String[] modes() {
                return new String[]{"فرمول بانک‌های ایران", "روش استاندارد"};
            }

            String[][] fields(int m) {
                return new String[][]{
                        {"مبلغ وام (تومان)", "مثلاً ۱۰۰٬۰۰۰٬۰۰۰", "n"},
                        {"نرخ سود سالانه (٪)", "مثلاً ۲۳", "n"},
                        {"تعداد اقساط (ماه)", "مثلاً ۳۶", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                // Java keeps method and variable names apart, so n(in[2]) still calls the static
                // parser even though its result is stored in a local also named n.
                double p = n(in[0]), r = n(in[1]), n = n(in[2]);
                if (bad(p, r, n)) return null;
                // n must be a whole number of months from 1 to 600, which also keeps total / n
                // below from dividing by zero.
                if (p <= 0 || r < 0 || r > 200 || n < 1 || n > 600 || n != Math.floor(n))
                    return error("عددها را بررسی کنید.");
                double total;
                // Mode 0 adds flat profit to the principal: with p = 100,000,000, r = 23 and n =
                // 36 the profit is 100,000,000 × 23 × 37 / 2400 ≈ 35,458,333, so the monthly row
                // is about 3,762,731.
                if (m == 0) {
                    // Profit = principal * rate * (installments + 1) / 2400.
                    total = p + (p * r * (n + 1)) / 2400;
                } else {
                    // Standard annuity.
                    double mr = r / 1200;
                    // total is n times the annuity payment p·mr / (1 − (1+mr)^−n); for p = 1000, r
                    // = 12 and n = 2, mr is 0.01 and each installment is about 507.51. A zero rate
                    // would make this 0/0, so it falls back to repaying just the principal.
                    total = (mr == 0) ? p : (n * p * mr) / (1 - Math.pow(1 + mr, -n));
                }
                // All three rows are rounded to whole units with Num.format(…, 0) and suffixed
                // with TOMAN.
                return new String[][]{
                        new String[]{"قسط ماهانه", Num.format(total / n, 0) + TOMAN},
                        new String[]{"سود کل", Num.format(total - p, 0) + TOMAN},
                        new String[]{"کل بازپرداخت", Num.format(total, 0) + TOMAN},
                };
            }
        });

        ALL.put("bmi-calculator", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"وزن (کیلوگرم)", "مثلاً ۷۲", "n"},
                        {"قد (سانتی‌متر)", "مثلاً ۱۷۵", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                // w is in kilograms and hc in centimetres; the range check below keeps h2 away
                // from zero.
                double w = n(in[0]), hc = n(in[1]);
                if (bad(w, hc)) return null;
                if (w < 10 || w > 500 || hc < 50 || hc > 272)
                    return error("وزن ۱۰ تا ۵۰۰ کیلوگرم و قد ۵۰ تا ۲۷۲ سانتی‌متر باشد.");
                // h2 is height in square metres: 175 cm gives 3.0625, and 72 kg then gives a BMI
                // of about 23.5.
                double h2 = hc * hc / 10000, bmi = w / h2;
                String[] labels = {"کمبود وزن شدید", "کمبود وزن متوسط", "کمبود وزن خفیف", "طبیعی",
                        "اضافه‌وزن", "چاقی درجه ۱", "چاقی درجه ۲", "چاقی درجه ۳"};
                // Lower bound of each category, parallel to labels and in ascending order.
                double[] marks = {0, 16, 17, 18.5, 25, 30, 35, 40};
                int c = 0;
                // The loop keeps the last bound not above bmi, so 23.5 lands on index 3 (18.5);
                // the leading 0 puts any value below 16 at index 0.
                for (int i = 0; i < marks.length; i++) if (bmi >= marks[i]) c = i;
                // The healthy-weight row inverts the formula over BMI 18.5 to 25: for 175 cm that
                // is about 56.7 to 76.6 kg.
                return new String[][]{
                        new String[]{"شاخص توده‌ی بدنی", Num.format(bmi, 1)},
                        new String[]{"وضعیت", labels[c]},
                        new String[]{"وزن سالم برای قد شما", Num.format(18.5 * h2, 1) + " تا " + Num.format(h2 * 25, 1) + " کیلوگرم"},
                };
            }

            String note() {
                return "برای بزرگسالان، بر پایه‌ی جدول سازمان جهانی بهداشت. جای نظر پزشک را نمی‌گیرد.";
            }
        });

        ALL.put("percentage-calculator", new Calc() {
            String[] modes() {
                return new String[]{"درصدِ یک عدد", "چند درصد است؟", "درصد تغییر"};
            }

            String[][] fields(int m) {
                if (m == 0)
                    return new String[][]{{"درصد", "مثلاً ۲۰", "n"}, {"عدد", "مثلاً ۴۵۰", "n"}};
                if (m == 1)
                    return new String[][]{{"جزء", "مثلاً ۹۰", "n"}, {"کل", "مثلاً ۴۵۰", "n"}};
                return new String[][]{{"مقدار اول", "مثلاً ۲۰۰", "n"}, {"مقدار جدید", "مثلاً ۲۵۰", "n"}};
            }

            String[][] run(int m, String[] in) {
                double a = n(in[0]), b = n(in[1]);
                if (bad(a, b)) return null;
                // Mode 0 takes a percent of a number and applies it both ways: 20 and 450 give 90,
                // 540 and 360.
                if (m == 0)
                    return new String[][]{
                            new String[]{"نتیجه", Num.format(a * b / 100, 6)},
                            new String[]{"بعد از افزایش", Num.format(b + a * b / 100, 6)},
                            new String[]{"بعد از کاهش", Num.format(b - a * b / 100, 6)},
                    };
                if (m == 1) {
                    // Mode 1 expresses a as a share of b: 90 of 450 is 20%.
                    if (b == 0) return error("کل نباید صفر باشد.");
                    return new String[][]{new String[]{"نتیجه", Num.format(a / b * 100, 4) + "٪"}};
                }
                // Any mode other than 0 and 1 is treated as percent change, which needs a non-zero
                // starting value.
                if (a == 0) return error("مقدار اول نباید صفر باشد.");
                // Dividing by the absolute starting value makes the sign follow the direction of
                // change, even for negative starts: −200 to −100 gives +50%.
                double ch = (b - a) / Math.abs(a) * 100;
                return new String[][]{
                        new String[]{"تغییر", Num.format(ch, 4) + "٪"},
                        new String[]{"اختلاف", Num.format(b - a, 6)},
                };
            }
        });

        ALL.put("discount-calculator", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"قیمت اصلی (تومان)", "مثلاً ۸۵۰٬۰۰۰", "n"},
                        {"درصد تخفیف", "مثلاً ۳۰", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                double p = n(in[0]), d = n(in[1]);
                if (bad(p, d)) return null;
                // The price can be zero but not negative; 850,000 at 30% gives a final price of
                // 595,000 and a saving of 255,000.
                if (p < 0 || d < 0 || d > 100) return error("درصد باید بین ۰ تا ۱۰۰ باشد.");
                return new String[][]{
                        new String[]{"قیمت نهایی", Num.format(p * (1 - d / 100), 0) + TOMAN},
                        new String[]{"سود شما", Num.format(p * d / 100, 0) + TOMAN},
                };
            }
        });

        ALL.put("vat-calculator", new Calc() {
            String[] modes() {
                return new String[]{"افزودن مالیات", "جدا کردن مالیات"};
            }

            String[][] fields(int m) {
                return new String[][]{
                        {"مبلغ (تومان)", "مثلاً ۱٬۰۰۰٬۰۰۰", "n"},
                        {"نرخ مالیات (٪)", "نرخ سال جاری", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                double p = n(in[0]), r = n(in[1]);
                if (bad(p, r)) return null;
                if (p < 0 || r < 0 || r > 100) return error("عددها را بررسی کنید.");
                // Mode 0 treats the amount as net and adds r percent. Mode 1 treats it as gross
                // and divides the rate back out, so 1,100,000 at 10% splits into 1,000,000 and
                // 100,000 tax.
                double base = (m == 0) ? p : p / (1 + r / 100), tax = r * base / 100;
                // The first row's label and value both switch on the mode: the gross amount when
                // adding tax, the net amount when extracting it.
                return new String[][]{
                        new String[]{m == 0 ? "مبلغ با مالیات" : "مبلغ بدون مالیات", Num.format(m == 0 ? base + tax : base, 0) + TOMAN},
                        new String[]{"مالیات", Num.format(tax, 0) + TOMAN},
                };
            }

            String note() { return "نرخ را از قانون سال جاری وارد کنید."; }
        });

        ALL.put("profit-margin-calculator", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"قیمت خرید (تومان)", "مثلاً ۴۰۰٬۰۰۰", "n"},
                        {"قیمت فروش (تومان)", "مثلاً ۵۲۰٬۰۰۰", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                double b = n(in[0]), s = n(in[1]);
                if (bad(b, s)) return null;
                // Both prices must be positive because each is a divisor below.
                if (b <= 0 || s <= 0) return error("قیمت‌ها باید بیشتر از صفر باشند.");
                // Buying at 400,000 and selling at 520,000 gives 120,000 profit, a 30% markup on
                // cost and about 23.08% margin on the sale price; the two percentages use the
                // one-argument Num.format.
                return new String[][]{
                        new String[]{"سود", Num.format(s - b, 0) + TOMAN},
                        new String[]{"سود نسبت به خرید", Num.format((s - b) / b * 100) + "٪"},
                        new String[]{"حاشیه‌ی سود (نسبت به فروش)", Num.format((s - b) / s * 100) + "٪"},
                };
            }
        });

        ALL.put("fuel-cost", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"مسافت (کیلومتر)", "مثلاً ۵۰۰", "n"},
                        {"مصرف در ۱۰۰ کیلومتر (لیتر)", "مثلاً ۸", "n"},
                        {"قیمت هر لیتر (تومان)", "قیمتی که می‌پردازید", "n"},
                        {"تعداد سرنشین", "۱", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                double d = n(in[0]), c = n(in[1]), p = n(in[2]);
                // A blank passenger count becomes 1 before parsing, so leaving it empty does not
                // count as incomplete.
                double n = in[3].isEmpty() ? 1 : n(in[3]);
                if (bad(d, c, p, n)) return null;
                // n ≥ 1 keeps the divisor of the per-person row at least 1.
                if (d <= 0 || c <= 0 || p < 0 || n < 1) return error("عددها را بررسی کنید.");
                // Litres needed: 500 km at 8 L per 100 km is 40 L.
                double fuel = d * c / 100;
                return new String[][]{
                        new String[]{"هزینه‌ی سفر", Num.format(fuel * p, 0) + TOMAN},
                        new String[]{"سوخت لازم", Num.format(fuel) + " لیتر"},
                        new String[]{"سهم هر نفر", Num.format(fuel * p / n, 0) + TOMAN},
                };
            }
        });

        ALL.put("electricity-cost", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"توان دستگاه (وات)", "مثلاً ۲۰۰۰", "n"},
                        {"ساعت کار در روز", "مثلاً ۵", "n"},
                        {"تعداد روز", "مثلاً ۳۰", "n"},
                        {"قیمت هر کیلووات‌ساعت (تومان)", "از روی قبض", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                double w = n(in[0]), h = n(in[1]), d = n(in[2]);
                // A blank price becomes 0, so the usage row still appears, with a zero cost.
                double t = in[3].isEmpty() ? 0 : n(in[3]);
                if (bad(w, h, d, t)) return null;
                if (w <= 0 || h < 0 || h > 24 || d < 0 || t < 0) return error("ساعت روزانه بین ۰ تا ۲۴ باشد.");
                // Watts are turned into kilowatts before multiplying: 2000 W for 5 h a day over 30
                // days is 300 kWh.
                double kwh = w / 1000 * h * d;
                return new String[][]{
                        new String[]{"مصرف", Num.format(kwh) + " کیلووات‌ساعت"},
                        new String[]{"هزینه", Num.format(kwh * t, 0) + TOMAN},
                };
            }
        });

        // ---- Persian date tools ----
        ALL.put("date-converter", new Calc() {
            // The third mode is offered only when Dates.hijri returns a value for today, so mode 2
            // of run can be chosen only then.
            String[] modes() {
                return Dates.hijri(Dates.todayJdn()) == null
                        ? new String[]{"از شمسی", "از میلادی"}
                        : new String[]{"از شمسی", "از میلادی", "از قمری"};
            }

            String[][] fields(int m) {
                // The hint depends on the mode; any mode above 1 gets the third hint.
                String hint = (m == 0) ? "مثلاً ۱۴۰۵/۹/۴"
                        : (m == 1) ? "مثلاً ۲۰۲۶/۱۱/۲۵" : "مثلاً ۱۴۴۸/۶/۱۵";
                return new String[][]{{"تاریخ (سال/ماه/روز)", hint, "n"}};
            }

            String[][] run(int m, String[] in) {
                // jdn stays −1 unless the chosen calendar accepts the date, and the check below
                // turns that into an error.
                int jdn = -1;
                int today = Dates.todayJdn();
                // An empty field does not count as incomplete here: it shows today's date in every
                // calendar.
                boolean blank = in[0].isEmpty();
                if (!blank) {
                    int[] d = Dates.parse(in[0]);
                    // A year under 1000 is treated as still being typed and gives null rather than
                    // an error.
                    if (d == null || d[0] < 1000) return null;
                    if (m == 2) {
                        // Mode 2 has no separate validity test; a negative result from
                        // Dates.hijriJdn is what marks the date as nonexistent.
                        jdn = Dates.hijriJdn(d[0], d[1], d[2]);
                    } else if (m == 0) {
                        if (Dates.validJalali(d[0], d[1], d[2]))
                            jdn = Dates.jalaliJdn(d[0], d[1], d[2]);
                    } else {
                        if (Dates.validGregorian(d[0], d[1], d[2]))
                            jdn = Dates.jdn(d[0], d[1], d[2]);
                    }
                    if (jdn < 0) return error("این تاریخ وجود ندارد.");
                } else {
                    jdn = today;
                }
                List<String[]> out = new ArrayList<>();
                // A Jalali input shows its Gregorian date first; otherwise the Jalali date leads.
                if (m == 0 && !blank) out.add(new String[]{"میلادی", Dates.longGregorian(jdn)});
                // The label reads as today for blank input and otherwise names the Jalali
                // calendar.
                out.add(new String[]{blank ? "امروز" : "شمسی", Dates.longJalali(jdn)});
                if (m != 0 || blank) out.add(new String[]{"میلادی", Dates.longGregorian(jdn)});
                // The Hijri row is added only when Dates.longHijri yields a value for this day.
                if (Dates.longHijri(jdn) != null)
                    out.add(new String[]{"قمری (ام‌القری)", Dates.longHijri(jdn)});
                // Signed days from today: a positive value means the date is ahead, and the row is
                // left out when the date is today.
                int delta = jdn - Dates.todayJdn();
                if (delta != 0)
                    out.add(new String[]{delta > 0 ? "روزهای مانده" : "روزهای گذشته",
                            Num.format(Math.abs(delta), 0) + " روز"});
                return out.toArray(new String[0][]);
            }

            String note() {
                return "تاریخ قمری بر پایه‌ی تقویم ام‌القری است و ممکن است با تقویم رسمی ایران یک روز فرق کند.";
            }
        });

        ALL.put("age-calculator", new Calc() {
            String[][] fields(int m) {
                return new String[][]{{"تاریخ تولد شمسی (سال/ماه/روز)", "مثلاً ۱۳۷۵/۵/۲۰", "n"}};
            }

            String[][] run(int m, String[] in) {
                int[] d = Dates.parse(in[0]);
                // As in the converter, a missing date or a year under 1000 returns null.
                if (d == null || d[0] < 1000) return null;
                if (!Dates.validJalali(d[0], d[1], d[2])) return error("این تاریخ وجود ندارد.");
                int birth = Dates.jalaliJdn(d[0], d[1], d[2]);
                int today = Dates.todayJdn();
                // A future birth date is rejected, so today - birth below is never negative.
                if (birth > today) return error("تاریخ تولد در آینده است.");
                // Years, months and days elapsed between the birth date and today's Jalali date.
                int[] age = Dates.between(d, Dates.jalali(today));
                // Next birthday: this year's if not reached yet, else the next year's.
                int nowYear = Dates.jalali(today)[0];
                // The day is clamped to the month's length in the target year, so a birthday on
                // the 30th of a month that has only 29 days that year falls on the 29th.
                int birthdayJdn = Dates.jalaliJdn(nowYear, d[1], Math.min(d[2], Dates.monthLength(nowYear, d[1])));
                // A birthday that falls today keeps this year's date and shows 0 days to go.
                if (birthdayJdn < today)
                    birthdayJdn = Dates.jalaliJdn(nowYear + 1, d[1],
                            Math.min(d[2], Dates.monthLength(nowYear + 1, d[1])));
                return new String[][]{
                        new String[]{"سن شما", Num.fa(age[0]) + " سال و " + Num.fa(age[1]) + " ماه و " + Num.fa(age[2]) + " روز"},
                        new String[]{"روزهای زندگی", Num.format(today - birth, 0)},
                        new String[]{"روز تولد", Dates.weekday(birth)},
                        new String[]{"تا تولد بعدی", Num.fa(birthdayJdn - today) + " روز"},
                };
            }
        });

        ALL.put("date-difference", new Calc() {
            String[][] fields(int m) {
                return new String[][]{
                        {"از تاریخ شمسی", "مثلاً ۱۴۰۵/۱/۱", "n"},
                        {"تا تاریخ شمسی", "مثلاً ۱۴۰۵/۹/۴", "n"},
                };
            }

            String[][] run(int m, String[] in) {
                int[] a = Dates.parse(in[0]), b = Dates.parse(in[1]);
                if (a == null || b == null || a[0] < 1000 || b[0] < 1000) return null;
                if (!Dates.validJalali(a[0], a[1], a[2]) || !Dates.validJalali(b[0], b[1], b[2]))
                    return error("یکی از تاریخ‌ها وجود ندارد.");
                int ja = Dates.jalaliJdn(a[0], a[1], a[2]), jb = Dates.jalaliJdn(b[0], b[1], b[2]);
                // Dates.between always gets the earlier date first, so the breakdown is the same
                // whichever order the dates are entered in.
                int[] span = (ja <= jb) ? Dates.between(a, b) : Dates.between(b, a);
                // days is the absolute day count: 1405/1/1 to 1405/9/4 is 249 days, shown as 35
                // weeks and 4 days.
                int days = Math.abs(jb - ja);
                return new String[][]{
                        new String[]{"فاصله", Num.format(days, 0) + " روز"},
                        new String[]{"به تفکیک", Num.fa(span[0]) + " سال و " + Num.fa(span[1]) + " ماه و " + Num.fa(span[2]) + " روز"},
                        new String[]{"هفته", Num.fa(days / 7) + " هفته و " + Num.fa(days % 7) + " روز"},
                };
            }
        });

        // ---- Converters ----
        ALL.put("unit-converter", new Calc() {
            // Factors convert each unit to a common base unit of its category.
            final String[][] unitNames = {
                    {"متر", "کیلومتر", "سانتی‌متر", "اینچ", "فوت", "مایل"},
                    {"کیلوگرم", "گرم", "تن", "پوند", "اونس", "قیراط"},
                    {"متر مربع", "هکتار", "کیلومتر مربع", "فوت مربع", "ایکر"},
                    {"لیتر", "میلی‌لیتر", "متر مکعب", "گالن آمریکا", "پیمانه (۲۵۰ م‌ل)"},
                    {"کیلومتر بر ساعت", "متر بر ثانیه", "مایل بر ساعت", "گره"},
                    {"مگابایت", "کیلوبایت", "گیگابایت", "ترابایت"},
            };
            // Each factor is the unit's size in its category's base unit, and the rows must stay
            // parallel to unitNames; for speed the base is metres per second, so km/h is 1/3.6.
            final double[][] factors = {
                    {1, 1000, 0.01, 0.0254, 0.3048, 1609.344},
                    {1, 0.001, 1000, 0.45359237, 0.028349523125, 0.0002},
                    {1, 10000, 1_000_000, 0.09290304, 4046.8564224},
                    {1, 0.001, 1000, 3.785411784, 0.25},
                    {0.2777777777777778, 1, 0.44704, 0.5144444444444445},
                    {1_000_000, 1000, 1_000_000_000, 1_000_000_000_000d},
            };

            // Modes 0 to 5 index unitNames and factors; mode 6, temperature, has no factor row
            // because its conversions involve an offset.
            String[] modes() {
                return new String[]{"طول", "وزن", "مساحت", "حجم", "سرعت", "داده", "دما"};
            }

            String[][] fields(int m) {
                // The input is always in the category's first unit, or in Celsius for mode 6.
                String from = (m == 6) ? "درجه‌ی سلسیوس" : unitNames[m][0];
                return new String[][]{{"مقدار بر حسب " + from, "عدد را بنویسید", "n"}};
            }

            String[][] run(int m, String[] in) {
                double v = n(in[0]);
                if (bad(v)) return null;
                // Celsius to Fahrenheit and Kelvin: 100 gives 212 and 373.15.
                if (m == 6)
                    return new String[][]{
                            new String[]{"فارنهایت", Num.format(v * 9 / 5 + 32)},
                            new String[]{"کلوین", Num.format(v + 273.15)},
                    };
                // One row per unit except the first, which is the input's own unit.
                String[][] out = new String[unitNames[m].length - 1][];
                for (int i = 1; i < unitNames[m].length; i++)
                    out[i - 1] = new String[]{unitNames[m][i], Num.format(v * factors[m][0] / factors[m][i], 6)};
                return out;
            }
        });

        ALL.put("number-to-words-fa", new Calc() {
            String[][] fields(int m) {
                return new String[][]{{"عدد", "مثلاً ۱٬۲۵۰٬۰۰۰", "n"}};
            }

            String[][] run(int m, String[] in) {
                // Num.latin is applied before matching, and the pattern then accepts only ASCII
                // digits.
                String s = Num.latin(in[0]);
                if (s.isEmpty()) return null;
                // At most 15 digits keeps the value below 10^15, well inside the range of long, so
                // parseLong cannot overflow; any non-digit left after Num.latin fails the match.
                if (!s.matches("\\d{1,15}")) return error("یک عدد صحیح تا ۱۵ رقم وارد کنید.");
                long n = Long.parseLong(s);
                return new String[][]{
                        new String[]{"به حروف", Num.words(n)},
                        new String[]{"با واحد تومان", Num.words(n) + " تومان"},
                        new String[]{"با واحد ریال", Num.words(n) + " ریال"},
                };
            }
        });

        // ---- Validators ----
        ALL.put("national-code-validator", check("کد ملی", "۱۰ رقم", 10, 0));
        // All three validators come from check(): the national code takes 10 digits with kind 0,
        // the card 16 with kind 1, and Sheba 24 digits with kind 2 once its IR prefix is stripped.
        ALL.put("bank-card-validator", check("شماره کارت", "۱۶ رقم", 16, 1));
        ALL.put("sheba-validator", check("شماره شبا", "IR و ۲۴ رقم", 24, 2));

        ALL.put("gpa-calculator", new Calc() {
            String[][] fields(int m) {
                // Fields alternate grade and units, so course i reads in[2i] and in[2i+1].
                String[][] f = new String[12][]; // up to six courses, each grade + units
                for (int i = 0; i < 6; i++) {
                    f[i * 2] = new String[]{"نمره‌ی درس " + Num.fa(i + 1), "۰ تا ۲۰", "n"};
                    f[i * 2 + 1] = new String[]{"واحد", "مثلاً ۳", "n"};
                }
                return f;
            }

            String[][] run(int m, String[] in) {
                double sum = 0, units = 0;
                for (int i = 0; i < 12; i += 2) {
                    // A course with either field blank is skipped, so partly filled courses are
                    // ignored rather than reported.
                    if (in[i].isEmpty() || in[i + 1].isEmpty()) continue;
                    double g = n(in[i]), u = n(in[i + 1]);
                    // Any filled course that fails to parse or is out of range fails the whole
                    // calculation.
                    if (bad(g, u) || g < 0 || g > 20 || u <= 0 || u > 20)
                        return error("نمره ۰ تا ۲۰ و واحد بیشتر از صفر باشد.");
                    sum += g * u;
                    units += u;
                }
                // No complete course means there is nothing to average, and returning null also
                // avoids dividing by zero.
                if (units == 0) return null;
                // Weighted mean: 18 over 3 units and 15 over 2 units give (54 + 30) / 5 = 16.8.
                return new String[][]{
                        new String[]{"معدل", Num.format(sum / units)},
                        new String[]{"مجموع واحد", Num.format(units)},
                };
            }
        });

        ALL.put("password-generator", new Calc() {
            String[] modes() {
                return new String[]{"قوی", "بدون نماد", "فقط عدد"};
            }

            String[][] fields(int m) {
                return new String[][]{{"طول رمز", "۱۶", "n"}};
            }

            String[][] run(int m, String[] in) {
                // A blank length defaults to 16; any other input must parse.
                double dl = in[0].isEmpty() ? 16 : n(in[0]);
                if (bad(dl)) return null;
                if (dl < 4 || dl > 64) return error("طول بین ۴ تا ۶۴ باشد.");
                // The cast drops any fraction, so 10.7 gives 10 characters.
                int len = (int) dl;
                // Look-alike characters (0/O, 1/l/I) are left out.
                String chars;
                // Mode 2 uses the ten digits; the letter-and-digit pool has 56 characters, and
                // mode 0 adds 12 symbols for 68.
                if (m == 2) chars = "0123456789";
                else chars = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                        + (m == 0 ? "!@#$%&*?-_+=" : "");
                // SecureRandom supplies the indices, and nextInt(bound) picks each character
                // uniformly from the pool.
                SecureRandom rnd = new SecureRandom();
                String[][] out = new String[3][];
                // Three candidates are produced, each drawn independently.
                for (int k = 0; k < 3; k++) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < len; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
                    out[k] = new String[]{"رمز " + Num.fa(k + 1), sb.toString()};
                }
                return out;
            }

            String note() {
                return "روی گوشی شما و با تولیدکننده‌ی تصادفی امن ساخته می‌شود؛ ذخیره یا ارسال نمی‌شود.";
            }
        });

        ALL.put("word-counter", new Calc() {
            String[][] fields(int m) {
                return new String[][]{{"متن", "متن را بنویسید یا بچسبانید", "t"}};
            }

            String[][] run(int m, String[] in) {
                // Trimming first stops split from producing an empty leading token, so text with
                // surrounding spaces is counted correctly.
                String s = in[0].trim();
                if (s.isEmpty()) return null;
                // Any run of whitespace separates words.
                String[] words = s.split("\\s+");
                // The plain character count uses code points, while the count without spaces
                // removes whitespace and U+200C and then counts UTF-16 units with length(). Lines
                // are split on \n after trimming, so trailing newlines add none.
                return new String[][]{
                        new String[]{"کلمه", Num.format(words.length, 0)},
                        new String[]{"نویسه", Num.format(s.codePointCount(0, s.length()), 0)},
                        new String[]{"نویسه بدون فاصله", Num.format(s.replaceAll("[\\s\\u200c]", "").length(), 0)},
                        new String[]{"خط", Num.format(s.split("\\n").length, 0)},
                };
            }
        });
    }

    /** Shared validator logic; kind: 0 national code, 1 bank card, 2 sheba. */
    private static Calc check(String label, String hint, int len, int kind) {
        // The returned instance captures label, hint, len and kind, so the three validators differ
        // only in these values.
        return new Calc() {
            String[][] fields(int m) {
                // The Sheba field is a text field because its input may begin with the letters IR.
                return new String[][]{{label, hint, kind == 2 ? "t" : "n"}};
            }

            String[][] run(int m, String[] in) {
                // Num.latin is applied first; then spaces and hyphens are removed and a leading IR
                // is stripped, ignoring case.
                String s = Num.latin(in[0]).replaceAll("[\\s-]", "").replaceAll("(?i)^IR", "");
                if (s.isEmpty()) return null;
                if (!s.matches("\\d+")) return error("فقط رقم وارد کنید.");
                // A shorter entry shows progress, such as 7 of 10 digits, instead of an error;
                // only entries of at least len digits reach the checker.
                if (s.length() < len)
                    return new String[][]{new String[]{"وضعیت", Num.fa(s.length()) + " از " + Num.fa(len) + " رقم"}};
                // kind selects the checksum routine: 0 for the national code, 1 for the card, and
                // any other value for Sheba.
                boolean ok = kind == 0 ? Num.nationalCode(s) : kind == 1 ? Num.card(s) : Num.sheba(s);
                return ok ? new String[][]{new String[]{"وضعیت", "✓ درست است"}}
                        : error(label + " درست نیست.");
            }

            String note() {
                return "فقط درستی ساختار و رقم کنترل بررسی می‌شود، نه وجود صاحب آن. چیزی ارسال نمی‌شود.";
            }
        };
    }
}
