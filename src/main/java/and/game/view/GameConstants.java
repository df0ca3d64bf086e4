/*
 * Shared constants that Board, PieceController and Renderer take in by implementing this
 * interface. They cover colors, pixel offsets for the board and the side panel, the 12 by 18 grid,
 * key steps, input codes and the piece shape table. Several names hold equal values and are used
 * both as codes and as array indexes.
 */
package and.game.view;

public interface GameConstants {
    int COLOR_GRAY = 0xff888888;
    int COLOR_GREEN = 0xff00ff00;
    int BORDER_WIDTH = 5;
    int COLOR_WHITE = 0xffffffff;
    int COLOR_LIME = 0xff00ff00;
    int TEXT_COLOR = COLOR_WHITE;
    int LABEL_X_OFFSET = 45;
    int LABEL_Y_OFFSET = 25;
    /**
     * The step and offset values below assume 12 columns, so changing this means changing them
     * too.
     */
    int CELL_COLUMNS = 12;
    int CELL_ROWS = 18;
    int SHADOW_ALPHA = 130;
    int DROP_DELAY_MS = 500;
    int HINT_MARGIN = 5;
    int STATE_IDLE = 0;
    int NO_KEY = -1;
    /**
     * Key deltas: a row is CELL_COLUMNS keys and a column is one key.
     */
    int STEP_UP = -12;
    int STEP_RIGHT = 1;
    int STEP_DOWN = 12;
    /**
     * Far below any real key, so Board.inBounds rejects it and tryMove never clears a cell for it.
     */
    int EMPTY_CELL = -1000;
    int ROTATION_0 = 0;
    int ROTATION_1 = 1;
    int ROTATION_2 = 2;
    int STEP_LEFT = -1;
    /**
     * PieceController.canRotate uses KEY_NONE, KEY_RIGHT and KEY_DOWN as slot indexes 0, 1 and 2.
     */
    int KEY_RIGHT = 1;
    int KEY_NONE = 0;
    int KEY_UP = 1;
    int ROWS_PER_LEVEL = 48;
    int KEY_DOWN = 2;
    int KEY_LEFT = 3;
    int KEY_ROTATE = 1;
    int ACTION_NONE = 0;
    int MOVE_LEFT = 1;
    int MOVE_RIGHT = 2;
    int MOVE_DOWN = 3;
    int ROTATE_CW = 4;
    /**
     * INPUT_ values must agree with the cases in GameView.onKeyDown and PieceController.handleInput.
     */
    int INPUT_NONE = 0;
    int INPUT_LEFT = 1;
    int INPUT_RIGHT = 2;
    int INPUT_ROTATE_BACK = 3;
    int INPUT_ROTATE = 4;
    int INPUT_DROP = 5;
    int INPUT_PAUSE = 6;
    int INPUT_RESET = 7;
    int LEVEL_0 = 0;
    int LEVEL_1 = 1;
    int LEVEL_2 = 2;
    int LEVEL_3 = 3;
    int LEVEL_4 = 4;
    int LINE_DEPTH = 12;
    /**
     * Key offsets of three cells relative to a piece's anchor, read at shape times 12 plus
     * rotation times 3: 12 entries per shape, three for each of four rotations. The 84 entries
     * cover the seven shapes that random.nextInt(7) can pick.
     */
    int[] SHAPE_OFFSETS = {
            -12, 12, -24, -1, 1, 2, -12, 12, 24, -1,
            1, -2, -12, 12, -11, -1, 1, 13, -12, 12,
            11, -1, 1, -13, -12, 12, -13, -1, 1, -11,
            -12, 12, 13, -1, 1, 11, 1, 12, 13, 1,
            12, 13, 1, 12, 13, 1, 12, 13, 11, 12,
            1, -12, 1, 13, 11, 12, 1, -12, 1, 13,
            -1, 12, 13, -11, 1, 12, -1, 12, 13, -11,
            1, 12, -12, 12, 1, -1, 12, 1, -1, 12,
            -12, -1, -12, 1,

    };
    int PANEL_HEIGHT = 96;
    boolean SHOW_PREVIEW = true;
    int DIR_NONE = 0;
    int DIR_UP = 1;
    int DIR_DOWN = 2;
    int DIR_LEFT = 3;
    int DIR_RIGHT = 4;
    int DIR_DROP = 5;
    boolean SHOW_GHOST = true;
    int BOARD_OFFSET_Y = 36;
    int BOARD_OFFSET_X = 12;
    int SIDE_PANEL_WIDTH = 64;
    int TOP_MARGIN = 36;
    int TEXT_PADDING = 5;
    int SCORE_Y = 40;
    int LINE_SPACING = 20;
    int LINE_COLOR = COLOR_WHITE;
    int YELLOW = 0xffffff00;
    int NEXT_Y = 80;
    int LABEL_PAD = 5;
    int SCORE_LINE_GAP = 20;
    int NEXT_PREVIEW_Y = 95;
    int PREVIEW_SQUARE_SIZE = 5;
    int CELL_GAP = 8;
    int NOT_FOUND = -1;
}
