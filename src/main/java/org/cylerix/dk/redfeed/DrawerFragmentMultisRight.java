/*
 * Shows the details of one multireddit in a drawer panel and lets the user change it through the
 * reddit API. onCreateView looks up the views and wires subreddit autocomplete. bindMultireddit
 * fills those views from a MultiReddit and attaches listeners that close over that object. Each
 * edit (visibility, copy, rename, delete, description, add subreddit) makes its API call inside a
 * Defaults task, then patches the multi's JSON data node and the views in a
 * Defaults.runOnMainThread runnable. buildUpdateRequest turns the multi's current fields into an
 * update builder so one field can be changed. setMainActivity has to be called before copy,
 * rename, delete or add, because their callbacks reach the left multis drawer through
 * mainActivity.
 */
package org.cylerix.dk.redfeed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

import net.dean.jraw.ApiException;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.MultiRedditUpdateRequest;
import net.dean.jraw.managers.MultiRedditManager;
import net.dean.jraw.models.MultiReddit;
import net.dean.jraw.models.MultiSubreddit;

import org.cylerix.dk.redfeed.adapter.FilterableArrayAdapter;
import org.cylerix.dk.redfeed.adapter.MultiSubredditDrawerAdapter;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.RunnableDelayHandler;
import org.cylerix.dk.redfeed.shared.Telemetry;

