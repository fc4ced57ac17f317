package cn.ralvanex.parkingmaster;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts Capacitor's BridgeActivity with both plugins registered as MainActivity registers them,
 * and calls them the way the web layer does, through the bridge's androidBridge interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.ShadowServiceWorkerController.class)
public abstract class BridgeTest {
    /** Robolectric has no WebView provider, which ServiceWorkerController.getInstance needs. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    protected BridgeActivity activity;
    /** Every answer the bridge sent to the web layer, in order. */
    private final List<JSObject> fromNative = new ArrayList<>();
    private String lastSeen;
    private int calls;

    protected void startBridge() {
        PackageInfo webView = new PackageInfo();
        webView.versionName = "140.0.0.0";
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<BridgeActivity> controller = Robolectric.buildActivity(BridgeActivity.class);
        controller.get().registerPlugin(AppUpdatePlugin.class);
        controller.get().registerPlugin(TactileHapticsPlugin.class);
        activity = controller.setup().get();
    }

    /** Posts a call as the web layer does and returns its callback id. */
    protected String post(String pluginId, String method, String options) {
        String id = "call" + (++calls);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    protected JSObject call(String pluginId, String method, String options) throws Exception {
        return answer(post(pluginId, method, options));
    }

    protected JSObject answer(String callbackId) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            List<JSObject> found = answers(callbackId);
            if (!found.isEmpty()) return found.get(0);
            Thread.sleep(10);
        }
        fail("no answer for " + callbackId);
        return null;
    }

    /** Runs the main looper's tasks one by one, keeping each answer sent to the web layer, and returns those for a callback id. */
    protected List<JSObject> answers(String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String prefix = "window.Capacitor.fromNative(";
        while (!main.isIdle()) {
            main.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            if (script == null || script == lastSeen) continue;
            lastSeen = script;
            if (script.startsWith(prefix)) fromNative.add(new JSObject(script.substring(prefix.length(), script.length() - 1)));
        }
        List<JSObject> found = new ArrayList<>();
        for (JSObject message : fromNative) if (callbackId.equals(message.getString("callbackId"))) found.add(message);
        return found;
    }
}
