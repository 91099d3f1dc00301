/*
 * Provides the shared fixture for the plugin tests: each test starts a real Cordova activity whose
 * web view records the touch actions it receives, and takes the Widget plugin from that activity's
 * plugin manager. Actions go through exec, which calls execute on a separate thread while the test
 * thread keeps draining the main looper, then returns the first result's message or rethrows what
 * execute threw. installProvider registers a fake app and widget provider with Robolectric's
 * package and widget managers so the plugin can list and bind them. startHost clears the plugin's
 * static page flags before each activity is built.
 */
package com.mivedex.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the real CordovaActivity, which creates the plugin from res/xml/config.xml, and calls
 * the plugin as Cordova's bridge does: execute on a thread of its own while the UI thread runs.
 */
public abstract class CordovaHostTest {
    /**
     * Labels passed as the last argument of create; PanelTest expects the button texts Up, Down
     * and Add from it, and PagesTest expects the toast Widget added.
     */
    static final String LABELS = "{\"widget_up\":\"Up\",\"widget_down\":\"Down\",\"widget_add\":\"Add\","
            + "\"widget_info\":\"Widget added\",\"current_lang\":\"en\"}";

    /** The app's activity; its web view notes the touches that reach it. */
    public static class HostActivity extends CordovaActivity {
        /**
         * Action codes of every touch that reached the web view, in order; the swipe tests compare
         * it with what the hosted widget received.
         */
        final List<Integer> webViewTouches = new ArrayList<>();

        CordovaWebView webView() {
            return appView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // loadUrl sets up the web view and its plugin manager when they are not set up yet,
            // and startHost reads the plugin from that manager.
            loadUrl(launchUrl);
        }

        @Override
        protected CordovaWebViewEngine makeWebViewEngine() {
            // The web view's onTouchEvent logs each action before delegating, so a test can tell
            // which touches the panel passed on to the page.
            return new SystemWebViewEngine(new SystemWebView(this) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    webViewTouches.add(event.getAction());
                    return super.onTouchEvent(event);
                }
            }, preferences);
        }
    }

    ActivityController<HostActivity> controller;
    HostActivity activity;
    Widget widget;

    @Before
    public void startHost() {
        // The plugin keeps its state in static fields, which outlive one test's activity.
        Widget.settingsOpen = false;
        Widget.addWidgetPageOpen = false;
        Widget.pendingToast = false;
        // setup runs the activity through create, start and resume, so the plugin already exists
        // when the test body runs.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // The plugin is looked up by its service name; this is the instance that later exec calls
        // reach.
        widget = (Widget) activity.webView().getPluginManager().getPlugin("Widget");
    }

    /** Runs an action as the bridge does and returns the first answer's message, or null. */
    String exec(final String action, String... args) throws Exception {
        // One-element arrays let the anonymous callback and the bridge lambda hand their results
        // back to this thread.
        final PluginResult[] answer = new PluginResult[1];
        final Exception[] failure = new Exception[1];
        final CallbackContext callback = new CallbackContext("Widget0", activity.webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                synchronized (answer) {
                    // Only the first result is kept; any later result sent on the same callback is
                    // ignored.
                    if (answer[0] == null) answer[0] = result;
                }
            }
        };
        final JSONArray json = new JSONArray();
        for (String arg : args) json.put(arg);
        // execute runs off the main thread, like a call from the JavaScript bridge.
        Thread bridge = new Thread(() -> {
            try {
                widget.execute(action, json, callback);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        bridge.start();
        // The main looper is drained every 5 milliseconds while execute runs, so work posted to
        // the UI thread is carried out; an action that waited for such work would otherwise never
        // return.
        while (bridge.isAlive()) {
            idle();
            bridge.join(5);
        }
        // A last drain runs whatever execute posted just before it finished.
        idle();
        // The join above orders this read after the bridge thread's write.
        if (failure[0] != null) throw failure[0];
        return answer[0] == null ? null : answer[0].getStrMessage();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs an app with one widget provider, as the system lists it. */
    static AppWidgetProviderInfo installProvider(String pkg, String cls, String label, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(pkg, cls);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = pkg;
        info.providerInfo.name = cls;
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = pkg;
        // The application label, not the provider label, is what the list page shows as the group
        // heading, for example Clock app.
        info.providerInfo.applicationInfo.nonLocalizedLabel = label + " app";
        info.icon = android.R.drawable.sym_def_app_icon;
        info.minHeight = minHeight;
        PackageInfo app = new PackageInfo();
        app.packageName = pkg;
        app.applicationInfo = info.providerInfo.applicationInfo;
        // Installing the package lets the package manager resolve the app when the plugin reads
        // its label or icon.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(info);
        return info;
    }
}
