/*
 * Draws the side panel right-aligned against the edge the caller gives: the current score, a small
 * preview of the next shape and the top scores read from a ScoreStore cursor. drawScorePanel calls
 * the other two, queries the database on every draw and restores left text alignment afterwards.
 * All three change the color and alignment of the shared Paint.
 */
package and.game.view;

import and.game.data.ScoreStore;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;

public class Renderer implements GameConstants {
    public static void drawScorePanel(Canvas canvas, Paint paint, int viewRight, int viewTop, ScoreStore score, int nextShape) {
        // Right alignment ends each label 5 pixels inside the edge.
        int x = viewRight - LABEL_PAD;
        int y = viewTop + TOP_MARGIN;
        // The label sits 76 pixels below the top and the value one LINE_SPACING, 20 pixels, below
        // the label.
        y += SCORE_Y;
        paint.setTextAlign(Align.RIGHT);
        paint.setColor(TEXT_COLOR);
        canvas.drawText("Score", x, y, paint);
        paint.setColor(YELLOW);
        canvas.drawText(score.currentScore + "", x, y + LINE_SPACING, paint);
        if (SHOW_PREVIEW) {
            drawNextPreview(canvas, paint, viewRight, viewTop, Align.RIGHT, nextShape);
        }
        // Opens a new cursor on each call; drawTopScores closes it.
        drawTopScores(canvas, paint, score.queryScores(), viewRight, viewTop, Align.RIGHT);
        // Leaves the Paint left-aligned for whatever draws next.
        paint.setTextAlign(Align.LEFT);
    }

    public static void drawNextPreview(Canvas canvas, Paint paint, int viewRight, int viewTop, Align textAlign, int nextShape) {
        paint.setTextAlign(textAlign);
        paint.setColor(TEXT_COLOR);
        canvas.drawText("Next", viewRight - LABEL_PAD, viewTop + TOP_MARGIN + NEXT_Y, paint);
        paint.setColor(COLOR_GRAY);
        // The anchor square sits 20 pixels left of the edge and 131 pixels below the top.
        int x = viewRight - 20;
        int y = viewTop + TOP_MARGIN + NEXT_PREVIEW_Y;
        // offsets of the shape in rotation 1, the rotation a piece spawns with
        int base = nextShape * CELL_COLUMNS + 3;
        int offset;
        int xOffset = x;
        int yOffset = y;
        // SHAPE_OFFSETS.length / CELL_ROWS is 84 / 18 = 4, so four squares are drawn: the anchor,
        // then one at each of the first three offsets read.
        for (int i = 0; i < SHAPE_OFFSETS.length / CELL_ROWS; i++) {
            canvas.drawRect(xOffset, yOffset, xOffset + PREVIEW_SQUARE_SIZE, yOffset + PREVIEW_SQUARE_SIZE, paint);
            offset = SHAPE_OFFSETS[base + i];
            // Each case places the next square relative to the anchor, not to the previous square,
            // with one row or column worth CELL_GAP, 8 pixels; offsets without a case leave the
            // position unchanged.
            switch (offset) {
                case -13:
                    xOffset = x - STEP_RIGHT * CELL_GAP;
                    yOffset = y - CELL_GAP;
                    break;
                case -1:
                    xOffset = x - STEP_RIGHT * CELL_GAP;
                    yOffset = y;
                    break;
                case -12:
                    xOffset = x;
                    yOffset = y - CELL_GAP;
                    break;
                case 1:
                    xOffset = x + CELL_GAP;
                    yOffset = y;
                    break;
                default:
                    break;
                case -11:
                    xOffset = x + CELL_GAP;
                    yOffset = y - CELL_GAP;
                    break;
                case 12:
                    xOffset = x;
                    yOffset = y + CELL_GAP;
                    break;
                case 11:
                    xOffset = x - CELL_GAP;
                    yOffset = y + CELL_GAP;
                    break;
                case 13:
                    xOffset = x + CELL_GAP;
                    yOffset = y + CELL_GAP;
                    break;
                case 2:
                    xOffset = x - 2 * CELL_GAP;
                    yOffset = y;
                    break;
            }
        }
    }

    public static void drawTopScores(Canvas canvas, Paint paint, Cursor scores, int viewRight, int viewTop, Align textAlign) {
        int x = viewRight - LABEL_PAD;
        int y = viewTop + 166;
        int scoreIndex = scores.getColumnIndex(ScoreStore.COLUMN_SCORE);
        int nameIndex = scores.getColumnIndex(ScoreStore.COLUMN_NAME);
        // The cursor is sorted ascending, so reading backwards from the last row lists the highest
        // score first; an empty cursor has a count of 0 and the loop never runs.
        scores.moveToLast();
        paint.setTextAlign(textAlign);
        paint.setColor(TEXT_COLOR);
        canvas.drawText("TopScore", x, y, paint);
        y += SCORE_LINE_GAP;
        // Shows at most MAX_SCORES rows, 14 pixels apart, starting 20 pixels under the heading
        // drawn at the top plus 166.
        for (int i = 0; i < scores.getCount() && i < ScoreStore.MAX_SCORES; i++) {
            int highscore = scores.getInt(scoreIndex);
            String name = scores.getString(nameIndex);
            paint.setColor(COLOR_LIME);
            // KEY_RIGHT is 1, so ranks start at 1, as in "1. name: 120".
            canvas.drawText((i + KEY_RIGHT) + ". " + name + ": " + highscore, x, y, paint);
            scores.moveToPrevious();
            y += 14;
        }
        // The cursor passed in is closed here, so the caller cannot use it afterwards.
        scores.close();
    }
}
