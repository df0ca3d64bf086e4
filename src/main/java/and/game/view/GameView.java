/*
 * A falling-block game on a View that drives its own loop: every onDraw calls tick, paints the
 * board and score panel, and asks for the next frame. The four on-screen buttons and the keypad
 * all write one pendingInput slot. tick hands that input to PieceController on each logic step and
 * then clears it. tick also paces the steps, drops the active piece, clears full rows after a
 * landing and adds them to the score, all on state that reset sets back to its start. When
 * PieceController reports game over, tick passes this view to GameDialogs, and finishGame, restart
 * and quit are the public ways to end or replay.
 */
package and.game.view;

import and.common.GameDialogs;
import and.game.data.ScoreStore;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Game view. onDraw runs a logic tick and then invalidates itself, so drawing and game logic
 * repeat on every frame.
 */
public class GameView extends View implements GameConstants {

    /**
     * Passed to PieceController at construction, so both work on the same grid.
     */
    private Board board;
    private PieceController shapeController;
    private ScoreStore score;
    private int level;
    /**
     * Earliest System.currentTimeMillis time at which the next logic step may run.
     */
    private long nextTickTime;
    /**
     * Time of the last one-row fall, compared with DROP_DELAY_MS in tick.
     */
    private long lastDropTime;
    /**
     * Logic steps since reset; level is derived only from this count.
     */
    private int tickCount;
    private int pendingInput;
    private Paint paint;
    private Activity activity;
    /**
     * Starts false, so tick does no game work until setGameFocus(true) is first called.
     */
    private boolean running;

    /**
     * Called on window focus changes. While false, tick pushes nextTickTime ahead and does no game
     * work.
     */
    public void setGameFocus(boolean focus) {
        this.running = focus;
    }

    public GameView(Activity activity, ImageButton left, ImageButton up, ImageButton down, ImageButton right) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus lets the view receive onKeyDown for the keypad controls.
        requestFocus();
        board = new Board();
        shapeController = new PieceController(board);
        paint = new Paint();
        score = new ScoreStore(activity);
        left.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Button clicks and keys share one pending slot. The last input before a logic
                // step wins, and that step consumes it.
                pendingInput = INPUT_LEFT;

            }
        });
        up.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingInput = INPUT_ROTATE;

            }
        });
        down.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingInput = INPUT_DROP;
            }
        });
        right.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pendingInput = INPUT_RIGHT;

            }
        });

        // Runs last because reset uses board, shapeController and score, which must already exist.
        reset();
    }

    private void reset() {
        // Clearing pieceActive makes the next update spawn a piece. A lastDropTime of 1 and a
        // nextTickTime of 0 let the first step and the first drop happen at once.
        shapeController.pieceActive = false;
        pendingInput = INPUT_NONE;
        nextTickTime = 0L;
        tickCount = 0;
        level = LEVEL_0;
        lastDropTime = 1;
        board.clear();
        // The score starts at 1, the minimum ScoreStore.qualifiesForTop accepts.
        score.currentScore = 1;
        score.finished = false;
    }

    public void restart() {
        reset();
        // gameOver is cleared here rather than in reset; the constructor does not need it, as the
        // flag starts false.
        shapeController.gameOver = false;
    }

    public void quit() {
        activity.finish();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cell sizes are 0 until this runs, so the board has no visible size before the first
        // layout.
        board.layout(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Repeats from a held key are ignored. Keys not listed leave the pending input unchanged.
        if (msg.getRepeatCount() < 1) {
            int key = pendingInput;
            switch (keyCode) {
                case KeyEvent.KEYCODE_2: // fall-through
                // Up maps to INPUT_ROTATE_BACK, which PieceController treats as rotating the other way;
                // down maps to INPUT_ROTATE.
                case KeyEvent.KEYCODE_DPAD_UP:
                    key = INPUT_ROTATE_BACK;
                    break;
                case KeyEvent.KEYCODE_4: // fall-through
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    key = INPUT_LEFT;
                    break;
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_SPACE:
                case KeyEvent.KEYCODE_ENTER:
                    key = INPUT_DROP;
                    break;
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    key = INPUT_RIGHT;
                    break;
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    key = INPUT_ROTATE;
                    break;
                default:
                    break;
            }
            pendingInput = key;
        }
        // The key is still passed to View's default handling, and that result is returned.
        return super.onKeyDown(keyCode, msg);
    }

    public void tick() {
        // Read once per call, so the pacing checks and the stored times in one step use the same
        // instant.
        long now = System.currentTimeMillis();
        if (running) {
            if (shapeController.gameOver) {
                // Guarded by the dialog flag because tick runs every frame while gameOver stays
                // true. A top score asks for a name first; once finished, replay or quit.
                if (!GameDialogs.isDialogShown()) {
                    GameDialogs.showDialog(this, !score.finished && score.qualifiesForTop()
                            ? GameDialogs.MODE_WIN : GameDialogs.MODE_GAME_OVER);
                }
            } else {
                if (now > nextTickTime) {
                    // Logic steps run at most once per 20 ms, however often frames are drawn.
                    nextTickTime = now + 20L;
                    tickCount++;
                    // Input is applied before the fall check, so a move or rotate acts on the
                    // piece before it drops this step; clearing it afterwards makes each press act
                    // only once.
                    shapeController.handleInput(pendingInput);
                    pendingInput = INPUT_NONE;
                    // The piece falls one row every DROP_DELAY_MS, or on every logic step during a
                    // hard drop.
                    if ((now - lastDropTime > DROP_DELAY_MS)
                            || shapeController.isHardDropping()) {
                        lastDropTime = now;
                        boolean landed = shapeController.update();
                        // update returns true only on the step a piece lands, so rows are checked
                        // only then. Each cleared row adds one to the score.
                        if (landed) {
                            int count = board.clearFullRows();
                            if (count != 0) {
                                score.currentScore += count;
                            }
                        }
                    }
                    // Level rises once per ROWS_PER_LEVEL logic steps. With steps at least 20 ms
                    // apart, that is no faster than one level per 960 ms. Level counts steps, not
                    // cleared rows.
                    if ((tickCount / ROWS_PER_LEVEL) > level) {
                        level = tickCount / ROWS_PER_LEVEL;
                    }
                }
            }
        } else {
            // While paused, the next step is kept 10 ms ahead, so play resumes about 10 ms after
            // focus returns. lastDropTime is not moved, so after a pause longer than DROP_DELAY_MS
            // the first step also drops the piece.
            nextTickTime = now + 10L;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Logic runs before painting, so each frame shows the state after this step.
        tick();
        super.onDraw(canvas);
        board.draw(canvas, paint);
        // The panel is placed from the view's right and top edges and shows the score and the next
        // shape.
        Renderer.drawScorePanel(canvas, paint, getRight(), getTop(), score, shapeController.getNextShape());
        invalidate();
    }

    /**
     * Marks the score finished whatever the choice. Saving still goes through ScoreStore's
     * qualification check.
     */
    public void finishGame(boolean save, String name) {
        // With finished set, the next game-over dialog uses MODE_GAME_OVER instead of asking for a
        // name again.
        score.finished = true;
        // A null name skips saving even when save is true.
        if (save && (name != null)) {
            score.save(name);
        }
    }
}
