/*
 * Checks that the contents adapter, which lays its entries out three to a row, clears the unused
 * cells when a holder that showed a full row is bound again to a shorter last row.
 */
package org.cylerix.dk.redfeed.adapter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import org.cylerix.dk.redfeed.data.CustomizeContentsData;
import org.cylerix.dk.redfeed.free.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Entries three to a row. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeContentsAdapterTest {

    @Test
    public void aRowHolderReusedForTheShortLastRowShowsOnlyThatRowsEntries() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeLight);
        HashMap<Integer, ArrayList<CustomizeContentsData>> contents = new HashMap<>();
        // Four groups of one entry each, keyed 0 to 3, make a full first row (tag0, tag1, tag2)
        // and a last row with only tag3.
        for (int i = 0; i < 4; i++) {
            CustomizeContentsData data = new CustomizeContentsData();
            data.tag = "tag" + i;
            contents.put(i, new ArrayList<>(Collections.singletonList(data)));
        }
        CustomizeContentsAdapter adapter = new CustomizeContentsAdapter(context, 0);
        adapter.setContents(contents);
        CustomizeContentsAdapter.ContentsRowHolder holder =
                (CustomizeContentsAdapter.ContentsRowHolder) adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Binding row 0 fills all three cells, and then the same holder is rebound to row 1.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("tag3", holder.textOne.getText().toString());
        // The cells the last row does not use must be blank, not still showing tag1 and tag2.
        assertEquals("", holder.textTwo.getText().toString());
        assertEquals("", holder.textThree.getText().toString());
    }
}
