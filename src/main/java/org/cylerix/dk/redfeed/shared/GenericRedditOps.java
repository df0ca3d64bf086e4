/*
 * Performs reddit account actions for the UI (voting, saving, hiding, deleting, NSFW marking,
 * moderation, gilding, gold, subscribing, captcha checks) and routes reddit web links to in-app
 * screens. Most network helpers follow one path: return early if Defaults.isThreadAlive reports a
 * task under a per-item key, start a spinner on the tapped control, then build and execute a
 * request with the user RedditClient inside Defaults.runWithTimeout under that same key. Results
 * flow back to the caller through a Callback, and in most helpers also through
 * Defaults.runOnMainThread. Vote and subscribe helpers edit the cached JSON data node so the next
 * tap sees the new state. The save/unsave and hide/unhide pairs rewire the tapped view's click
 * listener to each other after every successful change. handleUrl strips a known host prefix and
 * handleRedditLink maps the remaining path to openDetail, DrawerFragment, UserProfileActivity or
 * MainActivity.
 */
package org.cylerix.dk.redfeed.shared;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.rjeschke.txtmark.Processor;

import net.dean.jraw.ApiException;
import net.dean.jraw.Endpoints;
import net.dean.jraw.JrawUtils;
import net.dean.jraw.RedditClient;
import net.dean.jraw.http.HttpRequest;
import net.dean.jraw.http.RestResponse;
import net.dean.jraw.models.Captcha;
import net.dean.jraw.models.DistinguishedStatus;
import net.dean.jraw.models.PublicContribution;
import net.dean.jraw.models.RedditObject;
import net.dean.jraw.models.Submission;
import net.dean.jraw.models.Subreddit;
import net.dean.jraw.models.VoteDirection;

import org.cylerix.dk.redfeed.ContentDetailActivity;
import org.cylerix.dk.redfeed.DrawerFragment;
import org.cylerix.dk.redfeed.MainActivity;
import org.cylerix.dk.redfeed.UserProfileActivity;
import org.cylerix.dk.redfeed.free.R;

/**
 * Holds no fields; every method is static, so the only shared state is what
 * Defaults.getExistingInstance() exposes, such as the login check and the user RedditClient, plus
 * the task keys known to Defaults.isThreadAlive.
 */
public class GenericRedditOps {

    /**
     * Calls the reddit api to set or remove an upvote from the provided public contribution
     *
     * @param upvoteButton        the upvote button that was clicked in the UI
     * @param downvoteButton      the downvote button that was clicked in the UI
     * @param scoreView the public contribution controle associated with the view, like a text view for scores
     * @param publicContribution  the public contribution to be upvoted or downvoted
     * @param big                 the size of the upvote button, true for large false for small
     */
    public static void upvote(final Activity activity, final ImageButton upvoteButton, final ImageButton downvoteButton, @Nullable final TextView scoreView, final PublicContribution publicContribution, final boolean big) {
        // Delegates with a null callback, so the caller gets no success or failure notice beyond
        // the button images, score colour and snackbar.
        upvote(activity, upvoteButton, downvoteButton, scoreView, publicContribution, big, null);
    }

    /**
     * Calls the reddit api to set or remove an upvote from the provided public contribution
     *
     * @param upvoteButton        the upvote button that was clicked in the UI
     * @param downvoteButton      the downvote button that was clicked in the UI
     * @param scoreView the public contribution controle associated with the view, like a text view for scores
     * @param publicContribution  the public contribution to be upvoted or downvoted
     * @param big                 the size of the upvote button, true for large false for small
     */
    public static void upvote(final Activity activity, final ImageButton upvoteButton, final ImageButton downvoteButton, @Nullable final TextView scoreView, final PublicContribution publicContribution, final boolean big, @Nullable final Callback callback) {
        // Logged before the login check, so taps made while logged out are logged too.
        Telemetry.logMessage("GenericRedditOps upvote");
        // Logged-out users get only a snackbar; no request is sent, the buttons stay enabled and
        // the callback is not called.
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            // The key joins a fixed prefix with the contribution's hashCode and is the same string
            // given to runWithTimeout below, so a second tap on the same item while the first
            // request is still alive is dropped. Downvote uses a different prefix, so this check
            // does not block a downvote on the same item; disabling both buttons below covers that
            // case.
            if (Defaults.isThreadAlive("GenericRedditOpsSetUpvote" + publicContribution.hashCode()))
                return;
            // Both buttons are disabled before the request so the user cannot fire the opposite
            // vote mid-flight; every branch below, including the exception handler, enables both
            // again.
            upvoteButton.setEnabled(false);
            downvoteButton.setEnabled(false);
            // The spinner runs on the upvote button only, and each completion branch clears it
            // from that button.
            upvoteButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
            Defaults.runWithTimeout("GenericRedditOpsSetUpvote" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    // The client is fetched inside the task so the request uses whichever user
                    // client Defaults holds when the task runs.
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    try {
                        // Chooses between setting and clearing the upvote. NO_VOTE or DOWNVOTE
                        // sends dir 1; UPVOTE falls to the else branch and sends dir 0. Example: a
                        // downvoted comment tapped here sends dir 1, shows the enabled upvote and
                        // disabled downvote images, and stores likes as true.
                        if (publicContribution.getVote() == VoteDirection.NO_VOTE || publicContribution.getVote() == VoteDirection.DOWNVOTE) {
                            //execute voting
                            HttpRequest request = redditClient.request()
                                    .endpoint(Endpoints.VOTE)
                                    .post(JrawUtils.mapOf(
                                            "dir", "1",
                                            "id", publicContribution.getFullName()))
                                    .build();
                            // Any exception from execute, or from the code before the UI posts,
                            // skips both response branches and lands in the catch block at the
                            // end.
                            RestResponse response = redditClient.execute(request);
                            // Only a response without errors changes the images, the score colour
                            // or the cached likes value; an error response leaves all three as
                            // they were.
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The big flag picks the large drawable set so the icons
                                        // match the button size the caller laid out.
                                        if (big) {
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_enabled_big);
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled_big);
                                        } else {
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_enabled);
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled);
                                        }
                                        // The score view is optional; without it only the button
                                        // images change.
                                        if (scoreView != null) {
                                            scoreView.setTextColor(activity.getResources().getColor(R.color.colorUpvote));
                                        }
                                        // Writing likes into the cached data node keeps the
                                        // contribution's vote in step with the server, so a second
                                        // tap reads UPVOTE and takes the clearing branch instead
                                        // of sending dir 1 again.
                                        ObjectNode reddObject = (ObjectNode) publicContribution.getDataNode();
                                        reddObject.set("likes", BooleanNode.valueOf(true));

