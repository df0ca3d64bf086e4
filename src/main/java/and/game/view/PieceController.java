/*
 * Drives the falling piece on a Board. A piece is four keys: slot 0 is the anchor, and slots 1 to
 * 3 are placed from SHAPE_OFFSETS for the current shape and rotation. update is called once per
 * step; with no active piece it spawns one, and otherwise it moves the piece down one row and
 * reports a landing. Every move or rotation builds a candidate key array and goes through
 * tryPlace. There Board.tryMove both checks and writes the grid, and the candidate replaces
 * pieceCells only on success.
 */
package and.game.view;

import java.util.Random;

public class PieceController implements GameConstants {

    private Board board;
    private int[] pieceCells;
    public boolean gameOver = false;
    public boolean pieceActive = false;
    /**
     * 0 accepts input, 2 marks a hard drop and 1 a landed piece; any value but 0 makes handleInput
     * ignore input until the next spawn resets it.
     */
    private int dropState;
    private int currentShape;
    private int rotation;
    private int nextShape;
    private Random random;

    public PieceController(Board board) {
        this.board = board;
        this.random = new Random();
        pieceCells = new int[4];
        // Drawn in the constructor so a preview shape exists before the first spawn.
        nextShape = random.nextInt(7);
    }

    public int getNextShape() {
        return nextShape;
    }

    public boolean spawnPiece() {
        gameOver = false;
        // Slots 1 to 3 hold EMPTY_CELL so the placement below treats only the anchor as an old
        // cell.
        for (int i = 0; i < pieceCells.length; i++) {
            pieceCells[i] = EMPTY_CELL;
        }
        currentShape = nextShape;
        nextShape = random.nextInt(7);
        // Key 5 is row 0, column 5.
        final int spawnColumn = 5;
        pieceCells[0] = spawnColumn;
        rotation = ROTATION_1;
        dropState = STATE_IDLE;
        // A false result means the spawn cells are blocked; update turns that into gameOver.
        return canRotate(rotation);
    }

    public void handleInput(int input) {
        if (dropState == STATE_IDLE) {
            switch (input) {
                case INPUT_LEFT:
                    canShift(STEP_LEFT);
                    break;
                case INPUT_RIGHT:
                    canShift(STEP_RIGHT);
                    break;
                case INPUT_ROTATE:
                    rotate(STEP_RIGHT);
                    break;
                case INPUT_DROP:
                    // Only isHardDropping reads this value here; a landing overwrites it with 1.
                    dropState = 2;
                    break;
                case INPUT_ROTATE_BACK:
                    // NO_KEY is -1, so this turns back one rotation, where STEP_RIGHT turns
                    // forward one.
                    rotate(NO_KEY);
                    break;
            }
        }
    }

    public boolean isHardDropping() {
        return dropState == 2;

    }

    /**
     * Returns true only on the step a piece lands. The next call spawns, so GameView clears rows before
     * the new piece appears.
     */
    public boolean update() {
        if (pieceActive) {
            if (!canShift(STEP_DOWN)) {
                // Blocks further input until spawnPiece resets the state.
                dropState = 1;
                pieceActive = false;
                return true;
            }
        } else {
            pieceActive = spawnPiece();
            if (!pieceActive) {
                gameOver = true;
            }
        }
        return false;
    }

    private boolean rotate(int dir) {
        int newRotation = rotation + dir;
        // Wraps into 0 to 3: going back from 0 gives 3 and going forward from 3 gives 0.
        if (newRotation < KEY_NONE) {
            newRotation = 3;
        } else if (newRotation > 3) {
            newRotation = KEY_NONE;
        }
        boolean rotated = canRotate(newRotation);
        if (rotated) {
            rotation = newRotation;
        }
        return rotated;
    }

    private boolean canRotate(int newRotation) {
        int[] newPos = pieceCells.clone();
        int offset1, offset2, offset3, base;
        // For example, shape 2 in rotation 1 reads entries 27 to 29.
        base = currentShape * CELL_COLUMNS;
        base = base + newRotation * 3;
        offset1 = SHAPE_OFFSETS[base + KEY_NONE];
        offset2 = SHAPE_OFFSETS[base + KEY_RIGHT];
        offset3 = SHAPE_OFFSETS[base + KEY_DOWN];
        newPos[KEY_RIGHT] = newPos[KEY_NONE] + offset1;
        newPos[KEY_DOWN] = newPos[KEY_NONE] + offset2;
        // The index works out to 3 + 1 - 1 = 3, the last slot.
        newPos[KEY_LEFT + KEY_RIGHT + NO_KEY] = newPos[KEY_NONE] + offset3;
        return tryPlace(newPos);
    }

    private boolean canShift(int dir) {
        int[] newPos = pieceCells.clone();
        for (int i = 0; i < pieceCells.length; i++) {
            // EMPTY_CELL slots keep their marker instead of shifting.
            if (pieceCells[i] != EMPTY_CELL) {
                newPos[i] = newPos[i] + dir;
            }
        }
        boolean shiftIsHorizontal = ((dir == STEP_LEFT) || (dir == STEP_RIGHT));

        // A sideways step that moves the anchor into another row has wrapped around the edge; for
        // example, key 11 plus 1 is key 12, in row 1. Board.isSameShape catches the same case for
        // the other cells.
        if (shiftIsHorizontal) {
            int oldRow = board.rowOf(pieceCells[KEY_NONE]);
            int newRow = board.rowOf(newPos[KEY_NONE]);
            if (oldRow != newRow) {
                return false;
            }
        }
        return tryPlace(newPos);
    }

    private boolean tryPlace(int[] newPos) {
        // A failed tryMove changes neither the grid nor pieceCells.
        boolean placed = board.tryMove(pieceCells, newPos);
        if (placed) {
            pieceCells = newPos;
        }
        return placed;
    }
}
