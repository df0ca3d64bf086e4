/*
 * Lets the user write a private message and send it to the compose endpoint from a background
 * thread. The factory stores the author and an optional recipient in the arguments, which onCreate
 * reads back before onCreateView builds the form and asks GenericRedditOps.checkCaptcha for the
 * author's captcha state. Its callback calls showCaptcha, which alone enables submit and installs
 * the click listener that validates input and posts the message. Results come back on the main
 * thread: success shows a snackbar, while a BAD_CAPTCHA error runs showCaptcha again with a fresh
 * captcha so the user can retry.
 */
package org.cylerix.dk.redfeed;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Captcha;

import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.Telemetry;

/**
 * Compose screen for a private message to a user or, as "/r/name", to a subreddit's moderators.
 */
public class AddMessageFragment extends BaseFragment {

    /**
     * Argument bundle keys shared by newInstance, which writes them, and onCreate, which reads
     * them.
     */
    private static final String ARG_AUTHOR = "author";
    private static final String ARG_TO = "to";

    /**
     * Copied from the arguments in onCreate; author is passed to the captcha check, and to only
     * pre-fills the recipient input.
     */
    private String author;
    private String to;

    // Views
    private ImageButton closeButton;
    private TextView submitText;
    private EditText toInput;
    private EditText subjectInput;
    private LinearLayout formattingLayout;
    private ImageButton boldButton;
    private ImageButton italicButton;
    private ImageButton linkButton;
    private ImageButton listButton;
    private ImageButton quoteButton;
    private ImageButton codeButton;
    private ImageButton strikethroughButton;
    private ImageButton superscriptButton;
    private EditText linkTextInput;
    private Button previewButton;
    private Button reddiquetteButton;
    private Button formattingHelpButton;
    private ImageView captchaImage;
    private EditText captchaInput;
    private Button submitButton;
    private ProgressBar progressBar;

    /**
     * Builds the fragment through arguments so the values come back when the system recreates it;
     * a null recipient leaves the "to" input empty.
     */
    public static AddMessageFragment newInstance(String author,
                                                 @Nullable String to) {
        AddMessageFragment fragment = new AddMessageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AUTHOR, author);
        args.putString(ARG_TO, to);

