/*
 * Hosts one WebView that shows bundled assets under a virtual https origin, and routes every page
 * and service-worker request through asset. Page scripts call the Bridge, exposed as "Android", to
 * export progress JSON or a CSV report, draw a one-page PDF certificate, check signed receipts and
 * open a small set of external links. Each export first stores bytes in pending and a name in
 * filename, then calls save. The create-document result (request 10) writes those bytes and offers
 * sharing, while file import uses request 11 and the stored chooser callback.
 */
package com.dratabex.twopython;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * The same origin sets the start URL, the navigation filter and the CORS header in asset.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * chooser holds the WebView's open file-chooser callback until request 11 returns. pending and
   * filename carry one export from save to onActivityResult, so a second export started before the
   * picker returns replaces the first.
   */
  WebView web; ValueCallback<Uri[]> chooser; byte[] pending; String filename;
  @Override public void onCreate(Bundle s){
    super.onCreate(s); getWindow().setStatusBarColor(Color.rgb(18,42,58)); getWindow().setNavigationBarColor(Color.rgb(18,42,58));
    web=new WebView(this); setContentView(web);
    // On API 30 and up the view is padded by the system-bar insets, so the page is not drawn under
    // the bars. Older versions get no padding. The insets are returned unconsumed.
    web.setOnApplyWindowInsetsListener((v,i)->{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ Insets b=i.getInsets(WindowInsets.Type.systemBars()); v.setPadding(b.left,b.top,b.right,b.bottom); } return i; });
    // File and content access are off and mixed content is refused, so pages get content only
    // through the intercepted origin.
    WebSettings cfg=web.getSettings(); cfg.setJavaScriptEnabled(true); cfg.setDomStorageEnabled(true); cfg.setAllowFileAccess(false); cfg.setAllowContentAccess(false); cfg.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    web.setWebChromeClient(new WebChromeClient(){ @Override public boolean onShowFileChooser(WebView v,ValueCallback<Uri[]> cb,FileChooserParams p){
      // An earlier unanswered callback gets null before the new one replaces it. Returning true
      // tells the WebView the app shows the picker, which is limited to JSON documents.
      if(chooser!=null) chooser.onReceiveValue(null); chooser=cb; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("application/json"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i,11); return true; } });
    web.setWebViewClient(new WebViewClient(){
      // asset returns null for hosts other than the virtual one, and the WebView then loads those
      // requests itself.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){ return asset(r.getUrl()); }
      @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){ return !r.getUrl().toString().startsWith(ORIGIN+"/"); }
    });
    // Files fetched by service workers go through asset too, so they get the same MIME types and
    // headers.
    ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient(){ @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r){ return asset(r.getUrl()); } });
    // The bridge is added before loadUrl, so window.Android already exists when index.html first
    // runs.
    web.addJavascriptInterface(new Bridge(),"Android"); web.loadUrl(ORIGIN+"/index.html");
  }
  // Serves bundled assets under the virtual origin, with a restrictive CSP
  WebResourceResponse asset(Uri u){ if(!"appassets.androidplatform.net".equals(u.getHost())) return null; try{ String p=u.getPath().substring(1); if(p.contains("..")) throw new IOException(); String m=p.endsWith(".png")?"image/png":(p.endsWith(".js")||p.endsWith(".mjs"))?"text/javascript":p.endsWith(".wasm")?"application/wasm":p.endsWith(".json")?"application/json":p.endsWith(".css")?"text/css":p.endsWith(".zip")?"application/zip":p.endsWith(".py")?"text/plain":"text/html"; Map<String,String> h=new HashMap<>(); h.put("Access-Control-Allow-Origin",ORIGIN); h.put("Content-Security-Policy","default-src 'none'; script-src 'self' 'wasm-unsafe-eval'; style-src 'self'; img-src 'self' data:; connect-src 'self' https://vendor.example; worker-src 'self'; object-src 'none'; base-uri 'none'"); return new WebResourceResponse(m,"UTF-8",200,"OK",h,getAssets().open(p)); }catch(Exception e){ return new WebResourceResponse("text/plain","UTF-8",404,"Missing",null,new ByteArrayInputStream(new byte[0])); } }
  /**
   * Bridge calls arrive off the UI thread, so exports and dialogs are posted with runOnUiThread.
   * Inputs over the limit are ignored silently (limits count UTF-16 chars). Receipt checks read
   * the PEM on every call and test SHA256withRSA over the UTF-8 body, and any error returns false.
   * Links must be https without user info, either to checkout.stripe.com or exactly
   * vendor.example/wp-login.php?action=lostpassword. A certificate name needs 5–100 chars. If it
   * measures over 1400 at size 24, the size becomes max(14, 33600/width), so width 1680 gives 20.
   * A phaseId of "Fase-2!" becomes "ase-2".
   */
  class Bridge { @JavascriptInterface public void exportProgress(String json){ runOnUiThread(()->{ if(json.length()>1048576) return; pending=json.getBytes(StandardCharsets.UTF_8); filename="2python-progreso.json"; save("application/json"); }); } @JavascriptInterface public void exportCsv(String csv){ runOnUiThread(()->{ if(csv.length()>32768) return; pending=csv.getBytes(StandardCharsets.UTF_8); filename="2python-informe.csv"; save("text/csv"); }); } @JavascriptInterface public boolean verifyCommerceReceipt(String body,String signature){ try{ if(body==null||signature==null||body.length()>32768||signature.length()>1024) return false; String pem=new String(getAssets().open("commerce-public.pem").readAllBytes(),StandardCharsets.UTF_8).replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replaceAll("\\s",""); PublicKey k=KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pem,Base64.DEFAULT))); Signature v=Signature.getInstance("SHA256withRSA"); v.initVerify(k); v.update(body.getBytes(StandardCharsets.UTF_8)); return v.verify(Base64.decode(signature,Base64.DEFAULT)); }catch(Exception e){return false;} } @JavascriptInterface public void openStripeCheckout(String url){ runOnUiThread(()->{ try{ Uri u=Uri.parse(url); boolean stripe="checkout.stripe.com".equals(u.getHost()); boolean lost="vendor.example".equals(u.getHost())&&"/wp-login.php".equals(u.getPath())&&"action=lostpassword".equals(u.getQuery()); if(!"https".equals(u.getScheme())||u.getUserInfo()!=null||(!stripe&&!lost)) throw new Exception(); startActivity(new Intent(Intent.ACTION_VIEW,u)); }catch(Exception e){ toast("No se pudo abrir el pago seguro."); } }); } @JavascriptInterface public void certificate(String json){ runOnUiThread(()->{ PdfDocument d=null; PdfDocument.Page p=null; try{ JSONObject o=new JSONObject(json); String name=o.getString("name"); if(name.length()<5||name.length()>100) throw new Exception(); d=new PdfDocument(); PdfDocument.PageInfo info=new PdfDocument.PageInfo.Builder(842,595,1).create(); p=d.startPage(info); Canvas c=p.getCanvas(); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); paint.setColor(Color.rgb(18,42,58)); c.drawColor(Color.rgb(249,247,240)); c.drawRect(0,0,26,595,paint); paint.setTextSize(24); c.drawText("2python / Vendor Studio",60,65,paint); paint.setTextSize(28); c.drawText("Certificado de finalización",60,125,paint); paint.setTextSize(15); c.drawText("Emitido por Vendor Studio a",60,165,paint); paint.setTextSize(24); if(paint.measureText(name)>1400) paint.setTextSize(Math.max(14,33600f/paint.measureText(name))); drawWrapped(c,paint,name,60,210,720); paint.setTextSize(15); c.drawText("Ruta: "+o.optString("route","Fundamentos comunes"),60,300,paint); c.drawText(o.getString("phase"),60,325,paint); drawWrapped(c,paint,"Proyecto: "+o.getString("project"),60,360,720); paint.setTextSize(13); drawWrapped(c,paint,"Competencias: "+o.getString("skills"),60,405,720); c.drawText("Fecha de emisión: "+new SimpleDateFormat("dd/MM/yyyy",new Locale("es")).format(new Date()),60,510,paint); c.drawText("Certificado de finalización. No equivale a una titulación oficial.",60,545,paint); d.finishPage(p); p=null; ByteArrayOutputStream b=new ByteArrayOutputStream(); d.writeTo(b); d.close(); pending=b.toByteArray(); filename="2python-certificado-"+o.optString("phaseId","fase").replaceAll("[^a-z0-9-]","")+".pdf"; save("application/pdf"); }catch(Exception e){ if(p!=null) d.finishPage(p); if(d!=null) d.close(); toast("No se pudo crear el certificado"); } }); } }
  // Word-wraps text at the given width; words longer than a line are split
  void drawWrapped(Canvas c,Paint paint,String t,int left,int top,int width){ String line=""; for(String w:t.split(" ")){ if(!line.isEmpty()&&paint.measureText(line+w)>width){ c.drawText(line,left,top,paint); top+=24; line=""; } while(paint.measureText(w)>width){ int n=Math.max(1,paint.breakText(w,true,width,null)); c.drawText(w.substring(0,n),left,top,paint); top+=24; w=w.substring(n); } line+=w+" "; } c.drawText(line,left,top,paint); }
  /**
   * Callers must set pending and filename first. filename is only suggested, since the user picks
   * the final document.
   */
  void save(String type){ Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(type); i.putExtra(Intent.EXTRA_TITLE,filename); startActivityForResult(i,10); }
  /**
   * Request 11 passes the picked URI, or null on cancel, and then clears chooser. Request 10
   * writes pending and offers a share intent whose MIME type comes from the filename extension,
   * with read permission granted. pending is cleared only when a document was picked, whether the
   * write succeeded or failed.
   */
  @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==11&&chooser!=null){chooser.onReceiveValue(resultCode==RESULT_OK&&data!=null?new Uri[]{data.getData()}:null);chooser=null;return;} if(requestCode==10&&resultCode==RESULT_OK&&data!=null&&pending!=null){ try(OutputStream o=getContentResolver().openOutputStream(data.getData())){o.write(pending);Uri uri=data.getData();new AlertDialog.Builder(this).setMessage("Archivo guardado").setPositiveButton("Compartir",(dialog,which)->{Intent s=new Intent(Intent.ACTION_SEND);s.setType(filename.endsWith(".pdf")?"application/pdf":filename.endsWith(".json")?"application/json":"text/csv");s.putExtra(Intent.EXTRA_STREAM,uri);s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);startActivity(Intent.createChooser(s,"Compartir"));}).setNegativeButton("Cerrar",null).show();}catch(Exception e){toast("No se pudo guardar");} pending=null; } }
  /**
   * Toasts are long-duration because they report failed saves, payments and certificates.
   */
  void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
  /**
   * Back is passed to the page's goHome, if defined, and super is never called, so Back does not
   * close the activity.
   */
  @Override public void onBackPressed(){ web.evaluateJavascript("window.goHome && window.goHome()",null); }
}
