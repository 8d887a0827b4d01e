/*
 * Stand-in for Chromium's WebView and the two web origins, which can't be had under Robolectric.
 * Each host keeps its own localStorage; loadUrl finishes the page later on the main looper (or
 * reports it unreachable, or never finishes), and evaluateJavascript runs the script with Rhino.
 */
package stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class StubWebView extends ShadowWebView {
  /** localStorage per host. */
  public static final Map<String, Map<String, String>> STORAGE = new HashMap<>();
  /** Hosts whose main-frame load fails, that never finish loading, whose storage throws. */
  public static final Set<String> UNREACHABLE = new HashSet<>(), NEVER_FINISHES = new HashSet<>(),
      STORAGE_BLOCKED = new HashSet<>();

  @RealObject private WebView real;

  public static Map<String, String> storage(String host) {
    return STORAGE.computeIfAbsent(host, h -> new HashMap<>());
  }

  /** Clears the storage and the marks; the tests call it before each test. */
  public static void clearAll() {
    STORAGE.clear();
    UNREACHABLE.clear();
    NEVER_FINISHES.clear();
    STORAGE_BLOCKED.clear();
  }

  @Implementation
  protected void loadUrl(String url) {
    super.loadUrl(url);
    WebViewClient client = getWebViewClient();
    String host = Uri.parse(url).getHost();
    if (client == null || NEVER_FINISHES.contains(host)) return;
    if (UNREACHABLE.contains(host)) {
      WebResourceRequest req = (WebResourceRequest) Proxy.newProxyInstance(
          WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
          (p, m, a) -> m.getName().equals("isForMainFrame") ? true : m.getName().equals("getUrl") ? Uri.parse(url) : null);
      WebResourceError err = new WebResourceError() {
        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
      };
      later(() -> client.onReceivedError(real, req, err));
    } else {
      later(() -> client.onPageFinished(real, url));
    }
  }

  @Implementation
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    String host = Uri.parse(getLastLoadedUrl()).getHost();
    String json = run(script, storage(host), STORAGE_BLOCKED.contains(host));
    if (callback != null) later(() -> callback.onReceiveValue(json));
  }

  /** Hands a result on later, on the main looper, as a real WebView's work is asynchronous. */
  private static void later(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  /** Runs the script against one localStorage and JSON-encodes its value, as Chromium does. */
  private static String run(String script, Map<String, String> store, boolean blocked) {
    Context cx = Context.enter();
    try {
      cx.setOptimizationLevel(-1);
      Scriptable scope = cx.initStandardObjects();
      ScriptableObject ls = (ScriptableObject) cx.newObject(scope);
      ls.put("getItem", ls, new StorageCall(store, blocked, false));
      ls.put("setItem", ls, new StorageCall(store, blocked, true));
      scope.put("localStorage", scope, ls);
      Object v = cx.evaluateString(scope, script, "page", 1, null);
      Object j = NativeJSON.stringify(cx, scope, v, null, null);
      return j instanceof String ? (String) j : "null";
    } finally {
      Context.exit();
    }
  }

  private static final class StorageCall extends BaseFunction {
    private final Map<String, String> store;
    private final boolean blocked, set;

    StorageCall(Map<String, String> store, boolean blocked, boolean set) {
      this.store = store;
      this.blocked = blocked;
      this.set = set;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
      if (blocked) throw new JavaScriptException("SecurityError: storage is blocked", "page", 1);
      String key = Context.toString(args[0]);
      if (!set) return store.get(key);
      store.put(key, Context.toString(args[1]));
      return Undefined.instance;
    }
  }
}