        fragment.setArguments(args);
        return fragment;
    }

    public AddMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both fields stay null, so the recipient input is not pre-filled.
        if (getArguments() != null) {
            author = getArguments().getString(ARG_AUTHOR);
            to = getArguments().getString(ARG_TO, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_add_message, container,
                false);

        // Set views
        closeButton = (ImageButton) view.findViewById(R.id.fragment_add_message_ib_close);
        closeButton.setColorFilter(Defaults.getThemeColor(activity, R.attr.themeTextColorPrimary), PorterDuff.Mode.SRC_ATOP);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this fragment and then pops the back stack; commitAllowingStateLoss lets
                // the removal go through even after the activity has saved its state.
                activity.getSupportFragmentManager().beginTransaction().remove(AddMessageFragment.this).commitAllowingStateLoss();
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        // Hidden here; only the captcha check is handed this view afterwards.
        submitText = (TextView) view.findViewById(R.id.fragment_add_message_tv_submit_text);
        submitText.setVisibility(View.GONE);

        toInput = (EditText) view.findViewById(R.id.fragment_add_message_et_to);
        // Only a recipient given to newInstance is written, so a reopened form keeps whatever the
        // user typed otherwise.
        if (to != null) {
            toInput.setText(to);
        }

        subjectInput = (EditText) view.findViewById(R.id.fragment_add_message_et_subject);

        formattingLayout = (LinearLayout) view.findViewById(R.id.fragment_add_post_ll_formatting);
        boldButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_bold);
        italicButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_italic);
        linkButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_link);
        listButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_list);
        quoteButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_quote);
        codeButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_code);
        strikethroughButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_strikethrough);
        superscriptButton = (ImageButton) view.findViewById(R.id.fragment_add_post_but_superscript);
        // Despite its name, this input supplies the message body, sent as the "text" field on
        // submit.
        linkTextInput = (EditText) view.findViewById(R.id.fragment_add_post_et_link_text);
        previewButton = (Button) view.findViewById(R.id.fragment_add_post_but_preview);
        reddiquetteButton = (Button) view.findViewById(R.id.fragment_add_post_but_reddiquette);
        formattingHelpButton = (Button) view.findViewById(R.id.fragment_add_post_but_formatting_help);
        AddPostFragment.SetPostButtons(activity, boldButton, italicButton, linkButton, listButton,
                quoteButton, codeButton, strikethroughButton, superscriptButton, linkTextInput, previewButton,
                reddiquetteButton, formattingHelpButton);

        captchaImage = (ImageView) view.findViewById(R.id.fragment_add_message_iv_captcha);
        captchaInput = (EditText) view.findViewById(R.id.fragment_add_message_et_captcha);

        submitButton = (Button) view.findViewById(R.id.fragment_add_message_but_submit);
        // Submit stays disabled until showCaptcha runs, with no captcha when none is needed.
        submitButton.setEnabled(false);
        // Set submit button text color
        if (BaseActivity.getCurrentActivity().getThemeMode() % 2 == 0) {
            submitButton.setTextColor(activity.getResources().getColorStateList(R.color.primary_color_button_text_selector_light));
            submitButton.setBackgroundResource(R.drawable.primary_color_button_selector_light);
        } else {
            submitButton.setTextColor(activity.getResources().getColorStateList(R.color.primary_color_button_text_selector_dark));
            submitButton.setBackgroundResource(R.drawable.primary_color_button_selector_dark);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.fragment_add_message_pb_working);

        // Get captcha for the logged in user
        GenericRedditOps.checkCaptcha(author, submitText, captchaImage, captchaInput, new GenericRedditOps.Callback() {
            @Override
            protected void onResult(final Object object) {
                showCaptcha((Captcha) object);
            }

            @Override
            protected void onFailure() {
                showCaptcha(null);
            }
        });

        return view;
    }

    /**
     * Runs its work on the main thread because the captcha callback and the BAD_CAPTCHA retry may
     * call it from elsewhere, and it touches views. Each call installs a new click listener that
     * captures this captcha, replacing the previous one, so a later submission sends the newest
     * captcha's identifier.
     */
    private void showCaptcha(final Captcha captcha) {
        Defaults.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // With a null captcha no image is loaded and the request carries a blank
                // identifier.
                if (captcha != null) ImageLoader.getInstance().displayImage(captcha.getImageUrl().toString(),
                        captchaImage, Defaults.getExistingInstance().uncachedImageOptions);
                submitButton.setEnabled(true);
                submitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Check login
                        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        // Check if captcha is empty
                        if (captchaInput.getVisibility() == View.VISIBLE && captchaInput.getText().length() == 0) {
                            Defaults.makeSnackbar(R.string.captcha_cannot_be_empty, Snackbar.LENGTH_SHORT).show();
                            return;
                        }

                        // Check if thread is already alive
                        if (Defaults.isThreadAlive(Defaults.THREAD_ADD_MESSAGE_SUBMIT))
                            return;

                        Telemetry.logMessage("Sending message");
                        Telemetry.log(Log.INFO, "Sent Message", "Message", "AddMessageFragment");
                        // The progress bar is hidden again on the main thread once the request
                        // answers or fails.
                        progressBar.setVisibility(View.VISIBLE);

                        // Send the message on a named background thread
                        Defaults.runWithTimeout(Defaults.THREAD_ADD_MESSAGE_SUBMIT, new Runnable() {
                            @Override
                            public void run() {
                                // Fetched inside the thread at send time, so it reflects the
                                // account logged in when the user taps submit.
                                RedditClient redditClient = Defaults.getExistingInstance().getUserClient();

                                // This local shadows the field to, which only pre-fills the input.
                                // A "/r/name" recipient reaches that subreddit's moderators.
                                String to = toInput.getText().toString();
                                String fromSubreddit = "";

                                try {
                                    // Field values are read from the inputs at this moment, not
                                    // when the listener was installed; the iden entry links the
                                    // typed captcha text to the captcha it was issued for.
                                    final RestResponse response = redditClient.execute(redditClient.request().endpoint(Endpoints.COMPOSE).post(JrawUtils.mapOf(
                                                    "api_type", "json",
                                                    "captcha", captchaInput.getText(),
                                                    "from_sr", fromSubreddit,
                                                    "iden", captcha == null ? "" : captcha.getId(),
                                                    "subject", subjectInput.getText().toString(),
                                                    "text", linkTextInput.getText().toString(),
                                                    "to", to
                                            )
                                    ).build());

                                    // Posted back to the main thread because the progress bar,
                                    // button and snackbar are views.
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            if (!response.hasErrors()) {
                                                Defaults.makeSnackbar(R.string.submitted, Snackbar.LENGTH_SHORT).show();
                                            } else {
                                                // Prepare captcha for re-entry
                                                if (response.getError().getReason().compareTo("BAD_CAPTCHA") == 0) {
                                                    submitButton.setEnabled(false);
                                                    String newCaptchaIdentifier = response.getJson().get("json").get("captcha").asText();
                                                    Captcha newCaptcha = new Captcha(newCaptchaIdentifier);
                                                    showCaptcha(newCaptcha);
                                                }
                                                // Every error, including a bad captcha, shows its
                                                // reason text to the user.
                                                Defaults.makeSnackbar(response.getError().getReason(), Snackbar.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any exception, network or parsing, is logged and then turned
                                    // into a generic error snackbar after the progress bar is
                                    // hidden.
                                    Telemetry.logException(e, "AddMessageFragment");
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            Defaults.makeSnackbar(R.string.generic_error, Snackbar.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

}