public class DrawerFragmentMultisRight extends BaseFragment {
    private LinearLayout multiLayout;
    private TextView nameView;
    private TextView creatorView;
    private RadioGroup visibilityGroup;
    private RadioButton privateRadio;
    private RadioButton publicRadio;
    private Button copyButton;
    private Button renameButton;
    private Button deleteButton;
    private TextView descriptionView;
    private Button editDescriptionButton;
    private TextView subredditCountView;
    private AutoCompleteTextView subredditInput;
    private View progressView;
    private ImageButton addButton;
    private ListView subredditList;
    private MultiSubredditDrawerAdapter subredditAdapter;
    /**
     * Set only through setMainActivity and null until then; the copy, rename, delete and add
     * callbacks dereference it.
     */
    private MainActivity mainActivity;
    private FilterableArrayAdapter<String> suggestionAdapter;
    /**
     * Controller returned by Defaults.setupAutoComplete; the text watcher posts to it with a 1000
     * ms delay on every change, so suggestions are fetched only once typing pauses.
     */
    private RunnableDelayHandler autoCompleteController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_main_drawer_multis_right, container, false);

        multiLayout = (LinearLayout) view.findViewById(R.id.fragment_main_drawer_multis_right_tv_multi_ll_main);
        nameView = (TextView) view.findViewById(R.id.fragment_main_drawer_multis_right_tv_multi_name);
        creatorView = (TextView) view.findViewById(R.id.fragment_main_drawer_multis_right_tv_created_by);
        visibilityGroup = (RadioGroup) view.findViewById(R.id.fragment_main_drawer_multis_right_rg_visibility);
        privateRadio = (RadioButton) view.findViewById(R.id.fragment_main_drawer_multis_right_rb_private);
        publicRadio = (RadioButton) view.findViewById(R.id.fragment_main_drawer_multis_right_rb_public);
        copyButton = (Button) view.findViewById(R.id.fragment_main_drawer_multis_right_but_copy);
        renameButton = (Button) view.findViewById(R.id.fragment_main_drawer_multis_right_but_rename);
        deleteButton = (Button) view.findViewById(R.id.fragment_main_drawer_multis_right_but_delete);
        descriptionView = (TextView) view.findViewById(R.id.fragment_main_drawer_multis_right_tv_description);
        editDescriptionButton = (Button) view.findViewById(R.id.fragment_main_drawer_multis_right_but_edit_description);
        subredditCountView = (TextView) view.findViewById(R.id.fragment_main_drawer_multis_right_tv_subreddit_count);
        subredditInput = (AutoCompleteTextView) view.findViewById(R.id.auto_complete_with_progress_actv);
        subredditInput.setHint(R.string.add_subreddit);
        progressView = view.findViewById(R.id.indeterminate_progress_progress);
        addButton = (ImageButton) view.findViewById(R.id.fragment_drawer_multis_right_ib_add);
        subredditList = (ListView) view.findViewById(R.id.fragment_drawer_multis_right_lst_subreddits);
        // The cast requires the hosting activity to be a MainActivity, or it throws
        // ClassCastException here.
        subredditAdapter = new MultiSubredditDrawerAdapter((MainActivity) activity);
        subredditList.setAdapter(subredditAdapter);
        subredditList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });


        // Suggestions are shown with the platform's select_dialog_item row layout, with the text
        // placed in its text1 view.
        suggestionAdapter = new FilterableArrayAdapter<>(activity, android.R.layout.select_dialog_item, android.R.id.text1);

        // Hands the input, its progress indicator and the suggestion adapter to Defaults, which
        // returns the delayed runner used below.
        autoCompleteController =  Defaults.getInstance().setupAutoComplete(subredditInput, progressView, suggestionAdapter, 8);

        // The dropdown starts filtering only after two characters have been typed.
        subredditInput.setThreshold(2);
        subredditInput.setAdapter(suggestionAdapter);

        return view;
    }

    /**
     * Copies the multi's current description, display name, subreddit display names and visibility
     * into a builder keyed by the authenticated user and the multi's full name. A caller overrides
     * the one field it wants to change before build(), so the other fields are resent unchanged;
     * the visibility listener does exactly this.
     */
    public MultiRedditUpdateRequest.Builder buildUpdateRequest(final RedditClient reddit, final MultiReddit multi) {
        ArrayList<String> subreddits = new ArrayList<>();
        for (MultiSubreddit sub : multi.getSubreddits()) {
            subreddits.add(sub.getDisplayName());
        }
        return new MultiRedditUpdateRequest.Builder(reddit.getAuthenticatedUser(), multi.getFullName())
                .description(multi.getDescription())
                .displayName(multi.getDisplayName())
                .subreddits(subreddits)
                .visibility(multi.getVisibility());
    }

    /**
     * A null multi only makes the panel INVISIBLE, which keeps its space in the layout. Otherwise
     * every view is repopulated and every listener replaced, so each button acts on the multi
     * passed here. It touches views, so it must run on the main thread.
     */
    public void bindMultireddit(final MultiReddit multi) {
        Telemetry.logMessage("DrawerFragmentMultisRight selectmultireddit");

        if (multi != null) {
            multiLayout.setVisibility(View.VISIBLE);
            nameView.setText(multi.getDisplayName());
            String mpath = multi.getPath();
            if (mpath != null) {
                // Splitting a path such as "/user/name/m/pics" gives "", "user", "name", "m",
                // "pics", so elements[2] is "name" and the line shows "/u/name". A path with fewer
                // than three parts hides the creator line.
                String elements[] = mpath.split("/");
                if (elements.length > 2) {
                    creatorView.setText("/u/" + elements[2]);
                } else {
                    creatorView.setVisibility(View.GONE);
                }
            } else {
                creatorView.setVisibility(View.GONE);
            }
            subredditCountView.setText(getResources().getString(R.string.count_subreddits, multi.getSubreddits().size()));
            // The listener is cleared before the radio is set, so this programmatic check does not
            // fire onCheckedChanged and send an update request for the value just loaded.
            visibilityGroup.setOnCheckedChangeListener(null);
            if (multi.getVisibility() == MultiReddit.Visibility.PRIVATE) {
                privateRadio.setChecked(true);
            } else {
                publicRadio.setChecked(true);
            }
            visibilityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Skips the change if a visibility task with the same name, built from this
                    // multi's hashCode, is still alive. A quick second tap is therefore not sent
                    // while the first request runs.
                    if (Defaults.isThreadAlive("DrawerFragmentMultisRightVisibility" + multi.hashCode()) == false) {
                        Telemetry.logMessage("DrawerFragmentMultisRight visibility");
                        final RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                        // Any checked id other than the public radio counts as PRIVATE.
                        MultiReddit.Visibility visibility = MultiReddit.Visibility.PRIVATE;
                        if (checkedId == R.id.fragment_main_drawer_multis_right_rb_public)
                            visibility = MultiReddit.Visibility.PUBLIC;
                        final MultiReddit.Visibility chosenVisibility = visibility;
                        // Runs under the same name that isThreadAlive checks above, and that guard
                        // depends on this.
                        Defaults.runWithTimeout("DrawerFragmentMultisRightVisibility" + multi.hashCode(), new Runnable() {
                            @Override
                            public void run() {
                                RedditClient reddit = Defaults.getInstance().getUserClient();
                                MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                // Starts from all of the multi's current fields so the request
                                // changes only the visibility.
                                MultiRedditUpdateRequest.Builder request = buildUpdateRequest(reddit, multi);
                                request.visibility(chosenVisibility);
                                try {
                                    multiRedditManager.createOrUpdate(request.build());
                                } catch (ApiException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            });
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Telemetry.logMessage("DrawerFragmentMultisRight copy");
                    // The dialog's EditText holds the name for the copy.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    alert.setView(input);
                    alert.setTitle(R.string.copy);
                    alert.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            Defaults.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getInstance().getUserClient();
                                    MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                    try {
                                        // Copies by the source's display name to the typed name,
                                        // then reloads the left multis list so the copy appears
                                        // there. The dialog is dismissed only when the copy
                                        // succeeds.
                                        multiRedditManager.copy(multi.getDisplayName(), input.getText().toString());
                                        mainActivity.getDrawerFragmentMultis().reload();
                                        dialog.dismiss();
                                    } catch (ApiException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Telemetry.logMessage("DrawerFragmentMultisRight rename");
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    alert.setView(input);
                    alert.setTitle(R.string.rename);
                    alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            Defaults.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getInstance().getUserClient();
                                    MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                    try {
                                        // The other listeners read multi.getDisplayName() when
                                        // they run. The data node's "display_name" is overwritten
                                        // so later copy, description and add calls target the new
                                        // name and not the old one.
                                        multiRedditManager.rename(multi.getDisplayName(), input.getText().toString());
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Assumes the multi's data node is a JSON object,
                                                // since it is cast to ObjectNode to be written.
                                                ObjectNode multiData = (ObjectNode) multi.getDataNode();
                                                multiData.put("display_name", input.getText().toString());
                                                nameView.setText(input.getText().toString());
                                                // Reloads the left list, passing the new name.
                                                mainActivity.getDrawerFragmentMultis().loadMultis(input.getText().toString());
                                            }
                                        });
                                        dialog.dismiss();
                                    } catch (ApiException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Telemetry.logMessage("DrawerFragmentMultisRight delete");
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.delete);
                    alert.setMessage(R.string.are_you_sure_you_want_to_remove);
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            Defaults.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getInstance().getUserClient();
                                    MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                    try {
                                        // Delete goes by full name, while copy, rename and
                                        // description go by display name. Any Exception is caught
                                        // here, not only ApiException.
                                        multiRedditManager.delete(multi.getFullName());
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Defaults.makeSnackbar(R.string.multireddit_deleted, Snackbar.LENGTH_SHORT).show();
                                                // Drops the deleted multi from the left drawer's
                                                // list after the snackbar is shown.
                                                mainActivity.getDrawerFragmentMultis().removeItem(multi);
                                            }
                                        });
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });
            descriptionView.setText(multi.getDescription());
            editDescriptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Telemetry.logMessage("DrawerFragmentMultisRight description");
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    final EditText input = new EditText(activity);
                    alert.setView(input);
                    alert.setTitle(R.string.rename);
                    alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            Defaults.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getInstance().getUserClient();
                                    MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                    try {
                                        // The description is sent by the multi's display name. On
                                        // success "description_md" is patched in the data node and
                                        // the view is updated, so the local model matches the
                                        // server.
                                        multiRedditManager.updateDescription(multi.getDisplayName(), input.getText().toString());
                                        dialog.dismiss();
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((ObjectNode) multi.getDataNode()).put("description_md", input.getText().toString());
                                                descriptionView.setText(input.getText().toString());
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
            });
            // The adapter receives both the multi and its subreddit list, then is told to redraw.
            subredditAdapter.setCurrentMulti(multi);
            subredditAdapter.setSubreddits(multi.getSubreddits());
            subredditAdapter.notifyDataSetChanged();
            // Each text change posts the autocomplete runner again after 1000 ms; the controller
            // handles how repeated posts combine.
            subredditInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // 1000 ms debounce for suggestion lookups.
                    autoCompleteController.postWithDelay(1000);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guarded by a task name built from the display name's hashCode, so a second
                    // tap while an add for the same multi is still running does nothing.
                    if (Defaults.isThreadAlive("DrawerFragmentMultisRightAdd" + multi.getDisplayName().hashCode()) == false) {
                        Telemetry.logMessage("DrawerFragmentMultisRight add");
                        // Empty input is ignored, and no request is made.
                        if (subredditInput.getText().toString().compareTo("") != 0) {
                            Defaults.runWithTimeout("DrawerFragmentMultisRightAdd" + multi.getDisplayName().hashCode(), new Runnable() {
                                @Override
                                public void run() {
                                    RedditClient reddit = Defaults.getInstance().getUserClient();
                                    MultiRedditManager multiRedditManager = new MultiRedditManager(reddit);
                                    // The raw input text is sent to the API. The name kept locally
                                    // is normalised below.
                                    multiRedditManager.addSubreddit(multi.getDisplayName(), subredditInput.getText().toString());
                                    String subredditName = subredditInput.getText().toString();
                                    // For "/r/pics/", substring(3) gives "pics/" and dropping the
                                    // trailing "/" gives "pics"; "/r/pics" gives "pics" too.
                                    if (subredditName.startsWith("/r/")==true) {
                                        String withoutPrefix = subredditName.substring(3);
                                        subredditName = withoutPrefix.endsWith("/") ? withoutPrefix.substring(0, withoutPrefix.length()-1) : withoutPrefix; //strip the trailing "/"
                                    }
                                    // A one-field JSON object such as {"name":"pics"} is parsed
                                    // twice. One copy becomes the MultiSubreddit for the adapter.
                                    // The other is appended to the data node's "subreddits" array,
                                    // so multi.getSubreddits() and later update requests include
                                    // the new entry.
                                    String json = "{\"name\":\"" + subredditName + "\"}";
                                    final MultiSubreddit subreddit = new MultiSubreddit(JrawUtils.fromString(json));
                                    ((ArrayNode) multi.getDataNode().get("subreddits")).add(JrawUtils.fromString(json));

                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs on the main thread because it changes adapters
                                            // and selection.
                                            DrawerFragmentMultis multisLeft = mainActivity.getDrawerFragmentMultis();
                                            // Reaches the adapter through the activity's right
                                            // multis fragment, then reselects the multi in the
                                            // left drawer so the patched model is shown again.
                                            MultiSubredditDrawerAdapter subredditAdapter = mainActivity.getDrawerFragmentMultisRight().getSubredditAdapter();
                                            subredditAdapter.addSubreddit(subreddit);
                                            subredditAdapter.notifyDataSetChanged();
                                            multisLeft.selectMulti(multi);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            });
            // Only editable multis show the edit controls. Disabling a RadioGroup does not disable
            // its buttons, so each child is set as well.
            if (multi.canEdit() == true) {
                visibilityGroup.setEnabled(true);
                for (int i = 0; i < visibilityGroup.getChildCount(); i++) {
                    visibilityGroup.getChildAt(i).setEnabled(true);
                }
                copyButton.setVisibility(View.VISIBLE);
                renameButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                editDescriptionButton.setVisibility(View.VISIBLE);
                subredditInput.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            } else {
                visibilityGroup.setEnabled(false);
                for (int i = 0; i < visibilityGroup.getChildCount(); i++) {
                    visibilityGroup.getChildAt(i).setEnabled(false);
                }
                copyButton.setVisibility(View.GONE);
                renameButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                editDescriptionButton.setVisibility(View.GONE);
                subredditInput.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }
        }
        else multiLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Used by the add-subreddit callback to reach this fragment's adapter through MainActivity.
     */
    private MultiSubredditDrawerAdapter getSubredditAdapter() {
        return subredditAdapter;
    }

    /**
     * Must be called before any action that updates the left multis drawer.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }
}
