/*
 * Tests the panel that create places beside the Cordova web view: the actions that build, update,
 * show, hide and tear it down, the load and save round trip of the widget list, and how the scroll
 * buttons and touches behave. Each test installs fake providers as needed, sends actions with
 * exec, and reads the panel's views from the static fields of Widget. The screen here is 470
 * pixels high, so a design height of 470 leaves the padding as given and 235 doubles it. Touches
 * are made by touch and dispatched straight into a hosted widget view or the scroll view.
 */
package com.mivedex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The panel: its actions, scroll buttons and touches. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest extends CordovaHostTest {
    /**
     * Package and class fields that begin each saved record; height, label and widget id follow.
     */
    static final String CLOCK = "com.clock!#!com.clock.ClockWidget!#!";
    static final String NOTES = "com.notes!#!com.notes.NotesWidget!#!";

    /** Creates the panel (screen and design height alike: padding unscaled) with two saved widgets. */
    void loadTwoWidgets(int height) throws Exception {
        installProvider("com.clock", "com.clock.ClockWidget", "Clock", 40);
        installProvider("com.notes", "com.notes.NotesWidget", "Notes", 40);
        // Zero padding and design height 470, so widget heights map straight onto the 470-pixel
        // panel.
        assertEquals("ok", exec("create", "0", "0", "470", "1", LABELS));
        assertEquals("ok", exec("load", CLOCK + height + "!#!Clock!#!7!!#!!" + NOTES + height + "!#!Notes!#!8!!#!!"));
    }

    static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are the same, which makes each event start a new gesture in
        // time.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void createBuildsThePanelOverTheWebViewOnceThenOnlyUpdatesIt() throws Exception {
        // The screen is 470 pixels high: a design height of 235 doubles the padding.
        assertEquals("ok", exec("create", "50", "20", "235", "1", LABELS));
        RelativeLayout root = Widget.rootLayout;
        // The panel shares the web view's parent and sits next to it, not inside it.
        assertSame(activity.webView().getView().getParent(), root.getParent());
        assertSame(Widget.widgetContainer, Widget.scrollView.getChildAt(0));
        // 470 / 235 = 2, so 50 becomes 100 and 20 becomes 40.
        assertEquals(Arrays.asList(100, 40), Arrays.asList(root.getPaddingTop(), root.getPaddingBottom()));
        assertEquals("Up Down Add", Widget.upButton.getText() + " " + Widget.downButton.getText() + " " + Widget.addButton.getText());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) Widget.addButton.getLayoutParams()).getRules()[RelativeLayout.CENTER_IN_PARENT]);
        // 4242 is the host id the plugin's widget host is created with, and it is already
        // listening after create.
        assertEquals(4242, shadowOf(widget.widgetHost).getHostId());
        assertTrue(shadowOf(widget.widgetHost).isListening());
        // create builds the panel hidden; show or transparency makes it visible.
        assertEquals(View.INVISIBLE, root.getVisibility());

        assertEquals("ok", exec("create", "10", "10", "235", "0", LABELS.replace("\"Add\"", "\"Plus\"")));
        // A second create keeps the same root and only updates padding, buttons and labels: 10
        // times 2 gives 20.
        assertSame(root, Widget.rootLayout);
        assertEquals(20, root.getPaddingTop());
        assertEquals(View.INVISIBLE, Widget.upButton.getVisibility());
        assertEquals("Plus", Widget.addButton.getText().toString());
    }

    @Test
    public void showMakesThePanelVisibleAndOpaque() throws Exception {
        exec("create", "0", "0", "470", "0", LABELS);
        // The transparency set here does not survive show, which sets alpha back to 1.
        exec("transparency", "20");
        exec("show");
        assertEquals(View.VISIBLE, Widget.rootLayout.getVisibility());
        assertEquals(1f, Widget.rootLayout.getAlpha(), 0f);
    }

    @Test
    public void hideHidesThePanelAndClosesBothPages() throws Exception {
        loadTwoWidgets(100);
        exec("show");
        Widget.widgetContainer.getChildAt(0).performLongClick();
        exec("add_widget_settings", "{\"current_lang\":\"en\"}");
        assertTrue(Widget.settingsLayout.getParent() != null && Widget.addWidgetLayout.getParent() != null);
        exec("hide");
        assertEquals(View.INVISIBLE, Widget.rootLayout.getVisibility());
        assertNull(Widget.settingsLayout.getParent());
        assertNull(Widget.addWidgetLayout.getParent());
    }

    @Test
    public void paddingIsScaledToTheScreen() throws Exception {
        exec("create", "0", "0", "470", "0", LABELS);
        // The third argument is the design height: 470 / 235 = 2, so 10 and 30 become 20 and 60.
        exec("padding", "10", "30", "235");
        assertEquals(Arrays.asList(20, 60), Arrays.asList(Widget.rootLayout.getPaddingTop(), Widget.rootLayout.getPaddingBottom()));
    }

    @Test
    public void transparencyIsAPercentage() throws Exception {
        exec("create", "0", "0", "470", "0", LABELS);
        // A value of 50 gives an alpha of 0.5, and the action also makes the panel visible.
        exec("transparency", "50");
        assertEquals(View.VISIBLE, Widget.rootLayout.getVisibility());
        assertEquals(0.5f, Widget.rootLayout.getAlpha(), 0f);
    }

    @Test
    public void saveGivesBackTheLoadedWidgetsInScreenOrder() throws Exception {
        loadTwoWidgets(120);
        // save writes the records in the order of the container's children, so it gives back what
        // load took in.
        assertEquals(CLOCK + "120!#!Clock!#!7!!#!!" + NOTES + "120!#!Notes!#!8!!#!!", exec("save"));
    }

    @Test
    public void loadReplacesTheWidgetsOrAsksToBindThem() throws Exception {
        loadTwoWidgets(120);
        assertEquals(2, Widget.widgetContainer.getChildCount());
        assertTrue(Widget.widgetContainer.getChildAt(1) instanceof TouchAwareHostView);
        assertEquals(120, Widget.widgetContainer.getChildAt(1).getHeight());
        assertEquals(View.INVISIBLE, Widget.addButton.getVisibility());

        // An empty list removes every widget and shows the add button again.
        assertEquals("ok", exec("load", ""));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertEquals(View.VISIBLE, Widget.addButton.getVisibility());

        // Where the app may bind widgets itself, the bind request is started instead.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setAllowedToBindAppWidgets(true);
        assertEquals("ok", exec("load", CLOCK + "120!#!Clock!#!7!!#!!"));
        // The bind request carries the saved id 7 from the record.
        Intent bind = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void destroyRemovesThePanelAndTheNextCreateRebuildsIt() throws Exception {
        loadTwoWidgets(100);
        RelativeLayout root = Widget.rootLayout;
        WidgetHost host = widget.widgetHost;
        // destroy empties the container, detaches the root and stops the widget host listening.
        assertEquals("ok", exec("destroy"));
        assertEquals(0, Widget.widgetContainer.getChildCount());
        assertNull(root.getParent());
        assertFalse(shadowOf(host).isListening());

        assertEquals("ok", exec("create", "0", "0", "470", "0", LABELS));
        // After destroy, create builds a new root and puts it beside the web view again.
        assertNotSame(root, Widget.rootLayout);
        assertSame(activity.webView().getView().getParent(), Widget.rootLayout.getParent());
    }

    @Test
    public void listPageStateIsOnlyForTheActionUntilAWidgetIsAdded() throws Exception {
        exec("create", "0", "0", "470", "0", LABELS);
        Widget.addButton.performClick();
        idle();
        // Opening the list with the add button leaves the state at 0; only the add_widget_settings
        // action sets it to 1, and loading a widget sets it back to 0.
        assertEquals("0", exec("add_widget_settings_state"));
        exec("add_widget_settings", "{\"current_lang\":\"en\"}");
        assertEquals("1", exec("add_widget_settings_state"));
        installProvider("com.clock", "com.clock.ClockWidget", "Clock", 40);
        exec("load", CLOCK + "120!#!Clock!#!7!!#!!");
        assertEquals("0", exec("add_widget_settings_state"));
    }

    @Test
    public void scrollButtonsScrollAThirdOfTheScreenAndShowOnlyWhereThePanelCanGo() throws Exception {
        loadTwoWidgets(400); // 800 pixels in a 470 pixel panel
        View hosted = Widget.widgetContainer.getChildAt(0);
        // A tap on a widget comes before the first check; at scroll 0 only the down button shows.
        hosted.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        hosted.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));
        idle();
        assertEquals(View.INVISIBLE, Widget.upButton.getVisibility());
        assertEquals(View.VISIBLE, Widget.downButton.getVisibility());

        Widget.downButton.performClick();
        idle();
        // One step is a third of the 470-pixel panel: 470 / 3 = 156.67, cut to 156.
        assertEquals(156, Widget.scrollView.getScrollY());
        assertEquals(View.VISIBLE, Widget.upButton.getVisibility());
        Widget.downButton.performClick();
        Widget.downButton.performClick();
        idle();
        // Content 800 minus panel 470 gives a maximum scroll of 330; steps reach 156 and 312, and
        // the third stops at 330 instead of 468.
        assertEquals(330, Widget.scrollView.getScrollY());
        assertEquals(View.INVISIBLE, Widget.downButton.getVisibility());
        Widget.upButton.performClick();
        idle();
        // 330 - 156 = 174.
        assertEquals(174, Widget.scrollView.getScrollY());
        assertEquals(View.VISIBLE, Widget.downButton.getVisibility());
    }

    @Test
    public void horizontalSwipeGoesToTheWebViewAndCancelsTheWidget() throws Exception {
        loadTwoWidgets(200);
        TouchAwareHostView hosted = (TouchAwareHostView) Widget.widgetContainer.getChildAt(0);
        final List<Integer> widgetTouches = new ArrayList<>();
        View content = new View(activity);
        content.setOnTouchListener((v, event) -> widgetTouches.add(event.getAction()));
        hosted.addView(content);
        idle();

        hosted.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The finger moves 60 then 120 pixels across and only 4 then 8 down, which makes the
        // gesture horizontal.
        hosted.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 104));
        hosted.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 220, 108));
        idle();
        // The widget gets the down and then a cancel, and no move.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), widgetTouches);
        // The web view gets all three events.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE), activity.webViewTouches);

        // Touches on the panel itself reach the web view as well.
        Widget.scrollView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 460));
        // A fourth event in the log shows a touch on the panel's scroll view reached the web view
        // too.
        assertEquals(4, activity.webViewTouches.size());
    }
}
