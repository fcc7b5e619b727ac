/*
 * Drives MainActivity under Robolectric through its two JavaScript bridges, its WebViewClient,
 * back handling and activity results. Each test checks the scripts the activity evaluates in the
 * page and the files it leaves under filesDir/inv and the cache. start builds a fresh activity and
 * takes the Native bridge from the shadowed WebView. Tests then call bridge methods, answer the
 * activities started through ShadowActivity.receiveResult, and read the page side through
 * getLastEvaluatedJavascript. Results that arrive later are gathered by pageCalls, which steps the
 * main looper until the expected scripts appear.
 */
package com.mivetix.dafter10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  MainActivity a;
  ShadowWebView web;
  MainActivity.Bridge bridge;
  /**
   * Directory where the photo, restore and camera flows are expected to store images; it sits
   * under the activity's files dir.
   */
  File inv;

  /**
   * Runs before every test, so each test gets a newly set-up activity whose WebView already has
   * its bridges registered when the shadow is queried.
   */
  @Before public void start() {
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = shadowOf(a.w);
    bridge = (MainActivity.Bridge) web.getJavascriptInterface("Native");
    inv = new File(a.getFilesDir(), "inv");
  }

  @Test public void startLoadsThePageWithBothBridges() throws Exception {
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(web.getJavascriptInterface("DafterNative") instanceof MainActivity.DafterNative);
    // The \A delimiter matches only at the start of input, so next() returns the whole asset as
    // one token.
    String page = new Scanner(a.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
    // Each entry point that the activity evaluates in the page must be defined in index.html.
    for (String f : new String[] {"function restoreText(", "function invAdded(", "function backKey(", "window.__ztNativeResult ="})
      assertTrue(f, page.contains(f));
  }

  @Test public void storageKeepsValuesAcrossActivities() {
    bridge.put("inv", "[\"a\"]");
    assertEquals("[\"a\"]", bridge.get("inv"));
    // A second activity reads the same key, so the value is kept beyond the first activity's
    // memory.
    MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("[\"a\"]", ((MainActivity.Bridge) shadowOf(b.w).getJavascriptInterface("Native")).get("inv"));
    // A missing key comes back as the string "null", not as Java null.
    assertEquals("null", bridge.get("missing"));
  }

  @Test public void httpLinksOpenInAnotherAppOtherSchemesStay() {
    WebViewClient c = web.getWebViewClient();
    // True means the WebView does not load the https link itself; an ACTION_VIEW intent is started
    // in its place.
    assertTrue(c.shouldOverrideUrlLoading(a.w, request("https://wa.me/123")));
    Intent it = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, it.getAction());
    assertEquals("https://wa.me/123", it.getDataString());
    // A tel: URL returns false, so the WebView handles it and no activity is started.
    assertFalse(c.shouldOverrideUrlLoading(a.w, request("tel:123")));
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void backKeyAsksThePage() {
    a.onBackPressed();
    assertEquals("(window.backKey?backKey():0)", web.getLastEvaluatedJavascript());
    // A bare 1 leaves the activity open, while the JSON string "1" finishes it, so only the quoted
    // result counts.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(a.isFinishing());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertTrue(a.isFinishing());
  }

  @Test public void deviceIdIsStable() {
    String id = bridge.devId();
    assertTrue(id, id.matches("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"));
    assertEquals(id, bridge.devId());
  }

  @Test public void photosAreReadAndDeleted() throws Exception {
    inv.mkdirs();
    Files.write(new File(inv, "p1.jpg").toPath(), new byte[] {1, 2});
    Files.write(new File(inv, "p1_t.jpg").toPath(), new byte[] {3});
    // Flag 0 reads p1.jpg and flag 1 reads the thumbnail p1_t.jpg, each returned as Base64.
    assertEquals("AQI=", bridge.readPhoto("p1", 0));
    assertEquals("Aw==", bridge.readPhoto("p1", 1));
    // A name containing a path, and a photo that does not exist, both yield an empty string
    // instead of failing.
    assertEquals("", bridge.readPhoto("../inv/p1", 0));
    assertEquals("", bridge.readPhoto("p2", 0));
    // Removes both the full image and its _t thumbnail, leaving inv empty.
    bridge.delPhoto("p1");
    assertEquals(0, inv.list().length);
  }

  @Test public void restoreWritesPhotosAndHandsTheRestToThePage() throws Exception {
    bridge.pick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals(MainActivity.PICK_RESTORE, pick.requestCode);
    File f = new File(a.getCacheDir(), "backup.json");
    String photo = Base64.encodeToString(jpeg(400, 300), Base64.NO_WRAP);
    // The backup holds an inv array plus a photos map of Base64 JPEGs keyed by id.
    Files.write(f.toPath(), ("{\"inv\":[\"p1\"],\"photos\":{\"p1\":\"" + photo + "\"}}").getBytes("UTF-8"));
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    // The photos key is removed, and the remaining JSON is passed to restoreText quoted as a JS
    // string literal.
    assertEquals("restoreText(" + JSONObject.quote("{\"inv\":[\"p1\"]}") + ")", web.getLastEvaluatedJavascript());
    assertEquals(400, BitmapFactory.decodeFile(new File(inv, "p1.jpg").getPath()).getWidth());
    // The 400-pixel photo keeps its width, while its thumbnail comes out 320 wide.
    assertEquals(320, BitmapFactory.decodeFile(new File(inv, "p1_t.jpg").getPath()).getWidth());

    bridge.pick();
    pick = shadowOf(a).getNextStartedActivityForResult();
    // A URI to a file that does not exist gives restoreText('') rather than an error.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(f + ".gone"))));
    assertEquals("restoreText('')", web.getLastEvaluatedJavascript());
  }

  @Test public void zatcaRelayReachesOnlyThePermittedHost() throws Exception {
    // Port 0 lets the system pick a free loopback port, which is then joined to the permitted host
    // name in base.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    String[] seen = new String[3];
    server.createContext("/", ex -> {
      // /bad answers 400 with "nope" and is not recorded, so seen holds only the /ok request.
      boolean bad = ex.getRequestURI().getPath().equals("/bad");
      if (!bad) {
        seen[0] = ex.getRequestMethod();
        seen[1] = ex.getRequestHeaders().getFirst("X-Test");
        seen[2] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
      }
      byte[] out = (bad ? "nope" : "fine").getBytes("UTF-8");
      ex.sendResponseHeaders(bad ? 400 : 200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    try {
      String base = "http://gw-fatoora.zatca.gov.sa:" + server.getAddress().getPort();
      MainActivity.DafterNative relay = (MainActivity.DafterNative) web.getJavascriptInterface("DafterNative");
      // No method is given, yet the server sees POST. The header is forwarded, and the non-ASCII
      // body arrives intact as UTF-8.
      relay.zatcaPost("a", "{\"url\":\"" + base + "/ok\",\"headers\":{\"X-Test\":\"h\"},\"body\":\"é\"}");
      // A 400 is still reported as a status and body with a null error.
      relay.zatcaPost("b", "{\"url\":\"" + base + "/bad\",\"method\":\"GET\"}");
      // Any other host is refused with status 0 and the text "host not allowed".
      relay.zatcaPost("c", "{\"url\":\"http://example.com/\"}");
      // The results come back later, so the main looper is pumped until three callbacks appear,
      // and their order must match a, b, c.
      List<String> calls = pageCalls("window.__ztNativeResult(", 3);
      assertEquals("window.__ztNativeResult(\"a\",{\"status\":200,\"body\":\"fine\",\"error\":null})", calls.get(0));
      assertEquals("window.__ztNativeResult(\"b\",{\"status\":400,\"body\":\"nope\",\"error\":null})", calls.get(1));
      assertEquals("window.__ztNativeResult(\"c\",{\"status\":0,\"body\":null,\"error\":\"host not allowed\"})", calls.get(2));
      assertArrayEquals(new String[] {"POST", "h", "é"}, seen);
    } finally {
      server.stop(0);
    }
  }

  @Test public void shareHandsTheFileThroughTheProvider() throws Exception {
    // Base64.DEFAULT ends the text with a line break, which the bridge accepts.
    bridge.share("my file", "application/pdf", Base64.encodeToString(new byte[] {37, 80, 68, 70}, Base64.DEFAULT));
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The space became an underscore, .bin was appended, and the URI uses the share provider's
    // authority.
    assertEquals("content://com.mivetix.daftersa.share/my_file.bin", u.toString());
    // Reading through the resolver goes to ShareProvider.openFile, which serves the file from
    // cacheDir/share.
    try (InputStream in = a.getContentResolver().openInputStream(u)) {
      assertArrayEquals(new byte[] {37, 80, 68, 70}, in.readAllBytes());
    }
  }

  @Test public void cameraPhotoIsScaledStoredAndAnnounced() throws Exception {
    bridge.pickPhoto("t0", "cam");
    ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
    Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    writeTo(out, jpeg(300, 200));
    // A cancelled capture adds nothing: the later count of two files in inv shows this 300x200
    // image was dropped.
    shadowOf(a).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);

    bridge.pickPhoto("t1", "cam");
    cam = shadowOf(a).getNextStartedActivityForResult();
    // The target id is stored under pend in the d preferences before the camera result arrives.
    assertEquals("t1", a.getSharedPreferences("d", Activity.MODE_PRIVATE).getString("pend", ""));
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
    assertEquals(MainActivity.PICK_CAMERA, cam.requestCode);
    out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("content://com.mivetix.daftersa.share/cam.jpg", out.toString());
    // The image is scaled to fit 1600 while keeping 4:3, since 2500*0.64 = 1600 and 1875*0.64 =
    // 1200.
    writeTo(out, jpeg(2500, 1875));
    shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);

    String call = pageCalls("invAdded(", 1).get(0);
    assertTrue(call, call.matches("invAdded\\(\"t1\",\"i\\d+\"\\)"));
    // The prefix invAdded("t1"," is 15 characters and the call ends in "), so this cuts out the
    // new id.
    String id = call.substring(15, call.length() - 2);
    // Only the full image and its thumbnail exist, with nothing left from the cancelled capture.
    assertEquals(2, inv.list().length);
    Bitmap full = BitmapFactory.decodeFile(new File(inv, id + ".jpg").getPath());
    assertEquals(1600, full.getWidth());
    assertEquals(1200, full.getHeight());
    assertEquals(320, BitmapFactory.decodeFile(new File(inv, id + "_t.jpg").getPath()).getWidth());
  }

  @Test public void galleryAddsEveryPickedImage() throws Exception {
    bridge.pickPhoto("t2", "gal");
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(MainActivity.PICK_GALLERY, pick.requestCode);
    Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
    assertEquals("image/*", get.getType());
    assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // Multiple picks come back in ClipData rather than setData.
    ClipData clip = ClipData.newRawUri("", picture("g1.jpg"));
    clip.addItem(new ClipData.Item(picture("g2.jpg")));
    Intent picked = new Intent();
    picked.setClipData(clip);
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
    // Each picked image yields its own invAdded for t2 plus a full image and a thumbnail, so four
    // files in all.
    for (String call : pageCalls("invAdded(", 2)) assertTrue(call, call.startsWith("invAdded(\"t2\","));
    assertEquals(4, inv.list().length);
  }

  /** Runs the main looper's tasks one at a time and keeps each new script evaluated with the prefix. */
  List<String> pageCalls(String prefix, int n) throws Exception {
    List<String> calls = new ArrayList<>();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // A 20-second limit ends the loop if fewer than n calls ever appear, and the assertion below
    // then fails.
    long end = System.currentTimeMillis() + 20000;
    // Starting from the script already evaluated keeps an earlier call from being counted again.
    String last = web.getLastEvaluatedJavascript();
    while (calls.size() < n && System.currentTimeMillis() < end) {
      // An idle looper may still get tasks posted later, so it sleeps briefly and checks again.
      if (main.isIdle()) { Thread.sleep(10); continue; }
      main.runOneTask();
      String js = web.getLastEvaluatedJavascript();
      // Only a changed script is counted, since a task may evaluate nothing new.
      if (js != null && !js.equals(last) && js.startsWith(prefix)) calls.add(js);
      last = js;
    }
    assertEquals(n, calls.size());
    return calls;
  }

  /**
   * Every method called on the proxy returns the parsed Uri, so it serves only code that reads
   * getUrl.
   */
  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  /**
   * Fills a bitmap with a solid colour and compresses it at quality 90, so tests can check decoded
   * sizes.
   */
  static byte[] jpeg(int w, int h) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(0xff336699);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    b.compress(Bitmap.CompressFormat.JPEG, 90, o);
    return o.toByteArray();
  }

  /**
   * Writes through the content resolver, so a camera output URI reaches ShareProvider opened for
   * writing.
   */
  void writeTo(Uri u, byte[] data) throws Exception {
    try (OutputStream o = a.getContentResolver().openOutputStream(u)) { o.write(data); }
  }

  /**
   * Saves a 200x100 JPEG in the cache and returns its file URI to act as a gallery pick.
   */
  Uri picture(String name) throws Exception {
    File f = new File(a.getCacheDir(), name);
    Files.write(f.toPath(), jpeg(200, 100));
    return Uri.fromFile(f);
  }
}
