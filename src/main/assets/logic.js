/* The app's own tool logic, run by Js in a hidden WebView (plain ES5). AVT.run answers the
   json-spec tools of specs.json with JSON text: [[label, value], …] rows, {"error": message} for a
   bad entry, or null while the form is incomplete. AVT.qibla gives the Qibla for a place.
   Inputs read Persian, Arabic and Latin digits; results use Persian digits like Calc's. */
var AVT = (function () {
  var TOMAN = " تومان";
  var KAABA = [21.4225, 39.8262];
  var POINTS = ["شمال", "شمال شرقی", "شرق", "جنوب شرقی", "جنوب", "جنوب غربی", "غرب", "شمال غربی"];

  // a number typed in any of the three digit sets, "٫" or "/" as the point, separators dropped;
  // NaN unless the whole text is a number, as in Num.parse
  function num(s) {
    var t = "";
    for (var i = 0; i < s.length; i++) {
      var c = s.charCodeAt(i), ch = s.charAt(i);
      if (c >= 0x6F0 && c <= 0x6F9) t += String.fromCharCode(48 + c - 0x6F0);
      else if (c >= 0x660 && c <= 0x669) t += String.fromCharCode(48 + c - 0x660);
      else if (ch === "٫" || ch === "/") t += ".";
      else if (",٬، \u200c".indexOf(ch) < 0) t += ch;
    }
    return /^-?(\d{1,18}(\.\d*)?|\.\d+)$/.test(t) ? parseFloat(t) : NaN;
  }

  // Persian digits with "٬" thousands, "٫" decimals and "−", rounded half up like Num.format
  function fmt(v, decimals) {
    var p = Math.pow(10, decimals || 0), r = Math.round(Math.abs(v) * p) / p;
    var parts = String(r).split(".");
    var s = (v < 0 && r !== 0 ? "−" : "") + parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, "٬")
        + (parts[1] ? "٫" + parts[1] : "");
    return s.replace(/\d/g, function (d) { return String.fromCharCode(0x6F0 + +d); });
  }

  // what one person gets back (positive) or still owes (negative), to the toman
  function balance(d) {
    var r = Math.round(d);
    return r === 0 ? "بی‌حساب" : (r > 0 ? "می‌گیرد " : "می‌دهد ") + fmt(Math.abs(r)) + TOMAN;
  }

  var BAD = {error: "عددها را بررسی کنید."};

  var tools = {
    "expense-split": function (mode, a) {
      var i;
      if (mode === 0) {
        // a blank tip is no tip
        var total = num(a[0]), people = num(a[1]), tip = a[2] === "" ? 0 : num(a[2]);
        if (isNaN(total) || isNaN(people) || isNaN(tip)) return null;
        if (total <= 0 || people < 1 || people % 1 !== 0 || tip < 0) return BAD;
        var all = total * (1 + tip / 100);
        return [["سهم هر نفر", fmt(all / people) + TOMAN], ["جمع با انعام", fmt(all) + TOMAN],
                ["انعام", fmt(all - total) + TOMAN]];
      }
      // three named payers; a blank payment is nothing paid, and everyone else paid nothing
      var n = num(a[0]), paid = [], sum = 0;
      for (i = 1; i <= 3; i++) paid.push(a[i] === "" ? 0 : num(a[i]));
      if (isNaN(n) || paid.some(isNaN)) return null;
      if (n < 1 || n % 1 !== 0 || paid.some(function (p) { return p < 0; })) return BAD;
      for (i = 0; i < 3; i++) {
        if (i >= n && paid[i] > 0) return {error: "پرداخت‌کننده‌ها از تعداد نفرات بیشترند."};
        sum += paid[i];
      }
      if (sum === 0) return null;
      var share = sum / n, rows = [["سهم هر نفر", fmt(share) + TOMAN], ["جمع خرج", fmt(sum) + TOMAN]];
      for (i = 0; i < Math.min(3, n); i++) rows.push(["نفر " + fmt(i + 1), balance(paid[i] - share)]);
      if (n > 3) rows.push([n > 4 ? "هر یک از بقیه" : "نفر ۴", balance(-share)]);
      return rows;
    }
  };

  return {
    run: function (slug, mode, args) {
      var f = tools[slug], r = f ? f(mode, args) : null;
      return r === null ? null : JSON.stringify(r);
    },
    // initial great-circle bearing from north and distance on a 6371 km sphere to the Kaaba
    qibla: function (lat, lng) {
      var rad = Math.PI / 180, p1 = lat * rad, p2 = KAABA[0] * rad, dl = (KAABA[1] - lng) * rad;
      var b = Math.atan2(Math.sin(dl) * Math.cos(p2),
          Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)) / rad;
      b = (b + 360) % 360;
      var h = Math.pow(Math.sin((p2 - p1) / 2), 2)
          + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
      return JSON.stringify({bearing: b, point: POINTS[Math.round(b / 45) % 8],
          km: 2 * 6371 * Math.asin(Math.sqrt(h))});
    }
  };
})();
