/*
 * Drawer panel that lists the user's multireddits and offers controls to create a multi, to filter
 * the list and to open a typed subreddit. onCreateView wires the views, creates the adapter and
 * starts the first reload. loadMultis fetches the user's multis on a background thread, puts a
 * default entry read from a bundled asset first, and replaces the adapter contents on the main
 * thread. Selecting a multi joins its subreddit names with '+', loads that path in MainActivity,
 * binds the multi to the right drawer fragment and sets the toolbar title. setActivity must be
 * called before selectMulti or navigateTo, because both dereference mainActivity.
 */
package org.cylerix.dk.redfeed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;

import net.dean.jraw.ApiException;
import net.dean.jraw.Endpoints;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.MultiRedditUpdateRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.managers.MultiRedditManager;
import net.dean.jraw.models.MultiReddit;
import net.dean.jraw.models.MultiSubreddit;
import net.dean.jraw.models.Subreddit;

import org.cylerix.dk.redfeed.adapter.MultiRedditDrawerAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * This class implements UI components for {@link MainActivity}
 */
public class DrawerFragmentMultis extends BaseFragment
{
	private EditText    createNameField;
	private ImageButton createButton;

	/**
	 * The text typed here filters the list on every keystroke, and the search button also reads it
	 * as a subreddit name.
	 */
	private EditText    searchField;
	private ImageButton searchButton;

	private ImageButton moreButton;
	private ListView    multisList;

	/**
	 * Created in onCreateView; filtering, loading and removeItem all go through it, so they need
	 * the view to have been created first.
	 */
	private MultiRedditDrawerAdapter adapter;
	/**
	 * Set only through setActivity and used for navigation, the right drawer and the toolbar. The
	 * adapter is built from the inherited activity field instead.
	 */
	private MainActivity mainActivity;

