/*
 * Lets JavaScript in a WebView drive the widget host: each @JavascriptInterface method forwards
 * straight to a static Widget method, and ok_view and close both just hide the settings widget.
 */
package com.mivedex.widget;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JsBridge {

    Context context;

    JsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void removeWidget() {
        Widget.removeEditingWidget();
    }

    @JavascriptInterface
    public void add_widget() {
        Widget.openAddWidgetPage();
    }

    @JavascriptInterface
    public void add_new_widget(final String packageName, final String className) {
        Widget.bindWidget(packageName, className);
    }

    @JavascriptInterface
    public void ok_view() {
        Widget.hideSettingsWidget();
    }

    @JavascriptInterface
    public void reset_view() {
        Widget.resetSettingsWidget();
    }

    @JavascriptInterface
    public void close() {
        Widget.hideSettingsWidget();
    }

    @JavascriptInterface
    public void set_height(final String height) {
        // The height arrives as text; a non-numeric string makes Integer.parseInt throw
        // NumberFormatException before resizeWidget runs.
        Widget.resizeWidget(Integer.parseInt(height));
    }
}
