/*
 * Acts as the base for the app's support fragments. It keeps a reference to the host activity,
 * logs creation, applies the custom-theme colours to its view tree once that tree exists, and
 * re-tints the toolbar when the options menu is prepared. Theme mode and toolbar both come from
 * BaseActivity's static current activity, not from this fragment's own host.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.cylerix.dk.redfeed.shared.Telemetry;
import org.cylerix.dk.redfeed.shared.ViewTreeWalker;

public class BaseFragment extends Fragment
{
	/**
	 * Set from getActivity in onCreate, with BaseActivity's current activity as fallback, and
	 * overwritten with the attached activity in onAttach.
	 */
	protected FragmentActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = getActivity();
		if (activity==null)
		{
			activity = BaseActivity.getCurrentActivity();
		}

		// Logs the superclass of the runtime class, so a direct subclass such as DrawerFragment
		// logs "BaseFragment created".
		Telemetry.logMessage(getClass().getSuperclass().getSimpleName() +" created");
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (view instanceof ViewGroup)
		{
			// Only a ViewGroup root in custom mode is walked; every view inside gets the GENERIC
			// colours.
			if (BaseActivity.getCurrentActivity().getThemeMode() > 1)
			{
				ViewTreeWalker.create(new ViewTreeWalker.ViewVisitor()
				{
					@Override
					public void visit(View v)
					{
						BaseActivity.applyThemeToView(v, BaseActivity.THEME.GENERIC);
					}
				}).visitAll((ViewGroup) view);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		if (BaseActivity.getCurrentActivity().getToolbar()!=null && BaseActivity.getCurrentActivity().getThemeMode()>1)
		{
			// The tint runs 100 ms later on this thread's looper, after this menu preparation
			// returns, and looks up the current activity and toolbar again at that time.
			Handler h = new Handler();
			h.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					BaseActivity.tintToolbar(BaseActivity.getCurrentActivity().getToolbar(),Color.WHITE, BaseActivity.getCurrentActivity());
				}
			}, 100);
		}
	}

	@Override
	public void onAttach(Activity a)
	{
		super.onAttach(a);
		// The host must be a FragmentActivity or this cast throws.
		activity = (FragmentActivity)a;
	}
}
