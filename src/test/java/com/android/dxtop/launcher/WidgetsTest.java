package com.android.dxtop.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;

/** Job 7: the built-in widgets, dxTop widget plugins and app widgets, as a user adds them to a home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WidgetService.class)
public class WidgetsTest extends HomeUser {

    /** The widget service's side of AppWidgetHost: it notes the ids given back. */
    @Implements(AppWidgetHost.class)
    public static class WidgetService extends ShadowAppWidgetHost {
        final List<Integer> deleted = new ArrayList<Integer>();

        @Implementation
        protected void deleteAppWidgetId(int appWidgetId) {
            deleted.add(appWidgetId);
        }
    }

    /** A dxTop widget plugin: its view says who it is, and spans two cells by one. */
    public static class Plugin {
        public View createDxWidgetView(Context context) {
            TextView view = new Wide(context);
            view.setText("plugin");
            return view;
        }
    }

    public static class Wide extends TextView {
        public static int dxtopWidgetWidth = 2, dxtopWidgetHeight = 1;

        public Wide(Context context) {
            super(context);
        }
    }

    List<Integer> freed() {
        return ((WidgetService) Shadow.extract(launcher.mAppWidgetHost)).deleted;
    }

    @Test
    public void aClockKeepsTheSizePickedForIt() {
        add(5);
        choose(1);
        reload();
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) find(AnalogClock.class).getLayoutParams();
        assertEquals(4, lp.cellHSpan);
        assertEquals(3, lp.cellVSpan);
    }

    /** The photo comes through the host's MediaStore, which makes a blank one of 100x100 pixels. */
    @Test
    public void aPhotoFrameKeepsItsPhoto() {
        add(7);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://dxtop.test/photo")));
        choose(1);
        reload();
        Bitmap shown = ((BitmapDrawable) ((PhotoFrame) find(PhotoFrame.class)).getDrawable()).getBitmap();
        assertEquals(300, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    @Test
    public void theSearchWidgetTakesAQuery() {
        add(6);
        TextView query = (TextView) find(SearchWidget.class).findViewById(R.id.search_src_text);
        query.setText("dxtop");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("dxtop", search.getStringExtra(SearchManager.QUERY));
        assertEquals("", query.getText().toString());
    }

    @Test
    public void aPluginFromAnUntrustedPackageAsksFirstAndGoesWhereItsSizeIsFree() {
        ComponentName plugin = new ComponentName("org.example.widget", Plugin.class.getName());
        install(plugin.flattenToString(), new IntentFilter(DxWidgetHandler.ACTION_CREATE_DXWIDGET));
        for (int i = 0; i < 2; i++) {
            add(9);
            shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent(DxWidgetHandler.ACTION_CREATE_DXWIDGET).setComponent(plugin));
            idle();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(launcher.getString(R.string.widget_warning_title), shadowOf(prompt).getTitle().toString());
            assertEquals(i > 0, screenText().contains("plugin"));
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        CellLayout screen = screen(launcher.getWorkspace().getCurrentScreen());
        List<Rect> cells = new ArrayList<Rect>();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof Wide) {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) screen.getChildAt(i).getLayoutParams();
                cells.add(new Rect(lp.cellX, lp.cellY, lp.cellX + lp.cellHSpan, lp.cellY + lp.cellVSpan));
            }
        }
        assertEquals(2, cells.get(0).width());
        assertFalse(Rect.intersects(cells.get(0), cells.get(1)));
        assertEquals(2, rows("itemType=88888 and spanX=2 and spanY=1"));
    }

    @Test
    public void aWallWidgetRefusedByTheKeyCheckIsNotKept() {
        ComponentName plugin = new ComponentName("org.example.wall", Plugin.class.getName());
        install(plugin.flattenToString(), new IntentFilter(DxWallWidgetHandler.ACTION_CREATE_DXWALLWIDGET));
        add(10);
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent(DxWallWidgetHandler.ACTION_CREATE_DXWALLWIDGET).setComponent(plugin));
        idle();
        assertNull(launcher.mDragLayer.mWallWidget);
        assertFalse(prefs().contains("wallPackage"));
    }

    @Test
    public void anAppWidgetIsBoundShownAndRemovedWithItsIdFreed() {
        add(2);
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName("org.example.widget", "org.example.widget.Provider");
        provider.minWidth = 200;
        provider.minHeight = 50;
        shadowOf(AppWidgetManager.getInstance(launcher)).addBoundWidget(id, provider);
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        AppWidgetHostView view = (AppWidgetHostView) find(AppWidgetHostView.class);
        assertEquals(id, view.getAppWidgetId());
        assertEquals(1, rows("appWidgetId=?", String.valueOf(id)));
        // the dock takes no widget wider than a cell, where three cells are free
        CellLayout screen = (CellLayout) view.getParent();
        CellLayout dock = launcher.getDockspace().getCellLayout();
        delete(find(dock, "com.android.settings.Settings"));
        delete(find(dock, "com.android.mms.ui.ConversationList"));
        pickUp(view);
        dropAt(cellCentre(dock, 3, 0));
        assertEquals(screen, view.getParent());
        delete(view);
        assertNull(find(AppWidgetHostView.class));
        assertTrue(freed().contains(id));
        assertEquals(0, rows("appWidgetId=?", String.valueOf(id)));
    }

    @Test
    public void aCancelledWidgetPickGivesItsIdBack() {
        add(2);
        Intent pick = shadowOf(launcher).getNextStartedActivity();
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_CANCELED, pick);
        assertEquals(pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1), (int) freed().get(0));
    }
}
