/*
 * Drives MainActivity under Robolectric through the JavaScript bridge object it registers as
 * "Native" on its WebView, calling bridge methods the way page script would. Each test works on an
 * activity freshly built in start(). Save tests then check two places: the file under the app's
 * external "backups" folder, and the MediaStore insert and update rows recorded by the shadow
 * content resolver. Chooser, back and print tests call the activity callbacks directly and answer
 * the WebView's pending callbacks by hand.
 */
package com.belnovo.warehouse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity act;
  private WebView web;
  /**
   * Bridge object taken from the WebView's registered interfaces, so calls here reach the same
   * instance the page would use.
   */
  private MainActivity.Bridge nat;
  /**
   * Folder the bridge keeps backups in; tests read files and set their timestamps here directly.
   */
  private File dir;

  @Before
  public void start() {
    act = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = (WebView) shadowOf(act).getContentView();
    nat = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Native");
    dir = new File(act.getExternalFilesDir(null), "backups");
  }

  /**
   * Decodes the whole file as UTF-8 so Arabic content compares exactly with what was saved.
   */
  private String read(File f) throws Exception { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); }

  @Test
  public void startsOnThePageWithTheBridge() throws Exception {
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertNotNull(nat);
    assertTrue(Arrays.asList(act.getAssets().list("")).contains("index.html"));
  }

  @Test
  public void saveFileWritesBackupAndDownloadsCopy() throws Exception {
    // The returned value is a display path made of a localized folder label plus the name, while
    // the backup copy keeps the content unchanged.
    assertEquals("التنزيلات/a.json", nat.saveFile("a.json", "[\"صنف\"]"));
    assertEquals("[\"صنف\"]", read(new File(dir, "a.json")));
    // One name per extension checks the MIME mapping; "e.bin" shows that an unknown extension
    // falls back to application/octet-stream.
    for (String n : new String[]{"b.csv", "c.txt", "d.pdf", "e.bin"}) nat.saveFile(n, "x");
    ShadowContentResolver cr = shadowOf(act.getContentResolver());
    List<String> mimes = new ArrayList<>();
    for (ShadowContentResolver.InsertStatement s : cr.getInsertStatements()) {
      // Every insert starts with IS_PENDING set to 1, so the download stays hidden until its bytes
      // are written.
      assertEquals(1, (int) s.getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
      mimes.add(s.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + " " + s.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
    assertEquals(Arrays.asList("a.json application/json", "b.csv text/csv", "c.txt text/plain", "d.pdf application/pdf", "e.bin application/octet-stream"), mimes);
    ContentValues up = cr.getUpdateStatements().get(0).getContentValues();
    // The first update clears the pending flag; five saves give exactly five updates.
    assertEquals(0, (int) up.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertEquals(5, cr.getUpdateStatements().size());
  }

  @Test
  public void namesOutsideTheBackupsFolderAreRefused() throws Exception {
    // A name starting with "../" would escape the folder, so the refusal comes back as a string
    // with the error prefix rather than an exception, and no MediaStore row is inserted.
    assertTrue(nat.saveFile("../x.json", "{}").startsWith("خطأ: "));
    assertFalse(new File(act.getExternalFilesDir(null), "x.json").exists());
    assertTrue(shadowOf(act.getContentResolver()).getInsertStatements().isEmpty());
    File out = new File(act.getExternalFilesDir(null), "out.json");
    // A real file sits just outside the folder, so an escaping read or delete would find it.
    Files.write(out.toPath(), "{}".getBytes());
    assertEquals("", nat.readBackup("../out.json"));
    assertFalse(nat.deleteBackup("../out.json"));
    assertTrue(out.exists());
  }

  @Test
  public void listBackupsNewestFirstJsonOnly() throws Exception {
    nat.saveFile("old.json", "1"); nat.saveFile("new.json", "2"); nat.saveFile("r.pdf", "3");
    // Timestamps are set after saving, so the order depends on modification time rather than save
    // order; 1000000000000 < 1700000000000 puts new.json first.
    new File(dir, "old.json").setLastModified(1000000000000L);
    new File(dir, "new.json").setLastModified(1700000000000L);
    // r.pdf is left out, so only the two .json files are listed.
    JSONArray a = new JSONArray(nat.listBackups());
    assertEquals(2, a.length());
    assertEquals("new.json", a.getJSONObject(0).getString("name"));
    assertEquals("old.json", a.getJSONObject(1).getString("name"));
    // The expected date is built with the same pattern and the default zone, so the check passes
    // in any host time zone.
    assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date(1700000000000L)), a.getJSONObject(0).getString("date"));
  }

  @Test
  public void readAndDeleteBackup() {
    nat.saveFile("a.json", "[1,2]");
    assertEquals("[1,2]", nat.readBackup("a.json"));
    // A missing backup reads as an empty string, not null or an exception.
    assertEquals("", nat.readBackup("none.json"));
    assertTrue(nat.deleteBackup("a.json"));
    assertFalse(new File(dir, "a.json").exists());
    // The second delete returns false because the file is already gone.
    assertFalse(nat.deleteBackup("a.json"));
  }

  @Test
  public void shareTextAndToast() {
    nat.shareText("سكر: 3");
    // The text is wrapped in a chooser whose inner ACTION_SEND intent carries it as plain text.
    Intent ch = shadowOf(act).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
    assertEquals("إرسال", ch.getStringExtra(Intent.EXTRA_TITLE));
    Intent it = ch.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, it.getAction());
    assertEquals("text/plain", it.getType());
    assertEquals("سكر: 3", it.getStringExtra(Intent.EXTRA_TEXT));
    nat.toast("تم");
    assertEquals("تم", ShadowToast.getTextOfLatestToast());
  }

  private Uri[][] choose(String... accept) {
    // The slot starts as Uri.EMPTY so a test can tell "never answered" apart from "answered with
    // null".
    Uri[][] got = {{Uri.EMPTY}};
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    // Returning true means the activity kept the callback and will answer it later.
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, new FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return accept; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    }));
    return got;
  }

  private Intent picker(IntentForResult r) {
    // Request code 7 is the one the activity starts its picker with, so onActivityResult calls in
    // these tests pass the same code.
    assertEquals(7, r.requestCode);
    Intent it = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_GET_CONTENT, it.getAction());
    return it;
  }

  @Test
  public void fileChooserPicksImagesOrBackups() {
    Uri[][] img = choose("image/*");
    assertEquals("image/*", picker(shadowOf(act).getNextStartedActivityForResult()).getType());
    Uri u = Uri.parse("content://x/1");
    act.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(u));
    assertArrayEquals(new Uri[]{u}, img[0]);

    // With no accept types the chooser falls back to the image picker.
    choose();
    assertEquals("image/*", picker(shadowOf(act).getNextStartedActivityForResult()).getType());
    Uri[][] json = choose(".json");
    Intent it = picker(shadowOf(act).getNextStartedActivityForResult());
    assertEquals("*/*", it.getType());
    assertArrayEquals(new String[]{"application/json", "text/*", "application/octet-stream"}, it.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // A cancel with null data still answers the pending callback, with null.
    act.onActivityResult(7, Activity.RESULT_CANCELED, null);
    assertNull(json[0]);
  }

  @Test
  public void secondChooserAnswersThePendingOneWithNull() {
    Uri[][] first = choose("image/*");
    // Opening a second chooser first answers the still-pending one with null.
    choose("image/*");
    assertNull(first[0]);
  }

  @Test
  public void backGoesToThePageFirst() {
    // Back first asks the page through evaluateJavascript; the test plays the page's reply.
    act.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertFalse(act.isFinishing());
    act.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    assertTrue(act.isFinishing());
    // A fresh activity is used because act is already finishing; a null reply also closes it.
    MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
    other.onBackPressed();
    shadowOf((WebView) shadowOf(other).getContentView()).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertTrue(other.isFinishing());
  }

  /** Does the host's part of PrintManager, which Robolectric lacks: records the job name. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static so the test can read the name after the bridge call returns.
     */
    static String job;
    /**
     * Returns no PrintJob; the test only checks the recorded name.
     */
    @Implementation
    protected android.print.PrintJob print(String name, PrintDocumentAdapter a, PrintAttributes at) { job = name; return null; }
  }

  @Test
  @Config(shadows = RecordingPrintManager.class)
  public void printPageSendsTheJob() {
    nat.printPage();
    // Only the prefix is fixed, so the rest of the job name is not checked.
    assertTrue(RecordingPrintManager.job.startsWith("مخزني "));
  }

  @Test
  public void savePdfWithNothingCapturedSavesNothing() {
    // Nothing has been captured beforehand, so the bridge shows the failure toast and writes no
    // file.
    nat.savePdf("report");
    assertEquals("مش قادر أحفظ PDF", ShadowToast.getTextOfLatestToast());
    assertFalse(new File(dir, "report.pdf").exists());
  }
}
