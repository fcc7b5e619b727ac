/*
 * Loads a single page from the app's assets into a WebView and exposes two script bridges: Native
 * for key/value storage, file sharing, backup picking and invoice photo storage, and DafterNative,
 * which performs JSON-described HTTP requests to one permitted host on a background thread.
 * Pickers that return through an activity result (backup file, camera, gallery) are handled in
 * onActivityResult. It answers the page by calling the page functions restoreText or invAdded
 * through evaluateJavascript. Photos live in files/inv as id.jpg plus an id_t.jpg thumbnail. The
 * tag of a pending photo request is stored under "pend" in preferences "d" before the picker
 * starts and is read back when the picker returns.
 */
package com.mivetix.dafter10;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

// يفتح index.html في WebView ويعطي جافاسكربت جسرين:
//   • window.Native  → تخزين دائم (get/put) + مشاركة PDF بالأندرويد.
//   • window.DafterNative → إرجاع ZATCA عبر أندرويدك الفعلي (zatcaPost).
public class MainActivity extends Activity {
  /**
   * The only WebView, created in onCreate; every method that calls evaluateJavascript on it
   * assumes onCreate has already run.
   */
  WebView w;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    w = new WebView(this);
    setContentView(w);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    // الجسر القديم (get/put/share...) + الجسر الفعلي لأندرويدك (zatcaPost)
    w.addJavascriptInterface(new Bridge(), "Native");
    // The activity and WebView are passed in so the worker thread can post results back on the UI
    // thread.
    w.addJavascriptInterface(new DafterNative(this, w), "DafterNative");
    w.setWebViewClient(new WebViewClient() {
      // روابط خارجية (واتساب/لينكس...) تفتح ببرامجها لا داخل المنيو
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        // The test matches both http and https; any other scheme returns false, so the WebView
        // handles that URL itself.
        if (!u.getScheme().startsWith("http")) return false;
        // If no app can open the link, the exception is ignored and true is still returned, so the
        // tap does nothing.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
        return true;
      }
    });
    w.loadUrl("file:///android_asset/index.html");
  }

  // ── جسر zatca عبر HttpURLConnection ──
  static class DafterNative {
    private final Activity act; private final WebView web;
    /**
     * One worker thread, so concurrent zatcaPost calls run strictly one after another in call
     * order.
     */
    private final java.util.concurrent.ExecutorService pool =
      java.util.concurrent.Executors.newSingleThreadExecutor();
    DafterNative(Activity a, WebView wv) { act = a; web = wv; }

    @android.webkit.JavascriptInterface
    public void zatcaPost(final String id, final String reqJson) {
      pool.execute(new Runnable() { public void run() {
        // status stays 0 when no response code was received (rejected host or exception), which
        // separates transport failures from HTTP statuses.
        int status = 0; String body = null; String err = null; java.net.HttpURLConnection c = null;
        try {
          org.json.JSONObject r = new org.json.JSONObject(reqJson != null ? reqJson : "{}");
          String url = r.optString("url", "");
          String method = r.optString("method", "POST");
          // A zero or negative value falls back to the default, e.g. {"timeoutMs":-5} gives 30000
          // ms for both connect and read.
          int timeoutMs = r.optInt("timeoutMs", 30000); if (timeoutMs <= 0) timeoutMs = 30000;
          // تقييد المضيف (تحصين عدم استغلال الجسر)
          android.net.Uri u = android.net.Uri.parse(url);
          String host = u.getHost();
          // Exact host match; an empty or unparseable url yields a null host and is rejected the
          // same way, before any connection is opened.
          if (host == null || !host.equals("gw-fatoora.zatca.gov.sa")) { err = "host not allowed"; }
          else {
            // لا نتبع التحويلات
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs);
            c.setRequestMethod(method);
            org.json.JSONObject h = r.optJSONObject("headers");
            if (h != null) {
              java.util.Iterator<String> it = h.keys();
              while (it.hasNext()) { String k = it.next(); c.setRequestProperty(k, h.optString(k, "")); }
            }
            // A body is sent only when present, non-null and the method is not GET. The fixed
            // length is the UTF-8 byte count, so "é" counts as 2.
            if (r.has("body") && !r.isNull("body") && !"GET".equalsIgnoreCase(method)) {
              byte[] d = r.optString("body", "").getBytes("UTF-8");
              c.setDoOutput(true); c.setFixedLengthStreamingMode(d.length);
              java.io.OutputStream os = c.getOutputStream(); os.write(d); os.flush(); os.close();
            }
            int code = c.getResponseCode();
            // For codes 400 and above the response body is in the error stream. With redirects
            // off, 3xx answers reach the page unchanged.
            java.io.InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            body = (is != null) ? readAll(is) : "";
            status = code;
          }
        } catch (Throwable ex) {
          // سبب آمن بلا تسريب: لا كامل الرسالة، لا headers، لا body
          err = shortReason(ex);
        } finally { if (c != null) try { c.disconnect(); } catch (Throwable t) {} }
        String json;
        try {
          org.json.JSONObject o = new org.json.JSONObject();
          o.put("status", status);
          o.put("body", body == null ? org.json.JSONObject.NULL : body);
          o.put("error", err == null ? org.json.JSONObject.NULL : err);
          json = o.toString();
        } catch (Throwable ex) { return; }
        // quote turns id into a JS string literal; json is inserted raw because a JSON object is
        // already a valid JS expression.
        final String done = "window.__ztNativeResult(" + org.json.JSONObject.quote(id != null ? id : "") + ","
                          + json + ")";
        act.runOnUiThread(new Runnable() { public void run() {
          try { web.evaluateJavascript(done, null); } catch (Throwable t) {}
        } });
      }});
    }

    /**
     * Reads the stream to its end in 8 KB chunks, closes it and decodes the bytes as UTF-8.
     */
    private static String readAll(java.io.InputStream is) throws Exception {
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = is.read(b)) > 0) bo.write(b, 0, n);
      is.close();
      return new String(bo.toByteArray(), "UTF-8");
    }
    /**
     * Keeps only the class's simple name and at most the first 60 characters of the message; a
     * 100-character message is cut to 60 after "ClassName: ".
     */
    private static String shortReason(Throwable ex) {
      String m = ex.getMessage();
      String cls = ex.getClass().getSimpleName();
      if (m == null || m.length() == 0) return cls;
      return cls + ": " + (m.length() > 60 ? m.substring(0, 60) : m);
    }
  }

  // تصغير أندرويد (يحمّل منه أقصى ضعف يحتاجه) + إخراج JPEG بجودة
  static Bitmap load(File f, InputStream in, Context c, Uri u, int cap) throws Exception {
    // Source order is the given stream, then the file, then the content Uri. All bytes are
    // buffered because the data is decoded twice.
    InputStream is = in != null ? in : f != null ? new FileInputStream(f) : c.getContentResolver().openInputStream(u);
    if (is == null) return null;
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[16384]; int n;
    while ((n = is.read(b)) > 0) bo.write(b, 0, n);
    is.close();
    byte[] d = bo.toByteArray();
    BitmapFactory.Options o = new BitmapFactory.Options();
    // This first pass reads only the dimensions, without allocating pixels.
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(d, 0, d.length, o);
    if (o.outWidth <= 0 || o.outHeight <= 0) return null;
    int ss = 1;
    while (Math.max(o.outWidth, o.outHeight) / (ss * 2) >= cap) ss *= 2;
    o = new BitmapFactory.Options(); o.inSampleSize = ss;
    Bitmap bm = BitmapFactory.decodeByteArray(d, 0, d.length, o);
    if (bm == null) return null;
    int m = Math.max(bm.getWidth(), bm.getHeight());
    if (m <= cap) return bm;
    // Scales exactly so the long side equals cap, keeping the aspect ratio: 2500x1875 becomes
    // 1600x1200. Math.max(1, ...) keeps very thin images at least 1 px wide.
    return Bitmap.createScaledBitmap(bm, Math.max(1, bm.getWidth()*cap/m), Math.max(1, bm.getHeight()*cap/m), true);
  }
  static void saveJpg(Bitmap bm, File of, int q) throws Exception {
    FileOutputStream os = new FileOutputStream(of); bm.compress(Bitmap.CompressFormat.JPEG, q, os); os.close();
  }
  // يخزّن أصل+مصغّرة ويُعلم المتصفح باسم الملف للمتابعة
  void addPhoto(File camFile, Uri uri, String tag) {
    // Decoding, scaling and writing block, so they run off the UI thread; on any failure the page
    // simply gets no invAdded call.
    new Thread(new Runnable() { public void run() {
      try {
        Bitmap b = load(camFile, null, MainActivity.this, uri, 1600);
        if (b == null) return;
        File dir = new File(getFilesDir(), "inv"); dir.mkdirs();
        // The id is "i" plus milliseconds plus 0–999, so it always fits the [A-Za-z0-9_]+ pattern
        // that readPhoto, delPhoto and writePhoto require.
        String id = "i" + System.currentTimeMillis() + (int)(Math.random()*1000);
        saveJpg(b, new File(dir, id + ".jpg"), 75);
        int m = Math.max(b.getWidth(), b.getHeight());
        // The thumbnail's long side is 320 px, with the aspect ratio kept as in load.
        Bitmap th = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth()*320/m), Math.max(1, b.getHeight()*320/m), true);
        saveJpg(th, new File(dir, id + "_t.jpg"), 70);
        runOnUiThread(new Runnable() { public void run() {
          // Passes the pending tag back with the new id so the page knows which request the photo
          // belongs to.
          w.evaluateJavascript("invAdded(" + JSONObject.quote(tag) + "," + JSONObject.quote(id) + ")", null); }});
      } catch (Exception e) {}
    }}).start();
  }

  @Override public void onBackPressed() {
    // زر الرجوع: إن عالجته الصفحة (أرجعت 1) نبقى، وإلا نخرج من التطبيق
    w.evaluateJavascript("(window.backKey?backKey():0)", new ValueCallback<String>() {
      // The callback receives the result as JSON text, so only a numeric 1 arrives as "1";
      // anything else ("0", "true", "\"1\"") finishes the activity.
      @Override public void onReceiveValue(String v) { if (!"1".equals(v)) finish(); }});
  }

  /**
   * Request codes that let onActivityResult tell the three pickers apart.
   */
  static final int PICK_RESTORE = 7, PICK_CAMERA = 8, PICK_GALLERY = 9;
  // كتابة صورة من base64 (لاستعادة JSON النسخة قبل إرساله للمتصفح)
  static void writePhoto(Context c, String id, String b64) {
    try {
      // Letters, digits and underscore only, so no separators or dots can move the file out of
      // inv.
      if (!id.matches("[A-Za-z0-9_]+")) return;  // فلترة مانعة للمسار
      File dir = new File(c.getFilesDir(), "inv"); dir.mkdirs();
      // If the bytes do not decode as an image, the .jpg is still written but no thumbnail is made.
      byte[] img = Base64.decode(b64, Base64.DEFAULT);
      FileOutputStream os = new FileOutputStream(new File(dir, id + ".jpg")); os.write(img); os.close();
      Bitmap b = BitmapFactory.decodeByteArray(img, 0, img.length);
      if (b != null) { int m = Math.max(b.getWidth(), b.getHeight());
        Bitmap th = Bitmap.createScaledBitmap(b, Math.max(1, b.getWidth()*320/m), Math.max(1, b.getHeight()*320/m), true);
        saveJpg(th, new File(dir, id + "_t.jpg"), 70); }
    } catch (Exception e) {}
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    if (req == PICK_CAMERA) {
      if (res == RESULT_OK) {
        // The tag written by pickPhoto just before the camera started.
        String pend = getSharedPreferences("d", MODE_PRIVATE).getString("pend", "");
        // This is the same file pickPhoto handed to the camera; a missing or empty file means
        // nothing was captured.
        File cam = new File(new File(getCacheDir(), "share"), "cam.jpg");
        if (cam.exists() && cam.length() > 0) addPhoto(cam, null, pend);
      }
      return;
    }
    if (req == PICK_GALLERY) {
      if (res == RESULT_OK && data != null) {
        String pend = getSharedPreferences("d", MODE_PRIVATE).getString("pend", "");
        // A single pick arrives in getData and several arrive in ClipData. At most the first 10
        // are taken, each on its own thread and with its own id, all sharing one tag.
        if (data.getClipData() == null) { if (data.getData() != null) addPhoto(null, data.getData(), pend); }
        else { ClipData cd = data.getClipData();
          for (int i=0;i<cd.getItemCount() && i<10;i++) addPhoto(null, cd.getItemAt(i).getUri(), pend); }
      }
      return;
    }
    if (req != PICK_RESTORE) return;
    if (res != RESULT_OK || data == null) return;
    try {
      InputStream is = getContentResolver().openInputStream(data.getData());
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = is.read(b)) > 0) bo.write(b, 0, n);
      is.close();
      // The whole backup is held in memory as one string.
      String txt = bo.toString("UTF-8");
      // نسخة فيها "photos": اكتبها للتخزين وأرسل للمتصفح بدونها (يُجنّب تجاوز حد الجسر)
      if (txt.indexOf("\"photos\"") >= 0) {
        try { org.json.JSONObject o = new org.json.JSONObject(txt);
          if (o.has("photos")) { org.json.JSONObject p = o.getJSONObject("photos");
            java.util.Iterator<String> ks = p.keys();
            // Keys are photo ids and values are base64 JPEGs; writePhoto skips ids that fail its
            // pattern.
            while (ks.hasNext()) { String k = ks.next(); writePhoto(this, k, p.getString(k)); }
            o.remove("photos"); txt = o.toString(); } } catch (Exception e) {}
      }
      w.evaluateJavascript("restoreText(" + JSONObject.quote(txt) + ")", null);
    } catch (Exception e) {
      // An empty string tells the page the restore failed.
      w.evaluateJavascript("restoreText('')", null);
    }
  }

  class Bridge {
    /**
     * The same preferences file "d" that onActivityResult reads "pend" from.
     */
    SharedPreferences sp = getSharedPreferences("d", MODE_PRIVATE);
    /**
     * A missing key returns the literal four-character string "null", never a Java null.
     */
    @JavascriptInterface public String get(String k) { return sp.getString(k, "null"); }
    /**
     * apply persists asynchronously; pickPhoto uses commit instead.
     */
    @JavascriptInterface public void put(String k, String v) { sp.edit().putString(k, v).apply(); }
    // مشاركة ملف: ينسخه إلى cache ويفتح شاشة مشاركة (واتساب/ملفات...)
    @JavascriptInterface public void share(final String name, final String mime, final String b64) {
      runOnUiThread(new Runnable() { public void run() {
        try {
          // Characters outside letters, digits, dot, underscore and hyphen become "_", e.g. "my
          // file.pdf" becomes "my_file.pdf"; a name without a dot gets ".bin".
          String fn = name.replaceAll("[^A-Za-z0-9._-]", "_");
          if (!fn.contains(".")) fn += ".bin";
          File dir = new File(getCacheDir(), "share"); dir.mkdirs();
          File f = new File(dir, fn);
          OutputStream os = new FileOutputStream(f);
          os.write(Base64.decode(b64, Base64.DEFAULT)); os.close();
          // The content URI names the file just written under cache/share, and the read-grant flag
          // lets the chosen app open it.
          Uri u = Uri.parse("content://com.mivetix.daftersa.share/" + fn);
          Intent it = new Intent(Intent.ACTION_SEND);
          it.setType(mime);
          it.putExtra(Intent.EXTRA_STREAM, u);
          it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(it, "ابعت"));
        } catch (Exception e) { /* لا ينهار */ }
      }});
    }
    // اختيار ملف نسخة احتياطية
    @JavascriptInterface public void pick() {
      runOnUiThread(new Runnable() { public void run() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("*/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(it, PICK_RESTORE);
      }});
    }
    // التقاط/اختيار صورة فاتورة (كاميرا أو معرض)
    @JavascriptInterface public void pickPhoto(final String tag, final String src) {
      runOnUiThread(new Runnable() { public void run() {
        try {
          sp.edit().putString("pend", tag).commit();   // commit فوري: يصل قبل نداء علم الإرجاع
          if ("cam".equals(src)) {
            File dir = new File(getCacheDir(), "share"); dir.mkdirs();
            // Deleting the old capture makes onActivityResult's exists and length check reflect
            // only this capture.
            File f = new File(dir, "cam.jpg"); f.delete();
            Uri u = Uri.parse("content://com.mivetix.daftersa.share/cam.jpg");
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, u);
            // العلم لازم مع setClipData (يعطي صلاحية الكتابة) وإلا رفض الجهاز حفظ الصورة بصمت
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            it.setClipData(ClipData.newRawUri("", u));
            startActivityForResult(it, PICK_CAMERA);
          } else {
            Intent it = new Intent(Intent.ACTION_GET_CONTENT);
            it.setType("image/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
            // Allows multi-select, which onActivityResult reads from ClipData.
            it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(it, "اختار صورة"), PICK_GALLERY);
          }
        } catch (Exception e) {}
      }});
    }
    // قراءة صورة وإرجاعها base64 (للعرض الفوري في المعاينة)
    @JavascriptInterface public String readPhoto(String id, int thumb) {
      try {
        // thumb==1 selects the _t thumbnail and any other value selects the full image. A bad id
        // or missing file returns "". NO_WRAP keeps the base64 on one line.
        if (!id.matches("[A-Za-z0-9_]+")) return "";
        File f = new File(new File(getFilesDir(), "inv"), id + (thumb==1?"_t":"") + ".jpg");
        if (!f.exists()) return "";
        FileInputStream is = new FileInputStream(f); ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); is.close();
        return android.util.Base64.encodeToString(bo.toByteArray(), android.util.Base64.NO_WRAP);
      } catch (Exception e) { return ""; }
    }
    @JavascriptInterface public void delPhoto(String id) {
      try {
        if (!id.matches("[A-Za-z0-9_]+")) return;
        // Removes the image and its thumbnail; files that are already missing are ignored.
        File dir = new File(getFilesDir(), "inv"); new File(dir, id + ".jpg").delete(); new File(dir, id + "_t.jpg").delete();
      } catch (Exception e) {}
    }
    // معرّف جهاز ثابت (SHA-256 لـ android_id)
    @JavascriptInterface public String devId() {
      try {
        String aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        // The fixed prefix plus the device's ANDROID_ID makes repeated calls on one device return
        // the same value.
        byte[] d = md.digest(("dafter|" + aid).getBytes("UTF-8"));
        final String ab = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        // Each of the first 12 digest bytes picks one of the 32 characters by modulo, with dashes
        // after the 4th and 8th, giving a 14-character XXXX-XXXX-XXXX string.
        for (int i=0;i<12;i++){ sb.append(ab.charAt((d[i]&0xff)%32)); if(i==3||i==7)sb.append('-'); }
        return sb.toString();
      } catch (Exception e) { return ""; }
    }
  }
}
