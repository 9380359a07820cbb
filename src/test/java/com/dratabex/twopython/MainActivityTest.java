/*
 * Robolectric tests that build a fresh MainActivity before each test and drive its WebView setup,
 * asset interception, navigation filter, JavaScript bridge, file chooser and back handling. Most
 * tests call bridge methods the way page script would, then inspect the intents, dialogs and
 * toasts the activity produced. The pick helper answers the document picker that such a call
 * started, so the tests can check what the activity wrote to a temporary file. The service worker
 * client is read from ShadowServiceWorkerController, which keeps the client the app registers.
 */
package com.dratabex.twopython;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  MainActivity a; ShadowActivity sa; ShadowWebView sw; MainActivity.Bridge bridge;

  @Before public void start() {
    // setup() runs create, start and resume, so the WebView is configured and loaded before any
    // assertion.
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    sa = shadowOf(a); sw = shadowOf(a.web);
    // The tests call the object registered under the name "Android" directly, as the page's script
    // would.
    bridge = (MainActivity.Bridge) sw.getJavascriptInterface("Android");
  }

  /**
   * Every proxied method returns the parsed Uri, so only getUrl may be called; a method with
   * another return type would fail the cast.
   */
  static WebResourceRequest req(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> Uri.parse(url));
  }

  /** Answers the next picker that the app started with the picked document, or with a cancel when picked is null. */
  IntentForResult pick(Uri picked) {
    // Starting an activity for result also records it as a plain started activity; the next line
    // discards that record so later getNextStartedActivity calls see only newer launches.
    IntentForResult asked = sa.getNextStartedActivityForResult();
    sa.getNextStartedActivity();
    // A cancel returns RESULT_CANCELED with no data intent; a pick returns RESULT_OK with the
    // document as data.
    sa.receiveResult(asked.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
    return asked;
  }

  @Test public void startLoadsThePageWithTheBridge() {
    assertEquals(MainActivity.ORIGIN + "/index.html", sw.getLastLoadedUrl());
    assertNotNull(bridge);
    assertTrue(a.web.getSettings().getJavaScriptEnabled());
    assertTrue(a.web.getSettings().getDomStorageEnabled());
    assertFalse(a.web.getSettings().getAllowFileAccess());
    assertFalse(a.web.getSettings().getAllowContentAccess());
    assertEquals(Color.rgb(18, 42, 58), a.getWindow().getStatusBarColor());
    // Insets of 1, 2, 3 and 4 must come back as left, top, right and bottom padding, so the
    // activity applies the system bar insets as WebView padding.
    a.web.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {a.web.getPaddingLeft(), a.web.getPaddingTop(), a.web.getPaddingRight(), a.web.getPaddingBottom()});
  }

  @Test public void assetsAreServedUnderTheOrigin() throws IOException {
    WebResourceResponse page = sw.getWebViewClient().shouldInterceptRequest(a.web, req(MainActivity.ORIGIN + "/index.html"));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals(MainActivity.ORIGIN, page.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none'"));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("app.js"));
    assertEquals("text/javascript", a.asset(Uri.parse(MainActivity.ORIGIN + "/app.js")).getMimeType());
    assertEquals(404, a.asset(Uri.parse(MainActivity.ORIGIN + "/missing.html")).getStatusCode());
    // The path would resolve to index.html, yet any path containing ".." is answered with 404.
    assertEquals(404, a.asset(Uri.parse(MainActivity.ORIGIN + "/x/../index.html")).getStatusCode());
    // A null response from shouldInterceptRequest lets the WebView fetch the URL itself, so other
    // hosts are not served from assets.
    assertNull(a.asset(Uri.parse("https://vendor.example/index.html")));
    // Service worker fetches go through the same asset lookup, via the client the activity handed
    // to the controller.
    assertEquals("text/javascript", ShadowServiceWorkerController.client.shouldInterceptRequest(req(MainActivity.ORIGIN + "/app.js")).getMimeType());
  }

  @Test public void navigationStaysInsideTheOrigin() {
    // False keeps the load in the WebView; a fragment on an in-origin page is allowed.
    assertFalse(sw.getWebViewClient().shouldOverrideUrlLoading(a.web, req(MainActivity.ORIGIN + "/index.html#fase")));
    assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(a.web, req("https://vendor.example/")));
    // This host begins with the origin's text but is a different host, so the origin check must
    // not be a plain string prefix match.
    assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(a.web, req(MainActivity.ORIGIN + ".vendor.example/")));
  }

  @Test public void exportProgressSavesAndShares() throws IOException {
    bridge.exportProgress("{\"nombre\":\"Ana\"}");
    File file = tmp.newFile();
    IntentForResult picker = pick(Uri.fromFile(file));
    Intent asked = picker.intent;
    // Request code 10 identifies a progress save; the file chooser uses 11.
    assertEquals(10, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
    assertEquals("application/json", asked.getType());
    assertEquals("2python-progreso.json", asked.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("{\"nombre\":\"Ana\"}", Files.readString(file.toPath()));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Archivo guardado", shadowOf(dialog).getMessage());
    // The positive button launches a chooser wrapping an ACTION_SEND; idling the looper lets the
    // posted click run first.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/json", send.getType());
    assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // 1048577 is one byte over 1 MiB; such a payload is refused before any picker starts.
    bridge.exportProgress("x".repeat(1048577));
    assertNull(sa.getNextStartedActivity());
  }

  @Test public void exportCsvAsksForACsvDocument() {
    bridge.exportCsv("campo,valor\nnombre,\"Ana\"");
    Intent asked = sa.getNextStartedActivity();
    assertEquals("text/csv", asked.getType());
    assertEquals("2python-informe.csv", asked.getStringExtra(Intent.EXTRA_TITLE));
    // 32769 is one byte over 32 KiB, the CSV limit, so no picker starts.
    bridge.exportCsv("x".repeat(32769));
    assertNull(sa.getNextStartedActivity());
  }

  @Test public void cancelledOrFailedSavesWriteNothing() {
    bridge.exportCsv("campo,valor");
    // A cancelled save must show no confirmation dialog.
    pick(null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    Uri broken = Uri.parse("content://docs/roto.csv");
    // This stream throws on the first write, making the save fail after a document was picked.
    shadowOf(a.getContentResolver()).registerOutputStream(broken, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("lleno"); }
    });
    bridge.exportCsv("campo,valor");
    pick(broken);
    assertEquals("No se pudo guardar", ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test public void receiptsAreRefused() {
    // Every receipt is refused, whether the data is valid, null, or the signature is 1025
    // characters long.
    assertFalse(bridge.verifyCommerceReceipt("{\"pedido\":1}", "c2lnbmF0dXJl"));
    assertFalse(bridge.verifyCommerceReceipt(null, "c2lnbmF0dXJl"));
    assertFalse(bridge.verifyCommerceReceipt("{}", "x".repeat(1025)));
  }

  @Test public void onlyCheckoutAndLostPasswordLinksOpen() {
    // Only HTTPS checkout.stripe.com pages and the vendor's lost-password page are opened, each as
    // an ACTION_VIEW of the same URI.
    for (String ok : new String[] {"https://checkout.stripe.com/c/pay/1", "https://vendor.example/wp-login.php?action=lostpassword"}) {
      bridge.openStripeCheckout(ok);
      Intent view = sa.getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(Uri.parse(ok), view.getData());
    }
    // These are rejected for, in turn: plain http, another host, a user-info part, a different
    // action, and a different path.
    for (String bad : new String[] {"http://checkout.stripe.com/c/pay/1", "https://stripe.example/", "https://u@checkout.stripe.com/c",
        "https://vendor.example/wp-login.php?action=login", "https://vendor.example/wp-admin/?action=lostpassword"}) {
      // Clearing toasts makes each assertion see the toast from this attempt only.
      ShadowToast.reset();
      bridge.openStripeCheckout(bad);
      assertNull(bad, sa.getNextStartedActivity());
      assertEquals(bad, "No se pudo abrir el pago seguro.", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test public void fileChooserHandsBackThePickedDocument() throws IOException {
    List<Object> answers = new ArrayList<>();
    // Records the picked Uri, or "nada" when the page is answered with null.
    ValueCallback<Uri[]> page = v -> answers.add(v == null ? "nada" : v[0]);
    Uri file = Uri.fromFile(tmp.newFile("progreso.json"));
    assertTrue(sw.getWebChromeClient().onShowFileChooser(a.web, page, null));
    IntentForResult picker = pick(file);
    assertEquals(11, picker.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    assertEquals("application/json", picker.intent.getType());
    // Opening a second chooser while this one is pending answers the pending callback with null,
    // so each callback gets exactly one answer.
    sw.getWebChromeClient().onShowFileChooser(a.web, page, null);
    sw.getWebChromeClient().onShowFileChooser(a.web, page, null);
    pick(null);
    assertEquals(List.of(file, "nada", "nada"), answers);
  }

  @Test public void backGoesHomeInThePage() {
    a.onBackPressed();
    // Back is handed to the page's goHome function and does not finish the activity.
    assertEquals("window.goHome && window.goHome()", sw.getLastEvaluatedJavascript());
    assertFalse(a.isFinishing());
  }

  @Test public void certificateIsSavedAsAReadablePdf() throws IOException {
    bridge.certificate("{\"name\":\"Ana María López\",\"phase\":\"Fase 2: Funciones\",\"project\":\"Calculadora de notas\",\"skills\":\"bucles, listas y funciones\",\"phaseId\":\"Fase-2!\"}");
    File file = tmp.newFile();
    Intent asked = pick(Uri.fromFile(file)).intent;
    assertEquals("application/pdf", asked.getType());
    // Only the suffix is checked: the "!" in phaseId "Fase-2!" is dropped from the file name.
    assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE).endsWith("ase-2.pdf"));
    // PDFBox reads the text back from the file, so the certificate must contain every field as
    // real text.
    try (PDDocument pdf = Loader.loadPDF(file)) {
      String text = new PDFTextStripper().getText(pdf);
      for (String part : new String[] {"Ana María López", "Fase 2: Funciones", "Calculadora de notas", "bucles, listas y funciones"}) assertTrue(part, text.contains(part));
    }
    // Without phaseId no certificate is made: a toast appears and no picker starts.
    bridge.certificate("{\"name\":\"Ana\",\"phase\":\"Fase 2\",\"project\":\"P\",\"skills\":\"S\"}");
    assertEquals("No se pudo crear el certificado", ShadowToast.getTextOfLatestToast());
    assertNull(sa.getNextStartedActivity());
  }
}
