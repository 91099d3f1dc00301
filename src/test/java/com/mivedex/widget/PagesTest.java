/*
 * Tests the two pages the plugin shows in web views over the panel: the list of installed widget
 * providers and the settings page of one hosted widget. Each test drives the plugin through exec
 * actions and through the JsBridge registered as Android in a page's web view, then checks views,
 * loaded URLs, written files and the static Widget fields. Adding a widget is played through the
 * system flow: the bind request, an optional configure activity, and their results handed back
 * with ShadowActivity. The screen is 600 pixels high and the tests pass 600 as the design height,
 * so the paddings reach the pages unchanged.
 */
package com.mivedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The widget list page and the settings page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h400dp-hdpi") // 480 x 600 pixels; density 1.5, which the plugin rounds to 2
public class PagesTest extends CordovaHostTest {
    /**
     * Directory where the list page's icons are expected: one file per app and one per provider.
     */
    static final String ICONS = "/data/data/luke.launcher/widgeticons/";

    static WebView pageIn(LinearLayout layout) {
        // The page's web view is the layout's first child.
        return (WebView) layout.getChildAt(0);
    }

    static JsBridge android(LinearLayout layout) {
        // The JavaScript interface the page calls as Android; the tests call its methods directly,
        // as a page script would.
        return (JsBridge) shadowOf(pageIn(layout)).getJavascriptInterface("Android");
    }

