/*
 * Supplies the widget list's rows by giving each request's intent to a new TodayWidgetViewsFactory
 * built on the application context.
 */
package org.cylerix.dk.redfeed.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NewsViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TodayWidgetViewsFactory(this.getApplicationContext(), intent);
    }
}
