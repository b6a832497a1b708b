/*
 * Hosts an offline web page from the app assets in a full-screen WebView and gives its script a
 * native bridge for files, printing and sharing. The page calls window.Native to save text files
 * and PDFs into an app backups folder, to list, read and delete JSON backups there, and to mirror
 * saved files into the public Downloads collection on Android 10 and later. File inputs in the
 * page open a system picker whose result returns through onActivityResult to the one pending
 * fileCb. Back presses go first to the page's handleBack function, and the activity closes only if
 * the page does not report them handled.
 */
package com.belnovo.warehouse;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private WebView web;

  @Override
  protected void onCreate(Bundle s) {
    super.onCreate(s);
    web = new WebView(this);
    WebSettings st = web.getSettings();
    st.setJavaScriptEnabled(true);
    // DOM storage is enabled so the page's localStorage data survives between launches.
    st.setDomStorageEnabled(true);
    st.setDatabaseEnabled(true);
    st.setAllowFileAccess(true);
    st.setAllowContentAccess(true);
    st.setTextZoom(100);
    st.setSupportZoom(false);
    st.setBuiltInZoomControls(false);
    web.setBackgroundColor(0xFFF2F5F6);
    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient() {
      // file chooser لصور الأصناف وملفات النسخ
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one chooser can be pending, so an older callback is answered with null first;
        // otherwise the WebView would keep waiting on it.
        if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        fileCb = cb;
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        // أنواع الصور تفتح اختيار صورة، غير كده ملفات النسخة (JSON)
        String[] acc = p.getAcceptTypes();
        // An empty accept list or an image type opens the image picker; any other type, such as a
        // backup input, allows any file filtered to JSON, text or binary MIME types.
        boolean isImage = (acc.length == 0 || acc[0] == null || acc[0].startsWith("image/"));
        it.setType(isImage ? "image/*" : "*/*");
        if (!isImage) it.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json","text/*","application/octet-stream"});
        try {
          // Request code 7 is the value onActivityResult matches to route the pick back to fileCb.
          startActivityForResult(Intent.createChooser(it, isImage ? "اختار صورة الصنف" : "اختار ملف النسخة"), 7);
          return true;
        } catch (Exception e) { fileCb.onReceiveValue(null); fileCb = null; return false; }
      }
    });
    // Exposes Bridge to the page script as window.Native.
    web.addJavascriptInterface(new Bridge(), "Native");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  /**
   * Pending file-chooser callback, set in onShowFileChooser and cleared after it gets exactly one
   * answer.
   */
  private ValueCallback<Uri[]> fileCb;
  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    if (req == 7) {
      // A cancelled pick or missing data yields null, which the WebView treats as no file chosen.
      Uri u = (res == RESULT_OK && data != null) ? data.getData() : null;
      if (fileCb != null) { fileCb.onReceiveValue(u == null ? null : new Uri[]{u}); fileCb = null; }
      return;
    }
    super.onActivityResult(req, res, data);
  }

  @Override
  public void onBackPressed() {
    // evaluateJavascript returns the result JSON-encoded, for example with quotes around it, so
    // the callback below checks with indexOf instead of equals; a page without handleBack returns
    // 'exit'.
    web.evaluateJavascript("(function(){return (typeof window.handleBack==='function')?window.handleBack():'exit';})()",
      new ValueCallback<String>() { public void onReceiveValue(String v) {
        if (v == null || v.indexOf("handled") < 0) { finish(); }
      }});
  }

  /**
   * App-specific external folder shared by every bridge method, created on first use.
   */
  private File dir() {
    File d = new File(getExternalFilesDir(null), "backups");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  // ملف داخل مجلد النسخ فقط
  private File fileIn(String name) throws IOException {
    // Both paths are made canonical before comparing, so a name such as "../x" resolves outside
    // base and is rejected with IOException.
    File base = dir().getCanonicalFile();
    File f = new File(base, name).getCanonicalFile();
    if (!f.getPath().startsWith(base.getPath() + File.separator)) throw new IOException("اسم ملف غير صالح");
    return f;
  }

  // حفظ نسخة في مجلد التنزيلات العام (متاح للمستخدم) — Android 10+
  private boolean copyToDownloads(String name, byte[] data) {
    // Before Android 10 there is no Downloads collection to insert into, so callers fall back to
    // reporting the internal folder.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    Uri u = null;
    try {
      String mime = "application/octet-stream";
      // MIME type comes from the suffix, e.g. "stock.csv" gets text/csv and unknown suffixes stay
      // octet-stream.
      if (name.endsWith(".json")) mime = "application/json";
      else if (name.endsWith(".csv")) mime = "text/csv";
      else if (name.endsWith(".txt")) mime = "text/plain";
      else if (name.endsWith(".pdf")) mime = "application/pdf";
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      // IS_PENDING 1 keeps the entry hidden from other apps while it is written; setting it back
      // to 0 below publishes it.
      cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
      u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
      if (u == null) return false;
      OutputStream os = getContentResolver().openOutputStream(u);
      try { os.write(data); } finally { os.close(); }
      cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
      getContentResolver().update(u, cv, null, null);
      return true;
    } catch (Exception e) {
      // A failed copy leaves no hidden pending entry behind.
      try { if (u != null) getContentResolver().delete(u, null, null); } catch (Exception x) {}
      return false;
    }
  }

  public class Bridge {
    // حفظ ملف داخلي + نسخة في التنزيلات العامة
    @JavascriptInterface
    public String saveFile(String name, String content) {
      try {
        byte[] data = content.getBytes("UTF-8");
        File f = fileIn(name);
        FileOutputStream os = new FileOutputStream(f);
        try { os.write(data); } catch (IOException e) { f.delete(); throw e; } finally { os.close(); }
        boolean pub = copyToDownloads(name, data);
        return (pub ? "التنزيلات/" : "الملفات/") + name;
      } catch (Exception e) { return "خطأ: " + e.getMessage(); }
    }

    @JavascriptInterface
    public String listBackups() {
      JSONArray arr = new JSONArray();
      try {
        File[] fs = dir().listFiles();
        if (fs != null) {
          // Sorts newest first by last-modified time, comparing b to a.
          Arrays.sort(fs, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
          });
          SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
          for (File f : fs) {
            // Only .json files count as backups; PDFs saved in the same folder are skipped.
            if (!f.getName().endsWith(".json")) continue;
            JSONObject o = new JSONObject();
            o.put("name", f.getName());
            o.put("date", df.format(new Date(f.lastModified())));
            arr.put(o);
          }
        }
      } catch (Exception e) {}
      return arr.toString();
    }

    @JavascriptInterface
    public String readBackup(String name) {
      try {
        // Reads only inside the backups folder; any failure, including a rejected name, returns an
        // empty string.
        File f = fileIn(name);
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        StringBuilder sb = new StringBuilder(); String ln;
        try { while ((ln = br.readLine()) != null) sb.append(ln); } finally { br.close(); }
        return sb.toString();
      } catch (Exception e) { return ""; }
    }

    // طباعة الصفحة (معاينة + حفظ PDF من نظام أندرويد)
    @JavascriptInterface
    public void printPage() {
      // JavascriptInterface calls arrive off the UI thread, so WebView and printing work is posted
      // to it.
      runOnUiThread(new Runnable() { public void run() {
        try {
          PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
          String jobName = "مخزني " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
          pm.print(jobName, web.createPrintDocumentAdapter(jobName), null);
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "الطباعة مش متاحة على الجهاز ده", Toast.LENGTH_SHORT).show();
        }
      }});
    }

    // حفظ PDF حقيقي مقسّم صفحات (A4) ويظهر في مدير الملفات/التنزيلات
    @JavascriptInterface
    public void savePdf(String name) {
      runOnUiThread(new Runnable() { public void run() {
        PdfDocument doc = null;
        try {
          Picture pic = web.capturePicture();
          int w = pic.getWidth(), h = pic.getHeight();
          if (w <= 0 || h <= 0) { Toast.makeText(MainActivity.this, "مش قادر أحفظ PDF", Toast.LENGTH_SHORT).show(); return; }
          // Page height keeps the A4 portrait ratio at the page width.
          int pageH = (int)(w * 297.0 / 210.0); // نسبة A4 عمودي
          int pages = (int)Math.ceil(h / (double)pageH);
          doc = new PdfDocument();
          for (int p = 0; p < pages; p++) {
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(w, pageH, p+1).create();
            PdfDocument.Page page = doc.startPage(info);
            Canvas c = page.getCanvas();
            // Shifting the canvas up by p*pageH makes page p show rows p*pageH to (p+1)*pageH of
            // the captured picture.
            c.translate(0, -p*pageH);
            pic.draw(c);
            doc.finishPage(page);
          }
          String fname = name + ".pdf";
          File f = fileIn(fname);
          FileOutputStream os = new FileOutputStream(f);
          // The PDF is written to the internal file first, then read back below because
          // copyToDownloads takes a byte array.
          try { doc.writeTo(os); doc.close(); } finally { os.close(); }
          // اقرأ الملف لنحفظه في التنزيلات العامة
          FileInputStream fis = new FileInputStream(f);
          int sz = (int)f.length();
          byte[] buf = new byte[sz];
          int off = 0;
          // read may return fewer bytes than asked, so the loop continues from off until the
          // buffer is full or the stream ends.
          while (off < sz) { int rd = fis.read(buf, off, sz-off); if (rd <= 0) break; off += rd; }
          fis.close();
          boolean pub = copyToDownloads(fname, buf);
          Toast.makeText(MainActivity.this, (pub ? "اتحفظ PDF في التنزيلات/" : "اتحفظ PDF في الملفات/") + fname, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
          try { if (doc != null) doc.close(); } catch (Exception x) {}
          Toast.makeText(MainActivity.this, "مش قادر أحفظ PDF", Toast.LENGTH_SHORT).show();
        }
      }});
    }

    // مشاركة نص
    @JavascriptInterface
    public void shareText(String text) {
      runOnUiThread(new Runnable() { public void run() {
        try {
          Intent it = new Intent(Intent.ACTION_SEND);
          it.setType("text/plain");
          it.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(Intent.createChooser(it, "إرسال"));
        } catch (Exception e) {}
      }});
    }

    @JavascriptInterface
    public boolean deleteBackup(String name) {
      // Returns false when the file is missing, the name resolves outside the backups folder, or
      // delete fails.
      try { File f = fileIn(name); if (f.exists()) return f.delete(); } catch (Exception e) {}
      return false;
    }

    @JavascriptInterface
    public void toast(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); }
  }
}
