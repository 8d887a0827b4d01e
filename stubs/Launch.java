/*
 * The start: plays Android's part under Robolectric, launching the app's launcher activity twice,
 * as a person opening and reopening it, and prints what shows and what was stored.
 * mvn -q test -Dtest=Launch [-Dautosave=FILE] [-Ddown=HOST]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
  /** Starts the app's launcher activity and runs the main looper 25 s on. */
  public static ActivityController<Activity> start() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    @SuppressWarnings("unchecked")
    Class<Activity> cls = (Class<Activity>) Class.forName(i.getComponent().getClassName());
    ActivityController<Activity> a = Robolectric.buildActivity(cls, i).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    return a;
  }

  /** The root FrameLayout: the main WebView first, then the status panel. */
  public static ViewGroup root(Activity a) {
    return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void launch() throws Exception {
    String file = System.getProperty("autosave"), down = System.getProperty("down");
    if (file != null) {
      StubWebView.storage("app-legacy.example")
          .put("mizan-autosave-v2", new String(Files.readAllBytes(Path.of(file)), "UTF-8"));
    }
    if (down != null) StubWebView.UNREACHABLE.add(down);
    for (int n = 1; n <= 2; n++) {
      ActivityController<Activity> c = start();
      Activity a = c.get();
      ViewGroup root = root(a), panel = (ViewGroup) root.getChildAt(1);
      boolean shown = panel.getVisibility() == View.VISIBLE;
      System.out.println("== start " + n
          + "\nweb app shows: " + shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl()
          + "\npanel: " + (shown ? ((TextView) panel.getChildAt(0)).getText() : "hidden")
          + "\nretry button: " + (shown && panel.getChildAt(1).getVisibility() == View.VISIBLE)
          + "\nprefs daftar: " + a.getSharedPreferences("daftar", 0).getAll()
          + "\nnew origin mz-handoff-incoming: "
          + StubWebView.storage("app-current.example").get("mz-handoff-incoming")
          + "\ncapture files: " + Arrays.toString(a.getFilesDir().list()));
      c.pause().stop().destroy();
    }
  }
}
