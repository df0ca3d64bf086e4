/*
 * Shows the browsing history held by the shared Defaults instance as a RecyclerView list, with the
 * entry last in the history map's iteration order at the top. getItemCount and onBindViewHolder
 * both read the history map again on every call, so the adapter keeps no copy of the data, and
 * binding turns a list position into a map index counted from the end and walks the map to reach
 * it. Each row opens the entry's detail on tap and removes the entry from history through its
 * delete button. Thumbnails come from a drawable resource id, a URL loaded through the image
 * loader, or a placeholder.
 */
package org.cylerix.dk.redfeed.adapter;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cylerix.dk.redfeed.data.CommonData;
import org.cylerix.dk.redfeed.free.R;
import org.cylerix.dk.redfeed.shared.Defaults;
import org.cylerix.dk.redfeed.shared.GenericRedditOps;
import org.cylerix.dk.redfeed.shared.ImageViewRecycler;

public class HistoryAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Supplied by the caller; each URL bind recycles the thumbnail view through it before the new
	 * load starts and registers the view against the new URL afterwards.
	 */
	ImageViewRecycler helper;
    AppCompatActivity activity;

    // CONSTRUCTOR

    public HistoryAdapter(AppCompatActivity activity, ImageViewRecycler imageRecycler) {
        this.activity = activity;
        this.helper = imageRecycler;
    }

    // CREATE VIEW HOLDER

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        // History view holder

        view = inflater.inflate(R.layout.cell_history, parent, false);
        return new HistoryViewHolder(view);
    }

    // this is a bit costly
    public  CommonData getEntryAt(LinkedHashMap <String, CommonData> linkedMap, int idx)
    {
        // Walks the map in iteration order until the counter reaches idx, so each lookup is O(n)
        // and binding every row of an n-entry history is O(n²); an idx below 0 or at or past the
        // size never matches and returns null.
        int i = 0;
        for (final Map.Entry<String, CommonData> entry : linkedMap.entrySet())
            if (i++ == idx) return entry.getValue();
        return null;
    }

    // BIND VIEW HOLDER
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        HistoryViewHolder vh = (HistoryViewHolder) holder;

        LinkedHashMap<String,CommonData> linked = 
        		Defaults.getExistingInstance().getHistory();
        // Reverses the order: with 5 entries, position 0 reads index 4 and position 4 reads index
        // 0, so the last entry in the map is shown first.
        final CommonData entry = getEntryAt (linked, linked.size()-(position+1) );

        vh.titleView.setText(entry.title);
        
        // The date is treated as epoch milliseconds; if the string is not a number, Long.valueOf
        // throws and the raw string is shown as it is.
        try {
        	long ld = Long.valueOf(entry.date);
        	Date d = new Date(ld);
        	vh.dateView.setText(Defaults.getExistingInstance().timeAgo(d));
        } catch (Exception ex) {
        	vh.dateView.setText(entry.date);
        }

        vh.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	GenericRedditOps.openDetail(activity, entry.link, entry.image, entry.id, null, null);
            }
        });

        vh.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing an entry shifts the index of every later row, so the whole list is
                // rebound instead of notifying a single removal.
                Defaults.getExistingInstance().removeFromHistory(entry.id);
                notifyDataSetChanged();
            }
        });
        
        final String imageUrl = entry.image;

        // A recycled holder may still have a load running for its previous entry; cancelling it
        // stops a late bitmap from replacing this entry's thumbnail.
        ImageLoader.getInstance().cancelDisplayTask(vh.imageAware);

        // A non-zero reserved1 is used as a drawable resource id and takes priority over the image
        // URL; null or 0 falls through to the URL check.
        if (entry.reserved1 != null && entry.reserved1 != 0)
        {
        	vh.thumbnail.setImageResource(entry.reserved1);
        }
        else if (entry.image != null)
        {
            // Frees the bitmap that the listener recorded from this holder's earlier load before
            // the next load starts.
            if (vh.loadedBitmap != null) vh.loadedBitmap.recycle();
            
        	helper.recycleView(vh.thumbnail);
        	ImageLoader.getInstance().displayImage(imageUrl, vh.imageAware, vh.loadingListener);
        	helper.registerView(imageUrl, vh.thumbnail);
        }
        else
        {
        	vh.thumbnail.setImageResource(R.drawable.ic_no_image);
        }

    }

    // RETURNS SIZE
    @Override
    public int getItemCount() {
        return Defaults.getExistingInstance().getHistory().size();
    }

    // HISTORY VIEW HOLDER

    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public ImageView thumbnail;
        public TextView titleView;
        public TextView dateView;
        public ImageButton deleteButton;
        
		/**
		 * Created once per holder around the thumbnail, so the loader targets the same wrapper on
		 * every bind and cancelDisplayTask can match the earlier task.
		 */
		private final ImageViewAware imageAware;
        private ImageLoadingListener loadingListener;
	    private Bitmap loadedBitmap;

        public HistoryViewHolder(View v) {
            super(v);
            rootView = v;
            thumbnail = (ImageView) v.findViewById(R.id.cell_history_iv_thumb);
            titleView = (TextView) v
                    .findViewById(R.id.cell_history_tv_subreddit_title);
            dateView = (TextView) v.findViewById(R.id.cell_history_tv_date);
            deleteButton = (ImageButton) v.findViewById(R.id.cell_history_ib_delete);
            
    	     imageAware = new ImageViewAware(thumbnail);
    		 // Only the completion callback does anything: it keeps the loaded bitmap so the next
    		 // bind of this holder can recycle it.
    		 loadingListener = new ImageLoadingListener() {

    		        @Override
    		        public void onLoadingStarted(String imageUri, View view) {
    		        }

    		        @Override
    		        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    		        }

    		        @Override
    		        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    		            loadedBitmap = loadedImage;
    		        }

    		        @Override
    		        public void onLoadingCancelled(String imageUri, View view) {
    		        }
    		    };
        }

    }
}
