/*
 * Overlays a scrollable column of hosted Android app widgets on the Cordova WebView, driven by the
 * string actions that JavaScript sends to execute. "create" builds the overlay (root layout, up
 * and down buttons, ScrollView, vertical widget container, centred add button) and starts the
 * widget host, "load" rebuilds the column from a delimited string, and "save" turns it back into
 * one. Adding a widget runs from buildWidgetListPage, which writes an HTML list shown in its own
 * WebView, through bindWidget, the system bind activity, onActivityResult, an optional configure
 * activity, and finally addWidgetView. Nearly all state sits in static fields shared by the
 * instance and the static helpers, and view changes are posted to the UI thread, so execute (which
 * sets instance) and "create" (which sets activity) must run before any static helper.
 */
package com.mivedex.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Cordova Plugin


public class Widget extends CordovaPlugin
{
	// HashMap that stores the information about the widgets by id
	public static HashMap<Integer, String> widgetInfoById = new HashMap<>();
	// Functionality
	// Variables
	// ID for binding an existing widget
	public static int bindRequestCode = 1342;

	/**
	 * Language code passed as the current_lang query parameter to the widget-list and settings
	 * pages; set by "create" and "add_widget_settings".
	 */
	public static String currentLang = "";

	// Layout
	public static Widget instance;
	/**
	 * Set by "add_widget_settings" and cleared by addWidgetView; "add_widget_settings_state"
	 * reports it to JavaScript as "1" or "0".
	 */
	public static boolean addWidgetPageOpen = false;

	/**
	 * Centred button shown while the column is empty; addWidgetView makes it invisible and
	 * removeEditingWidget or an empty load shows it again.
	 */
	public static Button addButton;
	/**
	 * Reset to 0 by "load" and incremented by each addWidgetView, so after a load it counts only
	 * widgets added during that load.
	 */
	public static int widgetCount = 0;
	// ID for configuring an existing widget
	public static int configureRequestCode = 5;
	/**
	 * Full-screen overlay holding the widget-list WebView; bindWidget and "hide" detach it from
	 * its parent.
	 */
	public static LinearLayout addWidgetLayout;
	/**
	 * Full-screen overlay holding the settings WebView for the long-pressed widget; settingsOpen
	 * records whether it is meant to be attached.
	 */
	public static LinearLayout settingsLayout;
	public static boolean settingsOpen = false;
	/**
	 * Set by buildWidgetListPage; "hide" reads it to decide whether the list overlay must be
	 * removed.
	 */
	public static boolean addWidgetPageVisible = false;
	/**
	 * Height of editingView captured at the long press, so resetSettingsWidget can undo size
	 * previews made by resizeWidget.
	 */
	public static int editingViewHeight = 0;

	/**
	 * Holds the argument of the last "load"; addWidgetView, resizeWidget and removeEditingWidget
	 * reset it to "" whenever the column changes.
	 */
	public static String loadState="";
	/**
	 * Message from the widget_info key of the "create" labels, shown by addWidgetView when
	 * pendingToast is set.
	 */
	public static String toastText = "";
	/**
	 * Raised when the list page is opened from the add button or openAddWidgetPage; addWidgetView
	 * shows the toast at most once and then clears it, including for widgets added by "load".
	 */
	public static  boolean pendingToast=false;
	// Design
	public static int paddingTop=-1;
	/**
	 * Padding applied to rootLayout after scaling to the screen height; -1 until "create" or
	 * "padding" runs, and also used by addWidgetView to derive the default widget height.
	 */
	public static int paddingBottom = -1;
	// From the settings
	public static int urlPaddingTop=-1;
	/**
	 * Unscaled padding values from "create", passed as-is in the widget-list page URL.
	 */
	public static int urlPaddingBottom = -1;
	/**
	 * Reference screen height that the given paddings were designed for; the scaling factor is
	 * computed against it.
	 */
	public static int designHeight = -1;

	// Root Layout
	public static RelativeLayout rootLayout;
	/**
	 * Assigned inside the "create" UI runnable; every static helper posts through it, so they only
	 * work after the first "create".
	 */
	public static Activity activity;
	/**
	 * The Cordova WebView's view: dispatchTouch replays events on it and buildWidgetListPage
	 * attaches its overlay to its parent.
	 */
	public static View contentView;

	// Layout that holds the widget views
	public static LinearLayout widgetContainer;
	/**
	 * Bottom-aligned button that scrolls the column down by a third of the screen height.
	 */
	public static Button downButton;

	/**
	 * Null until the first "create"; "create" builds the layout only while it is null and
	 * "destroy" sets it back to null so the next "create" rebuilds everything.
	 */
	WidgetHost widgetHost;
	// Settings screen
	public static View  editingView;

	/**
	 * True when the fourth "create" argument is "1"; when false, updateScrollButtons leaves the
	 * arrows alone and reports them not visible.
	 */
	public static boolean showScrollButtons;
	/**
	 * Whether the last updateScrollButtons showed at least one arrow.
	 */
	public static boolean scrollButtonsVisible;
	/**
	 * Vertical scroller around widgetContainer; its scroll position decides which arrow buttons
	 * appear.
	 */
	public static ScrollView scrollView;

	/**
	 * Top-aligned button that scrolls the column up by a third of the screen height.
	 */
	public static Button upButton;

	/**
	 * Obtained in "create" and used for binding ids, listing installed providers and looking up
	 * provider info.
	 */
	AppWidgetManager widgetManager;

