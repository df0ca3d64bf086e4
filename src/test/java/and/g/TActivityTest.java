/*
 * Drives TActivity's game through its buttons and menu under Robolectric and checks the board by
 * listing taken cells. step advances the main looper's clock and then calls gameView.tick
 * directly, so each test sets exactly how much time passes; board, shapeController and score are
 * private fields read or set by reflection. The keys asserted fit a board 12 cells wide and 18
 * rows tall numbered row by row, e.g. key 28 is row 2, column 4.
 */
package and.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import and.common.GameDialogs;
import and.game.data.ScoreStore;
import and.game.view.Board;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.cylerix.dk.redfeed.free.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The game's clock (System.currentTimeMillis) follows the main looper's once and.game is instrumented. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "and.game")
public class TActivityTest {
    private TActivity activity;
    private Board board;

    @Before
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TActivity.class);
        // setup brings the activity to resumed, then window focus is given as on a device.
        activity = Robolectric.buildActivity(TActivity.class, intent).setup().windowFocusChanged(true).get();
        board = ReflectionHelpers.getField(activity.gameView, "board");
    }

    private void step(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        activity.gameView.tick();
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        step(21);
    }

    private List<Integer> cells() {
        List<Integer> taken = new ArrayList<>();
        // Scans all 216 keys in ascending order, so result lists compare position by position.
        for (int key = 0; key < 12 * 18; key++) {
            if (!board.isFree(key)) {
                taken.add(key);
            }
        }
        return taken;
    }

    private void spawnBar() {
        // Forcing the next shape to 0 gives, as the following assertion shows, a horizontal bar of
        // four at keys 4 to 7 in the top row.
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity.gameView, "shapeController"), "nextShape", 0);
        step(501);
        assertEquals(Arrays.asList(4, 5, 6, 7), cells());
    }

    @Test
    public void buttonsMoveTurnAndDropThePiece() {
        spawnBar();
        step(501);
        step(501);
        // Two more steps lower it two rows: 4 + 2*12 = 28.
        assertEquals(Arrays.asList(28, 29, 30, 31), cells());
        click(R.id.activity_t_ib_left);
        assertEquals(Arrays.asList(27, 28, 29, 30), cells());
        click(R.id.activity_t_ib_right);
        assertEquals(Arrays.asList(28, 29, 30, 31), cells());
        click(R.id.activity_t_ib_change);
        // Turning leaves it vertical in column 5: keys 17 to 53, 12 apart.
        assertEquals(Arrays.asList(17, 29, 41, 53), cells());
        click(R.id.activity_t_ib_down);
        for (int i = 0; i < 20; i++) {
            step(21);
        }
        // After the drop the bar rests with its lowest cell in row 17: 17*12 + 5 = 209.
        assertEquals(Arrays.asList(173, 185, 197, 209), cells());
    }

    @Test
    public void leftStopsAtTheWallNotBefore() {
        spawnBar();
        for (int i = 0; i < 6; i++) {
            click(R.id.activity_t_ib_left);
        }
        // The bar starts at column 4, so four clicks reach the wall and the last two must not move
        // it.
        assertEquals(Arrays.asList(0, 1, 2, 3), cells());
        click(R.id.activity_t_ib_change);
        click(R.id.activity_t_ib_left);
        click(R.id.activity_t_ib_left);
        // The turned bar shows as keys 0, 12 and 24, column 0, and two left clicks keep it there.
        assertEquals(Arrays.asList(0, 12, 24), cells());
    }

    @Test
    public void menuRestartClearsBoardAndQuitFinishes() {
        step(501);
        assertFalse(cells().isEmpty());
        RoboMenu menu = new RoboMenu(activity);
        // Robolectric shows no real options menu, so the panel is filled into a RoboMenu and items
        // are selected by title.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        select(menu, R.string.restart);
        assertTrue(cells().isEmpty());
        assertFalse(activity.isFinishing());
        select(menu, R.string.quit);
        assertTrue(activity.isFinishing());
    }

    private void select(RoboMenu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(activity.getString(title))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }
        }
    }

    @Test
    public void fullBoardAsksForTheTopScoreNameThenGameOver() {
        // Drops pieces until any dialog appears, capped at 500 rounds so a game that never ends
        // fails instead of hanging.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            click(R.id.activity_t_ib_down);
            step(501);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.congragulations), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.player_name)).setText("Mira");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the score is saved before it is queried.
        ShadowLooper.idleMainLooper();
        ScoreStore score = ReflectionHelpers.getField(activity.gameView, "score");
        Cursor saved = score.queryScores();
        assertTrue(saved.moveToFirst());
        assertEquals("Mira", saved.getString(0));
        // Column 0 of the saved row is the name, column 1 the score.
        assertEquals(score.currentScore, saved.getInt(1));
        saved.close();

        // One more step after the prompt closes brings up the game-over dialog.
        step(21);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.game_over), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.lost), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(GameDialogs.isDialogShown());
        // Confirming game over clears the dialog flag and empties the board.
        assertTrue(cells().isEmpty());
    }
}