                                        //give visual feedback and re-enable the vote buttons
                                        upvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        // The callback runs after both buttons are enabled again,
                                        // so a caller reacting to success sees usable buttons.
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // An error response shows a network error snackbar, restores the
                                // buttons and reports onFailure; the vote state is not touched.
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Defaults.makeSnackbar(R.string.network_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                                        upvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        } else {
                            // Reached only when the contribution is already upvoted; dir 0 removes
                            // the vote rather than flipping it.
                            HttpRequest request = redditClient.request()
                                    .endpoint(Endpoints.VOTE)
                                    .post(JrawUtils.mapOf(
                                            "dir", "0",
                                            "id", publicContribution.getFullName()))
                                    .build();
                            RestResponse response = redditClient.execute(request);
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the upvote image is reset here; the downvote image
                                        // is left as it was.
                                        if (big) {
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled_big);
                                        } else {
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled);
                                        }
                                        // The voteless colour replaces the upvote colour set by an
                                        // earlier successful upvote.
                                        if (scoreView != null) {
                                            scoreView.setTextColor(activity.getResources().getColor(R.color.colorVoteless));
                                        }
                                        ObjectNode reddObject = (ObjectNode) publicContribution.getDataNode();
                                        // Clearing likes makes the next tap send dir 1 again
                                        // through the first branch.
                                        reddObject.set("likes", null);

                                        //give visual feedback and re-enable the vote buttons
                                        upvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // Same failure handling as the set branch: snackbar, spinner
                                // cleared, buttons enabled, onFailure.
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Defaults.makeSnackbar(R.string.network_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                                        upvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    } catch (final Exception e) {
                        // Unlike an error response, a thrown exception shows no snackbar; the
                        // buttons are restored and the callback alone learns of the failure.
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                upvoteButton.clearAnimation();
                                upvoteButton.setEnabled(true);
                                downvoteButton.setEnabled(true);
                                if (callback != null)
                                    callback.onFailure();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Calls the reddit api to set or remove a downvote from the provided public contribution
     *
     * @param upvoteButton        the upvote button that was clicked in the UI
     * @param downvoteButton      the downvote button that was clicked in the UI
     * @param scoreView the public contribution controle associated with the view, like a text view for scores
     * @param publicContribution  the public contribution to be upvoted or downvoted
     * @param big                 the size of the downvote button, true for large false for small
     */
    public static void downvote(final Activity activity, final ImageButton upvoteButton, final ImageButton downvoteButton, @Nullable final TextView scoreView, final PublicContribution publicContribution, final boolean big) {
        // Delegates with a null callback; behaviour otherwise matches the full overload.
        downvote(activity, upvoteButton, downvoteButton, scoreView, publicContribution, big, null);
    }

    /**
     * Calls the reddit api to set or remove a downvote from the provided public contribution
     *
     * @param upvoteButton        the upvote button that was clicked in the UI
     * @param downvoteButton      the downvote button that was clicked in the UI
     * @param scoreView the public contribution controle associated with the view, like a text view for scores
     * @param publicContribution  the public contribution to be upvoted or downvoted
     * @param big                 the size of the downvote button, true for large false for small
     */
    public static void downvote(final Activity activity, final ImageButton upvoteButton, final ImageButton downvoteButton, @Nullable final TextView scoreView, final PublicContribution publicContribution, final boolean big, @Nullable final Callback callback) {
        // Mirrors upvote with the directions swapped; the logged-out case again ends at a snackbar
        // with no callback.
        Telemetry.logMessage("GenericRedditOps downvote");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            // Uses its own key prefix, so a pending downvote on an item does not block an upvote
            // on it through this check; the disabled buttons do.
            if (Defaults.isThreadAlive("GenericRedditOpsSetDownvote" + publicContribution.hashCode()))
                return;
            upvoteButton.setEnabled(false);
            downvoteButton.setEnabled(false);
            // The spinner runs on the downvote button here, so every branch clears the animation
            // on that button.
            downvoteButton.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
            Defaults.runWithTimeout("GenericRedditOpsSetDownvote" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    try {
                        // NO_VOTE or UPVOTE sends dir -1 to set a downvote; an existing DOWNVOTE
                        // takes the else branch and sends dir 0. Example: an upvoted post tapped
                        // here ends with the enabled downvote image, the disabled upvote image and
                        // likes stored as false.
                        if (publicContribution.getVote() == VoteDirection.NO_VOTE || publicContribution.getVote() == VoteDirection.UPVOTE) {
                            //execute voting
                            HttpRequest request = redditClient.request()
                                    .endpoint(Endpoints.VOTE)
                                    .post(JrawUtils.mapOf(
                                            "dir", "-1",
                                            "id", publicContribution.getFullName()))
                                    .build();
                            // Exceptions thrown here are caught at the end of the task and
                            // reported through onFailure only.
                            RestResponse response = redditClient.execute(request);
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (big) {
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_enabled_big);
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled_big);
                                        } else {
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_enabled);
                                            upvoteButton.setImageResource(R.drawable.ic_upvote_disabled);
                                        }
                                        if (scoreView != null) {
                                            scoreView.setTextColor(activity.getResources().getColor(R.color.colorDownvote));
                                        }
                                        ObjectNode reddObject = (ObjectNode) publicContribution.getDataNode();
                                        // Storing false makes the next getVote read DOWNVOTE, so a
                                        // second tap clears the vote.
                                        reddObject.set("likes", BooleanNode.valueOf(false));

                                        //give visual feedback and re-enable the vote buttons
                                        downvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // Error response: snackbar, spinner cleared, both buttons enabled,
                                // onFailure; images and cached likes stay unchanged.
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Defaults.makeSnackbar(R.string.network_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                                        downvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        } else {
                            // Only reached for an existing downvote; dir 0 clears it instead of
                            // sending another -1.
                            HttpRequest request = redditClient.request()
                                    .endpoint(Endpoints.VOTE)
                                    .post(JrawUtils.mapOf(
                                            "dir", "0",
                                            "id", publicContribution.getFullName()))
                                    .build();
                            RestResponse response = redditClient.execute(request);
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (big) {
                                            // Only the downvote image is reset; the upvote image
                                            // keeps whatever it showed.
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled_big);
                                        } else {
                                            downvoteButton.setImageResource(R.drawable.ic_downvote_disabled);
                                        }
                                        if (scoreView != null) {
                                            scoreView.setTextColor(activity.getResources().getColor(R.color.colorVoteless));
                                        }
                                        ObjectNode reddObject = (ObjectNode) publicContribution.getDataNode();
                                        // A null likes value sends the next tap down the dir -1
                                        // branch again.
                                        reddObject.set("likes", null);

                                        //give visual feedback and re-enable the vote buttons
                                        downvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // Same failure handling as the set branch above.
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Defaults.makeSnackbar(R.string.network_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                                        downvoteButton.clearAnimation();
                                        upvoteButton.setEnabled(true);
                                        downvoteButton.setEnabled(true);
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // Restores the controls and reports onFailure without a snackbar when
                        // building or executing the request throws.
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                downvoteButton.clearAnimation();
                                upvoteButton.setEnabled(true);
                                downvoteButton.setEnabled(true);
                                if (callback != null)
                                    callback.onFailure();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Saves the public contribution and offers to undo it. On success the view or menu item
     * turns into an unsave control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     */
    public static void save(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution) {
        // Delegates with no callback; the view or menu item still switches to an unsave control on
        // success.
        save(activity, view, menuItem, publicContribution, null);
    }

    /**
     * Saves the public contribution and offers to undo it. On success the view or menu item
     * turns into an unsave control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     * @param callback           an optional callback that receives true once the contribution is saved
     *                           and false once the save is undone. Is never called with a result on
     *                           a failed save, in that case onFailure is called instead
     */
    public static void save(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution, @Nullable final Callback callback) {
        // Returns before logging when a save for the same item is still alive. There is no login
        // check here, unlike the vote helpers.
        if (Defaults.isThreadAlive("GenericRedditOpsSave" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps save");

        // Only a view gets a spinner; a menu item has no progress feedback.
        if (view != null)
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));

        Defaults.runWithTimeout("GenericRedditOpsSave" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                // Request built and executed inside the task, with the client fetched at that
                // point.
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.SAVE)
                        .post(JrawUtils.mapOf(
                                "category", "",
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                // hasErrors decides success; the undo request further down checks isSuccessful
                // instead.
                if (!response.hasErrors()) {
                    // The snackbar carries an Undo action in the theme's primary colour; its click
                    // sends UNSAVE for the same contribution.
                    Defaults.makeSnackbar(R.string.saved, BaseTransientBottomBar.LENGTH_SHORT)
                            .setActionTextColor(Defaults.getThemeColor(activity, R.attr.themeColorPrimary))
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View actionView) {
                                    // The undo request runs through runInBackground rather than
                                    // runWithTimeout, so it is not registered under the save key
                                    // and does not block a new save.
                                    Defaults.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpRequest request = redditClient.request()
                                                    .endpoint(Endpoints.UNSAVE)
                                                    .post(JrawUtils.mapOf(
                                                            "id", publicContribution.getFullName()))
                                                    .build();
                                            RestResponse response = redditClient.execute(request);
                                            // An unsuccessful undo does nothing: no snackbar, no
                                            // control change and no callback.
                                            if (response.isSuccessful()) {
                                                Defaults.makeSnackbar(R.string.unsaved, BaseTransientBottomBar.LENGTH_LONG).show();
                                                if (view != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only a Button has its text switched back to save;
                                                            // other views keep their look and only their
                                                            // listener changes.
                                                            if (view instanceof Button)
                                                                ((Button) view).setText(activity.getResources().getString(R.string.save));
                                                            if (callback != null)
                                                                callback.onResult(false);
                                                        }
                                                    });
                                                    // After an undone save the next tap on the view
                                                    // saves again, reusing the same menu item and
                                                    // callback.
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            save(activity, view, menuItem, publicContribution, callback);
                                                        }
                                                    });
                                                }
                                                // When both a view and a menu item are given,
                                                // onResult(false) fires once for each.
                                                if (menuItem != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            menuItem.setTitle(R.string.save);
                                                            // The numeric shortcut follows the action the item
                                                            // now performs, 's' for save.
                                                            menuItem.setNumericShortcut('s');
                                                            if (callback != null)
                                                                callback.onResult(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();

                    // On success a Button reads unsave, the spinner stops and onResult(true) is
                    // sent.
                    if (view != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view instanceof Button)
                                    ((Button) view).setText(activity.getResources().getString(R.string.unsave));
                                view.clearAnimation();
                                if (callback != null)
                                    callback.onResult(true);
                            }
                        });
                        // The next tap on this view runs unsave; the listener's parameter is the
                        // clicked view, which is passed on.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                unsave(activity, view, menuItem, publicContribution, callback);
                            }
                        });
                    }
                    // Menu item side of the same switch; with both a view and a menu item,
                    // onResult(true) is delivered twice.
                    if (menuItem != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setTitle(R.string.unsave);
                                menuItem.setNumericShortcut('u');
                                if (callback != null)
                                    callback.onResult(true);
                            }
                        });
                    }
                } else {
                    // A failed save calls onFailure directly from the task, without
                    // runOnMainThread.
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    /**
     * Unsaves the public contribution and offers to undo it. On success the view or menu item
     * turns into a save control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     */
    public static void unsave(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution) {
        // Delegates with no callback; the view or menu item still switches to a save control on
        // success.
        unsave(activity, view, menuItem, publicContribution, null);
    }

    /**
     * Unsaves the public contribution and offers to undo it. On success the view or menu item
     * turns into a save control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     * @param callback           an optional callback that receives false once the contribution is unsaved
     *                           and true once the unsave is undone. Is never called with a result on
     *                           a failed unsave, in that case onFailure is called instead
     */
    public static void unsave(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution, @Nullable final Callback callback) {
        // Save and unsave use different keys, so this guard does not see a save still in flight
        // for the same item.
        if (Defaults.isThreadAlive("GenericRedditOpsUnSave" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps unsave");

        // The spinner is only shown on a view; it is cleared in the success branch below.
        if (view != null)
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));

        Defaults.runWithTimeout("GenericRedditOpsUnSave" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                // UNSAVE needs only the contribution's full name.
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.UNSAVE)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                // Success shows an Undo snackbar and switches the controls; failure only reaches
                // onFailure.
                if (!response.hasErrors()) {
                    // The Undo action re-saves the contribution, mirroring the undo in save.
                    Defaults.makeSnackbar(R.string.unsaved, BaseTransientBottomBar.LENGTH_SHORT)
                            .setActionTextColor(Defaults.getThemeColor(activity, R.attr.themeColorPrimary))
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View actionView) {
                                    Defaults.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpRequest request = redditClient.request()
                                                    .endpoint(Endpoints.SAVE)
                                                    .post(JrawUtils.mapOf(
                                                            "category", "",
                                                            "id", publicContribution.getFullName()))
                                                    .build();
                                            RestResponse response = redditClient.execute(request);
                                            // A failed re-save leaves the controls showing save,
                                            // with no snackbar and no callback.
                                            if (response.isSuccessful()) {
                                                Defaults.makeSnackbar(R.string.saved, BaseTransientBottomBar.LENGTH_LONG).show();
                                                if (view != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Only a Button gets new text; after the undo it
                                                            // reads unsave again.
                                                            if (view instanceof Button)
                                                                ((Button) view).setText(activity.getResources().getString(R.string.unsave));
                                                            if (callback != null)
                                                                callback.onResult(true);
                                                        }
                                                    });
                                                    // Points the next tap back at unsave, since the
                                                    // contribution is saved again.
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            unsave(activity, view, menuItem, publicContribution, callback);
                                                        }
                                                    });
                                                }
                                                // Menu item returns to unsave with shortcut 'u';
                                                // onResult(true) fires here as well as for the view.
                                                if (menuItem != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            menuItem.setTitle(R.string.unsave);
                                                            menuItem.setNumericShortcut('u');
                                                            if (callback != null)
                                                                callback.onResult(true);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();
                    // Success path: a Button reads save, the spinner stops and onResult(false)
                    // reports the unsaved state.
                    if (view != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view instanceof Button)
                                    ((Button) view).setText(activity.getResources().getString(R.string.save));
                                view.clearAnimation();
                                if (callback != null)
                                    callback.onResult(false);
                            }
                        });
                        // The next tap on this view saves the contribution again.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                save(activity, view, menuItem, publicContribution, callback);
                            }
                        });
                    }
                    // Menu item now offers save with shortcut 's'.
                    if (menuItem != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setTitle(R.string.save);
                                menuItem.setNumericShortcut('s');
                                if (callback != null)
                                    callback.onResult(false);
                            }
                        });
                    }
                } else {
                    // As in save, onFailure is called straight from the task body.
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    /**
     * Hides the public contribution and offers to undo it. On success the view or menu item
     * turns into an unhide control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     */
    public static void hide(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution) {
        // Delegates with no callback; the controls still switch to unhide on success.
        hide(activity, view, menuItem, publicContribution, null);
    }

    /**
     * Hides the public contribution and offers to undo it. On success the view or menu item
     * turns into an unhide control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     * @param callback           an optional callback that receives true once the contribution is hidden
     *                           and false once the hide is undone. Is never called with a result on
     *                           a failed hide, in that case onFailure is called instead
     */
    public static void hide(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution, @Nullable final Callback callback) {
        // Per-item key shared only with the runWithTimeout call below; unhide uses its own key.
        if (Defaults.isThreadAlive("GenericRedditOpsHide" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps hide");

        if (view != null) {
            // A view still carrying an animation, such as the spinner from an earlier tap that has
            // not been cleared, makes the call return before any request is sent.
            if (view.getAnimation() != null)
                return; //no additional hide
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));
        }

        Defaults.runWithTimeout("GenericRedditOpsHide" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                // HIDE needs only the contribution's full name.
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.HIDE)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                if (!response.hasErrors()) {
                    // The Undo action on this snackbar sends UNHIDE for the same contribution.
                    Defaults.makeSnackbar(R.string.hid, BaseTransientBottomBar.LENGTH_SHORT)
                            .setActionTextColor(Defaults.getThemeColor(activity, R.attr.themeColorPrimary))
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View actionView) {
                                    Defaults.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpRequest request = redditClient.request()
                                                    .endpoint(Endpoints.UNHIDE)
                                                    .post(JrawUtils.mapOf(
                                                            "id", publicContribution.getFullName()))
                                                    .build();
                                            RestResponse response = redditClient.execute(request);
                                            // Only a successful unhide switches the controls back;
                                            // otherwise nothing visible happens.
                                            if (response.isSuccessful()) {
                                                Defaults.makeSnackbar(R.string.unhid, BaseTransientBottomBar.LENGTH_LONG).show();
                                                if (view != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (view instanceof Button)
                                                                ((Button) view).setText(activity.getResources().getString(R.string.hide));
                                                            if (callback != null)
                                                                callback.onResult(false);
                                                        }
                                                    });
                                                    // After the undo the view hides again on its next
                                                    // tap.
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            hide(activity, view, menuItem, publicContribution, callback);
                                                        }
                                                    });
                                                }
                                                // Menu item returns to hide with shortcut 'h';
                                                // onResult(false) fires here too when both controls
                                                // are given.
                                                if (menuItem != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            menuItem.setTitle(R.string.hide);
                                                            menuItem.setNumericShortcut('h');
                                                            if (callback != null)
                                                                callback.onResult(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();
                    // Success path for the view: a Button reads unhide, the spinner is cleared,
                    // and onResult(true) is sent.
                    if (view != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view instanceof Button)
                                    ((Button) view).setText(activity.getResources().getString(R.string.unhide));
                                view.clearAnimation();
                                if (callback != null)
                                    callback.onResult(true);
                            }
                        });
                        // The next tap on the view runs unhide with the same menu item and
                        // callback.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                unhide(activity, view, menuItem, publicContribution, callback);
                            }
                        });
                    }
                    if (menuItem != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setTitle(R.string.unhide);
                                // Shortcut 'u' is shared with the unsave label set elsewhere in
                                // this class.
                                menuItem.setNumericShortcut('u');
                                if (callback != null)
                                    callback.onResult(true);
                            }
                        });
                    }
                } else {
                    // A failed hide reports onFailure directly from the task; the controls are not
                    // switched.
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    /**
     * Unhides the public contribution and offers to undo it. On success the view or menu item
     * turns into a hide control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     */
    public static void unhide(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution) {
        // Delegates with no callback; the controls still switch to hide on success.
        unhide(activity, view, menuItem, publicContribution, null);
    }

    /**
     * Unhides the public contribution and offers to undo it. On success the view or menu item
     * turns into a hide control.
     *
     * @param view               the view that was clicked
     * @param publicContribution the public contrib in question
     * @param callback           an optional callback that receives false once the contribution is unhidden
     *                           and true once the unhide is undone. Is never called with a result on
     *                           a failed unhide, in that case onFailure is called instead
     */
    public static void unhide(final Activity activity, @Nullable final View view, @Nullable final MenuItem menuItem, final PublicContribution publicContribution, @Nullable final Callback callback) {
        // Own key, separate from hide's, so a pending hide does not block this call.
        if (Defaults.isThreadAlive("GenericRedditOpsUnHide" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps unhide");

        // Unlike hide, there is no check for an animation already running on the view.
        if (view != null)
            view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.rotate));

        Defaults.runWithTimeout("GenericRedditOpsUnHide" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.UNHIDE)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                if (!response.hasErrors()) {
                    // The Undo action on this snackbar hides the contribution again.
                    Defaults.makeSnackbar(R.string.unhid, BaseTransientBottomBar.LENGTH_SHORT)
                            .setActionTextColor(Defaults.getThemeColor(activity, R.attr.themeColorPrimary))
                            .setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View actionView) {
                                    Defaults.runInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HttpRequest request = redditClient.request()
                                                    .endpoint(Endpoints.HIDE)
                                                    .post(JrawUtils.mapOf(
                                                            "id", publicContribution.getFullName()))
                                                    .build();
                                            RestResponse response = redditClient.execute(request);
                                            // On a failed re-hide the controls keep offering hide,
                                            // with no snackbar and no callback.
                                            if (response.isSuccessful()) {
                                                Defaults.makeSnackbar(R.string.hid, BaseTransientBottomBar.LENGTH_LONG).show();
                                                if (view != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (view instanceof Button)
                                                                ((Button) view).setText(activity.getResources().getString(R.string.unhide));
                                                            if (callback != null)
                                                                callback.onResult(true);
                                                        }
                                                    });
                                                    // After the undo, the next tap unhides again.
                                                    view.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            unhide(activity, view, menuItem, publicContribution, callback);
                                                        }
                                                    });
                                                }
                                                // Menu item goes back to unhide with shortcut 'u'.
                                                if (menuItem != null) {
                                                    Defaults.runOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            menuItem.setTitle(R.string.unhide);
                                                            menuItem.setNumericShortcut('u');
                                                            if (callback != null)
                                                                callback.onResult(true);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();
                    // Success: a Button reads hide, the spinner stops and onResult(false) reports
                    // the visible state.
                    if (view != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view instanceof Button)
                                    ((Button) view).setText(activity.getResources().getString(R.string.hide));
                                view.clearAnimation();
                                if (callback != null)
                                    callback.onResult(false);
                            }
                        });
                        // The next tap on the view hides the contribution again.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hide(activity, view, menuItem, publicContribution, callback);
                            }
                        });
                    }
                    // Menu item offers hide with shortcut 'h'.
                    if (menuItem != null) {
                        Defaults.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                menuItem.setTitle(R.string.hide);
                                menuItem.setNumericShortcut('h');
                                if (callback != null)
                                    callback.onResult(false);
                            }
                        });
                    }
                } else {
                    // onFailure is invoked directly from the task, without a main-thread post.
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    /**
     * Delegates with a null callback, so the outcome is not reported anywhere.
     */
    public static void delete(final Activity activity, final PublicContribution publicContribution) {
        delete(activity, publicContribution, null);
    }

    /**
     * Sends DEL for the contribution; there is no login check and no UI feedback of its own, so
     * the caller must react through the callback, which is posted on the main thread in both
     * outcomes.
     */
    public static void delete(final Activity activity, final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("GenericRedditOpsDelete" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps delete");
        Defaults.runWithTimeout("GenericRedditOpsDelete" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.DEL)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                // An error response reports onFailure; an exception thrown by execute leaves the
                // callback uncalled.
                if (!response.hasErrors()) {
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onSuccess();
                        }
                    });
                } else {
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onFailure();
                        }
                    });
                }
            }
        });
    }

    /**
     * Delegates with a null callback.
     */
    public static void markNsfw(final PublicContribution publicContribution) {
        markNsfw(publicContribution, null);
    }


    /**
     * Sends MARKNSFW for the contribution under a per-item key; no login check and no UI changes
     * are made here.
     */
    public static void markNsfw(final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("GenericRedditOpsMarkNsfw" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps marknsfw");
        Defaults.runWithTimeout("GenericRedditOpsMarkNsfw" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.MARKNSFW)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                // Both outcomes call the callback directly from the task body, without
                // runOnMainThread, unlike delete.
                if (!response.hasErrors()) {
                    if (callback != null)
                        callback.onSuccess();
                } else {
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    public static void unmarkNsfw(final Context context, final PublicContribution publicContribution) {
        // Delegates to the two-argument overload with a null callback.
        unmarkNsfw(publicContribution, null);
    }

    /**
     * Mirror of markNsfw with UNMARKNSFW; the callback is again called from the task body without
     * a main-thread post.
     */
    public static void unmarkNsfw(final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("GenericRedditOpsUnMarkNsfw" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps unmarknsfw");
        Defaults.runWithTimeout("GenericRedditOpsUnMarkNsfw" + publicContribution.hashCode(), new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                HttpRequest request = redditClient.request()
                        .endpoint(Endpoints.UNMARKNSFW)
                        .post(JrawUtils.mapOf(
                                "id", publicContribution.getFullName()))
                        .build();
                RestResponse response = redditClient.execute(request);
                if (!response.hasErrors()) {
                    if (callback != null)
                        callback.onSuccess();
                } else {
                    if (callback != null)
                        callback.onFailure();
                }
            }
        });
    }

    /**
     * Fetches subreddit details and passes a Subreddit to callback.onResult. There is no per-item
     * guard, so repeated calls each start a request.
     */
    public static void subredditInfo(final String subredditName, final Callback callback) {

        Telemetry.logMessage("GenericRedditOps subredditinfo");

        //regular clients use authenticated calls, anon clients anonymous
        if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            // Logged-in path runs through runInBackground rather than runWithTimeout.
            Defaults.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    // substring(3) drops the first three characters, so the name must carry a
                    // three-character prefix: "/r/pics" becomes "pics". A name shorter than three
                    // characters throws StringIndexOutOfBoundsException.
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.SUBREDDIT_ABOUT, subredditName.substring(3))
                            .build();

                    RestResponse response = redditClient.execute(request);
                    if (!response.hasErrors()) {
                        // The Subreddit is built from the response's data object; a response
                        // without JSON goes to onFailure instead.
                        if (response.getJson() != null) {
                            Subreddit subreddit = new Subreddit(response.getJson().get("data"));
                            if (callback != null)
                                callback.onResult(subreddit);
                        } else {
                            callback.onFailure();
                        }
                    } else {
                        // An error response shows only a generic snackbar; the callback receives
                        // neither a result nor a failure.
                        Defaults.makeSnackbar(R.string.generic_error, BaseTransientBottomBar.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // Anonymous path passes the name unchanged, prefix included, and forwards whatever the
            // anonymous client hands to its ResultCallback.
            Defaults.getExistingInstance().getRedditAnonClient().getSubreddit(subredditName, new RedditAnonClient.ResultCallback<Subreddit>() {
                @Override
                public void onResult(Subreddit subreddit) {
                    if (callback != null)
                        callback.onResult(subreddit);
                }
            });
        }
    }

    /**
     * Removes the contribution with spam set to false; modRemove sends the same request under a
     * different key, so both can run at once for one item.
     */
    public static void remove(final PublicContribution publicContribution, final Callback callback) {
        // The running-task check comes before the login check, so a logged-out tap during a
        // pending removal returns silently.
        if (Defaults.isThreadAlive("Remove" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps remove");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            Defaults.runWithTimeout("Remove" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    // Sends the contribution's full name with spam false.
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.REMOVE)
                            .post(JrawUtils.mapOf(
                                    "id", publicContribution.getFullName(),
                                    "spam", "false"))
                            .build();

                    final RestResponse response = redditClient.execute(request);
                    // The response is examined on the main thread; the callback is then posted
                    // once more through runOnMainThread.
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // The snackbar shows the reason text taken from the response's
                                // error.
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Opens the system share chooser with the title as subject and a full reddit link as the text.
     */
    public static void share(final Context context, final Submission submission) {
        Telemetry.logMessage("GenericRedditOps share");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, submission.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.reddit.com" + submission.getPermalink());
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }

    /**
     * Gilds the contribution; follows the same guard, login check, main-thread result and error
     * snackbar pattern as remove.
     */
    public static void gild(final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("Gild" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps gild");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            Defaults.runWithTimeout("Gild" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    // The full name goes into the endpoint path, and post() is called with no form
                    // fields.
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.OAUTH_GOLD_GILD_FULLNAME, publicContribution.getFullName())
                            .post()
                            .build();

                    final RestResponse response = redditClient.execute(request);
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Asks for a number of months in a dialog, then gives gold to the named user. The task key
     * uses the username's hashCode, so repeated gifts to the same user are blocked only while a
     * request is alive.
     */
    public static void giveGold(final Activity activity, final String username, final Callback callback) {
        // The guard only stops a new dialog while a request for the same user is running; the
        // dialog itself is not tracked, so several can be open at once.
        if (Defaults.isThreadAlive("Give Gold" + username.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps give gold");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            // The dialog holds a label above a seek bar in a vertical layout with five-dp margins.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.select_gold_time);
            final LinearLayout layout = new LinearLayout(activity);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            final TextView label = new TextView(activity);
            LinearLayout.LayoutParams linearLayoutLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) Defaults.getExistingInstance().dpToPx(5);
            linearLayoutLp.setMargins(margin, margin, margin, margin);
            label.setLayoutParams(linearLayoutLp);
            // The label starts at one month, matching progress 0 set just below.
            label.setText(activity.getResources().getString(R.string.param_months, 1));
            final SeekBar seekBar = new SeekBar(activity);
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Progress is zero based, so the label shows progress + 1: progress 11
                            // reads as 12 months.
                            label.setText(activity.getResources().getString(R.string.param_months, progress + 1));
                        }
                    });
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            // Max 35 gives progress 0 to 35, which maps to 1 to 36 months.
            seekBar.setMax(35);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            seekBar.setLayoutParams(layoutParams);
            layout.addView(label);
            layout.addView(seekBar);
            builder.setView(layout);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface sender, int whichButton) {
                    // The request is only started when OK is pressed; cancelling sends nothing.
                    Defaults.runWithTimeout("Give Gold" + username.hashCode(), new Runnable() {
                        @Override
                        public void run() {

                            final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                            HttpRequest request = redditClient.request()
                                    .endpoint(Endpoints.OAUTH_GOLD_GIVE_USERNAME, username)
                                    .post(JrawUtils.mapOf("months", seekBar.getProgress() + 1))
                                    .build();
                            final RestResponse response = redditClient.execute(request);
                            Defaults.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Success shows the gold_given snackbar before calling
                                    // onSuccess.
                                    if (!response.hasErrors()) {
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Defaults.makeSnackbar(R.string.gold_given, BaseTransientBottomBar.LENGTH_SHORT).show();
                                                if (callback != null)
                                                    callback.onSuccess();
                                            }
                                        });
                                    } else {
                                        // Errors show the reason from the response and then report
                                        // onFailure.
                                        Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                        Defaults.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null)
                                                    callback.onFailure();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            });
            // Cancel only dismisses the dialog; the callback is not called.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface sender, int whichButton) {
                    sender.dismiss();
                }
            }).show();
        }
    }

    /**
     * Approves the contribution as a moderator; same guard, login check and main-thread result
     * handling as remove.
     */
    public static void modApprove(final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("ModApprove" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps mod approve");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            Defaults.runWithTimeout("ModApprove" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    // APPROVE takes only the full name.
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.APPROVE)
                            .post(JrawUtils.mapOf("id", publicContribution.getFullName()))
                            .build();

                    final RestResponse response = redditClient.execute(request);
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * distinguish true sends "how" = "yes", distinguish false sends "no".
     */
    public static void modDistinguish(final PublicContribution publicContribution, final boolean distinguish, final Callback callback) {
        if (Defaults.isThreadAlive("ModDistinguish" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps mod distinguish");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            // The request posts the full name and the how value described above; the result is
            // handled on the main thread like the other moderator actions.
            Defaults.runWithTimeout("ModDistinguish" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.DISTINGUISH)
                            .post(JrawUtils.mapOf(
                                    "id", publicContribution.getFullName(),
                                    "how", distinguish ? "yes" : "no"))
                            .build();

                    final RestResponse response = redditClient.execute(request);
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                // On error the reason from the response is shown before onFailure
                                // is posted.
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the same REMOVE request as remove under the ModRemove key instead of the Remove key.
     */
    public static void modRemove(final PublicContribution publicContribution, final Callback callback) {
        if (Defaults.isThreadAlive("ModRemove" + publicContribution.hashCode()))
            return;
        Telemetry.logMessage("GenericRedditOps mod remove");
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            Defaults.runWithTimeout("ModRemove" + publicContribution.hashCode(), new Runnable() {
                @Override
                public void run() {
                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                    // spam is sent as false, so the removal is not marked as spam.
                    HttpRequest request = redditClient.request()
                            .endpoint(Endpoints.REMOVE)
                            .post(JrawUtils.mapOf(
                                    "id", publicContribution.getFullName(),
                                    "spam", "false"))
                            .build();

                    final RestResponse response = redditClient.execute(request);
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Success posts onSuccess; errors show the response's reason and post
                            // onFailure.
                            if (!response.hasErrors()) {
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onSuccess();
                                    }
                                });
                            } else {
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onFailure();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks whether the user client requires a captcha. If it does, a new captcha goes to
     * callback.onResult and, when submitId is given, the subreddit's submit text is rendered into
     * submitBody. If not, the captcha image and input are hidden and onFailure is posted on the
     * main thread.
     */
    public static void checkCaptcha(@Nullable final String submitId, final TextView submitBody, final ImageView imageView, final EditText captchaInput, final Callback callback) {
        Telemetry.logMessage("GenericRedditOps captcha");
        Defaults.runInBackground(new Runnable() {
            @Override
            public void run() {
                final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();
                // The if body is the whole try block below; the else belongs to this if, not to
                // the try.
                if (redditClient.needsCaptcha())
                    try {
                        final Captcha captcha = redditClient.getNewCaptcha();
                        // submitId is optional; without it only the captcha is delivered.
                        if (submitId != null) {
                            try {
                                // Any exception while fetching or rendering the submit text is
                                // swallowed, so the captcha is still passed to the callback.
                                String contents = redditClient.getSubmitText(submitId);
                                if (contents != null) {
                                    // "&gt;" is turned back into ">" so markdown quote lines are
                                    // recognised before the markdown is converted to HTML.
                                    contents = contents.replace("&gt;", ">");
                                    // The text goes markdown to HTML through txtmark with the
                                    // shared config, then to a Spanned through
                                    // Defaults.htmlSpanner.
                                    final Spanned spanned = Defaults.htmlSpanner.fromHtml(Processor.process(contents, Defaults.markdownConfig));
                                    Defaults.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitBody.setText(spanned);
                                            // Linkify adds links for bare URLs, e-mail addresses
                                            // and similar text on top of the spans from the HTML,
                                            // and the custom movement method makes them clickable.
                                            Linkify.addLinks(submitBody, Linkify.ALL);
                                            submitBody.setMovementMethod(ClickableLinkMovement.getInstance());
                                            submitBody.invalidate();
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                            }
                        }
                        // onResult is called from the background task itself, not through
                        // runOnMainThread, and may run before the submit text post above.
                        if (callback != null)
                            callback.onResult(captcha);
                    } catch (ApiException ex) {
                        // When getNewCaptcha throws ApiException the stack trace is printed and
                        // the callback is not called at all.
                        ex.printStackTrace();
                    }
                else {
                    // No captcha needed: the captcha widgets are hidden and onFailure tells the
                    // caller to proceed without one.
                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setVisibility(View.GONE);
                            captchaInput.setVisibility(View.GONE);
                            if (callback != null)
                                callback.onFailure();
                        }
                    });
                }
            }
        });
    }

    /**
     * Toggles the subscription shown by the button. The button's tag is the state: Integer 1 means
     * subscribed, 0 means not, and it is flipped after each successful request.
     */
    public static void addRemoveSubreddit(final Context context, final ImageButton subredditActionButton, final Subreddit subreddit) {
        // Here the login check runs before the running-task check, the reverse of the order in
        // remove and gild.
        if (!Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
            Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
        } else {
            // The key prefix differs from the other helpers and uses the subreddit's hashCode.
            if (Defaults.isThreadAlive("DrawerAdapterAddRemoveSubreddit" + subreddit.hashCode()))
                return;
            // Spinner stays until the result is handled on the main thread, where it is cleared
            // for both outcomes.
            subredditActionButton.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
            Defaults.runWithTimeout("DrawerAdapterAddRemoveSubreddit" + subreddit.hashCode(), new Runnable() {
                @Override
                public void run() {
                    // The tag is read inside the task and unboxed to int, so the button must
                    // already hold an Integer tag; a null tag throws.
                    final boolean subbed = (int) subredditActionButton.getTag() == 1;

                    final RedditClient redditClient = Defaults.getExistingInstance().getUserClient();

                    // Subscribed (tag 1) sends "unsub" and otherwise "sub", with the subreddit's
                    // full name as sr.
                    final RestResponse response = redditClient.execute(redditClient.request()
                            .endpoint(Endpoints.SUBSCRIBE)
                            .post(JrawUtils.mapOf(
                                    "action", subbed ? "unsub" : "sub",
                                    "sr", subreddit.getFullName()))
                            .build());

                    Defaults.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a response without errors flips the tag, icon and cached
                            // user_is_subscriber flag; an error shows the reason and leaves them
                            // unchanged.
                            if (!response.hasErrors()) {
                                // Updating user_is_subscriber keeps the cached subreddit data in
                                // step with the new state.
                                ObjectNode reddNode = (ObjectNode) subreddit.getDataNode();
                                // Example: tag 1 sent "unsub"; on success the icon becomes the add
                                // icon, the tag becomes 0, and the next tap sends "sub".
                                if (subbed) {
                                    Defaults.makeSnackbar(R.string.unsubscribed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                    subredditActionButton.setImageResource(R.drawable.ic_control_point_grey);
                                    subredditActionButton.setTag(0);
                                    reddNode.set("user_is_subscriber", BooleanNode.valueOf(false));
                                } else {
                                    Defaults.makeSnackbar(R.string.subscribed, BaseTransientBottomBar.LENGTH_SHORT).show();
                                    subredditActionButton.setImageResource(R.drawable.ic_hide_grey);
                                    subredditActionButton.setTag(1);
                                    reddNode.set("user_is_subscriber", BooleanNode.valueOf(true));
                                }
                                // The subreddit reload is posted as a further main-thread task
                                // after the button has been updated.
                                Defaults.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.getInstance().reloadSubreddit();
                                    }
                                });
                            } else {
                                Defaults.makeSnackbar(response.getError().getReason(), BaseTransientBottomBar.LENGTH_SHORT).show();
                            }
                            // Cleared after either outcome, so the button never keeps spinning
                            // once a response arrived.
                            subredditActionButton.clearAnimation();
                        }
                    });
                }
            });
        }
    }

    /**
     * When moderators comment on threads or comments, the comments are marked with a
     * distinguished status that is either admin or moderator. This method fetches
     * the distinguished status from a public contribution and returns teh value as a
     * enum for convenient switching.
     *
     * @param object the public contribution
     * @return the distinguished status
     */
    public static DistinguishedStatus distinguishedStatus(RedditObject object) {
        DistinguishedStatus value;
        // A contribution with no data node counts as normal.
        if (object.getDataNode() == null) {
            value = DistinguishedStatus.NORMAL;
        } else if (object.getDataNode().get("distinguished") == null) {
            value = DistinguishedStatus.NORMAL;
        } else {
            // With Jackson a JSON null value is a NullNode whose asText is "null", which falls
            // through to NORMAL below.
            String distinguished = object.getDataNode().get("distinguished").asText();
            // Only the exact lowercase strings "admin" and "moderator" are mapped; any other
            // value, such as "special", returns NORMAL.
            if (distinguished.equals("admin")) {
                value = DistinguishedStatus.ADMIN;
            } else if (distinguished.equals("moderator")) {
                value = DistinguishedStatus.MODERATOR;
            } else {
                value = DistinguishedStatus.NORMAL;
            }
        }
        return value;
    }

    /**
     * All three hooks are empty, so callers override only the ones they need. Vote, delete, NSFW
     * and moderator helpers use onSuccess and onFailure; save, hide, subredditInfo and
     * checkCaptcha use onResult.
     */
    public abstract static class Callback {

        /**
         * Called by helpers whose only outcome is success or failure.
         */
        protected void onSuccess() {

        }

        /**
         * Receives a Boolean from save, unsave, hide and unhide, a Subreddit from subredditInfo
         * and a Captcha from checkCaptcha, so callers cast according to the helper they used.
         */
        protected void onResult(Object object) {

        }

        /**
         * Called on failed requests; which thread it runs on depends on the helper.
         */
        protected void onFailure() {

        }
    }

    /**
     * Takes a path with the host already stripped and opens the matching screen. Returns true when
     * the path was taken over, even if opening it threw, and false for paths it leaves to the
     * caller.
     */
    private static boolean handleRedditLink(final Context context, String url) {
        boolean returnValue = false;
        // Subreddit paths either open a post's comments or select the subreddit in the drawer.
        if (url.startsWith("/r/")) {
            if (url.contains("/comments/")) {
                // Set before the try so a parsing failure still reports the link as handled.
                returnValue = true;
                try {
                    // "/comments/" is ten characters long, so index + 10 is the first character of
                    // the post id.
                    int index = url.indexOf("/comments/");

                    String name = "t3_";
                    // Collects the id up to the next slash and prefixes the link type. Example:
                    // "/r/pics/comments/abc123/title/?x=1" yields "t3_abc123".
                    for (int c = index + 10; c < url.length(); c++) {
                        char cc = url.charAt(c);
                        if (cc == '/') {
                            break;
                        } else {
                            name += cc;
                        }
                    }
                    String extractedUrl = "";
                    // Copies from the start of "/comments/" up to the first '?', so the query
                    // string is dropped. For the example above the result is
                    // "/comments/abc123/title/", without the "/r/pics" part.
                    for (int c = index; c < url.length(); c++) {
                        char cc = url.charAt(c);
                        if (cc == '?') {
                            break;
                        } else {
                            extractedUrl += cc;
                        }
                    }
                    // Opens the detail screen with no thumbnail, no target comment and mod left as
                    // false.
                    openDetail(context, extractedUrl, null, name, null, false);
                    returnValue = true;
                } catch (Exception ex) {
                }
            } else {
                // Paths without comments, such as "/r/pics/", are passed whole to the drawer to
                // select the subreddit.
                DrawerFragment.SelectSubreddit(url, null);
                returnValue = true;
            }
        } else if (url.startsWith("/user/")) {
            // Paths containing "/m/" are handled as a user's multireddit, which needs a login.
            if (url.contains("/m/")) {
                // Logged out, the link still counts as handled: a snackbar is shown instead of
                // opening anything.
                if (Defaults.getExistingInstance().isLoggedIn(Defaults.ACCOUNTTYPE.REDDIT)) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("isMultis", true);
                    // MainActivity receives the full path, such as "/user/alice/m/stuff", together
                    // with isMultis set to true.
                    intent.putExtra("toMulti", url);
                    context.startActivity(intent);
                    returnValue = true;
                } else {
                    Defaults.makeSnackbar(R.string.you_have_to_be_logged_in_to_complete_this_request, BaseTransientBottomBar.LENGTH_SHORT).show();
                    returnValue = true;
                }
            } else {
                returnValue = true;
                try {
                    // Everything after "/user/" is passed as the author, so
                    // "/user/alice/submitted" gives "alice/submitted".
                    String user = url.substring("/user/".length());
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("authorextra", user);
                    context.startActivity(intent);
                    returnValue = true;
                } catch (Exception ex) {
                }
            }
        } else if (url.startsWith("/live/")) {
        } else if (url.equals("/wiki/reddiquette")) {
            Defaults.openReddiquette(context);
            returnValue = true;
        }
        // Stays false for "/live/" paths and for any other path not matched above, such as
        // "/message/inbox", so the caller can open those another way.
        return returnValue;
    }

    /**
     * Returns true when the URL starts with one of three known reddit prefixes and the remaining
     * path was handled by handleRedditLink; any other URL returns false without side effects.
     */
    public static boolean handleUrl(final Context context, String url) {
        String reddit = "https://www.reddit.com";
        String np = "https://np.reddit.com";
        String bareReddit = "reddit.com";
        boolean handled = url.startsWith(reddit) && handleRedditLink(context, url.substring(reddit.length(), url.length()));
        if (handled == false) {
            // np links are tried only when the first prefix did not lead to a handled link.
            handled = url.startsWith(np) && handleRedditLink(context, url.substring(np.length(), url.length()));
        }
        if (handled == false) {
            handled = url.startsWith(bareReddit) && handleRedditLink(context, url.substring(bareReddit.length(), url.length()));
        }
        // False means none of the prefixes matched or the remaining path was not one
        // handleRedditLink takes over.
        return handled;
    }

    /**
     * Opens content details in new activity passing url to detail activity in string extra
     *
     * @param context    the context
     * @param permalink  the permalink
     */
    public static void openDetail(final Context context, final String permalink, final String thumb, final String fullName, @Nullable final String toComment, @Nullable final Boolean mod) {
        // Starts ContentDetailActivity with the permalink, thumbnail and full name as string
        // extras, plus optional target comment and moderator flag.
        Telemetry.logMessage("GenericRedditOps opendetail");
        Intent intent = new Intent(context, ContentDetailActivity.class);
        intent.putExtra("content_detail_permalink_extra", permalink);
        intent.putExtra("content_detail_thumb_extra", thumb);
        intent.putExtra("content_detail_full_name", fullName);
        // The target comment extra is set only when given, so the detail screen can tell its
        // absence from a value.
        if (toComment != null) {
            intent.putExtra("content_detail_to_comment", toComment);
        }
        // The mod flag travels as the string "true" or "false", not as a boolean extra, and is
        // omitted when null.
        if (mod != null) {
            intent.putExtra("content_detail_is_mod", String.valueOf(mod));
        }
        context.startActivity(intent);
    }
}
