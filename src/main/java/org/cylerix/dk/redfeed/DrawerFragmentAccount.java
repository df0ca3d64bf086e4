/*
 * Fills an account drawer panel with a user's name, link karma, comment karma and trophies.
 * onCreateView inflates the layout and caches its views in fields, so refresh only works after the
 * view exists, because its callbacks write to those fields. refresh stores the username and issues
 * two separate requests through the anonymous client, one for the account and one for its
 * trophies. Each result callback updates only its own views, so the two parts may appear in either
 * order. Exceptions thrown while issuing the requests are logged and reported with a generic
 * snackbar.
 */
package org.cylerix.dk.redfeed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.dean.jraw.models.Account;
import net.dean.jraw.models.Award;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * This class implements UI components for {@link MainActivity}
 */
public class DrawerFragmentAccount extends BaseFragment
{
	/**
	 * View references set by onCreateView and written by the callbacks in refresh; they are null
	 * until the view has been created.
	 */
	private TextView nameText;
	private TextView linkKarmaText;
	private TextView commentKarmaText;
	private TextView trophyTitleText;
	private GridLayout trophyGrid;

	/**
	 * Username from the most recent refresh call; both requests read it from this field.
	 */
	private String username;


	@Nullable
	@Override
	/**
	 * UI setup
	 */
	public View onCreateView(final LayoutInflater _inflater, final ViewGroup _container, final Bundle _savedInstanceState)
	{
		super.onCreateView(_inflater, _container, _savedInstanceState);
		final View view = _inflater.inflate(R.layout.fragment_user_profile_drawer, _container, false);
		nameText            = (TextView) view.findViewById(R.id.fragment_user_profile_drawer_tv_name);
		linkKarmaText       = (TextView) view.findViewById(R.id.fragment_user_profile_drawer_tv_link_karma_count);
		commentKarmaText    = (TextView) view.findViewById(R.id.fragment_user_profile_drawer_tv_comment_karma_count);
		trophyTitleText     = (TextView) view.findViewById(R.id.fragment_user_profile_drawer_tv_comment_tv_trophy_title);
		trophyGrid          = (GridLayout) view.findViewById(R.id.fragment_user_profile_drawer_tv_comment_gv_tropies);
		return view;
	}

	public void refresh(final String _username)
	{
		Telemetry.logMessage("DrawerFragmentAccount Refresh");
		username = _username;
		// The context is captured so the trophy callback can inflate rows; when activity is null
		// nothing is requested and the panel keeps whatever it showed before.
		final Context context = activity;
		if (context != null)
		{
			try
			{
				// Load user data
				Defaults.getExistingInstance().getRedditAnonClient().getUser(username, new RedditAnonClient.ResultCallback<Account>()
				{
					@Override
					public void onResult(final Account _account)
					{
						// Karma values are turned into plain text with String.valueOf, so a link
						// karma of 1234 shows as "1234".
						nameText.setText(_account.getFullName());
						linkKarmaText.setText(String.valueOf(_account.getLinkKarma()));
						commentKarmaText.setText(String.valueOf(_account.getCommentKarma()));
					}
				});
				// Load trophy data
				Defaults.getExistingInstance().getRedditAnonClient().getUserTrophies(username, new RedditAnonClient.ResultCallback<JsonNode>()
				{
					@Override
					public void onResult(final JsonNode _response)
					{
						// The trophies are read from data.trophies of the response, and each
						// element carries its own data object for an Award.
						final JsonNode json_array = _response.get("data").get("trophies");
						// An empty trophy list hides both the heading and the grid, so no bare
						// title is left in the drawer.
						if (json_array.size() == 0)
						{
							trophyTitleText.setVisibility(View.GONE);
							trophyGrid.setVisibility(View.GONE);
						}
						else
						{
							trophyTitleText.setVisibility(View.VISIBLE);
							trophyGrid.setVisibility(View.VISIBLE);
							// Earlier rows are cleared first, so calling refresh again replaces
							// the trophies instead of appending duplicates.
							trophyGrid.removeAllViews();
							for (final JsonNode jsonNode : json_array)
							{
								final Award award = new Award(jsonNode.get("data"));
								// The row is inflated against the grid so it picks up the grid's
								// layout params, but it is not attached; addView below attaches
								// it.
								final View trophy = LayoutInflater.from(context).inflate(R.layout.fragment_user_profile_drawer_trophy, trophyGrid, false);
								final ImageView image = (ImageView) trophy.findViewById(R.id.fragment_user_profile_drawer_trophy_iv_icon);
								final TextView title = (TextView) trophy.findViewById(R.id.fragment_user_profile_drawer_trophy_tv_title);
								// load image
								if (ImageLoader.getInstance().isInited())
								{
									ImageLoader.getInstance().displayImage(award.getIcon(), image);
								}
								title.setText(award.getFullName());
								trophyGrid.addView(trophy);
							}
						}
					}
				});

			}
			catch (final Exception _e)
			{
				// Any exception from starting either request ends up here, so a failed account
				// request also skips the trophy request.
				Telemetry.logException(_e, DrawerFragmentAccount.class.getSimpleName());
				Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
			}
		}
	}
}
