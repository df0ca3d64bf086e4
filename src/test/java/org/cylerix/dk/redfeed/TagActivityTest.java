/*
 * Tests author tags, run with native graphics so a tag's coloured box can be drawn to a real
 * bitmap. The first test tags one author "friend" in a picked colour and up to two others "foe"
 * through each row's more-menu dialog. It checks that only the friend's rows show the tag, in the
 * picked colour, then renames it, deletes the others and saves on the tags screen, and finally
 * clears it with an empty title. The second seeds three tags directly and checks that deleting by
 * captured holders removes the rows tapped. The helpers find a row, open and save the dialog, and
 * sample the box colour.
 */
package org.cylerix.dk.redfeed;

import static org.cylerix.dk.redfeed.AppStart.await;
import static org.cylerix.dk.redfeed.HistoryActivityTest.next;
import static org.cylerix.dk.redfeed.HistoryActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.cylerix.dk.redfeed.adapter.TagListAdapter;
import org.cylerix.dk.redfeed.adapter.comment.SubmissionViewHolder;
import org.cylerix.dk.redfeed.customwidget.ColoredBoxSpan;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Author tags from a feed row's "more" menu, and the tags screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagActivityTest extends TestSite {

    /** A feed row of the author's, as bound now. */
    private static SubmissionViewHolder by(MainActivity main, String author) throws Exception {
        // Searches only the rows rows(main) returns, and gives null when the author has none.
        for (SubmissionViewHolder row : rows(main))
            if (row.submission.getAuthor().equals(author)) return row;
        return null;
    }

    /** Opens the tag dialog from the row's "more" menu. */
    private static AlertDialog tagDialog(MainActivity main, SubmissionViewHolder row) {
        // The more button opens a list dialog, and clicking its item labelled with the tag string
        // opens the tag dialog, which becomes the latest dialog; with no such item the more dialog
        // is returned.
        row.moreButton.performClick();
        AlertDialog more = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = more.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (main.getString(R.string.tag).equals(items.getAdapter().getItem(i).toString()))
                items.performItemClick(null, i, i);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void save(AlertDialog dialog, String title) {
        ((EditText) dialog.findViewById(R.id.dialog_res_tag_et_tag)).setText(title);
        // Idling the main looper after the positive button lets the save and any rebinding it
        // posts run before the caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The colour the tag's box is filled with, drawn to a bitmap. */
    private static int boxColor(TextView detail, String title) {
        Spanned text = (Spanned) detail.getText();
        // start is the space before the title, so the span lookup over start to start + 1 finds
        // the box laid over the tag.
        int start = text.toString().indexOf(" " + title + " ");
        ColoredBoxSpan box = text.getSpans(start, start + 1, ColoredBoxSpan.class)[0];
        Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setTextSize(30);
        // Draws the span with x 0, top 0, baseline 40 and bottom 60 onto a 200 by 60 bitmap.
        box.draw(new Canvas(bitmap), text, text.getSpanStart(box), text.getSpanEnd(box), 0, 0, 40, 60, paint);
        // ascent is negative, so the sampled pixel sits 4 pixels right and 4 below the top of the
        // text line, inside the box but clear of the glyphs.
        return bitmap.getPixel(4, 40 + (int) paint.ascent() + 4);
    }

    @Test
    public void tagsAuthorsShowsTheTagAndEditsDeletesAndRemovesThem() throws Exception {
        MainActivity main = AppStart.start();
        // The friend is the first row's author, and up to two distinct other authors become foes,
        // with the set dropping repeats.
        final String friend = rows(main).get(0).submission.getAuthor();
        Set<String> foes = new LinkedHashSet<>();
        for (SubmissionViewHolder row : rows(main))
            if (!row.submission.getAuthor().equals(friend) && foes.size() < 2) foes.add(row.submission.getAuthor());

        AlertDialog dialog = tagDialog(main, by(main, friend));
        ColorPicker picker = dialog.findViewById(R.id.dialog_res_tag_color_picker);
        picker.setColor(0xFF2040E0);
        // The expected colour is read back from the picker rather than taken from the value set.
        int picked = picker.getColor();
        save(dialog, "friend");
        for (String foe : foes)
            save(tagDialog(main, by(main, foe)), "foe");
        // Waits for the rows to rebind, then requires " friend " on exactly the rows whose author
        // is the friend.
        assertTrue(await(() -> by(main, friend).detailView.getText().toString().contains(" friend ")));
        for (SubmissionViewHolder row : rows(main))
            assertEquals(row.submission.getAuthor().equals(friend), row.detailView.getText().toString().contains(" friend "));
        assertEquals(picked, boxColor(by(main, friend).detailView, "friend"));

        // The tags screen, from the tag dialog: edit one, delete the others, save.
        dialog = tagDialog(main, by(main, friend));
        // Reopening the dialog fills in the author's current title.
        assertEquals("friend", ((EditText) dialog.findViewById(R.id.dialog_res_tag_et_tag)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TagActivity tags = next(main, TagActivity.class);
        RecyclerView list = tags.findViewById(R.id.activity_tag_lst_feed);
        // Three rows are the friend's tag and the two foes', with the friend's listed first.
        assertEquals(3, list.getChildCount());
        TagListAdapter.TagHolder first = (TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals(friend, first.tagName.getText().toString());
        first.itemView.performClick();
        save((AlertDialog) ShadowDialog.getLatestDialog(), "pal");
        // The third row's holder is captured before the second is deleted, so after the list
        // shifts the tap still targets that same tag.
        TagListAdapter.TagHolder last = (TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(2);
        ((TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(1)).deleteButton.performClick();
        assertTrue(await(() -> list.getChildCount() == 2));
        last.deleteButton.performClick();
        // Waits for both the shown rows and the adapter's count to drop to one.
        assertTrue(await(() -> list.getChildCount() == 1 && list.getAdapter().getItemCount() == 1));
        shadowOf(tags).clickMenuItem(R.id.menu_tag_action_save);
        // Saving finishes the screen and stores the renamed tag with its colour kept in reserved1.
        assertTrue(tags.isFinishing());
        assertEquals("pal", Defaults.getExistingInstance().getTag(friend).title);
        assertEquals(picked, (int) Defaults.getExistingInstance().getTag(friend).reserved1);
        assertEquals(1, Defaults.getExistingInstance().getTags().size());

        // An empty title removes the tag, and the row shows none.
        save(tagDialog(main, by(main, friend)), "");
        assertFalse(Defaults.getExistingInstance().isTagged(friend));
        // (?s) lets the dot cross line breaks in the detail text, so neither title may appear
        // anywhere.
        assertTrue(await(() -> !by(main, friend).detailView.getText().toString().matches("(?s).* (pal|friend) .*")));
    }

    @Test
    public void deletingTheFirstTagThenTheNextRemovesTheRowsTapped() throws Exception {
        AppStart.start();
        for (String user : new String[]{"ann", "ben", "cal"}) {
            // Each seeded tag uses the user name as both id and title.
            CommonData tag = new CommonData();
            tag.id = user;
            tag.title = user;
            Defaults.getExistingInstance().saveTag(tag);
        }
        try {
            TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
            RecyclerView list = tags.findViewById(R.id.activity_tag_lst_feed);
            // ben is captured at position 1 before position 0 is deleted, so once it shifts to
            // position 0 its button must remove ben, not cal.
            TagListAdapter.TagHolder ben = (TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(1);
            ((TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(0)).deleteButton.performClick();
            assertTrue(await(() -> list.getChildCount() == 2));
            ben.deleteButton.performClick();
            assertTrue(await(() -> list.getChildCount() == 1));
            // Checks the adapter's own tag map as well as the shown row.
            assertEquals(Arrays.asList("cal"), new ArrayList<>(((TagListAdapter) list.getAdapter()).getTags().keySet()));
            assertEquals("cal", ((TagListAdapter.TagHolder) list.findViewHolderForAdapterPosition(0)).tagName.getText().toString());
        } finally {
            // Clears the seeded tags so they do not carry into later tests that read Defaults.
            Defaults.getExistingInstance().getTags().clear();
        }
    }
}
