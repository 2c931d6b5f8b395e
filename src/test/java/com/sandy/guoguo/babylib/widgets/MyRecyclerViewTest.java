/*
 * Checks that MyRecyclerView puts one header row before its data, so a row's adapter position is
 * its data index plus one. The adapter's convert receives the data index, while the click listener
 * reports the adapter position. addItem and refreshItem take data indexes and show up in the
 * shifted rows. The list is measured and laid out by hand so view holders exist to read.
 */
package com.sandy.guoguo.babylib.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sandy.guoguo.babylib.adapter.recycler.MyRecyclerAdapter;
import com.sandy.guoguo.babylib.adapter.recycler.RecyclerViewHolder;
import com.sandy.guoguo.babylib.adapter.recycler.WrapContentLinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sellavia.diontws.android.R;

@RunWith(RobolectricTestRunner.class)
public class MyRecyclerViewTest {

    @Test
    public void rowsFollowTheHeaderAndClicksCountIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        MyRecyclerView<String> list = new MyRecyclerView<>(activity, null);
        activity.setContentView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        // The list and the adapter get the same items list, so changing an element in items is
        // what refreshItem later redraws.
        list.setDataList(items);
        list.setLayoutManager(new WrapContentLinearLayoutManager(activity));
        List<Integer> clicks = new ArrayList<>();
        // The dialog_loading layout serves as a row only for its tvLoadingMsg text view. convert
        // writes the item followed by its data index, so "a" at index 0 shows "a0".
        MyRecyclerAdapter<String> adapter = new MyRecyclerAdapter<String>(activity, R.layout.dialog_loading, items) {
            @Override
            public void convert(RecyclerViewHolder holder, String item, int position) {
                holder.setText(R.id.tvLoadingMsg, item + position);
            }
        };
        adapter.setOnItemClickListener((holder, view, position) -> clicks.add(position));
        list.setAdapter(adapter);
        layout(list);

        // Two items plus the header make a count of 3, and item "a" sits at row 1.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("a0", rowText(list, 1));
        // Clicking row 2, item "b", records 2, the adapter position, not the data index 1.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(Arrays.asList(2), clicks);

        // addItem appends "c" at data index 2, row 3, for a count of 4. refreshItem(0) redraws row
        // 1 with the changed first item "z".
        list.addItem("c");
        items.set(0, "z");
        list.refreshItem(0);
        layout(list);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("z0", rowText(list, 1));
        assertEquals("c2", rowText(list, 3));
    }

    /**
     * Forces a measure and layout at a fixed 480 by 800, so the adapter binds rows and
     * findViewHolderForAdapterPosition can find them.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /**
     * Throws NullPointerException if the row at that position was not laid out.
     */
    private static String rowText(MyRecyclerView<?> list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvLoadingMsg)).getText().toString();
    }
}
