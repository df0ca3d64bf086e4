/*
 * Adapter for a RecyclerView that lists names from its own list of IdNameData, each row with a
 * delete button. setItems copies entries into that list, addSubreddit appends a "/r/" name unless
 * it is already present, and a delete tap removes its row, each followed by the matching change
 * notification.
 */
package org.cylerix.dk.redfeed.adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.data.IdNameData;
import org.cylerix.dk.redfeed.free.R;

public class SubredditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
	AppCompatActivity activity;

	public SubredditListAdapter(AppCompatActivity activity) {
		this.activity = activity;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The row is inflated with attachToRoot false because the RecyclerView attaches holder
		// views itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_drawer_multis_right, parent, false);
		// Return a new holder instance
		return new SubredditViewHolder(view);
	}

	public class SubredditViewHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public ImageButton deleteButton;
		public View rootView;

		public SubredditViewHolder(View view) {
			super(view);
			// Keeps the item view for later access.
			rootView = view;
			titleView = (TextView)rootView.findViewById(R.id.cell_drawer_multis_right_tv_subreddit_title);
			deleteButton = (ImageButton)rootView.findViewById(R.id.cell_drawer_multis_right_ib_delete);
		}
	}

	/**
	 * Always the same list instance: setItems copies into it, and getItems hands out this live
	 * list, so changes made through it skip adapter notifications.
	 */
	ArrayList<IdNameData> items = new ArrayList<>();

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final SubredditViewHolder subredditHolder = (SubredditViewHolder) holder;
		final IdNameData item = items.get(position);
		subredditHolder.titleView.setText(item.name);
		subredditHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is looked up at click time because removing earlier rows shifts the
				// bound position. A second tap before the row is gone finds nothing to remove.
				int i = items.indexOf(item);
				if (i < 0)
					return;
				items.remove(i);
				notifyItemRemoved(i);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	public void setItems(ArrayList<IdNameData> items) {
		this.items.clear();
		this.items.addAll(items);

		notifyDataSetChanged();
	}

	public ArrayList<IdNameData> getItems() {
		return items;
	}

	public boolean addSubreddit(String address) {
		// Keeps only the text after the last slash, so "reddit.com/r/android" yields "android" and
		// a bare "android" (index -1) is kept whole; a trailing slash leaves an empty name, which
		// returns false.
		int i = address.lastIndexOf("/");
		String name = address.substring(i + 1);

		if (!name.equals("")) {
			String prefix = "/r/";
			IdNameData item = new IdNameData(0, prefix + name);

			// The duplicate check is an exact, case-sensitive match on the prefixed name.
			for (IdNameData existing : items) {
				if (existing.name.compareTo(item.name) == 0) {
					return false;
				}
			}
			items.add(item);
			// The new row is always last, so only that position is announced.
			notifyItemInserted(items.size() - 1);
			return true;
		}
		return false;
	}
}
