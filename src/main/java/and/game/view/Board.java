/*
 * Holds the occupied state of a 12 by 18 grid, each cell addressed by a key equal to row times
 * CELL_COLUMNS plus column; negative keys mean rows above the visible board. PieceController
 * proposes moves as arrays of old and new keys. tryMove rejects moves that wrap across a row edge
 * or hit filled cells, and otherwise rewrites the grid itself. After a piece lands, clearFullRows
 * removes full rows and drops the rows above them. draw paints with the geometry that layout last
 * computed.
 */
package and.game.view;

import and.common.ArrayUtils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Board implements GameConstants {
    private boolean[] cells = new boolean[CELL_COLUMNS * CELL_ROWS];
    private int top, left, right, bottom;
    private int cellW, cellH;

    public Board() {
        clear();
    }

    public void clear() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = false;
        }
    }

    /**
     * A width of 320 and a height of 480 give cellW (320 - 76) / 12 = 20 and cellH (480 - 72) / 18
     * = 22, so right is 252 and bottom is 432; the division leftovers stay unused.
     */
    public void layout(int parentW, int parentH) {
        left = BOARD_OFFSET_X;
        top = BOARD_OFFSET_Y;
        int availableW = (parentW - (left + SIDE_PANEL_WIDTH));
        int availableH = (parentH - (top + TOP_MARGIN));
        cellW = availableW / CELL_COLUMNS;
        cellH = availableH / CELL_ROWS;
        right = left + (cellW * CELL_COLUMNS);
        bottom = top + (cellH * CELL_ROWS);
    }

    public int columnOf(int key) {
        if (key < 0) {
            return -(Math.abs(key) % CELL_COLUMNS + 1);
        }
        return key % CELL_COLUMNS;
    }

    public int rowOf(int key) {
        if (key < 0) {
            // Rounds toward lower rows: keys -1 to -12 give row -1 and keys -13 to -24 give row
            // -2, so a piece above the board still gets consistent row differences.
            return -((Math.abs(key) - 1) / CELL_COLUMNS + 1);
        }
        return key / CELL_COLUMNS;
    }

    public boolean inBounds(int key) {
        return (key >= 0) && (key < cells.length);
    }

    public boolean isFree(int key) {
        return inBounds(key) && !cells[key];

    }

    /**
     * Rebuilds the target relative to its first cell placed at key 5 and compares the row steps; a
     * move that wraps across a side edge changes them. For example, targets 11 and 12 sit in rows
     * 0 and 1, but normalized to 5 and 6 both sit in row 0, so the move is rejected. The from
     * argument is not read.
     */
    private boolean isSameShape(int[] from, int[] to) {
        int rowStep, normalizedRowStep;
        int[] toNormalized = to.clone();
        // Walks backwards so element 0 is shifted last; every other element still subtracts the
        // original first key.
        for (int i = toNormalized.length - 1; i >= 0; i--) {
            int fromOffset = toNormalized[0];
            toNormalized[i] = toNormalized[i] - fromOffset;
            toNormalized[i] += 5;
        }
        for (int i = 0; i < to.length; i++) {
            rowStep = rowOf(to[i]) - rowOf(to[0]);
            normalizedRowStep = rowOf(toNormalized[i]) - rowOf(toNormalized[0]);
            if (rowStep != normalizedRowStep) {
                return false;
            }
        }
        return true;
    }

    public boolean tryMove(int[] from, int[] to) {
        boolean moved = false;
        if (!isSameShape(from, to)) {
            return moved;
        }
        boolean freeAhead;
        for (int i = 0; i < to.length; i++) {
            boolean aboveBoard = (to[i] < 0);
            // Cells the piece already holds need no check; the others must be empty or above the
            // board.
            if (!ArrayUtils.contains(to[i], from)) {
                freeAhead = isFree(to[i]) || aboveBoard;
                if (freeAhead) {
                    moved = true;
                } else {
                    return false;
                }
            }
        }
        // If every target was already held, moved stays false and the grid is left unchanged.
        if (moved) {
            // Old cells are cleared before new ones are set, so a cell in both arrays ends up
            // filled; off-board and EMPTY_CELL keys are skipped.
            for (int i = 0; i < from.length; i++) {
                if (inBounds(from[i])) {
                    cells[from[i]] = false;
                }
            }
            for (int i = 0; i < to.length; i++) {
                if (!(to[i] < 0)) {
                    cells[to[i]] = true;
                }
            }
        }
        return moved;
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setColor(COLOR_GRAY);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
        int c, x1, y1, x2, y2;
        for (int i = 0; i < cells.length; i++) {
            c = i % CELL_COLUMNS;
            x1 = left + (c * cellW);
            x2 = x1 + cellW;
            c = i / CELL_COLUMNS;
            y1 = top + (c * cellH);
            y2 = y1 + cellH;
            paint.setColor(YELLOW);
            // Filled cells are solid yellow and empty ones are yellow outlines over the gray
            // background.
            paint.setStyle(cells[i] ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRect(x1, y1, x2, y2, paint);
        }
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Scans from the bottom row up and stops after the first entirely empty row, since no row
     * above it can be full. Returns the number of rows removed.
     */
    public int clearFullRows() {
        int count = 0;
        int row = CELL_ROWS - 1;
        boolean done = false;
        while ((row >= 0) && !done) {
            done = rowMatches(row, false);
            if (rowMatches(row, true)) {
                count++;
                fillRow(row, false);
                shiftRowsDown(row - 1);
                // Offsets the decrement below so the same row is tested again after the rows above
                // have moved into it. With rows 17 and 16 full, row 17 is cleared twice and 2 is
                // returned.
                row++;
            }
            row--;
        }
        return count;
    }

    /**
     * Moves each row from this one upward one row lower and blanks it, stopping once an empty row
     * has been moved. A start of -1, from clearing row 0, moves nothing.
     */
    private void shiftRowsDown(int row) {
        boolean done = false;
        while ((row >= 0) && !done) {
            // Read before the copy, so the empty row is still moved down before the loop ends.
            done = rowMatches(row, false);
            copyRow(row, STEP_DOWN);
            fillRow(row, false);
            row--;
        }
    }

    /**
     * offset is added to every index, and STEP_DOWN moves the row one row lower. rowFrom must
     * therefore be at most 16.
     */
    private void copyRow(int rowFrom, int offset) {
        int toIndex, fromIndex;
        int rowStartOffset = rowFrom * CELL_COLUMNS;
        for (int i = 0; i < CELL_COLUMNS; i++) {
            fromIndex = rowStartOffset + i;
            toIndex = fromIndex + offset;
            cells[toIndex] = cells[fromIndex];
        }
    }

    private void fillRow(int rowTo, boolean value) {
        int toIndex;
        int rowStartOffset = rowTo * CELL_COLUMNS;
        for (int i = 0; i < CELL_COLUMNS; i++) {
            toIndex = rowStartOffset + i;
            cells[toIndex] = value;
        }
    }

    private boolean rowMatches(int row, boolean value) {
        int index = row * CELL_COLUMNS;
        for (int i = 0; i < CELL_COLUMNS; i++) {
            if (cells[index + i] != value) {
                return false;
            }
        }
        return true;
    }
}
