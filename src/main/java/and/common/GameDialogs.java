/*
 * Builds and shows a modal end-of-game AlertDialog for a GameView. The mode picks the title,
 * message, button labels and click listener, and the listener calls back into the view. A
 * game-over dialog offers replay or quit, which lead to restart and quit. A win dialog adds a text
 * field and passes the entered name to finishGame. dialogShown is set just before the dialog
 * appears and is cleared by either listener after any button click.
 */
package and.common;

import and.game.view.GameView;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.cylerix.dk.redfeed.free.R;

/**
 * Shows the end-of-game dialogs for GameView. The static dialogShown flag is what GameView.tick checks before
 * opening another dialog, so at most one is up at a time.
 */
public class GameDialogs {
    private static boolean dialogShown;
    public static final int MODE_GAME_OVER = 0;
    public static final int MODE_WIN = 1;
    /**
     * Each BUTTON_ and RESULT_ pair holds the same DialogInterface value; the listeners compare
     * the clicked button against the RESULT_ names.
     */
    public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;
    public static final int RESULT_POSITIVE = DialogInterface.BUTTON_POSITIVE;
    public static final int RESULT_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

    public static boolean isDialogShown() {
        return dialogShown;
    }

    public static void showDialog(final GameView view, int mode) {
        DialogInterface.OnClickListener listener = null;
        AlertDialog dialog = null;
        int negativeButton, positiveButton, title, message;
        View entryView = null;
        AlertDialog.Builder builder = null;
        switch (mode) {
            case MODE_GAME_OVER:
                listener = makeButtonListener(view);
                positiveButton = R.string.replay;
                negativeButton = R.string.quit;
                message = R.string.lost;
                title = R.string.game_over;
                break;
            case MODE_WIN:
                positiveButton = R.string.ok;
                negativeButton = R.string.cancel;
                message = R.string.win;
                title = R.string.congragulations;
                // The same inflated entry view goes to the listener and, after create, to the
                // dialog, so the listener reads the EditText the player typed into.
                LayoutInflater inflater = LayoutInflater.from(view.getContext());
                entryView = inflater.inflate(R.layout.alert_dialog_text_entry, null);
                listener = makeInputListener(view, entryView);
                break;
            // Any other mode shows the game_over string in every slot and behaves like a game-over
            // dialog.
            default:
                positiveButton = R.string.game_over;
                negativeButton = R.string.game_over;
                message = R.string.game_over;
                title = R.string.game_over;
                listener = makeButtonListener(view);
        }
        dialogShown = true;
        builder = new AlertDialog.Builder(view.getContext());
        builder.setInverseBackgroundForced(true);
        // Back and outside taps cannot dismiss it, so a button click, whose listener clears
        // dialogShown, is the only way out.
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        // One listener serves both buttons and tells them apart by the which argument.
        builder.setNegativeButton(negativeButton, listener);
        builder.setPositiveButton(positiveButton, listener);
        dialog = builder.create();
        // Only the win mode has an entry view; the other modes show a plain message.
        if (entryView != null) {
            dialog.setView(entryView);
        }
        dialog.show();
    }

    public static void resetDialogShown() {
        dialogShown = false;
    }

    private static DialogInterface.OnClickListener makeButtonListener(final GameView view) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case RESULT_POSITIVE:
                        view.restart();
                        break;
                    case RESULT_NEGATIVE:
                        view.quit();
                        break;
                }
                // Runs after either branch, and also when which matches neither case.
                resetDialogShown();
            }
        };
    }

    private static DialogInterface.OnClickListener makeInputListener(final GameView view, final View entryView) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case RESULT_POSITIVE:
                        EditText nameField = (EditText) entryView.findViewById(R.id.player_name);
                        if (nameField != null) {
                            String name = nameField.getText().toString();
                            // An empty name skips finishGame altogether, but the flag below is
                            // still cleared.
                            if (name.getBytes().length > 0) {
                                view.finishGame(true, name);
                            }
                        }
                        break;
                    case RESULT_NEGATIVE:
                        // Cancel ends the game with no name.
                        view.finishGame(false, null);
                        break;
                }
                resetDialogShown();
            }
        };
    }
}
