/*
 * Drives the navigation drawer's subreddit list. Typing filters the list, and the keyboard action
 * or the search button opens /r/ plus the trimmed text in MainActivity. The multis button opens
 * MainActivity in multis mode when logged in. The list loads anonymously or through the user's
 * client depending on login, and swipe-to-refresh reloads it. Tapping a subreddit loads it,
 * tapping any other item opens a page search for the typed text, and a subreddit chosen there
 * comes back through onActivityResult.
 */
package org.cylerix.dk.redfeed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Listing;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.Thing;

import org.cylerix.dk.redfeed.adapter.SubredditDrawerAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RedditAnonClient;
import org.cylerix.dk.redfeed.shared.Telemetry;

public class DrawerFragment extends BaseFragment
{
	private EditText searchEditText;
	private ImageButton searchButton;
	private ImageButton multisButton;
	private SwipeRefreshLayout refreshLayout;
	private ListView subredditList;
	private SubredditDrawerAdapter subredditAdapter;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout is not attached here: the fragment manager adds the returned view to the
		// container itself.
		final View rootView = inflater.inflate(R.layout.fragment_main_drawer, container, false);

		searchEditText = (EditText) rootView.findViewById((R.id.fragment_drawer_et_search));
		// Every keystroke passes the whole current text to the adapter's filter.
		searchEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				subredditAdapter.filter(s);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		searchEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Returns true when there is text, marking the action as handled, and false when the field
		// is empty so default handling runs. The field is cleared and the drawer closed even for
		// text made only of spaces; trimming then skips the load. For example "  pics " loads
		// "/r/pics".
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean result = true;
				Telemetry.logMessage("DrawerFragment editoraction");
				String searchText = searchEditText.getText().toString();
				if (searchText.compareTo("") != 0)
				{
					searchEditText.setText("");
					MainActivity.getInstance().closeDrawers();
					searchText = searchText.trim();
					if (!searchText.equals(""))
					{
						MainActivity.getInstance().loadSubreddit("/r/" + searchText, null);
					}
				}
				else
				{
					result = false;
				}
				return result;
			}
		});

		searchButton = (ImageButton) rootView.findViewById((R.id.fragment_drawer_ib_search));
		// Same handling as the keyboard action, without a return value.
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Telemetry.logMessage("DrawerFragment ibsearch");
				String searchText = searchEditText.getText().toString();
				if (searchText.compareTo("") != 0)
				{
					searchEditText.setText("");
					MainActivity.getInstance().closeDrawers();
					searchText = searchText.trim();
					if (!searchText.equals(""))
					{
						MainActivity.getInstance().loadSubreddit("/r/" + searchText, null);
					}
				}
			}
		});

		multisButton = (ImageButton) rootView.findViewById((R.id.fragment_drawer_ib_multis));
		multisButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Telemetry.logMessage("DrawerFragment ibmulti");
				// Logged-out users only get a snackbar; otherwise MainActivity starts with
				// isMultis set, under request code 1, which onActivityResult does not act on.
				if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT))
				{
					Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent(activity, MainActivity.class);
					intent.putExtra("isMultis", true);
					startActivityForResult(intent, 1);
				}
			}
		});

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById((R.id.fragment_drawer_swipe_refresh_lst_subreddit));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The reload starts 100 ms after the swipe gesture reports a refresh.
				Handler h = new Handler();
				h.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						refreshSubreddits();
					}
				}, 100);
			}
		});
		// The refresh spinner cycles through the theme's primary, secondary and third colours.
		refreshLayout.setColorSchemeResources(Defaults.getThemeColorResId(activity, R.attr.themeColorPrimary),Defaults.getThemeColorResId(activity, R.attr.themeColorSecondary), Defaults.getThemeColorResId(getActivity(), R.attr.themeColorThird));

		subredditList = (ListView) rootView.findViewById(R.id.fragment_drawer_lst_subreddit);
		subredditAdapter = new SubredditDrawerAdapter(activity);
		subredditList.setAdapter(subredditAdapter);
		// The spinner is shown before the first load; each load path that completes turns it off.
		refreshLayout.setRefreshing(true);
		refreshSubreddits();

		subredditList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				Telemetry.logMessage("DrawerFragment select subreddit");
				// Only Subreddit items load directly; any other item starts a page search for the
				// field's text.
				Thing item = (Thing) subredditAdapter.getItem(position);
				if (item instanceof Subreddit)
				{
					Subreddit subreddit = (Subreddit) item;
					String url=null;

					// The url is read from the subreddit's raw JSON; when it is absent, null is
					// passed along with the Subreddit object.
					if (subreddit.getDataNode().get("url")!=null)
					{
						url=subreddit.getDataNode().get("url").asText();
					}

					SelectSubreddit(url, subreddit);

				}
				else
				{
					String query = null;
					try
					{
						// The query is URL-encoded as UTF-8; the catch is required by the checked
						// exception, and Java guarantees UTF-8 support.
						query = URLEncoder.encode(searchEditText.getText().toString(),"UTF-8");
					}
					catch(UnsupportedEncodingException ex)
					{
						Telemetry.logException(ex, new Object[0]);
						return;
					}
					Intent intent = new Intent(activity, SearchResultActivity.class);
					intent.putExtra("query", query);
					intent.putExtra("type", SearchResultActivity.MODE_PAGE);
					intent.putExtra("sr", "");
					startActivityForResult(intent, 0);
				}
			}

		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 0, the search started above, is handled, and only when the result
		// carries a tosubreddit value.
		if (requestCode == 0 && data!= null && data.getStringExtra("tosubreddit")!=null)
		{
			SelectSubreddit(data.getStringExtra("tosubreddit"), null);

		}
	}

	/**
	 * Static so other code can open a subreddit through MainActivity without a fragment instance.
	 */
	public static void SelectSubreddit(String nameOrUrl, Subreddit sub)
	{
		MainActivity.getInstance().loadSubreddit(nameOrUrl, sub);
	}

	public void refreshSubreddits()
	{
		Telemetry.logMessage("DrawerFragment Refresh");
		// The login state decides which client fetches the list; both paths fill the same adapter.
		if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT))
		{
			//not logged in
			try
			{
				// The anonymous client delivers the listing to a callback, which sets it on the
				// adapter, notifies the list and stops the spinner.
				Defaults.getExistingInstance().getRedditAnonClient().getSubreddits(100, "", new RedditAnonClient.ResultCallback<Listing<Subreddit>>()
				{
					@Override
					public void onResult(Listing<Subreddit> result)
					{
						subredditAdapter.setListing(result);
						subredditAdapter.notifyDataSetChanged();
						refreshLayout.setRefreshing(false);
					}
				});
			}
			catch (Exception e)
			{
				// A failure while starting the anonymous request is logged and reported with a
				// generic error snackbar.
				Telemetry.logException(e, new Object[]{"DrawerFragment"});
				Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
			}
		}
		else
		{
			// Logged in: the request runs in the background, the listing is built from the
			// response's data node and set on the adapter there, and notifying the list and
			// stopping the spinner are posted to the main thread.
			Defaults.runInBackground(new Runnable()
			{
				public void run()
				{
					try
					{
						RedditClient reddit = Defaults.getExistingInstance().getUserClient();
						RestResponse resp = reddit.execute(reddit.request().endpoint(Endpoints.SUBREDDITS_WHERE, "").build());
						if (resp.hasErrors() == false)
						{
							Listing<Subreddit> result = new Listing<Subreddit>(resp.getJson().get("data"), Subreddit.class);
							subredditAdapter.setListing(result);
							Defaults.runOnMainThread(new Runnable()
							{
								@Override
								public void run()
								{
									subredditAdapter.notifyDataSetChanged();
									refreshLayout.setRefreshing(false);
								}
							});

						}
						else
						{
							// A response with errors shows a generic error snackbar and ends the
							// refresh.
							Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
							refreshLayout.setRefreshing(false);
						}
					}
					catch (Exception e)
					{
						// Exceptions are logged with the fragment's name; the spinner is stopped
						// on the main thread and a generic error snackbar is shown.
						Telemetry.logException(e, new Object[]{"DrawerFragment"});
						Defaults.runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								refreshLayout.setRefreshing(false);
							}
						});
						Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
					}
				}
			});
		}

	}
}