	@Nullable
	@Override
	/**
	 * UI setup
	 */
	public View onCreateView(final LayoutInflater _inflater, final ViewGroup _container, final Bundle _savedInstanceState)
	{
		super.onCreateView(_inflater, _container, _savedInstanceState);
		final View view = _inflater.inflate(R.layout.fragment_main_drawer_multis, _container, false);

		// Edit text field for the name of a new multireddit
		createNameField = (EditText) view.findViewById(R.id.fragment_drawer_multis_et_multi);

		// Create button, create a multireddit with the name provided in createNameField
		createButton = (ImageButton) view.findViewById(R.id.fragment_drawer_multis_ib_create);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Check for pre-existing thread to avoid two being created
				if (!Defaults.isThreadAlive("DrawerFragmentMultisCreate" + createNameField.hashCode()))
				{
					// Create new multi background thread
					Defaults.runWithTimeout("DrawerFragmentMultisCreate" + createNameField.hashCode(), new Runnable()
					{
						@Override
						public void run()
						{
							final RedditClient client = Defaults.getExistingInstance().getUserClient();
							final MultiRedditManager mgr = new MultiRedditManager(client);
							try
							{
								// Creates or updates a multireddit owned by the authenticated
								// user, named by the text currently in the field.
								mgr.createOrUpdate(new MultiRedditUpdateRequest.Builder(client.getAuthenticatedUser(), createNameField.getText().toString()).build());

								// Reset text field on UIthread and reload
								Defaults.runOnMainThread(new Runnable()
								{
									@Override
									public void run()
									{
										createNameField.setText("");
										Defaults.makeSnackbar(R.string.multireddit_created, Snackbar.LENGTH_SHORT).show();
										reload();
									}
								});
							}
							catch (final ApiException _e)
							{
								// On an API error the stack trace is only printed; the field keeps
								// its text and the list is not reloaded.
								_e.printStackTrace();
							}
						}
					});
				}
			}
		});

		searchField = (EditText) view.findViewById(R.id.fragment_drawer_multis_et_search);
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(final CharSequence _charSequence, final int _start, final int _count, final int _after)
			{

			}

			@Override
			public void onTextChanged(final CharSequence _charSequence, final int _start, final int _before, final int _count)
			{
				// Each change passes the whole current text to the adapter's filter, not just the
				// inserted characters.
				adapter.filter(_charSequence);
			}

			@Override
			public void afterTextChanged(final Editable _editable)
			{

			}
		});

		searchButton = (ImageButton) view.findViewById(R.id.fragment_drawer_multis_ib_search);
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final String subreddit = searchField.getText().toString();
				// Empty input is ignored. Otherwise, for example, "android" clears the field,
				// closes the drawers and loads "/r/android".
				if (subreddit.compareTo("") != 0)
				{
					searchField.setText("");
					MainActivity.getInstance().closeDrawers();
					MainActivity.getInstance().loadSubreddit("/r/" + subreddit, null);
				}
			}
		});

		multisList = (ListView) view.findViewById(R.id.fragment_drawer_multis_lst_multis);
		adapter = new MultiRedditDrawerAdapter(activity);
		multisList.setAdapter(adapter);
		// The first load starts as soon as the adapter exists; its results are posted to the main
		// thread later.
		reload();

		multisList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
			{
				final MultiReddit item = (MultiReddit) adapter.getItem(position);
				selectMulti(item);
			}
		});
		return view;
	}

	/**
	 * Loads/reloads multireddits visible to user and subscribed.
	 */
	public void reload()
	{
		// With no selection, the list is refreshed but the content view and toolbar are left as
		// they are.
		loadMultis(null);
	}

	/**
	 * Loads/reloads multireddits visible to user and subscribed. See {@link DrawerFragmentMultis#reload()}
	 * @param _selectedMulti Name of a multireddit to load into the content view and set as the selected multi her in the drawer
	 */
	public void loadMultis(final String _selectedMulti)
	{
		try
		{
			Defaults.runInBackground(new Runnable()
			{
				@Override
				public void run()
				{
					final RedditClient client = Defaults.getExistingInstance().getUserClient();
					// A GET on the MULTI_MINE endpoint. The response JSON is treated as an array
					// whose elements each carry a data object.
					final RestResponse response = client.execute(client.request().endpoint(Endpoints.MULTI_MINE).get().build());

					// When the response has errors nothing is posted, so the adapter keeps its
					// previous items.
					if (!response.hasErrors())
					{
						final ArrayList<MultiReddit> items = new ArrayList<>();

						// Populate the default multi from json resource
						final ObjectMapper mapper = new ObjectMapper();
						try
						{
							// The default multi from the asset goes first in the list; if the
							// asset cannot be read or parsed, it is silently left out.
							final JsonNode defNode = mapper.readTree(Defaults.getExistingInstance().readAsset("multis_subscribed.json"));
							items.add(new MultiReddit(defNode.get("data")));
						}
						catch (final Exception _e){ }

						// Populate from reddit response, set selected multi if specified
						MultiReddit selected_multi = null;
						for (int i = 0; i < response.getJson().size(); i++)
						{
							final MultiReddit multi = new MultiReddit((response.getJson().get(i).get("data")));

							// The match is an exact, case-sensitive comparison of display names;
							// if several multis match, the last one wins.
							if ((_selectedMulti != null) && (multi.getDisplayName().compareTo(_selectedMulti) == 0))
							{
								selected_multi = multi;
							}

							items.add(multi);
						}
						// Update Ui on the main thread when this thread is done
						final MultiReddit fselected_multi = selected_multi;
						Defaults.runOnMainThread(new Runnable()
						{
							@Override
							public void run()
							{
								// The adapter's contents are replaced wholesale rather than
								// merged, and selection is applied only after the new list is in
								// place.
								adapter.clear();
								adapter.addMultis(items);
								adapter.notifyDataSetChanged();
								if (fselected_multi != null)
								{
									selectMulti(fselected_multi);
								}
							}
						});
					}
				}
			});
		}
		catch (final Exception _e)
		{
			Telemetry.logException(_e, DrawerFragmentMultis.class.getSimpleName());
			Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
		}
	}

	/**
	 * Call when user selects a multireddit
	 * @param _item Multi selected by the user
	 */
	public void selectMulti(final MultiReddit _item)
	{
		final StringBuilder sb = new StringBuilder();
		// Subreddits "pics" and "funny" are joined to "pics+funny", with no trailing '+'.
		for (int j = 0; j < _item.getSubreddits().size(); j++)
		{
			final MultiSubreddit subreddit = _item.getSubreddits().get(j);
			sb.append(subreddit.getDisplayName());
			if (j != _item.getSubreddits().size()-1) // Only add '+' if this is not the last subreddit
			{
				sb.append("+");
			}
		}
		// A multi with no subreddits yields an empty string, which is passed on as null.
		navigateTo(sb.toString().equals("") ? null : sb.toString(), null);

		// The right drawer shows the selected multi, and the title falls back to the app name when
		// the multi has no display name.
		mainActivity.getDrawerFragmentMultisRight().bindMultireddit(_item);
		if (_item.getDisplayName() != null) mainActivity.getToolbar().setTitle(_item.getDisplayName());
		else                                mainActivity.getToolbar().setTitle(R.string.app_name);
	}

	/**
	 * Call when user selects a subreddit
	 * @param _multi       Subreddit names joined by '+'
	 * @param _subreddit   Subreddit
	 */
	public void navigateTo(final String _multi, Subreddit _subreddit)
	{
		// A null or empty value is forwarded unchanged. A value such as "pics+funny" becomes
		// "/r/pics+funny/".
		if ((_multi == null) || (_multi.compareTo("") == 0))
		{
			mainActivity.loadSubreddit(_multi, null);
		}
		else
		{
			mainActivity.loadSubreddit("/r/" + _multi+"/", _subreddit);
		}
	}

	public void setActivity(final MainActivity _mainActivity) { mainActivity = _mainActivity; }
	public MultiRedditDrawerAdapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Only the adapter's copy is removed; this method sends no request to reddit.
	 */
	public void removeItem(final MultiReddit _multi)
	{
		adapter.removeMulti(_multi);
		adapter.notifyDataSetChanged();
	}
}
