/*
 * Lists tags kept in an insertion-ordered map keyed by tag id, and offers a static dialog for
 * creating, editing or deleting a tag. `setTags` fills the map, and `onBindViewHolder` finds a
 * row's entry by its place in key order. A row click opens `showTagDialog` for that id, and the
 * delete button drops the entry from the map. The dialog pre-fills from a tag stored through
 * `Defaults`, saves or removes it on OK, and can tell a caller's adapter to rebind the row whose
 * position is held in the view's tag.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.cylerix.dk.redfeed.TagActivity;
import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;

public class TagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    LinkedHashMap<String, CommonData> tags = new LinkedHashMap<>();
    AppCompatActivity activity;

    public TagListAdapter(AppCompatActivity activity){
        this.activity = activity;
    }

    /**
     * `callbackAdapter` and `view` may be null; only when both are given, and the view carries a
     * position tag, is a row refreshed after OK.
     */
    public static void showTagDialog(final Context context, final String tag, final RecyclerView.Adapter callbackAdapter, final View view){
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_res_tag, null);
        final EditText editDialog = (EditText) root.findViewById(R.id.dialog_res_tag_et_tag);
        final ColorPicker pickerDialog = (ColorPicker) root.findViewById(R.id.dialog_res_tag_color_picker);
        final EditText multDialog = (EditText) root.findViewById(R.id.dialog_res_tag_et_vote_weight);
        // The phone input type brings up a numeric keypad for the vote weight, which is still
        // stored as text.
        multDialog.setInputType(InputType.TYPE_CLASS_PHONE);
        final CheckBox textColorDialog = (CheckBox) root.findViewById(R.id.dialog_res_tag_cb_text_color_black);

        // Existing tag fields map onto the form as follows: colour is in `reserved1`, vote weight
        // text in `content`, and a `summary` of "b" ticks the black-text box.
        if (Defaults.getExistingInstance().isTagged(tag)) {
            CommonData cd = Defaults.getExistingInstance().getTag(tag);
            editDialog.setText(cd.title);
            pickerDialog.setOldCenterColor(cd.reserved1);
            pickerDialog.setColor(cd.reserved1);
            multDialog.setText(cd.content);
            if (cd.summary.equals("b")) textColorDialog.setChecked(true);
            else textColorDialog.setChecked(false);
        } else {
            // A new tag starts with white as the picker's old colour.
            pickerDialog.setOldCenterColor(Color.WHITE);
        }

        build.setView(root);

        build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // An empty name means delete: an existing tag is removed, and otherwise nothing is
                // stored. A non-empty name overwrites the tag with a new `CommonData`, with
                // `summary` set to "b" or "w" from the checkbox.
                if (editDialog.getText().toString().equals("")) {
                    if (Defaults.getExistingInstance().isTagged(tag))
                        Defaults.getExistingInstance().removeTag(tag);
                } else {
                    CommonData cd = new CommonData();
                    cd.id = tag;
                    cd.title = editDialog.getText().toString();
                    cd.reserved1 = pickerDialog.getColor();
                    cd.content = multDialog.getText().toString();
                    if (textColorDialog.isChecked()) cd.summary = "b";
                    else cd.summary = "w";
                    Defaults.getExistingInstance().saveTag(cd);
                }
                if (callbackAdapter != null && view != null) {
                    if (view.getTag() != null) {
                        // The view's tag must hold an `Integer` position for this cast to work;
                        // that row is rebound to show the saved or removed tag.
                        callbackAdapter.notifyItemChanged((int) view.getTag());
                    }
                }
                dialog.dismiss();
            }
        });

        // The neutral button opens the full tag list in `TagActivity`.
        build.setNeutralButton(R.string.show_tags, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent(context, TagActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });


        build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_drawer_multis_right, viewGroup, false);
        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {

        final TagHolder holder = (TagHolder)baseHolder;
        // The row's key is found by copying the keys into a list on every bind. For example, with
        // keys [a, b, c], position 1 gives "b". This keeps the row order equal to the map's
        // insertion order.
        final CommonData tag = this.tags.get(new ArrayList<String>(tags.keySet()).get(position));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback adapter is passed, so this list is not notified after the dialog
                // edits a tag.
                showTagDialog(activity, tag.id, null, null);
            }
        });

        holder.tagName.setText(tag.id);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the tag from this adapter's map only. The tag stored through `Defaults`
                // is not removed.
                // The row's current position is notified, as earlier removals may have moved it; a
                // second tap on a row being removed finds no tag and notifies nothing.
                if (tags.remove(tag.id) != null)
                    notifyItemRemoved(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null-guarded, so an unset map counts as zero rows.
        return tags == null ? 0:tags.size();
    }

    public class TagHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public TextView tagName;
        public ImageButton deleteButton;

        public TagHolder(View view) {
            super(view);
            this.itemView = view;
            this.tagName = (TextView) view.findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title);
            this.deleteButton = (ImageButton) view.findViewById(R.id.cell_drawer_multis_right_ib_delete);
        }
    }

    /**
     * Copies the entries, so later changes to `newTags` do not reach this adapter.
     */
    public void setTags(LinkedHashMap<String, CommonData> newTags) {
        this.tags.clear();
        this.tags.putAll(newTags);
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, not a copy; changes made through it are not reported to the
     * RecyclerView.
     */
    public LinkedHashMap<String, CommonData> getTags(){
        return tags;
    }
}