    /** Adds a widget from the list page as the system's bind dialog answers it. */
    View addFromList(AppWidgetProviderInfo provider) {
        // The list page passes the provider's package and class; the plugin answers by asking the
        // system to bind a new widget id.
        android(Widget.addWidgetLayout).add_new_widget(provider.provider.getPackageName(), provider.provider.getClassName());
        idle();
        ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(provider.provider, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        // The id the plugin allocated; -1 would show that the extra is missing.
        int id = bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The shadow manager must know the binding before the result arrives, as the real system
        // records it before answering.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).bindAppWidgetId(id, provider.provider);
        // The result is sent back to the activity with the same id, which the plugin uses to
        // create the hosted view.
        shadowOf(activity).receiveResult(bind.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        // The newest widget is the last child; when nothing was added yet, the container has no
        // child at that index and null comes back.
        return Widget.widgetContainer.getChildAt(Widget.widgetContainer.getChildCount() - 1);
    }

    View addClockFromTheList() throws Exception {
        AppWidgetProviderInfo clock = installProvider("com.clock", "com.clock.ClockWidget", "Clock", 40);
        // Arguments are top padding 50, bottom padding 20, design height 600, a flag, and the
        // labels.
        exec("create", "50", "20", "600", "0", LABELS);
        // The add button opens the list page, which addFromList then uses.
        Widget.addButton.performClick();
        idle();
        return addFromList(clock);
    }

    View loadClockAt120() throws Exception {
        installProvider("com.clock", "com.clock.ClockWidget", "Clock", 40);
        exec("create", "50", "20", "600", "0", LABELS);
        // One saved record: provider package, class, height 120, label Clock and widget id 7.
        exec("load", "com.clock!#!com.clock.ClockWidget!#!120!#!Clock!#!7!!#!!");
        return Widget.widgetContainer.getChildAt(0);
    }

    @Test
    public void widgetListGroupsTheProvidersByAppAndOpensWithAndroid() throws Exception {
        for (String icon : new String[] {"com.clock.png", "com.clock_com.clock.ClockWidget.png"}) {
            // Icons left over from another test are removed, so the later isFile checks show this
            // page build wrote them.
            new File(ICONS + icon).delete();
        }
        installProvider("com.clock", "com.clock.ClockWidget", "Clock", 40);
        installProvider("com.notes", "com.notes.NotesWidget", "Notes", 40);
        exec("create", "50", "20", "600", "0", LABELS);
        // The list page is built on this action, with the language taken from the JSON argument.
        assertEquals("ok", exec("add_widget_settings", "{\"current_lang\":\"de\"}"));

        String page = new String(Files.readAllBytes(new File("/data/data/luke.launcher/widget_content.html").toPath()), StandardCharsets.UTF_8);
        // Each app gets its own heading, and every provider entry calls add_new_widget with its
        // package and class, HTML-escaped in the attribute.
        assertTrue(page.contains(">Clock app</h1>") && page.contains(">Notes app</h1>"));
        assertTrue(page.contains("add_new_widget(&quot;com.clock&quot;,&quot;com.clock.ClockWidget&quot;)"));
        assertTrue(page.contains("function add_new_widget"));
        assertFalse(page.contains("replace_list"));
        assertTrue(new File(ICONS + "com.clock.png").isFile());
        assertTrue(new File(ICONS + "com.clock_com.clock.ClockWidget.png").isFile());

        // The page gets the language and both paddings in its query string; with design height 600
        // on a 600-pixel screen they keep their values.
        assertEquals("file:///data/data/luke.launcher/widget_content.html?current_lang=de&padding_top=50&padding_bottom=20",
                shadowOf(pageIn(Widget.addWidgetLayout)).getLastLoadedUrl());
        assertTrue(android(Widget.addWidgetLayout) instanceof JsBridge);
    }

    @Test
    public void addingFromTheListBindsTheWidgetAndShowsItAtItsMinimumHeight() throws Exception {
        View added = addClockFromTheList();
        assertNull(Widget.addWidgetLayout.getParent());
        assertTrue(added instanceof TouchAwareHostView);
        // Minimum height 40 times the rounded density 2 gives 80 pixels.
        assertEquals(80, added.getLayoutParams().height);
        assertEquals(View.INVISIBLE, Widget.addButton.getVisibility());
        // The toast text is widget_info from LABELS.
        assertEquals("Widget added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerWithAConfigureActivityIsAddedOnceConfigured() throws Exception {
        AppWidgetProviderInfo notes = installProvider("com.notes", "com.notes.NotesWidget", "Notes", 0);
        // With a configure activity set, the bound widget is not shown until that activity reports
        // back.
        notes.configure = new ComponentName("com.notes", "com.notes.Configure");
        exec("create", "50", "20", "600", "0", LABELS);
        exec("add_widget_settings", "{\"current_lang\":\"en\"}");
        addFromList(notes);
        assertEquals(0, Widget.widgetContainer.getChildCount());

        ShadowActivity.IntentForResult configure = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(notes.configure, configure.intent.getComponent());
        // The configure result carries the configure intent's extras, which hold the widget id.
        shadowOf(activity).receiveResult(configure.intent, Activity.RESULT_OK,
                new Intent().putExtras(configure.intent));
        idle();
        // No minimum height: half of the screen height that the padding leaves
        assertEquals((600 - 50 - 20) / 2, Widget.widgetContainer.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void longPressOfAWidgetOpensItsSettingsAfter1200Milliseconds() throws Exception {
        TouchAwareHostView hosted = (TouchAwareHostView) loadClockAt120();
        View content = new View(activity);
        List<Integer> widgetTouches = new ArrayList<>();
        content.setOnTouchListener((v, event) -> widgetTouches.add(event.getAction()));
        hosted.addView(content);
        // The hosted view gets window focus before the touch sequence starts.
        controller.windowFocusChanged(true);
        idle();

        long now = SystemClock.uptimeMillis();
        hosted.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 30, 0));
        // 1150 milliseconds after the finger goes down the settings page is still closed; at 1250
        // it is open, so the delay lies between them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1150));
        assertFalse(Widget.settingsOpen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(Widget.settingsOpen);
        // The page gets the widget's current height 120, a maximum of 600 and the language.
        assertEquals("file:///android_asset/www/settings_widget.html?height=120&max=600&current_lang=en",
                shadowOf(pageIn(Widget.settingsLayout)).getLastLoadedUrl());
        assertTrue(android(Widget.settingsLayout) instanceof JsBridge);

        // Page closed with the finger still down: a diagonal move only cancels the widget, and fires no second long press.
        android(Widget.settingsLayout).close();
        idle();
        // The move is 10 pixels across and 15 down from the down point, with the same down time.
        hosted.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 40, 45, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(Widget.settingsOpen);
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), widgetTouches);
    }

    @Test
    public void settingsPageResizesRestoresAndCloses() throws Exception {
        View hosted = addClockFromTheList();
        hosted.performLongClick();
        android(Widget.settingsLayout).set_height("300");
        idle();
        assertEquals(300, hosted.getHeight());
        // The new height is also written into the widget's options, where the test expects 299.
        assertEquals(299, AppWidgetManager.getInstance(hosted.getContext())
                .getAppWidgetOptions(((TouchAwareHostView) hosted).getAppWidgetId())
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
        android(Widget.settingsLayout).reset_view();
        idle();
        // reset_view puts back the height the widget had when the page opened, 80, and closes the
        // page.
        assertEquals(80, hosted.getHeight());
        assertNull(Widget.settingsLayout.getParent());

        hosted.performLongClick();
        android(Widget.settingsLayout).set_height("250");
        // ok_view keeps the height set on the page and closes it.
        android(Widget.settingsLayout).ok_view();
        idle();
        assertEquals(250, hosted.getHeight());
        assertNull(Widget.settingsLayout.getParent());
        assertFalse(Widget.settingsOpen);

        hosted.performLongClick();
        android(Widget.settingsLayout).close();
        idle();
        assertNull(Widget.settingsLayout.getParent());
    }

    @Test
    public void settingsPageRemovesTheWidgetOrOpensTheList() throws Exception {
        View hosted = loadClockAt120();
        hosted.performLongClick();
        // add_widget swaps the settings page for the list page.
        android(Widget.settingsLayout).add_widget();
        idle();
        assertNull(Widget.settingsLayout.getParent());
        assertTrue(Widget.addWidgetLayout.getParent() != null);

        hosted.performLongClick();
        // Removing the only widget empties the container, so the add button returns.
        android(Widget.settingsLayout).removeWidget();
        idle();
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertEquals(View.VISIBLE, Widget.addButton.getVisibility());
        assertNull(Widget.settingsLayout.getParent());
    }
}
