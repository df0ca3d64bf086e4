/*
 * Builds a submit form from the arguments, lets the user pick link or text, and posts it to
 * /api/submit. onCreateView asks GenericRedditOps.checkCaptcha for a captcha; its result goes
 * through showCaptcha and its failure enables submit directly. Submit reads every field on the
 * main thread, runs the request in the background, then reports back on the main thread. Success
 * closes the form, a BAD_CAPTCHA reply loads the new captcha named in it, and any other error
 * shows its reason. The captcha field is shared by the callbacks and the click handler and
 * supplies the iden value.
 */
package org.cylerix.dk.redfeed;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.rjeschke.txtmark.Processor;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Captcha;

import java.util.Map;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * Form to submit a link or a text post to a subreddit, added over MainActivity's content and closed
 * by back or its close button. Type 0 starts as a link post (text is its url), 1 as a text post
 * (text is its body). The static SetPostButtons wire the markdown toolbar of every editor.
 */
public class AddPostFragment extends BaseFragment {

    /**
     * The captcha being answered. It stays null until checkCaptcha or a BAD_CAPTCHA reply supplies
     * one, and while null, iden is sent empty.
     */
    private Captcha captcha;
    private ImageView captchaImage;
    private EditText captchaInput;
    private Button submitButton;

    /**
     * Null labels keep the layout's own radio text, and text goes to the body or the url field
     * according to type.
     */
    public static AddPostFragment newInstance(String subreddit, @Nullable String linkLabel,
                                              @Nullable String textLabel, @Nullable String text, int type) {
        AddPostFragment fragment = new AddPostFragment();
        Bundle args = new Bundle();
        args.putString("subreddit", subreddit);
        args.putString("linkLabel", linkLabel);
        args.putString("textLabel", textLabel);
        args.putString("text", text);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.fragment_add_post, container, false);
        view.findViewById(R.id.fragment_add_post_ib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        final EditText subredditInput = (EditText) view.findViewById(R.id.fragment_add_post_et_subreddit);
        // Removes "/r/" and then every slash, so "/r/pics/" becomes "pics"; a missing argument
        // stays null.
        final String subreddit = args.getString("subreddit") == null ? null : args.getString("subreddit").replace("/r/", "").replace("/", "");
        subredditInput.setText(subreddit);
        final EditText titleInput = (EditText) view.findViewById(R.id.fragment_add_post_et_title);
        final EditText urlInput = (EditText) view.findViewById(R.id.fragment_add_post_et_url);
        // Found through the shared toolbar helper, which also wires the formatting buttons of this
        // layout.
        final EditText textInput = SetPostButtons(activity, view);
        final View textLayout = view.findViewById(R.id.fragment_add_post_ll_text);

        RadioButton linkButton = (RadioButton) view.findViewById(R.id.fragment_add_post_rb_link);
        RadioButton textButton = (RadioButton) view.findViewById(R.id.fragment_add_post_rb_text);
        if (args.getString("linkLabel") != null) linkButton.setText(args.getString("linkLabel"));
        if (args.getString("textLabel") != null) textButton.setText(args.getString("textLabel"));
        final RadioGroup kindGroup = (RadioGroup) view.findViewById(R.id.fragment_add_post_rg_kind);
        // Registered before the check below, which fires it, so the url field or text area shown
        // matches the starting type.
        kindGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean link = checkedId == R.id.fragment_add_post_rb_link;
                urlInput.setVisibility(link ? View.VISIBLE : View.GONE);
                textLayout.setVisibility(link ? View.GONE : View.VISIBLE);
            }
        });
        // Any type other than 1 starts as a link post.
        boolean textPost = args.getInt("type") == 1;
        kindGroup.check(textPost ? R.id.fragment_add_post_rb_text : R.id.fragment_add_post_rb_link);
        if (args.getString("text") != null) (textPost ? textInput : urlInput).setText(args.getString("text"));

        captchaImage = (ImageView) view.findViewById(R.id.fragment_add_post_iv_captcha);
        captchaInput = (EditText) view.findViewById(R.id.fragment_add_post_et_captcha);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.fragment_add_post_pb_working);
        submitButton = (Button) view.findViewById(R.id.fragment_add_post_but_submit);
        // Enabled once the captcha is shown, or at once when the account needs none.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click, so a logged-out user sees a message and no request is
                // sent.
                if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                    return;
                }
                boolean link = kindGroup.getCheckedRadioButtonId() == R.id.fragment_add_post_rb_link;
                // All field values are read here on the main thread, before the background run.
                // mapOf takes alternating keys and values. Only the visible editor's content is
                // sent, under url or text depending on kind.
                final Map<String, String> form = JrawUtils.mapOf(
                        "api_type", "json",
                        "kind", link ? "link" : "self",
                        "sr", subredditInput.getText().toString(),
                        "title", titleInput.getText().toString(),
                        link ? "url" : "text", (link ? urlInput : textInput).getText().toString(),
                        "captcha", captchaInput.getText().toString(),
                        "iden", captcha == null ? "" : captcha.getId());
                progressBar.setVisibility(View.VISIBLE);
                Defaults.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Stays null when the request throws, which the main-thread part reports
                        // as a generic error.
                        RestResponse response = null;
                        try {
                            RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                            response = redditClient.execute(redditClient.request().path("/api/submit").post(form).build());
                        } catch (Exception e) {
                            Telemetry.logException(e, "AddPostFragment");
                        }
                        final RestResponse result = response;
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hidden in every outcome, including failure.
                                progressBar.setVisibility(View.GONE);
                                if (result == null) {
                                    Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                } else if (!result.hasErrors()) {
                                    Defaults.makeSnackbar(R.string.submitted, Snackbar.LENGTH_SHORT).show();
                                    close();
                                } else {
                                    // A bad captcha answer names a new captcha to solve.
                                    if (result.getError().getReason().equals("BAD_CAPTCHA"))
                                        showCaptcha(new Captcha(result.getJson().get("json").get("captcha").asText()));
                                    // The reason is shown as given, also after a new captcha has
                                    // been loaded.
                                    Defaults.makeSnackbar(result.getError().getReason(), Snackbar.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        });

        GenericRedditOps.checkCaptcha(subreddit, (TextView) view.findViewById(R.id.fragment_add_post_tv_submit_text),
                captchaImage, captchaInput, new GenericRedditOps.Callback() {
                    @Override
                    protected void onResult(Object object) {
                        // The callback's object is cast to Captcha, so checkCaptcha must deliver a
                        // Captcha here.
                        showCaptcha((Captcha) object);
                    }

                    @Override
                    protected void onFailure() {
                        submitButton.setEnabled(true);
                    }
                });
        return view;
    }

    /**
     * Posts its work to the main thread because it touches views. It replaces the captcha, clears
     * the old answer, loads the new image with uncachedImageOptions and enables submit.
     */
    private void showCaptcha(final Captcha newCaptcha) {
        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                captcha = newCaptcha;
                captchaInput.setText("");
                ImageLoader.getInstance().displayImage(newCaptcha.getImageUrl().toString(), captchaImage,
                        Defaults.getExistingInstance().uncachedImageOptions);
                submitButton.setEnabled(true);
            }
        });
    }

    private void close() {
        // commitAllowingStateLoss lets the removal go through even after state is saved, without
        // an exception; the back stack is then popped.
        activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        activity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Wires the markdown toolbar of an editor inflated from fragment_add_post_message and returns
     * its text field.
     */
    public static EditText SetPostButtons(Activity activity, View view) {
        // Any view passed must contain every id looked up below.
        EditText text = (EditText) view.findViewById(R.id.fragment_add_post_et_link_text);
        SetPostButtons(activity,
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_bold),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_italic),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_link),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_list),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_quote),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_code),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_strikethrough),
                (ImageButton) view.findViewById(R.id.fragment_add_post_but_superscript),
                text,
                (Button) view.findViewById(R.id.fragment_add_post_but_preview),
                (Button) view.findViewById(R.id.fragment_add_post_but_reddiquette),
                (Button) view.findViewById(R.id.fragment_add_post_but_formatting_help));
        return text;
    }

    /**
     * The formatting buttons wrap the selection (or put their marks at the cursor) in markdown;
     * list, quote and code mark the start of the cursor's line. Preview shows the rendered text.
     */
    public static void SetPostButtons(final Activity activity, ImageButton bold, ImageButton italic,
                                      ImageButton link, ImageButton list, ImageButton quote,
                                      ImageButton code, ImageButton strikethrough, ImageButton superscript,
                                      final EditText text, Button preview, Button reddiquette,
                                      Button formattingHelp) {
        bold.setOnClickListener(markdown(text, "**", "**"));
        italic.setOnClickListener(markdown(text, "*", "*"));
        link.setOnClickListener(markdown(text, "[", "](http://)"));
        list.setOnClickListener(markdown(text, "* ", null));
        quote.setOnClickListener(markdown(text, "> ", null));
        code.setOnClickListener(markdown(text, "    ", null));
        strikethrough.setOnClickListener(markdown(text, "~~", "~~"));
        // An empty after, not null, keeps superscript in wrap mode, so only ^ is inserted, before
        // the selection.
        superscript.setOnClickListener(markdown(text, "^", ""));
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renders the markdown to HTML with txtmark's Processor and
                // Defaults.markdownConfig before showing it.
                Defaults.showHtmlDialog(activity, Processor.process(text.getText().toString(), Defaults.markdownConfig));
            }
        });
        reddiquette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Defaults.openReddiquette(activity);
            }
        });
        formattingHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Defaults.showFormattingHelp(activity);
            }
        });
    }

    /** A null after puts before at the start of the cursor's line. */
    private static View.OnClickListener markdown(final EditText text, final String before, @Nullable final String after) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = text.getText();
                // min and max order a backwards selection, and max with 0 guards the -1 that
                // EditText reports when it has no selection.
                int start = Math.max(0, Math.min(text.getSelectionStart(), text.getSelectionEnd()));
                int end = Math.max(0, Math.max(text.getSelectionStart(), text.getSelectionEnd()));
                if (after == null) {
                    // The line start is the index after the last newline before the cursor. With
                    // ab, a newline, then cd, and the cursor at 4, lastIndexOf returns 2 and the
                    // prefix goes in at 3. With no newline the result is -1 + 1 = 0, and the same
                    // holds when start is 0.
                    editable.insert(editable.toString().lastIndexOf('\n', start - 1) + 1, before);
                } else {
                    // after goes in first so start still points at the same place; inserting
                    // before first would shift end by its length.
                    editable.insert(end, after);
                    editable.insert(start, before);
                }
                // Shifts the selection past the inserted prefix so it covers the same text:
                // selecting all of hello and pressing bold gives **hello** with 2 to 7 selected.
                // In line mode the prefix lands at or before start, so the shift still holds.
                text.setSelection(start + before.length(), end + before.length());
            }
        };
    }
}
