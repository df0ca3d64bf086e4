/*
 * Shows a list of integer positions and, when one is tapped, smooth-scrolls a supplied
 * RecyclerView to that position. newInstance stores the positions as a Serializable under "arr",
 * and onCreate reads them back. onCreateView displays each number as plain text through an
 * ArrayAdapter. setRecyclerView must be called before any row is tapped, because the click handler
 * uses the field without a null check.
 */
package org.cylerix.dk.redfeed.widget;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.cylerix.dk.redfeed.BaseFragment;
import org.cylerix.dk.redfeed.free.R;

public class ContentDetailSearchFragment extends BaseFragment {

    private ListView listView;

    private ArrayAdapter<Integer> adapter;
    private ArrayList<Integer> items;
    private RecyclerView recyclerView;

    public ContentDetailSearchFragment() {
    }

    /**
     * Keeping the list in the argument bundle lets it survive when the framework recreates the
     * fragment.
     */
    public static ContentDetailSearchFragment newInstance(ArrayList<Integer> positions) {
        ContentDetailSearchFragment fragment = new ContentDetailSearchFragment();
        Bundle args = new Bundle();
        args.putSerializable("arr", positions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = (ArrayList<Integer>)getArguments().getSerializable("arr");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_content_detail_search, container, false);

        listView = (ListView) view.findViewById(R.id.fragment_content_detail_search_lst_search);
        adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.search_textview, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's value is the target position, not the row index. For example, tapping
                // row 0 that shows 17 scrolls to item 17.
                int clickedPos = adapter.getItem(position);
                recyclerView.smoothScrollToPosition(clickedPos);
            }
        });

        return view;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
