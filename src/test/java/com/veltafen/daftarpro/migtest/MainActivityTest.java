/*
 * These tests launch the app's launcher activity under Robolectric, with StubWebView in place of
 * the WebView. Each test seeds an autosave in the old host's localStorage, and may also mark hosts
 * to fail. It then checks where the autosave ended up: the new host's storage, capture files in
 * the files dir, and the "daftar" prefs. It also checks what shows: the app URL, or the status
 * panel with a retry button. StubWebView's maps and host sets are static, which is why they are
 * cleared before each test.
 */
package com.veltafen.daftarpro.migtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubs.Launch;
import stubs.StubWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The autosave is read from OLD under "mizan-autosave-v2" and expected at NEW under
   * "mz-handoff-incoming"; START is the URL the main WebView must load once the move is done.
   */
  private static final String OLD = "app-legacy.example", NEW = "app-current.example";
  private static final String START = "https://app-current.example/?demo=1";

  @Before
  public void clearWeb() {
    StubWebView.clearAll();
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("daftar", 0);
  }

  /**
   * Only names with digits between the prefix and ".txt" count, such as "mig-capture-100.txt".
   */
  private static File[] captures() {
    return RuntimeEnvironment.getApplication().getFilesDir()
        .listFiles((d, n) -> n.matches("mig-capture-\\d+\\.txt"));
  }

  /**
   * With null, nothing is seeded, so the old storage has no autosave key. Launch.start idles the
   * main looper 25 s, so stubbed loads and script callbacks posted in that time have run.
   */
  private static Activity start(String autosave) throws Exception {
    if (autosave != null) StubWebView.storage(OLD).put("mizan-autosave-v2", autosave);
    return Launch.start().get();
  }

  /**
   * Child 0 of the root is the main WebView; a null last URL means the app page was never
   * requested.
   */
  private static String shownUrl(Activity a) {
    return shadowOf((WebView) Launch.root(a).getChildAt(0)).getLastLoadedUrl();
  }

  private static ViewGroup panel(Activity a) {
    return (ViewGroup) Launch.root(a).getChildAt(1);
  }

  private static void assertShowsApp(Activity a) {
    assertEquals(START, shownUrl(a));
    assertEquals(View.GONE, panel(a).getVisibility());
    assertTrue(prefs().getBoolean("mig_done", false));
  }

  @Test
  public void returningUserSeesTheAppAtOnce() throws Exception {
    prefs().edit().putBoolean("mig_done", true).commit();
    assertShowsApp(start("not read"));
    assertNull(StubWebView.storage(NEW).get("mz-handoff-incoming"));
  }

  @Test
  public void firstLaunchMovesTheAutosaveUnchanged() throws Exception {
    // Quotes, backslashes, a newline, Arabic text and a surrogate-pair emoji make any lost
    // escaping or charset change show up. The note uses snap.length(), the UTF-16 count, in which
    // the emoji counts as 2.
    String snap = "{\"t\":\"it's \\\\ \\\"q\\\"\"}\nدفتر الحسابات 😀";
    Activity a = start(snap);
    Map<String, String> now = StubWebView.storage(NEW);
    assertEquals(snap, now.get("mz-handoff-incoming"));
    assertEquals("1", now.get("mz-mig-expected"));
    assertEquals(1, captures().length);
    assertEquals(snap, new String(Files.readAllBytes(captures()[0].toPath()), StandardCharsets.UTF_8));
    assertEquals("passed:" + snap.length(), prefs().getString("mig_note", null));
    assertShowsApp(a);
  }

  @Test
  public void emptyAutosaveHasNothingToMove() throws Exception {
    Activity a = start(null);
    assertEquals("empty", prefs().getString("mig_note", null));
    assertEquals(0, captures().length);
    assertNull(StubWebView.storage(NEW).get("mz-handoff-incoming"));
    assertShowsApp(a);
  }

  /**
   * Marks the host, seeds "draft" and checks the failure state. The panel must be visible, with
   * the reason in parentheses in child 0 and the retry button in child 1 visible. mig_done must be
   * absent and no URL loaded. The activity is returned so retry tests can go on.
   */
  private static Activity assertFails(Set<String> mark, String host, String reason) throws Exception {
    mark.add(host);
    Activity a = start("draft");
    ViewGroup panel = panel(a);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertTrue(((TextView) panel.getChildAt(0)).getText().toString().contains("(" + reason + ")"));
    assertEquals(View.VISIBLE, panel.getChildAt(1).getVisibility());
    assertFalse(prefs().contains("mig_done"));
    assertNull(shownUrl(a));
    return a;
  }

  @Test
  public void unreachableOldOriginFailsTheRead() throws Exception {
    assertFails(StubWebView.UNREACHABLE, OLD, "old-unreachable");
  }

  @Test
  public void blockedOldStorageFailsTheRead() throws Exception {
    assertFails(StubWebView.STORAGE_BLOCKED, OLD, "read-failed");
  }

  @Test
  public void unreachableNewOriginFailsTheInject() throws Exception {
    assertFails(StubWebView.UNREACHABLE, NEW, "new-unreachable");
  }

  @Test
  public void blockedNewStorageFailsTheInject() throws Exception {
    assertFails(StubWebView.STORAGE_BLOCKED, NEW, "inject-failed");
    // The read had already succeeded before the inject failed, so one capture file is left.
    assertEquals(1, captures().length);
  }

  @Test
  public void aLoadThatNeverFinishesTimesOut() throws Exception {
    // The timeout must fire inside the 25 s that Launch.start idles, or the panel would not yet
    // show "timeout".
    assertFails(StubWebView.NEVER_FINISHES, OLD, "timeout");
  }

  @Test
  public void retryFinishesOnceTheCauseIsGone() throws Exception {
    Activity a = assertFails(StubWebView.UNREACHABLE, OLD, "old-unreachable");
    StubWebView.UNREACHABLE.clear();
    panel(a).getChildAt(1).performClick();
    // The retry's loads and callbacks are posted to the main looper, so idling runs them to the
    // end.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("draft", StubWebView.storage(NEW).get("mz-handoff-incoming"));
    assertShowsApp(a);
  }

  @Test
  public void aRetryIsNotCutShortByAnEarlierAttemptsTimeout() throws Exception {
    Activity a = assertFails(StubWebView.UNREACHABLE, OLD, "old-unreachable");
    View retry = panel(a).getChildAt(1);
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // This retry fails at once, while its timeout stays pending for 25 s.
    retry.performClick();
    // The second click comes at 10 s. The first retry's timeout, due at 25 s, falls inside the
    // next 20 s idle, which ends at 30 s. A hidden retry button at 30 s shows that the old timeout
    // did not end the running attempt.
    main.idleFor(Duration.ofSeconds(10));
    StubWebView.UNREACHABLE.clear();
    StubWebView.NEVER_FINISHES.add(OLD);
    // This one's load is still running 20 s on, so it hasn't failed yet.
    retry.performClick();
    main.idleFor(Duration.ofSeconds(20));
    assertEquals(View.GONE, retry.getVisibility());
  }

  @Test
  public void aSavedCaptureGoesStraightToTheNewOrigin() throws Exception {
    File cap = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mig-capture-100.txt");
    Files.write(cap.toPath(), "saved".getBytes(StandardCharsets.UTF_8));
    // With OLD unreachable, the handoff can only come from the saved capture; "passed:5" is the
    // length of "saved".
    StubWebView.UNREACHABLE.add(OLD);
    Activity a = start("other");
    assertEquals("saved", StubWebView.storage(NEW).get("mz-handoff-incoming"));
    assertEquals("passed:5", prefs().getString("mig_note", null));
    assertShowsApp(a);
  }

  @Test
  public void aCaptureThatCantBeReadIsTakenAgainFromTheOldOrigin() throws Exception {
    // A directory under a capture's name stands for a capture file that throws when read.
    File cap = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mig-capture-100.txt");
    // The directory must hold a file to be created properly. The test then expects the move to
    // fall back to reading "draft" from the old origin.
    assertTrue(cap.mkdir() && new File(cap, "x").createNewFile());
    Activity a = start("draft");
    assertEquals("draft", StubWebView.storage(NEW).get("mz-handoff-incoming"));
    assertShowsApp(a);
  }
}
