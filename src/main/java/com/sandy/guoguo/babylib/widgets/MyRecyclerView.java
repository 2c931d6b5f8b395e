package com.sandy.guoguo.babylib.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.List;

/**
 * An XRecyclerView over a list: index i of the list is row i + 1 (row 0 is the header).
 */
public class MyRecyclerView<T> extends XRecyclerView {
    private List<T> dataList;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The list the adapter shows; it is kept, not copied. */
    public void setDataList(List<T> list) {
        dataList = list;
    }

    public void addItem(T item) {
        dataList.add(item);
        getAdapter().notifyItemInserted(dataList.size());
    }

    /** Redraws the row of list index i. */
    public void refreshItem(int i) {
        getAdapter().notifyItemChanged(i + 1);
    }

    /** The row of list index i, already removed from the list, goes. */
    public void notifyItemRemoved(List<T> list, int i) {
        getAdapter().notifyItemRemoved(i + 1);
        getAdapter().notifyItemRangeChanged(i + 1, list.size() - i);
    }
}
