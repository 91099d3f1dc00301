/*
 * Makes every widget view this host creates a TouchAwareHostView, so all widgets bound through it
 * get the long-press and swipe filtering of that class.
 */
package com.mivedex.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class WidgetHost extends AppWidgetHost {
    public WidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        return new TouchAwareHostView(context);
    }
}
