/*
 * Lays out content entries three to a row in a RecyclerView. setContents takes a shallow copy of
 * the given map, then walks the caller's map in its iteration order and packs each entry into its
 * own one-entry map inside fixed arrays of three. onBindViewHolder reads one array per position.
 * For each filled slot it shows the tag or the source of the first item in that entry's list,
 * depending on the mode given to the constructor. rows starts empty, so nothing is shown until
 * setContents runs.
 */
package org.cylerix.dk.redfeed.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cylerix.dk.redfeed.data.CustomizeContentsData;
import org.cylerix.dk.redfeed.free.R;

/**
 * Shows the map's entries three to a row. Each row is an array of three single-entry maps, and a
 * null slot leaves that cell empty.
 */
public class CustomizeContentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the three icon and three text views of one row layout. Binding here writes only the
     * text views.
     */
    public class ContentsRowHolder extends RecyclerView.ViewHolder {
        public ImageView iconOne;
        public TextView textOne;
        public ImageView iconTwo;
        public TextView textTwo;
        public ImageView iconThree;
        public TextView textThree;

        public ContentsRowHolder(View row) {
            super(row);
            iconOne = (ImageView)row.findViewById(R.id.activity_customize_contents_row_iv_one);
            textOne = (TextView)row.findViewById(R.id.activity_customize_contents_row_tv_text_one);
            iconTwo = (ImageView)row.findViewById(R.id.activity_customize_contents_row_iv_two);
            textTwo = (TextView)row.findViewById(R.id.activity_customize_contents_row_tv_text_two);
            iconThree = (ImageView)row.findViewById(R.id.activity_customize_contents_row_iv_three);
            textThree = (TextView)row.findViewById(R.id.activity_customize_contents_row_tv_text_three);
        }
    }

    private final Context context;

    /**
     * Shallow copy of the map last passed to setContents: the map is new, but its lists are shared
     * with the caller.
     */
    public HashMap<Integer, ArrayList<CustomizeContentsData>> contentsByKey = new HashMap<>();
    /**
     * Indexed by adapter position, so its size is the item count; setContents clears and rebuilds
     * it.
     */
    public ArrayList<HashMap<Integer, ArrayList<CustomizeContentsData>>[]> rows = new ArrayList<>();

    /**
     * Binding tests only for 0, so any other mode value shows the source.
     */
    int labelMode = 0; // tag is 0, 1 is source.

    public CustomizeContentsAdapter(Context context, int mode) {
        this.context = context;
        labelMode = mode;
    }

    // Groups the entries into rows of three.
    public void setContents(HashMap<Integer, ArrayList<CustomizeContentsData>> immutablecontents) {
        contentsByKey = new HashMap<>(immutablecontents);
        rows.clear();
        int i = 0;
        int n = 3;
        HashMap<Integer, ArrayList<CustomizeContentsData>>[] rowobj = new HashMap[n];
        // Walks the caller's map rather than the copy, which gives the same entries; row order
        // follows that map's iteration order.
        for (Map.Entry<Integer, ArrayList<CustomizeContentsData>> entry : immutablecontents.entrySet()) {
            // A full row is pushed only when a fourth entry arrives, so the last row is still
            // pending after the loop and is added below.
            if(i == n) {
                rows.add(rowobj);
                rowobj = new HashMap[3];
                i = 0;
            }
            rowobj[i] = new HashMap<>();
            rowobj[i].put(entry.getKey(), entry.getValue());
            i++;
        }
        // Slots never filled are already null because a new array starts all-null, so skipping one
        // slot here leaves every cell that is not filled empty.
        i++;
        for(; i < n; i++) {
            rowobj[i] = null;
        }
        // The pending row is always added. Four entries a to d give rows [a,b,c] and
        // [d,null,null]. Exactly three give one full row, and an empty map gives one row of three
        // empty cells.
        rows.add(rowobj);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.activity_customize_contents_row, parent, false);
        return new ContentsRowHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only ContentsRowHolder instances.
        ContentsRowHolder rowholder = (ContentsRowHolder)holder;
        HashMap<Integer, ArrayList<CustomizeContentsData>> rowobj[] = rows.get(position);
        if(rowobj[0] != null) {
            // Takes the slot's single entry and the first element of its list; an empty list makes
            // get(0) throw.
            CustomizeContentsData contents = rowobj[0].entrySet().iterator().next().getValue().get(0);
            if(labelMode == 0) {
                rowholder.textOne.setText(contents.tag);
            }
            else {
                rowholder.textOne.setText(contents.source);
            }
        }
        else {
            // Cleared explicitly because holders are recycled and could still show text from
            // another row.
            rowholder.textOne.setText("");
        }

        if(rowobj[1] != null) {
            CustomizeContentsData contents = rowobj[1].entrySet().iterator().next().getValue().get(0);
            if(labelMode == 0) {
                rowholder.textTwo.setText(contents.tag);
            }
            else {
                rowholder.textTwo.setText(contents.source);
            }
        }
        else {
            rowholder.textTwo.setText("");
        }

        if(rowobj[2] != null) {
            CustomizeContentsData contents = rowobj[2].entrySet().iterator().next().getValue().get(0);
            if(labelMode == 0) {
                rowholder.textThree.setText(contents.tag);
            }
            else {
                rowholder.textThree.setText(contents.source);
            }
        }
        else {
            rowholder.textThree.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }


}
