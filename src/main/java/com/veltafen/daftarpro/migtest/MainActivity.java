/*
 * Shows the current web app in a full-screen WebView and, until a stored flag says otherwise,
 * first moves the old origin's localStorage autosave into the new origin. boot checks the
 * "mig_done" preference. runMigration reads the snapshot through a hidden helper WebView on the
 * old install page, saves it to a capture file, and hands it to inject. inject writes it into the
 * new origin's localStorage through a fresh helper and checks the stored length. migWeb, migBusy,
 * migDone and the status panel are shared by every step, and fail resets them and offers a retry.
 */
package com.veltafen.daftarpro.migtest;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
  private static final String HOST = "app-current.example";
  private static final String OLD_HOST = "app-legacy.example";
  private static final String START_URL = "https://app-current.example/?demo=1";
  private static final String MIG_OLD = "https://app-legacy.example/install";
  private static final String MIG_NEW = "https://app-current.example/install";
  /**
   * localStorage key on the new origin that receives the snapshot in inject.
   */
  private static final String MIG_KEY = "mz-handoff-incoming";
  // Reads the old origin's autosave snapshot from localStorage and returns it as {ok, v}.
  private static final String JS_READ =
    "(function(){try{return JSON.stringify({ok:true,v:String(localStorage.getItem('mizan-autosave-v2')||'')})}catch(e){return JSON.stringify({ok:false})}})()";

  /**
   * web shows the app. migWeb is the hidden helper, replaced at each step and cleared by
   * destroyMig.
   */
  private WebView web, migWeb;
  private FrameLayout root;
  private LinearLayout panel;
  private TextView status;
  private Button retry;
  /**
   * migBusy makes a second runMigration return early while a step is running. migDone makes
   * pending timeouts do nothing after success.
   */
  private boolean migBusy, migDone;
  /** Fails the running step after 25 seconds. destroyMig cancels it along with the step's helper. */
  private final Runnable migTimeout = () -> { if (migBusy && !migDone) fail("timeout"); };

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    root = new FrameLayout(this);
    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // Added after web, so it sits above it in the FrameLayout. It stays hidden until showBusy or
    // fail.
    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setBackgroundColor(Color.WHITE);
    panel.setPadding(40, 40, 40, 40);
    status = new TextView(this);
    status.setTextSize(18f);
    status.setTextColor(Color.rgb(20, 20, 20));
    panel.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    retry = new Button(this);
    retry.setText("جرّب تاني");
    retry.setVisibility(View.GONE);
    panel.addView(retry, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    panel.setVisibility(View.GONE);
    root.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);

    boot();
  }

  private void boot() {
    // "mig_done" is set only after a verified inject or an empty snapshot, so every launch before
    // that reruns the migration.
    SharedPreferences p = getSharedPreferences("daftar", MODE_PRIVATE);
    if (p.getBoolean("mig_done", false)) {
      web.loadUrl(START_URL);
    } else {
      runMigration(p);
    }
  }

  private File findCapture() {
    File d = getFilesDir();
    File[] fs = d.listFiles((dir, name) -> name.startsWith("mig-capture-") && name.endsWith(".txt"));
    if (fs == null || fs.length == 0) return null;
    // The names differ only in their millisecond stamp, so a name sort picks the oldest file when
    // the stamps have equal digit counts, e.g. mig-capture-100.txt before mig-capture-250.txt.
    Arrays.sort(fs, (a, c) -> a.getName().compareTo(c.getName()));
    return fs[0];
  }

  private static String readFile(File f) {
    try {
      // Reads at most the file's length in bytes and stops early if the stream ends. Any exception
      // yields an empty string.
      int n = (int) f.length();
      byte[] buf = new byte[n];
      FileInputStream in = new FileInputStream(f);
      int got = 0;
      while (got < n) {
        int r = in.read(buf, got, n - got);
        if (r <= 0) break;
        got += r;
      }
      in.close();
      return new String(buf, 0, got, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  private void saveCapture(String snap) {
    try {
      // The name comes from the current time. An existing file of that name is left untouched, and
      // write errors are swallowed so the in-memory snapshot still goes on to inject. The bytes go
      // to a .part file that takes the capture's name only once complete, so a failed or cut-off
      // write leaves no capture for findCapture.
      File out = new File(getFilesDir(), "mig-capture-" + System.currentTimeMillis() + ".txt");
      if (out.exists()) return;
      File part = new File(out.getPath() + ".part");
      FileOutputStream os = new FileOutputStream(part);
      os.write(snap.getBytes("UTF-8"));
      os.close();
      part.renameTo(out);
    } catch (Exception ignored) {
    }
  }

  private void showBusy(String msg) {
    panel.setVisibility(View.VISIBLE);
    retry.setVisibility(View.GONE);
    status.setText(msg);
  }

  /**
   * Clears both flags so the retry can start a new attempt. Retry goes back through runMigration,
   * which reuses a capture file if one was saved.
   */
  private void fail(String why) {
    migBusy = false;
    migDone = false;
    destroyMig();
    panel.setVisibility(View.VISIBLE);
    retry.setVisibility(View.VISIBLE);
    status.setText("مش قادرين نقرا بياناتك القديمة (" + why + ").\n"
      + "بياناتك القديمة زي ما هي على الجهاز، ومفيش أي حاجة اتكتبت.");
    retry.setOnClickListener(v -> {
      panel.setVisibility(View.GONE);
      runMigration(getSharedPreferences("daftar", MODE_PRIVATE));
    });
  }

  private WebView newMig() {
    WebView w = new WebView(this);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // Alpha 0 and a 1x1 size keep the helper invisible while it stays attached to root.
    w.setAlpha(0f);
    root.addView(w, new FrameLayout.LayoutParams(1, 1));
    return w;
  }

  private void destroyMig() {
    if (migWeb != null) {
      root.removeView(migWeb);
      root.removeCallbacks(migTimeout);
      try { migWeb.destroy(); } catch (Exception ignored) {}
      migWeb = null;
    }
  }

  private void runMigration(SharedPreferences p) {
    if (migBusy) return;
    File cap = findCapture();
    // A non-empty capture means an earlier read succeeded, so the old origin is skipped and the
    // saved snapshot goes straight to inject. One that can't be read gives an empty string, and
    // the old origin is read again.
    if (cap != null && cap.length() > 0) {
      String snap = readFile(cap);
      if (!snap.isEmpty()) { inject(p, snap); return; }
    }
    migBusy = true;
    showBusy("بنقرا بياناتك القديمة…");
    destroyMig();
    migWeb = newMig();
    migWeb.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        // onPageFinished can report other URLs, so only the old install page triggers the read.
        if (url == null || !url.startsWith("https://" + OLD_HOST + "/install")) return;
        v.evaluateJavascript(JS_READ, result -> {
          // evaluateJavascript reports a JSON-encoded result, so the returned string arrives
          // quoted. unq unwraps it to text such as {"ok":true,"v":""} before it is parsed.
          String s = unq(result);
          boolean ok = false; String snap = "";
          try { JSONObject o = new JSONObject(s); ok = o.optBoolean("ok", false); snap = o.optString("v", ""); } catch (Exception ignored) {}
          if (!ok) { fail("read-failed"); return; }
          // An empty snapshot leaves nothing to move, so migration is marked done with the note
          // "empty".
          if (snap.isEmpty()) {
            migBusy = false; migDone = true;
            p.edit().putString("mig_note", "empty").putBoolean("mig_done", true).apply();
            destroyMig();
            panel.setVisibility(View.GONE);
            web.loadUrl(START_URL);
            return;
          }
          // The capture is written before inject so that a failed inject can retry without reading
          // the old origin again.
          saveCapture(snap);
          inject(p, snap);
        });
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
        // Only main-frame errors count. Subresource failures are ignored.
        if (req.isForMainFrame()) fail("old-unreachable");
      }
    });
    migWeb.loadUrl(MIG_OLD);
    // After 25 seconds this fails only if the step is still busy and not done. destroyMig above
    // cancelled an earlier step's timeout, so it can't cut this step short.
    root.postDelayed(migTimeout, 25000);
  }

  private void inject(SharedPreferences p, String snap) {
    // Set here too because the capture path calls inject directly, without runMigration having set
    // the flag.
    migBusy = true;
    showBusy("بنسلّم بياناتك القديمة…");
    destroyMig();
    migWeb = newMig();
    migWeb.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView v, String url) {
        if (url == null || !url.startsWith("https://" + HOST + "/install")) return;
        // quote produces a quoted, escaped string literal, so the snapshot can be spliced into the
        // script as code.
        String q = JSONObject.quote(snap);
        // Stores the snapshot and the 'mz-mig-expected' marker, then returns the stored length as
        // text, or 'err' if storage throws.
        String js = "(function(){try{localStorage.setItem('" + MIG_KEY + "'," + q
          + ");localStorage.setItem('mz-mig-expected','1');return String((localStorage.getItem('"
          + MIG_KEY + "')||'').length)}catch(e){return 'err'}})()";
        v.evaluateJavascript(js, result -> {
          String s = unq(result);
          // Success needs a digit string equal to snap.length(); e.g. a 5000-character snapshot
          // must return "5000". Java and JavaScript both count UTF-16 units, so the two lengths
          // match for the same text.
          if (s.matches("\\d+") && Integer.parseInt(s) == snap.length()) {
            migBusy = false; migDone = true;
            // The note keeps the verified length, e.g. "passed:5000".
            p.edit().putString("mig_note", "passed:" + s).putBoolean("mig_done", true).apply();
            destroyMig();
            panel.setVisibility(View.GONE);
            web.loadUrl(START_URL);
          } else fail("inject-failed");
        });
      }
      @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
        if (req.isForMainFrame()) fail("new-unreachable");
      }
    });
    migWeb.loadUrl(MIG_NEW);
    root.postDelayed(migTimeout, 25000);
  }

  /**
   * Decodes the single JSON value a script result holds, so a quoted string comes back unescaped.
   * Null or unparsable input becomes an empty string.
   */
  private static String unq(String s) {
    if (s == null) return "";
    try { Object v = new JSONTokener(s).nextValue(); return v == null ? "" : String.valueOf(v); }
    catch (Exception e) { return ""; }
  }
}