	/**
	 * Id of the saved widget being restored in "load", shared with the UI-thread runnable that
	 * builds its view.
	 */
	public static int pendingWidgetId;
	/**
	 * Instance field rather than a local so the runnable in "load" can read the provider matched
	 * for the current record.
	 */
	public AppWidgetProviderInfo providerInfo = null;

	/**
	 * Application context, refreshed on every execute call.
	 */
	Context context;

	/**
	 * Reads a file under the www assets folder into a String in the platform default charset, with
	 * a single read into a buffer sized from available(); any IOException leaves the result as "".
	 */
	private String readAsset(String path){
		String data = "";
		try (InputStream is = context.getAssets().open("www/"+path)) {
			int size =is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			data = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return  data;
	}
	/**
	 * Replays a touch event on the Cordova WebView from the UI thread; exceptions inside the
	 * posted runnable are swallowed.
	 */
	public static void dispatchTouch(final MotionEvent event){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					contentView.onTouchEvent(event);
				}catch (Exception e){}
			}
		});
	}

	/**
	 * The removal is posted to the UI thread while the scroll-button update and the flag change
	 * run at once on the caller's thread, so settingsOpen is false before the overlay is actually
	 * gone.
	 */
	public static void hideSettingsWidget(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					((ViewGroup) settingsLayout.getParent()).removeView(settingsLayout);
				}catch (Exception e){}
			}
		});
		updateScrollButtons();
		settingsOpen = false;
	}

	/**
	 * Closes the list overlay, allocates a fresh widget id and asks the system to bind the given
	 * provider to it; the answer arrives in onActivityResult under bindRequestCode, which goes on
	 * to configureWidget.
	 */
	public static void bindWidget(String packageName, String className){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					((ViewGroup) addWidgetLayout.getParent()).removeView(addWidgetLayout);
				}catch (Exception e){}
			}
		});
		// A new id is taken from the host on each call; if the user declines the bind,
		// onActivityResult forwards to super and nothing is added for this id.
		int appWidgetId = instance.widgetHost.allocateAppWidgetId();

				Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
				Bundle options = new Bundle();
				options.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, new ComponentName(packageName, className));
				options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, null);
				intent.putExtras(options);
				// Registering this plugin as the result callback is what makes Cordova route the
				// bind result to onActivityResult here.
				instance.cordova.setActivityResultCallback(instance);
				activity.startActivityForResult(intent, bindRequestCode);
	}

	/**
	 * Restores editingView to the height recorded at the long press, undoing any resizeWidget
	 * preview, then closes the settings overlay.
	 */
	public static void resetSettingsWidget(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					editingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, editingViewHeight));
					((ViewGroup) settingsLayout.getParent()).removeView(settingsLayout);
				}catch (Exception e){}
			}
		});
		settingsOpen =false;
	}

	/**
	 * Sets the edited widget's row to the given pixel height and reports the new size to the
	 * provider as a one-pixel range; for height 400 the options carry min 399 and max 400.
	 */
	public static void resizeWidget(final int height){
		loadState = "";

		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					editingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
					// findViewById also matches the view itself, so this returns editingView,
					// which is the AppWidgetHostView registered in addWidgetView, making the cast
					// valid.
					AppWidgetHostView editingAppHostView = editingView.findViewById(editingView.getId());
					Bundle newOptions = new Bundle();
					newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height-1);
					newOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
					editingAppHostView.updateAppWidgetOptions(newOptions);
				}catch (Exception e){}
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE, so the view keeps its place in the layout.
	 */
	public static void hideView(final View v){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					v.setVisibility(View.INVISIBLE);
				}catch (Exception e){}
			}
		});
	}

	public static void showView(final View v){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try{
					v.setVisibility(View.VISIBLE);
				}catch (Exception e){}
			}
		});
	}

	/**
	 * Sets pendingToast before building the list so the toast follows the next added widget, then
	 * closes the settings overlay.
	 */
	public static void openAddWidgetPage(){
		pendingToast =true;
		instance.buildWidgetListPage();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					((ViewGroup) settingsLayout.getParent()).removeView(settingsLayout);
				}catch (Exception e){}
			}
		});
		settingsOpen=false;
	}

	/**
	 * The child count is read before the posted removal runs, so a count of 1 or less means the
	 * widget being removed is the last one and the add button must return.
	 */
	public static void removeEditingWidget(){
		if(widgetContainer.getChildCount()<=1)
		showView(addButton);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					ViewGroup borderLayout = (ViewGroup) editingView.getParent();
					borderLayout.removeView(editingView);
					((ViewGroup) settingsLayout.getParent()).removeView(settingsLayout);
					updateScrollButtons();
				}catch (Exception e){}
			}
		});
		loadState = "";
		settingsOpen =false;
	}


	/**
	 * canScrollVertically(-1) means content above and (1) means content below; each arrow is shown
	 * only for a direction that can still scroll, and both are hidden when the content fits.
	 * Scroll state is read on the caller's thread while visibility changes are posted to the UI
	 * thread.
	 */
	public static void updateScrollButtons() {
		if(!showScrollButtons){
			scrollButtonsVisible=false;
			return;
		}
		if(!scrollView.canScrollVertically(-1) && !scrollView.canScrollVertically(1)){
			hideView(upButton);
			hideView(downButton);
			scrollButtonsVisible=false;
			return;
		}
		scrollButtonsVisible=false;
		if(scrollView.canScrollVertically(-1)) {
			showView(upButton);
			scrollButtonsVisible=true;
		}
		else {
			hideView(upButton);
		}
		if(scrollView.canScrollVertically(1)) {
			showView(downButton);
			scrollButtonsVisible=true;
		}
		else {
			hideView(downButton);
		}
	}

	// Start plugin function:
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
	{
		// Actions are checked with separate ifs rather than else-ifs; only "create" returns true,
		// every other action falls through to return false after doing its work.
		context = this.cordova.getActivity().getApplicationContext();
		instance = this;
		// Hides the overlay and detaches the settings and widget-list pages if they are open, so
		// neither stays on screen over the WebView.
		if(action.equals("hide")){
			hideView(rootLayout);
			if(settingsOpen){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							ViewGroup borderLayout = (ViewGroup) settingsLayout.getParent();
							borderLayout.removeView(settingsLayout);
						}catch (Exception e){}
					}
				});
				settingsOpen=false;
			}
			if(addWidgetPageVisible){
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							ViewGroup borderLayout = (ViewGroup) addWidgetLayout.getParent();
							borderLayout.removeView(addWidgetLayout);
						}catch (Exception e){}
					}
				});
				addWidgetPageVisible=false;
			}
		}
		// Resets alpha to 1 as well as visibility, undoing any earlier "transparency" call.
		if(action.equals("show"))
		{
			// Make the window visible
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try{
						rootLayout.setVisibility(View.VISIBLE);
					}catch (Exception e){}
					try {
						rootLayout.setAlpha(1f);
					} catch (Exception e) {}
				}
			});
		}
		// Arguments are top padding, bottom padding and design height as strings. The paddings are
		// scaled by the ratio of screen height to design height: with a 2400px screen and a 1200
		// design height, k is 2 and a top padding of 50 becomes 100. Any parse error skips the
		// rest silently.
		if(action.equals("padding")){
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						String pt = args.getString(0);
						String pb = args.getString(1);
						String originalHeight = args.getString(2);
						paddingTop = Integer.parseInt(pt); paddingBottom = Integer.parseInt(pb); designHeight = Integer.parseInt(originalHeight);
						DisplayMetrics displaymetrics = new DisplayMetrics();
						cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						int screenHeight = displaymetrics.heightPixels;
						double k = 0.0;
						// Scale the padding to the screen height
						if (screenHeight > designHeight)
							k = (double) screenHeight / designHeight;
						else
							k = (double) designHeight / screenHeight;

						if (k != 0) {
							paddingTop = (int) (paddingTop * k);
							paddingBottom = (int) (paddingBottom * k);
						}
						rootLayout.setPadding(0, paddingTop, 0, paddingBottom);
						updateScrollButtons();
					} catch (Exception e) {
					}
				}
			});
		}
		// The argument is a percentage; "75" gives alpha 0.75. The overlay is also made visible,
		// since "create" leaves it invisible.
		if(action.equals("transparency")){
			this.cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						rootLayout.setVisibility(View.VISIBLE);
					}catch (Exception e){}
					try {
						float alpha = Float.parseFloat(args.getString(0)) / 100;
						rootLayout.setAlpha(alpha);
					} catch (Exception e) {}
				}
			});
		}
		// Each widget becomes package!#!class!#!height!#!label!#!id followed by !!#!!, in column
		// order, with the height taken from the current laid-out pixel height; "load" parses
		// exactly this format back. The JSON keys, including "lable", must match the ones written
		// in addWidgetView.
		if(action.equals("save")){
			// Save the data, which is returned as a feedback function of the plug-in
			String result = "";
			for(int i=0;i<widgetContainer.getChildCount();i++){
				View element = widgetContainer.getChildAt(i);

				JSONObject ob = new JSONObject(widgetInfoById.get(element.getId()));
				String pn = ob.getString("pn");
				String cn = ob.getString("cn");
				String label = ob.getString("lable");
				String wid = ob.getString("wid");
				result+=pn+"!#!"+cn+"!#!"+element.getHeight()+"!#!"+label+"!#!"+wid+"!!#!!";
			}
			callbackContext.success(result);
		}
		// Clears the container on the UI thread and waits for it before removing the overlay and
		// stopping the host; resetting widgetHost to null lets a later "create" rebuild
		// everything.
		if(action.equals("destroy")){
			if (widgetHost != null) {

				final Runnable r = new Runnable() {
					@Override
					public void run() {
						try{
							widgetContainer.removeAllViews();
						}catch (Exception e){
						}
						// Inside the anonymous Runnable, this is r itself, so this notify wakes
						// the thread waiting on r below.
						synchronized (this) {notify();}
					}
				};
				try {
					// The lock on r is taken before posting, so run cannot reach notify until wait
					// has released the lock, and the wake-up cannot be missed.
					synchronized (r) {
						this.cordova.getActivity().runOnUiThread(r);
						r.wait();
					}
				}catch (Exception e){}

				this.cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try{
							ViewGroup vg= (ViewGroup) rootLayout.getParent();
							vg.removeView(rootLayout);
						}catch (Exception e){}

						try {
							widgetHost.stopListening();// Destroy the widget
						}catch (Exception e){}
						widgetHost=null;
					}

				});
			}
			callbackContext.success("ok");
		}
		if(action.equals("load")){
			widgetCount = 0;
			// Kept aside because each addWidgetView clears loadState; it is restored once the
			// whole list has been processed.
			final String originalLoadState = args.getString(0);
			// Same post-and-wait handshake as in "destroy": the old views are cleared on the UI
			// thread before any saved widget is re-added.
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					widgetContainer.removeAllViews();
					synchronized (this) {notify();}
				}
			};
			try {
				synchronized (r) {
					this.cordova.getActivity().runOnUiThread(r);
					r.wait();
				}
			}catch (Exception e){}
			// Parse the saved widget list

			String array = args.getString(0);
			array = array.trim();
			// Records are split on !!#!! and fields on !#!, the format written by "save"; a
			// trailing separator yields an empty last record, which the isEmpty check skips.
			String[] records = array.split("!!#!!");
			// The map is rebuilt from scratch because every re-added view gets a new generated
			// view id.
			widgetInfoById.clear();
			for(int i=0;i<records.length;i++) {
				if (!records[i].isEmpty()) {
					String[] widgetInfo = records[i].split("!#!");
					final String packageName = widgetInfo[0];
					final String cn = widgetInfo[1];
					final String height = widgetInfo[2];
					final String label = widgetInfo[3];
					final String wid = widgetInfo[4];
					ComponentName component = new ComponentName(packageName, cn);
					pendingWidgetId = Integer.parseInt(wid);
					// When bindAppWidgetIdIfAllowed returns false, the provider is looked up among
					// installed providers by package and class and its view is built directly with
					// the saved id; when it returns true, the system bind activity is launched for
					// that id and the widget arrives later through onActivityResult.
					if (!widgetManager.bindAppWidgetIdIfAllowed(pendingWidgetId, component)) {
						// try create the widget
						providerInfo = null;
						for (AppWidgetProviderInfo appWidgetProviderInfo : widgetManager.getInstalledProviders()) {
							if(appWidgetProviderInfo.provider.getClassName().equals(component.getClassName()) && appWidgetProviderInfo.provider.getPackageName().equals(component.getPackageName())) {
								providerInfo=appWidgetProviderInfo;
								break;
							}
						}
						if(providerInfo!=null) {
							// The loader waits for each view to be built before moving on, because
							// the next record overwrites pendingWidgetId and providerInfo, which
							// this runnable reads.
							final Runnable r2 = new Runnable() {
								@Override
								public void run() {
									try {
										AppWidgetHostView hostView = widgetHost.createView(cordova.getActivity().getBaseContext(), pendingWidgetId, providerInfo);
										hostView.setAppWidget(pendingWidgetId, providerInfo);

										String pn = providerInfo.provider.getPackageName();
										String cn = providerInfo.provider.getClassName();
										PackageManager manager = cordova.getActivity().getApplicationContext().getPackageManager();
										String label = providerInfo.loadLabel(manager);

										// The saved pixel height is reused, so the widget comes
										// back at the size it had when saved.
										addWidgetView(hostView, pn, cn, Integer.parseInt(height), label, pendingWidgetId);
										synchronized (this) {
											notify();
										}
									} catch (Exception e) {
										// Notifying on failure as well keeps the loader from
										// waiting forever when a saved widget cannot be recreated.
										synchronized (this) {
											notify();
										}
									}
								}
							};
							try {
								synchronized (r2) {
									this.cordova.getActivity().runOnUiThread(r2);
									r2.wait();
								}
							} catch (Exception e) {
							}
						}
					} else {

						Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
						Bundle options = new Bundle();
						options.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
						options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, component);
						options.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, null);
						intent.putExtras(options);
						this.cordova.setActivityResultCallback(this);
						activity.startActivityForResult(intent, bindRequestCode);
					}
				}
			}

			// Widgets bound through the system activity are added only after its result, so they
			// do not count here and the add button may show until they arrive.
			if(widgetCount==0){
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							addButton.setVisibility(View.VISIBLE);
						}catch (Exception e){}
					}
				});
			}

			loadState = originalLoadState;
			callbackContext.success("ok");
		}
		// The argument is a JSON string with current_lang; a parse failure keeps the previous
		// language and the page is still built.
		if(action.equals("add_widget_settings")){
			try {
				String argsE = args.getString(0);
				JSONObject j = new JSONObject(argsE);
				currentLang = j.getString("current_lang");
			}catch (Exception e){

			}
			addWidgetPageOpen=true;
			buildWidgetListPage();
			callbackContext.success("ok");
		}
		if(action.equals("add_widget_settings_state")){
			if(addWidgetPageOpen)
				callbackContext.success("1");
			else
				callbackContext.success("0");
		}

		// Arguments are top padding, bottom padding, design height, "1" to enable scroll buttons,
		// and a JSON object of button labels and toast text. All work runs on the UI thread, and
		// the callback receives "ok" or "fail" from there.
		if(action.equals("create"))
		{
			// Create the widget

			this.cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						String upLabel = "";
						String downLabel = "";
						String addLabel = "";
						// If the label JSON is missing or incomplete, the remaining labels stay ""
						// and layout building continues.
						try {
							JSONObject json = new JSONObject(args.getString(4));
							upLabel= json.getString("widget_up");
							downLabel = json.getString("widget_down");
							addLabel = json.getString("widget_add");
							toastText = json.getString("widget_info");
							currentLang = json.getString("current_lang");
						} catch (Exception e) {
						}

						if(args.getString(3).equals("1")) {
							showScrollButtons =true;
						}else
							showScrollButtons =false;
						// If the widgetHost has not been initialized
						if (widgetHost == null) {
							// Build layout, register widgetHost, etc..

							// Create the ScrollView
							scrollView = new ScrollView(context);
							// Fill-viewport makes the widget container at least as tall as the
							// visible area even when it has few widgets.
							scrollView.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							scrollView.setFillViewport(true);
							scrollView.setVerticalScrollBarEnabled(false);
							scrollView.setHorizontalScrollBarEnabled(false);

							// Layout for the scroll view
							FrameLayout vg = (FrameLayout) webView.getView().getParent();//This is for the webWiew
							contentView = webView.getView();
							activity = cordova.getActivity();

							rootLayout = new RelativeLayout(context);
							rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							// Added to the WebView's FrameLayout parent after the WebView, so the
							// overlay is drawn above the web content.
							vg.addView(rootLayout);

							downButton = new Button(context);
							downButton.setText(downLabel);
							downButton.setBackgroundColor(Color.WHITE);
							downButton.setTextColor(Color.BLACK);
							downButton.setMinHeight(0);
							downButton.setMinimumHeight(0);
							downButton.setAlpha(0.82f);
							downButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DisplayMetrics displaymetrics = new DisplayMetrics();
									cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
									int screenHeight = displaymetrics.heightPixels;
									// Scrolls by a third of the screen height; on a 2400px screen
									// each press moves 800px.
									int p = screenHeight / 3;
									scrollView.smoothScrollBy(0, p);
									updateScrollButtons();
								}
							});
							RelativeLayout.LayoutParams downLayoutButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Pins the button to the bottom edge of the overlay; the up button is
							// pinned to the top edge.
							downLayoutButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							downButton.setLayoutParams(downLayoutButtonParams);
							rootLayout.addView(downButton);

							upButton = new Button(context);
							upButton.setText(upLabel);
							upButton.setBackgroundColor(Color.WHITE);
							upButton.setTextColor(Color.BLACK);
							upButton.setMinHeight(0);
							upButton.setMinimumHeight(0);
							upButton.setAlpha(0.82f);
							upButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									DisplayMetrics displaymetrics = new DisplayMetrics();
									cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
									int screenHeight = displaymetrics.heightPixels;
									int p = screenHeight / 3;
									scrollView.smoothScrollBy(0, -p);
									updateScrollButtons();
								}
							});
							RelativeLayout.LayoutParams upLayoutButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							upLayoutButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							upButton.setLayoutParams(upLayoutButtonParams);
							rootLayout.addView(upButton);

							// Runs before the scroll view has content, so the arrows start hidden
							// whenever the scroll buttons are enabled.
							updateScrollButtons();
							rootLayout.addView(scrollView);
							widgetContainer = new LinearLayout(context);
							widgetContainer.setOrientation(LinearLayout.VERTICAL);
							widgetContainer.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
							scrollView.addView(widgetContainer);

							// Start host listener
							widgetManager=AppWidgetManager.getInstance(context);
							// same for all widgets in the same application
							widgetHost = new WidgetHost(context,4242);
							// Listening is started only here, while the host is created, and
							// stopped only by "destroy".
							widgetHost.startListening();

							addButton = new Button(context);
							addButton.setText(addLabel);
							addButton.setBackgroundColor(Color.WHITE);
							addButton.setTextColor(Color.BLACK);
							// Opening the list from this button sets pendingToast so the toast
							// follows the widget the user then adds.
							addButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pendingToast=true;
									buildWidgetListPage();
								}
							});
							RelativeLayout.LayoutParams addLayoutButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							addLayoutButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
							addButton.setLayoutParams(addLayoutButtonParams);
							rootLayout.addView(addButton);

							// Touch event of the WebView and scrollView
							scrollView.setOnTouchListener(new View.OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Every touch on the scroll view is also replayed on the
									// Cordova WebView; returning false lets the ScrollView still
									// handle scrolling itself.
									webView.getView().onTouchEvent(event);
									return false;
								}
							});
							try{
								// The overlay starts hidden; "show" or "transparency" makes it
								// visible.
								rootLayout.setVisibility(View.INVISIBLE);
							}catch (Exception e){
								callbackContext.success("fail");
							}
						}

						// Layout adjustments:
						String pt = args.getString(0);
						String pb = args.getString(1);
						String originalHeight = args.getString(2);
						// This part runs on every "create", not only the first, so repeated calls
						// update paddings, button visibility and labels without rebuilding the
						// layout.
						paddingTop= Integer.parseInt(pt); paddingBottom=Integer.parseInt(pb);designHeight=Integer.parseInt(originalHeight);
						// The unscaled values are kept for the widget-list page URL.
						urlPaddingTop= Integer.parseInt(pt); urlPaddingBottom=Integer.parseInt(pb);
						DisplayMetrics displaymetrics = new DisplayMetrics();
						cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						int screenHeight = displaymetrics.heightPixels;
						double k = 0.0;
						// Scale the padding to the screen height
						if(screenHeight>designHeight)
							k=(double) screenHeight/designHeight;
						else
							k=(double) designHeight/screenHeight;

						// Same scaling as the "padding" action: a 1200 design height on a 2400px
						// screen doubles both paddings.
						if(k!=0) {
							paddingTop = (int) (paddingTop * k);
							paddingBottom = (int) (paddingBottom * k);
						}
						rootLayout.setPadding(0,paddingTop,0,paddingBottom);
						if(!showScrollButtons) {
							hideView(upButton);
							hideView(downButton);
						}
						else{
							showView(upButton);
							showView(downButton);
						}
						try {
							addButton.setText(addLabel);
							upButton.setText(upLabel);
							downButton.setText(downLabel);
						} catch (Exception e) {}
						// Return the result
						callbackContext.success("ok");
					}catch (Exception e){
						callbackContext.success("fail");
					}
				}
			});
			// activity is set inside the runnable posted above, which may not have run yet, so on
			// a first "create" this icon pre-generation can be skipped; when it runs,
			// getWidgetGroups writes the icon files the list page shows.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try{
							getWidgetGroups();
						}catch (Exception e){}
					}
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Groups every installed widget provider by package, each entry reading label||package||class,
	 * and writes a PNG icon per package and a preview PNG per provider into a fixed widgeticons
	 * directory. Files are written only when absent, so a changed icon is not redrawn.
	 */
	public Map<String, ArrayList> getWidgetGroups() {
		// Build the hashMap about every widget

		List<AppWidgetProviderInfo> installedProviders = widgetManager.getInstalledProviders();
		PackageManager mManager = cordova.getActivity().getApplicationContext().getPackageManager();
		Map<String, ArrayList> widgetGroups = new HashMap<String,ArrayList>();

		// Create widgeticons dir if not exists
		File mFolder = new File("/data/data/luke.launcher/widgeticons");
		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}

		for (AppWidgetProviderInfo info : installedProviders) {
			// Get Widget name
			String label = info.loadLabel(mManager);
			// Get Widget package
			String packageName = info.provider.getPackageName();
			// Get Widget class name
			String className = info.provider.getClassName();
			Drawable iconDrawable = null;
			// The first provider seen for a package creates its list; later ones from the same
			// package are appended in the order getInstalledProviders returns them.
			if(widgetGroups.get(packageName)==null) {
				ArrayList widgetEntries = new ArrayList<String>();
				widgetEntries.add(label+"||"+packageName+"||"+className);
				widgetGroups.put(packageName, widgetEntries);
			}else {

				widgetGroups.get(packageName).add(label + "||" + packageName + "||" + className);
			}
			// Generate the app icon
			File f = new File("/data/data/luke.launcher/widgeticons/"+info.provider.getPackageName()+".png");
			if (!f.exists()) {
				try {
					Resources res = mManager.getResourcesForApplication(info.provider.getPackageName());
					try {
						// Density 0 asks for the current display density; if that throws, the
						// default density is tried, and if both fail no icon file is written.
						iconDrawable = res.getDrawableForDensity(info.icon, 0);
					} catch (Exception e) {
						try {
							iconDrawable = res.getDrawableForDensity(info.icon, DisplayMetrics.DENSITY_DEFAULT);
						} catch (Exception e2) {
						}
					}
					if(iconDrawable!=null) {

						// Generate image from drawable
						Bitmap image = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(image);
						iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						iconDrawable.draw(canvas);
						File file = new File("/data/data/luke.launcher/widgeticons/", info.provider.getPackageName() + ".png");
						try (OutputStream os = new FileOutputStream(file)) {
							image.compress(Bitmap.CompressFormat.PNG, 100, os);
							os.flush();
						} catch (IOException e) {
							// A partial file would stop the icon from being written again
							file.delete();
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			// Generate an image to preview the widget
			File previewFile = new File("/data/data/luke.launcher/widgeticons/"+info.provider.getPackageName()+"_"+info.provider.getClassName()+".png");
			// Uses the provider's preview image if there is one, otherwise falls back to the
			// provider's icon, saved as package_class.png.
			if (!previewFile.exists()) {
				iconDrawable = info.loadPreviewImage(context,0);
				if (iconDrawable == null) {
					// Fall back to the widget icon
					try {
						Resources res = mManager.getResourcesForApplication(info.provider.getPackageName());
						iconDrawable = res.getDrawableForDensity(info.icon, 0);
					} catch (PackageManager.NameNotFoundException e) {
					}
				}
				if(iconDrawable!=null) {
					Bitmap image = Bitmap.createBitmap(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(image);

					iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					iconDrawable.draw(canvas);

					File file = new File("/data/data/luke.launcher/widgeticons/", info.provider.getPackageName() + "_" + info.provider.getClassName() + ".png");
					try (OutputStream os = new FileOutputStream(file)) {
						image.compress(Bitmap.CompressFormat.PNG, 100, os);
						os.flush();
					} catch (IOException e) {
						// A partial file would stop the icon from being written again
						file.delete();
					}
				}
			}
		}
		return widgetGroups;
	}

	/**
	 * Builds HTML groups from getWidgetGroups, injects them into the add_widget.html asset in
	 * place of replace_list, writes the result to a file and opens it in a new full-screen WebView
	 * over the Cordova view.
	 */
	void buildWidgetListPage(){
		addWidgetPageVisible=true;

		widgetHost.allocateAppWidgetId();

		String content = "";
		Map<String, ArrayList> widgetGroups = getWidgetGroups();
		PackageManager mManager = cordova.getActivity().getApplicationContext().getPackageManager();
		String packageName, label;
		for (Map.Entry<String, ArrayList> entry : widgetGroups.entrySet()) {
			packageName = entry.getKey();
			label = "";
			try {
				ApplicationInfo applicationInfo = mManager.getApplicationInfo(packageName, 0);
				label = mManager.getApplicationLabel(applicationInfo).toString();
			} catch (PackageManager.NameNotFoundException e) {
			}

			// Insert the page with groups
			content += "<div class='cat_head_div'>";
			// Points at the package icon that getWidgetGroups wrote under the same file name.
			content += "<img src='file:///data/data/luke.launcher/widgeticons/" + TextUtils.htmlEncode(packageName) + ".png' class='widget_icon'>";
			content += "<h1 class='widget_icon_text'>" + TextUtils.htmlEncode(label) + "</h1>";
			content += "</div>";
			content += "<div class='cat_scroll'>";
			ArrayList widgetEntries = entry.getValue();
			for (int i = 0; i < widgetEntries.size(); i++) {
				String value = widgetEntries.get(i).toString();
				// The separator is a regex, so the pipes are escaped; fields are label, package
				// and class in that order.
				String[] widgetFields = value.split("\\|\\|");
				// JSONObject.quote makes a JavaScript string literal and htmlEncode keeps its
				// quotes intact inside the single-quoted attribute; com.example.clock becomes
				// "com.example.clock", encoded as &quot;com.example.clock&quot;, which the browser
				// decodes back before running the handler.
				content += "<div class='widget_group_element' onclick='add_new_widget(" + TextUtils.htmlEncode(JSONObject.quote(widgetFields[1])) + "," + TextUtils.htmlEncode(JSONObject.quote(widgetFields[2])) + ")'>";
				content += "<a target='_blank' href='#'>";
				content += "<img src='file:///data/data/luke.launcher/widgeticons/" + TextUtils.htmlEncode(widgetFields[1]) + "_" + TextUtils.htmlEncode(widgetFields[2]) + ".png' class='widget_pre_img'>";
				content += "</a>";
				content += "<div class='widget_desc'>" + TextUtils.htmlEncode(widgetFields[0]) + "</div>";
				content += "</div>";
			}
			content += "</div>";
		}

		// Save content to file
		try (FileOutputStream outputStream = new FileOutputStream("/data/data/luke.launcher/widget_content.html", false)) {
			// String.replace swaps every occurrence of replace_list, and the false flag overwrites
			// any earlier list file.
			outputStream.write(readAsset("add_widget.html").replace("replace_list",content).getBytes());
		} catch (Exception e) {e.printStackTrace();}

		// Display content
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The overlay goes into the same FrameLayout as the Cordova WebView, so that
				// parent must be a FrameLayout.
				FrameLayout vg = (FrameLayout) contentView.getParent();
				//Open the new page
				addWidgetLayout = new LinearLayout(vg.getContext());
				FrameLayout.LayoutParams lData = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				addWidgetLayout.setOrientation(LinearLayout.VERTICAL);
				addWidgetLayout.setLayoutParams(lData);
				vg.addView(addWidgetLayout);

				// WebView
				WebView webViewList;
				webViewList= new WebView(context);
				webViewList.getSettings().setLoadsImagesAutomatically(true);
				webViewList.getSettings().setJavaScriptEnabled(true);
				webViewList.getSettings().setLoadWithOverviewMode(true);
				webViewList.getSettings().setUseWideViewPort(true);
				webViewList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webViewList.setWebViewClient(new WebViewClient());
				// Add JavaScript interface
				webViewList.addJavascriptInterface(new JsBridge(context), "Android");
				webViewList.setBackgroundColor(Color.TRANSPARENT);
				webViewList.setLayoutParams(lData);
				// Load the widget list page
				webViewList.loadUrl("file:///data/data/luke.launcher/widget_content.html"+"?current_lang="+currentLang+"&padding_top="+urlPaddingTop+"&padding_bottom="+urlPaddingBottom);
				addWidgetLayout.addView(webViewList);
			}
		});
	}

	/**
	 * Appends a host view to the bottom of the column, records its provider details under a newly
	 * generated view id for "save", sizes it, wires the long press to the settings page, and
	 * reports the size to the provider.
	 */
	private void addWidgetView(AppWidgetHostView hostView, String pn, String cn, int height, String label, int appWidgetId) {
		widgetContainer.addView(hostView);
		loadState = "";
		widgetCount++;
		// The generated id keys widgetInfoById, which is how "save" finds each child's package,
		// class, label and widget id.
		int viewId = AppWidgetHostView.generateViewId();
		hostView.setId(viewId);
		String info = "";

		try {
			JSONObject json = new JSONObject();
			json.put("pn", pn);
			json.put("cn", cn);
			json.put("lable", label);
			json.put("wid", String.valueOf(appWidgetId));
			info = json.toString();
		} catch (Exception e) {
		}

		widgetInfoById.put(viewId,info);
		// Set layout:
		DisplayMetrics displaymetrics = new DisplayMetrics();
		cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenHeight = displaymetrics.heightPixels;
		int screenWidth = displaymetrics.widthPixels;
		// -1 means no known height: half of the screen minus padding is used, so a 2400px screen
		// with paddings 100 and 140 gives (2400 - 240) / 2 = 1080px.
		if(height==-1)
			height=(screenHeight-paddingTop-paddingBottom)/2;
		hostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));

		// Returns true to consume the long press; while a settings page is already open further
		// long presses do nothing.
		hostView.setOnLongClickListener(new View.OnLongClickListener() {
			//Long click
			@Override
			public boolean onLongClick(View v) {
				if(settingsOpen)
					return true;
				// The height is recorded before the settings page opens so resetSettingsWidget can
				// restore it after resize previews.
				editingViewHeight = v.getHeight();
				editingView = v;
				showSettingsWidget();
				return true;
			}
		});

		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try{
					addButton.setVisibility(View.INVISIBLE);
				}catch (Exception e){}
				updateScrollButtons();
			}
		});

		// Reports the full screen width and a one-pixel height range to the provider; failures are
		// ignored and the view keeps its layout size.
		try{
			Bundle options = new Bundle();
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, screenWidth);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, screenWidth);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height-1);
			options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
			hostView.updateAppWidgetOptions(options);
		}catch (Exception e){}
		// Display toast
		if(pendingToast) {
			try {
				Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {}
		}
		pendingToast =false;
		// Clearing both flags here means a toast and the open-page state last only until the next
		// widget is added, whatever its source.
		addWidgetPageOpen =false;
	}

	/**
	 * Opens the settings page for editingView in a transparent full-screen WebView over the
	 * Cordova view. The query string carries the widget's current height and the larger screen
	 * dimension: a 600px widget on a 1080x2400 screen loads ?height=600&max=2400 plus the
	 * language.
	 */
	public void showSettingsWidget(){

		settingsOpen = true;
		FrameLayout vg = (FrameLayout) webView.getView().getParent();//This is for the webWiew
		settingsLayout = new LinearLayout(vg.getContext());
		settingsLayout.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams lData = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		settingsLayout.setOrientation(LinearLayout.VERTICAL);
		settingsLayout.setLayoutParams(lData);
		vg.addView(settingsLayout);

		// WebView
		WebView webViewSettings;
		webViewSettings= new WebView(cordova.getActivity().getApplicationContext());
		webViewSettings.getSettings().setLoadsImagesAutomatically(true);
		webViewSettings.getSettings().setJavaScriptEnabled(true);
		webViewSettings.getSettings().setLoadWithOverviewMode(true);
		webViewSettings.getSettings().setUseWideViewPort(true);
		webViewSettings.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webViewSettings.setWebViewClient(new WebViewClient());
		// Add JavaScript interface
		webViewSettings.addJavascriptInterface(new JsBridge(cordova.getActivity().getApplicationContext()), "Android");
		webViewSettings.setBackgroundColor(Color.TRANSPARENT);
		webViewSettings.setLayoutParams(lData);
		// Pass the height
		int h = editingView.getHeight();
		int max = 0;
		try{
			DisplayMetrics dm = new DisplayMetrics();
			cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			if(height>width)
				max=height;
			else
				max=width;
		}catch (Exception e){}
		// Load settings page
		webViewSettings.loadUrl("file:///android_asset/www/settings_widget.html" + "?height="+h + "&max="+max + "&current_lang="+currentLang);
		settingsLayout.addView(webViewSettings);
	}

	// Configure the widget
	private void configureWidget(Intent data){
		// Get   widget id
		Bundle extras = data.getExtras();
		// The id comes from the bind result extras, -1 if it is absent.
		int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(widgetId);

		// Check if the widget needs configuration
		if (appWidgetInfo.configure != null) {
			// A provider that declares a configure activity is configured first; its successful
			// result returns under configureRequestCode and then reaches addBoundWidget.
			Intent cIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			cIntent.setComponent(appWidgetInfo.configure);
			cIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Configuration activity
			cordova.setActivityResultCallback(this);
			try {
				// If the configure activity cannot start, only a toast is shown and the bound
				// widget is not added.
				activity.startActivityForResult(cIntent, configureRequestCode);
			} catch (Exception e) {
				try {
					Toast.makeText(context, "Error!", Toast.LENGTH_SHORT).show();
				} catch (Exception e2) {
				}
			}
		} else {
			addBoundWidget(data);
		}
	}

	/**
	 * Creates the host view for a bound id and adds it, deriving its height from the provider's
	 * minHeight.
	 */
	public void addBoundWidget(Intent data) {
		int widgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		AppWidgetProviderInfo appWidgetInfo = widgetManager.getAppWidgetInfo(widgetId);
		AppWidgetHostView hostView = widgetHost.createView(context, widgetId, appWidgetInfo);
		PackageManager mManager = cordova.getActivity().getApplicationContext().getPackageManager();
		String pn = appWidgetInfo.provider.getPackageName();
		String cn = appWidgetInfo.provider.getClassName();
		String label = String.valueOf(appWidgetInfo.loadLabel(mManager));
		// A positive minHeight is multiplied by the display density rounded to an integer: 110 at
		// density 2.625 rounds to 3 and gives 330. Zero or less becomes -1, so addWidgetView uses
		// its half-screen default.
		int	height = appWidgetInfo.minHeight;
		if (height > 0) {
			try {
				int scaleDensity = Math.round(context.getResources().getDisplayMetrics().density);
				height = scaleDensity * height;
			} catch (Exception e) {
			}
		} else
			height = -1;
		hostView.setAppWidget(widgetId, appWidgetInfo);
		addWidgetView(hostView, pn, cn, height, label, widgetId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled bind or configure goes to super and no widget is
		// added.
		if (resultCode == Activity.RESULT_OK) {
			// bindRequestCode marks the result of the bind dialog launched by bindWidget or
			// "load", configureRequestCode the result of configureWidget's configure activity.
			if (requestCode == bindRequestCode)
				configureWidget(data);
			else if (requestCode == configureRequestCode)
				addBoundWidget(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
