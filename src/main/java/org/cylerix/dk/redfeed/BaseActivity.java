/*
 * Provides the shared base for the app's activities. onCreate reads the theme preference into
 * themeMode and picks a style before the window is built. When themeMode is 2, setContentView and
 * the static helpers recolour views to custom colours. A static currentInstance, refreshed in
 * onCreate and onResume, lets fragments and static helpers reach the latest activity and its mode
 * without being passed one. onResume checks connectivity, colours the status bar, applies the
 * keep-screen-on preference and cancels the application timer that onPause starts; tintToolbar
 * recolours a toolbar's contents, with the overflow icon handled after a later layout.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.NetworkUtils;
import org.cylerix.dk.redfeed.shared.Telemetry;
import org.cylerix.dk.redfeed.shared.ViewTreeWalker;

public class BaseActivity extends AppCompatActivity
{
	/**
	 * Holds whichever activity was most recently created or resumed; getCurrentActivity, the theme
	 * helpers and BaseFragment all read the theme mode through it rather than through their own
	 * activity.
	 */
	private static BaseActivity currentInstance;

	/**
	 * 0 is light, 1 is dark and 2 is the light style plus per-view custom colours; the checks
	 * elsewhere use <=1, >1 and >=2, so any value above 1 counts as custom.
	 */
	private int themeMode = 0;
	/**
	 * Never assigned in this class; subclasses that set it get the white tint in
	 * onPrepareOptionsMenu and in BaseFragment.
	 */
	protected Toolbar toolbar = null;

	/**
	 * Elements that applyThemeToView and getThemedColor can be asked to colour; GENERIC selects
	 * the fixed per-type colouring, and every other constant takes the view's existing colour
	 * through getThemedColor.
	 */
	public enum THEME
	{
		GENERIC (""), // catch-all for generic elements
		REDDIT_BACKGROUND("reddit background"),
		REDDIT_TITLE("reddit title"),
		REDDIT_TITLE_STICKY("reddit title sticky"),
		REDDIT_TITLE_HISTORY("reddit title history"),
		REDDIT_POST_LINK ("reddit post link"),
		REDDIT_POST_TIME ("reddit post time"),
		REDDIT_POST_SUB("reddit post subreddit"),
		REDDIT_USER_ADMIN("reddit user admin"),
		REDDIT_USER_MOD("reddit user mod"),
		REDDIT_USER("reddit user"),
		REDDIT_COMMENT_COUNT("reddit comment count"),
		REDDIT_SHARE("reddit share"),
		REDDIT_SAVE("reddit save"),
		REDDIT_HIDE ("reddit hide"),
		REDDIT_MORE("reddit more"),
		CONTENT_DETAIL_HEADER("content detail header"),
		SUBREDDIT_LIST_BACKGROUND("subreddit list background"),
		SUBREDDIT_LIST_TITLE("subreddit list title"),
		SUBREDDIT_LIST_URL("subreddit list url"),
		SUBREDDIT_LIST_SUBSCRIBE_BUTTON("subreddit list subscribe button");

		/**
		 * Readable label returned by toString in place of the constant's name.
		 */
		private final String data;

		private THEME(String data)
		{
			this.data = data;
		}

		//  override toString method
		@Override
		public String toString()
		{
			return data;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registered before the theme is read, so code that runs during creation and calls
		// getCurrentActivity sees this activity.
		currentInstance = this;
		Defaults.getInstance(this);

		//apply the selected theme
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The preference is stored as a string such as "1" and parsed to an int; a value outside 0
		// to 2 matches no case, leaving themeMode at 0 and calling no setTheme here.
		String pref=sharedPref.getString("today_widget_settings_general_theme", "0");
		switch (Integer.valueOf(pref))
		{
			case 0:
				themeMode = 0;
				setTheme(R.style.AppThemeLight);
				break;
			case 1:
				themeMode = 1;
				setTheme(R.style.AppThemeDark);
				break;
			// Custom mode starts from the light style; its own colours are laid on view by view
			// afterwards through applyThemeToView.
			case 2:
				themeMode = 2;
				setTheme(R.style.AppThemeLight);
				break;
		}
		// setTheme has to run before super.onCreate and before any layout is inflated, or the
		// chosen style would not reach the window and its views.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// The layout is inflated first so the walk below has a view tree to visit.
		super.setContentView(layoutResID);

		//theme
		if (themeMode==2)
		{
			// Only in custom mode: every view under the content frame gets the GENERIC treatment,
			// so for example every TextView turns red and every Toolbar green.
			ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor()
			{
				@Override
				public void visit(View v)
				{
					applyThemeToView(v, THEME.GENERIC);
				}
			}).visitAll((ViewGroup)findViewById(android.R.id.content));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Telemetry.reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Telemetry.reportActivityStop(this);
	}

	@Override
	protected void onResume()
	{
		// Set again on resume because another activity may have taken currentInstance while this
		// one was in the background.
		currentInstance = this;
		Defaults.getInstance(this);
		super.onResume();

		// With reload false, a connected device does nothing further; without a connection a
		// dialog appears whose only button ends the process.
		checkInternet(false);

		// setStatusBarColor exists from Lollipop on; the translucent flag is cleared and the
		// system-bar-background flag added so the themed colour is actually drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(Defaults.getThemeColor(this,R.attr.themeColorStatusBar));
		}
		// onPause starts a timer on the application; if it expired while the app was away, the
		// Reddit login state is queried again before the timer is cancelled.
		TodayApplication app = (TodayApplication)getApplication();
		//after a timeout, check the reddit login again
		if (app.timeoutReached){
			Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT);
		}

		//stop the timer started in onPause
		app.cancelTimer();

		// The keep-screen-on flag is added or cleared on every resume, so a change in the
		// wake-lock setting takes effect on return to any activity.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		//wake lock?
		if (sharedPref.getBoolean("today_widget_settings_general_use_wakelock", false))
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		// In custom mode the toolbar is tinted white after the menu is prepared, so freshly
		// created menu icons are included.
		if (toolbar!=null && themeMode>1)
		{
			tintToolbar(toolbar, Color.WHITE, BaseActivity.getCurrentActivity());
		}
		return result;
	}

	@Override
	public void onPause()
	{
		// Pairs with cancelTimer in onResume: the timer runs only while no activity of this type
		// is in the foreground.
		super.onPause();
		TodayApplication app = (TodayApplication)getApplication();
		app.startTimer();
	}

	//region checkInternet
	private void checkInternet(boolean reload)
	{
		// Offline check; the dialog is built on this activity, and its Exit button calls
		// System.exit(0), ending the whole process rather than finishing the activity.
		if(!NetworkUtils.isConnected(this))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_internet_connection_available);
			builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					System.exit(0);
				}
			}).show();
		}
		else if(reload)
		{
			// With reload true and a connection, MainActivity's current subreddit is loaded again.
			MainActivity.getInstance().reloadSubreddit();
		}
	}
	//endregion

	//region getters
	public static BaseActivity getCurrentActivity()
	{
		// Falls back to the context held by Defaults when no activity has registered yet; the cast
		// requires that context to be a BaseActivity.
		if (currentInstance==null)
		{
			currentInstance = (BaseActivity)Defaults.getExistingInstance().getContext();
		}
		return currentInstance;
	}

	public int getThemeMode()
	{
		return themeMode;
	}

	public Toolbar getToolbar()
	{
		return toolbar;
	}
	//endregion

	//region themes

	public static int getThemedColor(int color, THEME element)
	{
		// Modes 0 and 1 return the colour unchanged; in custom mode any input maps to red, e.g.
		// (0xFF000000, REDDIT_TITLE) gives Color.RED.
		BaseActivity activity = BaseActivity.getCurrentActivity();

		if (activity.getThemeMode() <= 1)
		{
			return color;
		}
		else
		{
			//custom theme: every element gets the same color for now
			return Color.RED;
		}
	}

	//convenience function to walk the view tree of group and apply the current subtheme to basic views
	public static void applyTheme(ViewGroup group)
	{
		// Walks the whole group regardless of mode; applyThemeToView itself does nothing outside
		// custom mode.
		ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor()
		{
			@Override
			public void visit(View v)
			{
				applyThemeToView(v, THEME.GENERIC);
			}
		}).visitAll(group);
	}

	public static void applyThemeToView(View v, THEME element)
	{
		// In GENERIC mode the type checks are independent, so a view matching several types
		// receives each matching colour. Other elements pass the view's current colour through
		// getThemedColor.
		if (BaseActivity.getCurrentActivity().getThemeMode()>=2) //custom theme only
		{
			if (element == THEME.GENERIC)
			{
				if (v instanceof TextView)
				{
					((TextView) v).setTextColor(Color.RED);
				}
				if (v instanceof Toolbar)
				{
					((Toolbar) v).setBackgroundColor(Color.GREEN);
				}

				if (v instanceof PagerSlidingTabStrip)
				{
					((PagerSlidingTabStrip) v).setTextColor(Color.YELLOW);
					((PagerSlidingTabStrip) v).setBackgroundColor(Color.CYAN);
					((PagerSlidingTabStrip) v).setUnderlineColor(Color.RED);
				}

				// Only on the content detail screen is the header looked up by id; its background
				// is read as a ColorDrawable to get the input colour.
				if (BaseActivity.getCurrentActivity() instanceof ContentDetailActivity)
				{
					if (v.getId()== R.id.activity_content_detail_header)
					{
						v.setBackgroundColor(BaseActivity.getThemedColor (((ColorDrawable)v.getBackground()).getColor(), THEME.CONTENT_DETAIL_HEADER));
					}
				}
			}
			else
			{
				// Order matters: TextViews recolour their text, ImageButtons get a colour filter,
				// views with a plain ColorDrawable background keep that colour as input, and
				// anything else starts from 0.
				if (v instanceof TextView)
				{
					// When the TextView has no colour list, the theme's primary text colour is
					// used as the input instead.
					if (((TextView) v).getTextColors()!=null)
					{
						((TextView) v).setTextColor(BaseActivity.getThemedColor (((TextView) v).getTextColors().getDefaultColor(), element));
					}
					else //no existing color
					{
						((TextView) v).setTextColor(BaseActivity.getThemedColor (Defaults.getThemeColor(BaseActivity.getCurrentActivity(), R.attr.themeTextColorPrimary), element));
					}
				}
				else if (v instanceof ImageButton)
				{
					((ImageButton) v).setColorFilter(BaseActivity.getThemedColor(0, element), PorterDuff.Mode.SRC_ATOP);
				}
				else  if (v.getBackground() != null && v.getBackground() instanceof ColorDrawable)
				{
					v.setBackgroundColor(BaseActivity.getThemedColor (((ColorDrawable)v.getBackground()).getColor(), element));
				}
				else
				{
					//no existing color
					v.setBackgroundColor(BaseActivity.getThemedColor (0, element));
				}
			}
		}
	}

	/**
	 * Applies one colour to the toolbar's direct children: image buttons such as the navigation
	 * icon, icons inside an ActionMenuView including any SearchView's images, and a spinner's
	 * first text view and popup. Title, subtitle and the overflow icon are coloured last.
	 */
	public static void tintToolbar(Toolbar toolbarView, int color, Activity activity)
	{

		// SRC_ATOP keeps each drawable's alpha shape and paints it in the flat colour; one filter
		// instance is shared by every drawable tinted in this call.
		final PorterDuffColorFilter pcf = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		//go through each element of the toolbar
		for (int i = 0; i < toolbarView.getChildCount(); ++i)
		{
			final View toolbarChild = toolbarView.getChildAt(i);

			//image buttons
			if (toolbarChild instanceof ImageButton)
			{
				final ImageButton imgButton = ((ImageButton) toolbarChild);
				imgButton.getDrawable().setColorFilter(pcf);
			}

			if (toolbarChild instanceof ActionMenuView)
			{
				//go through each menu icon
				for (int j = 0; j < ((ActionMenuView) toolbarChild).getChildCount(); ++j)
				{
					final View menuIcon = ((ActionMenuView) toolbarChild).getChildAt(j);

					if (menuIcon instanceof ActionMenuItemView)
					{
						//go through each possible drawable
						for (int k = 0; k < ((ActionMenuItemView) menuIcon).getCompoundDrawables().length; ++k)
						{
							//is there a drawable here?
							if (((ActionMenuItemView) menuIcon).getCompoundDrawables()[k] != null)
							{
								// Copied to a final local so the Runnable can capture it; posting
								// defers the filter to the item view's message queue instead of
								// applying it during this loop.
								final int drawableIndex = k;

								menuIcon.post(new Runnable()
								{
									public void run()
									{
										//set the drawable's color
										((ActionMenuItemView) menuIcon).getCompoundDrawables()[drawableIndex].setColorFilter(pcf);
									}
								});
							}
						}
					}
					else if (menuIcon instanceof SearchView)
					{
						//go through each icon in the search view
						ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor()
						{
							@Override
							public void visit(View v)
							{
								//if it's an imageview
								if (v instanceof ImageView)
								{
									final ImageView image = (ImageView) v;
									//set the color
									image.setColorFilter(pcf);
								}
							}
						}).visitAll((SearchView) menuIcon);

					}
				}
			}
			else if (toolbarChild instanceof AppCompatSpinner)
			{
				//set text color
				if (((AppCompatSpinner) toolbarChild).getChildCount() > 0)
				{
					((AppCompatTextView) ((AppCompatSpinner) toolbarChild).getChildAt(0)).setTextColor(color);
				}

				//tint the popup background
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					((AppCompatSpinner) toolbarChild).getPopupBackground().setColorFilter(pcf);
				}
			}
		}

		//set title and subtitle colors
		toolbarView.setTitleTextColor(color);
		toolbarView.setSubtitleTextColor(color);

		//set SDK specific overflow icon color
		BaseActivity.tintOverflowIcon(activity, pcf);
	}

	/**
	 * The overflow button may not exist yet, so a global layout listener searches the decor view
	 * on each layout, tints the first match and then removes itself; until a match is found it
	 * keeps running on every layout, and each call adds another listener.
	 */
	private static void tintOverflowIcon(Activity activity, final PorterDuffColorFilter pcf)
	{
		//get the overflow desc
		final String overflowDescription = activity.getString(android.support.design.R.string.abc_action_menu_overflow_description);

		//get the content view
		final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

		//get the observer for the view
		final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();

		//wait for rebuilds
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{

				final ArrayList<View> outViews = new ArrayList<View>();
				// Matches by content description against the support library's overflow
				// description string rather than by id.
				decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

				//has the overflow been loaded yet?
				if (outViews.isEmpty() == false)
				{
					//get the overflow menu icon ImageView
					AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);

					//set the color
					overflow.setColorFilter(pcf);

					//remove the listener
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					{
						// Before Jelly Bean only the older removeGlobalOnLayoutListener method
						// exists; later versions use the renamed one.
						decorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					else
					{
						decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});
	}
	//endregion
}
