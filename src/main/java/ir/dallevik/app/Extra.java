/*
 * Builds four tool pages for ToolActivity: a barcode image generator, a Qibla compass, an
 * emergency number list and a persistent checklist. Each page is returned as a scrolling view
 * chosen by id. The barcode page redraws into the shared field bar on every text or format change,
 * and the save button exports that bitmap as PNG. The Qibla page sends a city's or the device's
 * coordinates to a script call whose JSON result aims the compass arrow, while rotation-vector
 * events turn the dial. This object is itself the sensor and location listener, and pause()
 * detaches it from both.
 */
package ir.dallevik.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class Extra implements SensorEventListener, LocationListener {
  /**
   * NAMES and KINDS are parallel arrays indexed by kind; the fixed-length check in the barcode
   * page also relies on this order (1 EAN-13, 2 EAN-8, 3 UPC-A, 4 Code 39).
   */
  static final String[] NAMES = {"Code 128", "EAN-13", "EAN-8", "UPC-A", "Code 39", "ITF"};
  static final BarcodeFormat[] KINDS = {BarcodeFormat.CODE_128, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
    BarcodeFormat.UPC_A, BarcodeFormat.CODE_39, BarcodeFormat.ITF};
  final ToolActivity activity;
  /**
   * Starts at 0, matching the chip preselected as index 0 in barcode().
   */
  int kind;
  /**
   * Last rendered barcode, or null while the input is empty or invalid; the save button exports
   * nothing while it is null.
   */
  Bitmap bar;
  SensorManager sensors;
  LocationManager location;
  /**
   * NaN until the first successful at() result; Compass uses the same NaN convention to hide its
   * arrow.
   */
  float bearing = Float.NaN;
  Compass compass;
  TextView text;

  Extra(ToolActivity activity) {
    this.activity = activity;
  }

  /**
   * Matches by substring against one space-separated string, so any id contained in it answers
   * true.
   */
  static boolean handles(String id) {
    return "barcode-generator qibla-finder emergency-numbers pilgrim-checklist".contains(id);
  }

  /**
   * Any id other than the first three falls through to the checklist page.
   */
  View view(String id) {
    return id.equals("barcode-generator") ? barcode() : id.equals("qibla-finder") ? qibla()
      : id.equals("emergency-numbers") ? numbers() : checklist();
  }

  LinearLayout page() {
    LinearLayout root = Ui.col(activity);
    root.setPadding(Ui.dp(18), Ui.dp(6), Ui.dp(18), Ui.dp(32));
    return root;
  }

  View barcode() {
    LinearLayout root = page();
    ImageView image = new ImageView(activity);
    image.setBackground(Ui.outline(Color.WHITE, 20, Ui.line));
    image.setPadding(Ui.dp(16), Ui.dp(16), Ui.dp(16), Ui.dp(16));
    root.addView(image, Ui.lp(MATCH_PARENT, Ui.dp(170)));
    TextView message = Ui.text(activity, "", 14, Ui.muted, Ui.semi);
    root.addView(message, Ui.fill(8));

    EditText input = Ui.input(activity, "محتوای بارکد", false);
    input.setSingleLine(true);
    // Clears the previous image, message and bar before validating, so an invalid entry never
    // leaves a stale barcode on screen or available for saving.
    Runnable draw = new Runnable() { public void run() {
      String value = Num.latin(input.getText().toString()).trim();
      bar = null;
      message.setText("");
      image.setImageBitmap(null);
      if (value.isEmpty()) return;
      // Only EAN-13, EAN-8 and UPC-A have a fixed length; fixed stays 0 for the free-form kinds.
      int fixed = kind == 1 ? 13 : kind == 2 ? 8 : kind == 3 ? 12 : 0;
      if (fixed > 0) {
        // Accepts the body alone (fixed-1 digits) or the body plus a check digit, e.g. 7 or 8
        // digits for EAN-8.
        if (!value.matches("\\d{" + (fixed - 1) + "," + fixed + "}")) {
          message.setText(Num.fa(fixed - 1) + " یا " + Num.fa(fixed) + " رقم وارد کنید.");
          return;
        }
        int check = check(value.substring(0, fixed - 1));
        // A full-length value must already end in the right check digit
        if (value.length() == fixed && value.charAt(fixed - 1) - '0' != check) {
          message.setText("رقم کنترل درست نیست؛ رقم آخر باید " + Num.fa(check) + " باشد.");
          return;
        }
        // Rebuilds the value with the computed check digit, so a 7-digit EAN-8 entry such as
        // 1234567 becomes 12345670.
        value = value.substring(0, fixed - 1) + check;
      }
      try {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 10);
        // Requests a width of 1000 and a height of 1; only row 0 of the matrix is read below. For
        // kind 4 the text is upper-cased before encoding.
        BitMatrix matrix = new MultiFormatWriter().encode(kind == 4 ? value.toUpperCase(
          java.util.Locale.ROOT) : value, KINDS[kind], 1000, 1, hints);
        int width = matrix.getWidth();
        // The bitmap is 390 pixels tall: bars fill rows 0 to 319, and the white band below holds
        // the caption, whose baseline sits at 374.
        int[] pixels = new int[width * 390];
        Arrays.fill(pixels, Color.WHITE);
        for (int y = 0; y < 320; y++)
          for (int x = 0; x < width; x++) if (matrix.get(x, 0)) pixels[y * width + x] = Color.BLACK;
        // Bitmap.createBitmap from a pixel array yields an immutable bitmap, and Canvas needs a
        // mutable one, hence the copy.
        bar = Bitmap.createBitmap(pixels, width, 390, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.MONOSPACE);
        new Canvas(bar).drawText(value, width / 2f, 374, paint);
        image.setImageBitmap(bar);
      } catch (Exception e) {
        // Any encoding failure lands here. The message depends on whether the kind takes free text
        // (Code 128, Code 39) or has content rules of its own.
        message.setText(kind == 0 || kind == 4 ? "فقط حروف و ارقام انگلیسی پذیرفته می‌شود."
          : "این محتوا برای این بارکد درست نیست.");
      }
    }};
    // Changing the format re-runs the same draw routine, so the current text is re-validated
    // against the new kind.
    root.addView(Ui.chips(activity, NAMES, 0, new Ui.Pick() { public void on(int selected) {
      kind = selected;
      draw.run();
    }}), Ui.fill(14));
    input.addTextChangedListener(new Ui.Watch() { void changed(String ignored) { draw.run(); }});
    root.addView(Ui.field(activity, "محتوا", input), Ui.fill(14));
    View save = Ui.button(activity, "ذخیره‌ی PNG", true);
    save.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
      if (bar == null) return;
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 100 has no effect on the output.
      bar.compress(Bitmap.CompressFormat.PNG, 100, out);
      activity.saver.save("barcode-dallevik.png", "image/png", out.toByteArray());
    }});
    root.addView(save, Ui.fill(20));
    root.addView(Ui.text(activity, "برای کالای فروشگاهی، شماره را باید از مرکز ملی شماره‌گذاری کالا بگیرید؛ این ابزار فقط تصویر بارکد را می‌سازد.", 12.5f, Ui.muted, Ui.regular), Ui.fill(14));
    return Ui.scroll(activity, root);
  }

  // EAN/UPC check digit: weights 3 and 1 alternate from the rightmost digit
  static int check(String partial) {
    // Index i counts from the right, so the rightmost digit gets weight 3. Example: 1234567 gives
    // 7·3+6+5·3+4+3·3+2+1·3 = 60.
    int sum = 0;
    for (int i = 0; i < partial.length(); i++) sum += (partial.charAt(partial.length() - 1 - i) - '0')
      * (i % 2 == 0 ? 3 : 1);
    // The outer % 10 maps a remainder of 0 to check digit 0 instead of 10. For the sum 60 above
    // this gives (10-0)%10 = 0.
    return (10 - sum % 10) % 10;
  }

  View qibla() {
    LinearLayout root = page();
    // compass and text must exist before at() or resume() run, since both write to them.
    compass = new Compass(activity);
    root.addView(compass, Ui.lp(MATCH_PARENT, Ui.dp(320)));
    text = Ui.text(activity, "شهر را انتخاب کنید یا از موقعیت خودتان استفاده کنید.", 16, Ui.text, Ui.bold);
    text.setGravity(Gravity.CENTER);
    root.addView(text, Ui.fill(10));
    final JSONArray cities = Js.specs(activity).optJSONArray("cities");
    String[] names = new String[cities.length()];
    for (int i = 0; i < names.length; i++) names[i] = cities.optJSONObject(i).optString("n");
    root.addView(Ui.field(activity, "شهر", Ui.chips(activity, names, 0, new Ui.Pick() { public void on(int selected) {
      at(cities.optJSONObject(selected).optDouble("lat"), cities.optJSONObject(selected).optDouble("lng"));
    }})), Ui.fill(18));
    // Shows the first city's result immediately, matching chip 0 being preselected.
    at(cities.optJSONObject(0).optDouble("lat"), cities.optJSONObject(0).optDouble("lng"));
    View point = Ui.button(activity, "موقعیت من", false);
    point.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
      // locate() runs only through activity.need with the coarse-location permission; its
      // SecurityException catch covers the case where the location calls still throw.
      activity.need(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable() {
        public void run() { locate(); }
      });
    }});
    root.addView(point, Ui.fill(14));
    root.addView(Ui.text(activity, "گوشی را افقی و دور از فلز و آهن‌ربا نگه دارید. اگر جهت نادرست بود، گوشی را چند بار به شکل ۸ بچرخانید. جهت با قطب‌نمای مغناطیسی نشان داده می‌شود و ممکن است چند درجه خطا داشته باشد. موقعیت شما ارسال نمی‌شود.", 12.5f, Ui.muted, Ui.regular), Ui.fill(14));
    // Setting sensors here is what makes resume() and pause() act; before the Qibla page is built
    // both do nothing for sensors.
    sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    resume();
    return Ui.scroll(activity, root);
  }

  void at(double lat, double lng) {
    // The coordinates are formatted straight into the script expression. The callback expects JSON
    // with bearing, point and km and shows a fallback text on any parse failure.
    Js.get(activity).call("AVT.qibla(" + lat + "," + lng + ")", new Js.Done() {
      public void on(String json) {
        try {
          JSONObject value = new JSONObject(json);
          // Stored both here and on the compass so the arrow redraws at the new angle on
          // invalidate().
          bearing = (float) value.getDouble("bearing");
          compass.bearing = bearing;
          compass.invalidate();
          text.setText("قبله: " + Num.format(bearing, 0) + "° " + value.getString("point")
            + "  ·  " + Num.format(value.getDouble("km"), 0) + " کیلومتر تا کعبه");
        } catch (Exception e) { text.setText("محاسبه ممکن نشد."); }
      }});
  }

  void locate() {
    location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    try {
      Location last = null;
      // Picks the newest last-known fix across the enabled providers and shows it at once as a
      // provisional answer.
      for (String provider : location.getProviders(true)) {
        Location current = location.getLastKnownLocation(provider);
        if (current != null && (last == null || current.getTime() > last.getTime())) last = current;
      }
      if (last != null) at(last.getLatitude(), last.getLongitude());
      else text.setText("در حال یافتن موقعیت…");
      // A single network update then arrives through onLocationChanged and refines the result.
      // Without a network provider and with no cached fix, the user is told to pick a city.
      if (location.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        location.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, activity.getMainLooper());
      else if (last == null) text.setText("موقعیت گوشی خاموش است؛ شهر را انتخاب کنید.");
    } catch (SecurityException e) {
      text.setText("اجازه‌ی موقعیت داده نشد؛ شهر را انتخاب کنید.");
    } catch (IllegalArgumentException e) {
      // Also catches an IllegalArgumentException raised by the location calls, for example for a
      // provider the device does not have.
      text.setText("موقعیت پیدا نشد؛ شهر را انتخاب کنید.");
    }
  }

  /**
   * Called on the main looper passed to requestSingleUpdate, so at() and its UI updates run on
   * that thread.
   */
  public void onLocationChanged(Location value) {
    at(value.getLatitude(), value.getLongitude());
  }

  public void onStatusChanged(String provider, int status, Bundle extras) {}
  public void onProviderEnabled(String provider) {}
  public void onProviderDisabled(String provider) {}
  public void onSensorChanged(SensorEvent event) {
    // Rotation vector → rotation matrix → orientation; orientation[0] is the azimuth in radians,
    // in the range −π to π.
    float R[] = new float[9], orientation[] = new float[3];
    SensorManager.getRotationMatrixFromVector(R, event.values);
    SensorManager.getOrientation(R, orientation);
    // Adding 360 before the modulo maps negative azimuths into 0 to 360, e.g. −90° becomes 270°.
    compass.heading = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
    compass.invalidate();
  }
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  void resume() {
    if (sensors == null) return;
    // On devices without a rotation-vector sensor the dial stays at heading 0, so the arrow shows
    // the bearing relative to the top of the view.
    Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (sensor == null) text.setText("این گوشی قطب‌نما ندارد؛ زاویه نسبت به شمال نشان داده می‌شود.");
    else sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
  }

  void pause() {
    if (sensors != null) sensors.unregisterListener(this);
    // removeUpdates is wrapped because it can throw SecurityException; location stays null unless
    // locate() has run.
    if (location != null) try { location.removeUpdates(this); } catch (SecurityException ignored) {}
  }

  /**
   * Draws a dial turned by −heading so its north marker stays on true north, plus an arrow at
   * bearing degrees clockwise from that north.
   */
  static final class Compass extends View {
    float heading, bearing = Float.NaN;
    Compass(Context context) { super(context); }
    protected void onDraw(Canvas canvas) {
      // The radius leaves a 14dp margin inside the smaller side of the view.
      float width = getWidth(), height = getHeight(), radius = Math.min(width, height) / 2 - Ui.dp(14),
        centerX = width / 2, centerY = height / 2;
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Ui.card);
      canvas.drawCircle(centerX, centerY, radius, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Ui.dp(2));
      paint.setColor(Ui.line);
      canvas.drawCircle(centerX, centerY, radius, paint);
      canvas.save();
      canvas.rotate(-heading, centerX, centerY);
      // 72 ticks × 5° = 360°, so the canvas ends where it started. Every 18th tick (0°, 90°, 180°,
      // 270°) is longer and darker.
      for (int i = 0; i < 72; i++) {
        paint.setColor(i % 18 == 0 ? Ui.text : Ui.line);
        canvas.drawLine(centerX, centerY - radius + Ui.dp(6), centerX, centerY - radius
          + Ui.dp(i % 18 == 0 ? 18 : 12), paint);
        canvas.rotate(5, centerX, centerY);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(Ui.dp(15));
      paint.setTypeface(Ui.bold);
      String[] names = {"ش", "شرق", "ج", "غرب"};
      // Four labels × 90° again complete a full turn; only index 0, the north label, is drawn in
      // red.
      for (int i = 0; i < 4; i++) {
        paint.setColor(i == 0 ? 0xffdc2626 : Ui.muted);
        canvas.drawText(names[i], centerX, centerY - radius + Ui.dp(38), paint);
        canvas.rotate(90, centerX, centerY);
      }
      if (!Float.isNaN(bearing)) {
        canvas.rotate(bearing, centerX, centerY);
        Path path = new Path();
        path.moveTo(centerX, centerY - radius + Ui.dp(46));
        path.lineTo(centerX - Ui.dp(22), centerY + Ui.dp(6));
        path.lineTo(centerX, centerY - Ui.dp(8));
        path.lineTo(centerX + Ui.dp(22), centerY + Ui.dp(6));
        path.close();
        paint.setColor(Ui.primary);
        canvas.drawPath(path, paint);
      }
      // Restores the state saved before the −heading rotation, undoing every rotation made in
      // between.
      canvas.restore();
    }
  }

  /**
   * Any read or parse failure yields an empty object, so numbers() and checklist() find no arrays
   * and their null-guarded loops draw no rows.
   */
  JSONObject lists() {
    try { return new JSONObject(Data.asset(activity, "lists.json")); } catch (Exception e) { return new JSONObject(); }
  }

  View numbers() {
    LinearLayout root = page();
    JSONArray array = lists().optJSONArray("numbers");
    for (int i = 0; array != null && i < array.length(); i++) {
      final JSONObject item = array.optJSONObject(i);
      LinearLayout row = Ui.row(activity);
      row.setBackground(Ui.ripple(Ui.outline(Ui.card, 18, Ui.line), 18));
      row.setPadding(Ui.dp(16), Ui.dp(14), Ui.dp(16), Ui.dp(14));
      LinearLayout text = Ui.col(activity);
      text.addView(Ui.text(activity, item.optString("n"), 15, Ui.text, Ui.bold));
      text.addView(Ui.text(activity, item.optString("c"), 12.5f, Ui.muted, Ui.regular));
      row.addView(text, Ui.weight());
      row.addView(Ui.text(activity, Num.fa(item.optString("t")), 20, Ui.primary, Ui.bold));
      row.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
        // ACTION_DIAL only opens the dialer and needs no call permission. If no activity can
        // handle it, the number is copied instead.
        try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.optString("t")))); }
        catch (Exception e) { Ui.copy(activity, item.optString("t")); }
      }});
      root.addView(row, Ui.fill(10));
    }
    root.addView(Ui.text(activity, "شماره‌های کوتاه معمولاً فقط با سیم‌کارت همان کشور یا رومینگ کار می‌کنند. در عراق اگر شماره‌ای جواب نداد، ۹۱۱ را امتحان کنید.", 12.5f, Ui.muted, Ui.regular), Ui.fill(16));
    return Ui.scroll(activity, root);
  }

  View checklist() {
    LinearLayout root = page();
    // Copies the stored set, because the set returned by getStringSet must not be modified in
    // place.
    final Set<String> done = new HashSet<>(Ui.prefs(activity).getStringSet("checklist", new HashSet<String>()));
    JSONArray groups = lists().optJSONArray("checklist");
    for (int g = 0; groups != null && g < groups.length(); g++) {
      JSONObject group = groups.optJSONObject(g);
      root.addView(Ui.title(activity, group.optString("n")), Ui.fill(g == 0 ? 4 : 22));
      LinearLayout box = Ui.cardBox(activity);
      box.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(6));
      JSONArray items = group.optJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        final String id = items.optJSONObject(i).optString("id");
        CheckBox check = new CheckBox(activity);
        check.setText(items.optJSONObject(i).optString("n"));
        check.setTextColor(Ui.text);
        check.setTextSize(15);
        check.setTypeface(Ui.regular);
        check.setMinHeight(Ui.dp(48));
        check.setChecked(done.contains(id));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton compound, boolean checked) {
            if (checked) done.add(id); else done.remove(id);
            // Writes a fresh copy on each toggle, since handing back the same set instance may not
            // be persisted. An id that appears in several groups shares one checked state.
            Ui.prefs(activity).edit().putStringSet("checklist", new HashSet<>(done)).apply();
          }});
        box.addView(check, Ui.lp(MATCH_PARENT, WRAP_CONTENT));
      }
      root.addView(box, Ui.fill(10));
    }
    return Ui.scroll(activity, root);
  }
}
