/*
 * Drives each calculator through a Robolectric-hosted ToolActivity and checks the Persian texts it
 * shows, then tests the Num and Dates helpers behind those results. The nested Form wraps one open
 * activity. mode taps a chip by its label, type fills the input fields in order through Screens,
 * and shows asserts that every expected string is on screen. Each of these returns the same Form,
 * so one test chains its steps against a single activity. Expected figures use Persian digits and
 * separators, as Num.format writes them.
 */
package ir.dallevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Java calculators through ToolActivity's form, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalcTest {

    /** An open calculator: chips tapped by label, fields typed in order, texts read back. */
    static final class Form {
        /**
         * The tool's activity from WebTest.tool. Every helper below looks up its content view
         * again, so each assertion reads the screen after the latest tap or typing.
         */
        final ToolActivity a;
        Form(String id) { a = WebTest.tool(id); }
        View body() { return a.findViewById(android.R.id.content); }
        Form mode(String label) { Screens.tap(body(), label); return this; }
        Form type(String... values) {
            Screens.type(body(), values);
            return this;
        }
        List<String> texts() { return Screens.texts(body()); }
        Form shows(String... expected) {
            // The visible texts are fetched again for each expected string, and the failure
            // message lists all of them.
            for (String e : expected) assertTrue(e + " not in " + texts(), texts().contains(e));
            return this;
        }
    }

    /**
     * The rejection text shared by the loan and fuel forms, for example for a fractional month
     * count or for zero passengers.
     */
    static final String CHECK = "عددها را بررسی کنید.";

    @Test public void loanInBothModes() {
        // The default method shows its own figures for 100,000,000 at 23% over 36 months. The
        // standard method at 12% a year is 1% a month: 1000·0.01/(1−1.01⁻²) ≈ 507.5, shown as 508,
        // and twice that is 1,015. A 2.5-month term is rejected.
        new Form("loan-calculator").type("۱۰۰٬۰۰۰٬۰۰۰", "23", "36")
                .shows("۳٬۷۶۲٬۷۳۱ تومان", "۳۵٬۴۵۸٬۳۳۳ تومان")
                .mode("روش استاندارد").type("1000", "12", "2").shows("۵۰۸ تومان", "۱٬۰۱۵ تومان")
                .type("1000", "12", "2.5").shows(CHECK);
    }

    @Test public void bmiNamesTheCategory() {
        // 72 / 1.75² = 72 / 3.0625 ≈ 23.5. The healthy range is 18.5·3.0625 ≈ 56.7 to 25·3.0625 ≈
        // 76.6 kg. 40 kg gives about 13.1, the severe category, and 5 kg falls outside the
        // accepted weight range.
        new Form("bmi-calculator").type("72", "175").shows("۲۳٫۵", "طبیعی", "۵۶٫۷ تا ۷۶٫۶ کیلوگرم")
                .type("40", "175").shows("کمبود وزن شدید")
                .type("5", "175").shows("وزن ۱۰ تا ۵۰۰ کیلوگرم و قد ۵۰ تا ۲۷۲ سانتی‌متر باشد.");
    }

    @Test public void percentageInThreeModes() {
        // 20% of 450 is 90, which gives 540 when added and 360 when taken away.
        Form f = new Form("percentage-calculator").type("20", "450").shows("۹۰", "۵۴۰", "۳۶۰");
        // 90 is 20% of 450. A zero whole is rejected instead of being divided by.
        f.mode("چند درصد است؟").type("90", "450").shows("۲۰٪").type("90", "0").shows("کل نباید صفر باشد.");
        // From −200 to −100 the change is +100 and shows as 50%, so the percentage is taken
        // against the size of the first value. A zero first value is rejected.
        f.mode("درصد تغییر").type("-200", "-100").shows("۵۰٪", "۱۰۰").type("0", "5").shows("مقدار اول نباید صفر باشد.");
    }

    @Test public void discountAndItsLimit() {
        // 30% off 850,000 saves 255,000 and leaves 595,000 to pay. A percentage over 100 is
        // rejected.
        new Form("discount-calculator").type("850000", "30").shows("۵۹۵٬۰۰۰ تومان", "۲۵۵٬۰۰۰ تومان")
                .type("850000", "120").shows("درصد باید بین ۰ تا ۱۰۰ باشد.");
    }

    @Test public void vatAddedAndTakenOut() {
        // Adding 10% to 1,000,000 gives 1,100,000. The extracting mode divides 1,100,000 by 1.1,
        // which leaves 1,000,000 net and 100,000 tax.
        new Form("vat-calculator").type("1000000", "10").shows("مبلغ با مالیات", "۱٬۱۰۰٬۰۰۰ تومان")
                .mode("جدا کردن مالیات").type("1100000", "10").shows("مبلغ بدون مالیات", "۱٬۰۰۰٬۰۰۰ تومان", "۱۰۰٬۰۰۰ تومان");
    }

    @Test public void profitOnCostAndOnSale() {
        // A cost of 400,000 and a sale of 520,000 give a profit of 120,000. That is 30% of the
        // cost and 120/520 ≈ 23.08% of the sale. A zero price is rejected.
        new Form("profit-margin-calculator").type("400000", "520000").shows("۱۲۰٬۰۰۰ تومان", "۳۰٪", "۲۳٫۰۸٪")
                .type("0", "520000").shows("قیمت‌ها باید بیشتر از صفر باشند.");
    }

    @Test public void fuelCostSharedByPassengers() {
        // 500 km at 8 litres per 100 km uses 40 litres, which costs 800,000 at 20,000 a litre.
        Form f = new Form("fuel-cost").type("500", "8", "20000").shows("۸۰۰٬۰۰۰ تومان", "۴۰ لیتر");
        // A fourth value divides the cost, 800,000 / 4 = 200,000. Zero passengers is rejected.
        f.type("500", "8", "20000", "4").shows("۲۰۰٬۰۰۰ تومان").type("500", "8", "20000", "0").shows(CHECK);
    }

    @Test public void electricityUseAndCost() {
        // 2000 W for 5 hours a day over 30 days is 2 kW × 150 h = 300 kWh. With no price the cost
        // is 0, and at 1500 per kWh it is 450,000. 25 hours a day is rejected.
        new Form("electricity-cost").type("2000", "5", "30").shows("۳۰۰ کیلووات‌ساعت", "۰ تومان")
                .type("2000", "5", "30", "1500").shows("۴۵۰٬۰۰۰ تومان")
                .type("2000", "25").shows("ساعت روزانه بین ۰ تا ۲۴ باشد.");
    }

    @Test public void dateConverterBetweenThreeCalendars() {
        // Jalali 1405/9/4, typed in Persian digits, maps to 25 November 2026 and to 15 Jumada
        // al-Thani 1448.
        Form f = new Form("date-converter").type("۱۴۰۵/۹/۴").shows("۲۵ نوامبر ۲۰۲۶", "۱۵ جمادی‌الثانی ۱۴۴۸");
        // 1404 is not a leap year, so its last month has no 30th day. Leap year 1403 does have
        // one, and it falls on 20 March 2025.
        f.type("1404/12/30").shows("این تاریخ وجود ندارد.").type("1403/12/30").shows("۲۰ مارس ۲۰۲۵");
        // The reverse direction also names the weekday. 2026 is not a Gregorian leap year, so 29
        // February is rejected.
        f.mode("از میلادی").type("2026-11-25").shows("چهارشنبه ۴ آذر ۱۴۰۵").type("2026/2/29").shows("این تاریخ وجود ندارد.");
        f.mode("از قمری").type("1448/6/15").shows("چهارشنبه ۴ آذر ۱۴۰۵", "۲۵ نوامبر ۲۰۲۶");
        // With the field empty, today's date is converted.
        f.type("").shows("امروز", Dates.todayLong());
    }

    @Test public void ageOnTheBirthday() {
        // Today as a Jalali {year, month, day}. The birth date is exactly 30 years earlier, so the
        // age has no months or days and the next birthday is 0 days away.
        int[] today = Dates.jalali(Dates.todayJdn());
        Form f = new Form("age-calculator").type((today[0] - 30) + "/" + today[1] + "/" + today[2])
                .shows("۳۰ سال و ۰ ماه و ۰ روز", "۰ روز");
        // The first day of next year is always after today, so it is refused as a future birth.
        f.type((today[0] + 1) + "/1/1").shows("تاریخ تولد در آینده است.");
    }

    @Test public void dateDifferenceInDaysMonthsAndWeeks() {
        // From 1405/1/1 to 1405/9/4, typed later date first: six 31-day months and two 30-day
        // months reach 9/1 after 246 days. Adding 3 gives 249, which is 8 months 3 days and 35
        // weeks 4 days. 1404/12/30 does not exist, so that pair is rejected.
        new Form("date-difference").type("1405/9/4", "1405/1/1")
                .shows("۲۴۹ روز", "۰ سال و ۸ ماه و ۳ روز", "۳۵ هفته و ۴ روز")
                .type("1405/1/1", "1404/12/30").shows("یکی از تاریخ‌ها وجود ندارد.");
    }

    @Test public void unitConverterByCategory() {
        // 1 in the first category's default units gives 39.370079 and 0.000621, the inch and mile
        // values of one metre.
        Form f = new Form("unit-converter").type("1").shows("۳۹٫۳۷۰۰۷۹", "۰٫۰۰۰۶۲۱");
        // 36 km/h is 10 m/s.
        f.mode("سرعت").type("36").shows("۱۰");
        // 100 °C is 212 °F and 373.15 K.
        f.mode("دما").type("100").shows("۲۱۲", "۳۷۳٫۱۵");
    }

    @Test public void numberInPersianWords() {
        // Persian digits with separators parse as 1,500,000. 1215 is read with no word for one
        // before thousand. Zero gets its own word. A fraction is refused, because only whole
        // numbers of up to 15 digits are read.
        new Form("number-to-words-fa").type("۱٬۵۰۰٬۰۰۰").shows("یک میلیون و پانصد هزار")
                .type("1215").shows("هزار و دویست و پانزده").type("0").shows("صفر")
                .type("12.5").shows("یک عدد صحیح تا ۱۵ رقم وارد کنید.");
    }

    @Test public void nationalCodeChecksum() {
        // The first nine digits of 0499370899 are weighted 10 down to 2 and sum to 266, and 266
        // mod 11 = 2. A remainder of 2 or more needs the check digit 11−2 = 9, so a last digit of
        // 8 fails. 1111111111 sums to 54, with remainder 10 and check digit 1, so it passes the
        // checksum yet is still refused for repeating one digit.
        new Form("national-code-validator").type("۰۴۹۹۳۷۰۸۹۹").shows("✓ درست است")
                .type("04993").shows("۵ از ۱۰ رقم").type("0499370898").shows("کد ملی درست نیست.")
                .type("1111111111").shows("کد ملی درست نیست.");
    }

    @Test public void bankCardLuhn() {
        // Luhn check with the dashes ignored. Doubling every second digit from the right sums to
        // 80 for the number ending 3, a multiple of 10. Ending it in 0 gives 77, which fails.
        new Form("bank-card-validator").type("6037-9912-3456-7893").shows("✓ درست است")
                .type("6037991234567890").shows("شماره کارت درست نیست.");
    }

    @Test public void shebaMod97() {
        // The mod-97 check accepts lowercase country letters and spaces. Changing the last digit
        // fails it. Letters after the country code are refused before any check runs.
        new Form("sheba-validator").type("ir06 2960 0000 0010 0324 2000 01").shows("✓ درست است")
                .type("IR062960000000100324200002").shows("شماره شبا درست نیست.")
                .type("IR06-29A").shows("فقط رقم وارد کنید.");
    }

    @Test public void gpaWeightsByUnits() {
        // (18·3 + 15·2) / 5 = 84/5 = 16.8 over 5 units. The trailing grade 20 has no units beside
        // it and changes neither figure. A grade of 21 is out of range.
        new Form("gpa-calculator").type("18", "3", "15", "2", "20").shows("۱۶٫۸", "۵")
                .type("21", "3").shows("نمره ۰ تا ۲۰ و واحد بیشتر از صفر باشد.");
    }

    @Test public void passwordsFromTheChosenPool() {
        Form f = new Form("password-generator");
        List<String> t = f.texts();
        // Each password's text comes right after its label in screen order.
        String first = t.get(t.indexOf("رمز ۱") + 1);
        assertEquals(16, first.length());
        // 16 characters from a pool that leaves out l, I, O, 0 and 1 and adds a fixed set of
        // symbols.
        assertTrue(first, first.matches("[a-km-zA-HJ-NP-Z2-9!@#$%&*?\\-_+=]+"));
        f.mode("فقط عدد").type("6");
        t = f.texts();
        // The labels carry Persian digits, so Num.fa builds them. All three passwords must be
        // exactly six digits.
        for (int k = 1; k <= 3; k++) assertTrue(t.toString(), t.get(t.indexOf("رمز " + Num.fa(k)) + 1).matches("\\d{6}"));
        // A length below 4 is refused.
        f.type("3").shows("طول بین ۴ تا ۶۴ باشد.");
    }

    @Test public void wordCounterCountsWordsCharactersAndLines() {
        // The expected counts fit these rules. The zero-width non-joiner keeps the second line's
        // word whole, giving 3 words. 16 is the length after trimming the outer spaces. 13 counts
        // letters only, without the space, the newline or the non-joiner. 2 is the number of
        // lines.
        new Form("word-counter").type("  سلام دنیا\nخط\u200cدوم  ").shows("۳", "۱۶", "۱۳", "۲");
    }

    // ---- the rules under the calculators ----

    @Test public void numbersReadEveryDigitSetAndPrintPersian() {
        // Persian digits, the Persian thousands separator and a slash as the decimal mark give
        // 12500.5.
        assertEquals(12500.5, Num.parse("۱۲٬۵۰۰/۵"), 0);
        // Arabic-Indic digits with the Arabic decimal mark are also read.
        assertEquals(3.25, Num.parse("٣٫٢٥"), 0);
        assertEquals(-0.5, Num.parse("-.5"), 0);
        // Empty input, a bare sign, trailing letters, two points and 19 digits all come back as
        // NaN instead of throwing.
        for (String bad : new String[]{"", "-", "12a", "1.2.3", "1234567890123456789"})
            assertTrue(bad, Double.isNaN(Num.parse(bad)));
        // The default keeps two decimals with Persian grouping.
        assertEquals("۱٬۲۳۴٬۵۶۷٫۸۹", Num.format(1234567.891));
        // −999.6 at 0 decimals rounds to −1000, written with the Unicode minus sign.
        assertEquals("−۱٬۰۰۰", Num.format(-999.6, 0));
        // −0.001 rounded to 2 places is zero and shows no sign.
        assertEquals("۰", Num.format(-0.001, 2));
        // Trailing zeros are dropped, so 2.5 keeps one decimal even when two are allowed.
        assertEquals("۲٫۵", Num.format(2.5, 2));
        assertEquals("—", Num.format(Double.NaN));
        // The largest 15-digit number reads with every scale word up to trillion.
        assertEquals("نهصد و نود و نه تریلیون و نهصد و نود و نه میلیارد و نهصد و نود و نه میلیون و نهصد و نود و نه هزار و نهصد و نود و نه",
                Num.words(999999999999999L));
        // Empty groups are skipped, so 1,000,001 reads as one million and one.
        assertEquals("یک میلیون و یک", Num.words(1000001));
    }

    @Test public void calendarsAgreeWithJavaTimeAndNowruz() {
        // Nowruz (Farvardin 1) and the leap years of the 33-year cycle
        int[][] nowruz = {{1399, 2020, 20}, {1400, 2021, 21}, {1403, 2024, 20}, {1404, 2025, 21}, {1408, 2029, 20}};
        // Each listed first day of the year must land on the given March day, compared as Julian
        // day numbers.
        for (int[] n : nowruz) assertEquals(Dates.jdn(n[1], 3, n[2]), Dates.jalaliJdn(n[0], 1, 1));
        assertTrue(Dates.leap(1399) && Dates.leap(1403) && Dates.leap(1408));
        assertFalse(Dates.leap(1400) || Dates.leap(1404));
        assertEquals(30, Dates.monthLength(1403, 12));
        assertEquals(29, Dates.monthLength(1404, 12));
        assertEquals(30, Dates.monthLength(1404, 7));
        // For every day from Jalali 1300 to 1499: the Jalali form round-trips and is valid, and
        // the Gregorian form equals java.time's date for epoch day j − 2440588, the Julian day
        // number of 1970-01-01. The weekday also matches java.time, with DAYS indexed from Sunday,
        // because getValue() % 7 turns Sunday's 7 into 0.
        for (int j = Dates.jalaliJdn(1300, 1, 1); j < Dates.jalaliJdn(1500, 1, 1); j++) {
            int[] d = Dates.jalali(j), g = Dates.gregorian(j);
            assertEquals(j, Dates.jalaliJdn(d[0], d[1], d[2]));
            assertTrue(Dates.validJalali(d[0], d[1], d[2]));
            java.time.LocalDate day = java.time.LocalDate.ofEpochDay(j - 2440588);
            assertEquals(day.toString(), String.format("%04d-%02d-%02d", g[0], g[1], g[2]));
            assertEquals(Dates.DAYS[day.getDayOfWeek().getValue() % 7], Dates.weekday(j));
        }
        // From 1403/1/20 to 1403/2/5 the 11 remaining days of the first month plus 5 make 16,
        // which is less than a month.
        assertEquals("[0, 0, 16]", java.util.Arrays.toString(Dates.between(new int[]{1403, 1, 20}, new int[]{1403, 2, 5})));
        // 1403 is a leap year, so 1/1 to 12/30 is 11 months and 29 days.
        assertEquals("[0, 11, 29]", java.util.Arrays.toString(Dates.between(new int[]{1403, 1, 1}, new int[]{1403, 12, 30})));
        // A date with only two parts is not parsed.
        assertEquals(null, Dates.parse("1404/1"));
        // Surrounding spaces, Persian digits and '-' or '.' separators are all accepted.
        assertEquals("[1404, 1, 8]", java.util.Arrays.toString(Dates.parse(" ۱۴۰۴-۱.۸ ")));
    }
}
