/*
 * A RecyclerView adapter that inflates one row layout for every item of a list and leaves filling
 * each row to the subclass's convert. It keeps a reference to the caller's list, not a copy, so
 * callers change that list and then notify the adapter. Row clicks are wired once for each created
 * holder and go to whichever listener is set when the click happens.
 */
package com.sandy.guoguo.babylib.adapter.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of one layout over a list; convert() fills a row. A row click reports the row's position
 * in the list view, which counts the header row of a MyRecyclerView.
 */
public abstract class MyRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final Context context;
    private final int itemLayout;
    private final List<T> data;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder holder, View view, int position);
    }

    public MyRecyclerAdapter(Context context, int itemLayout, List<T> data) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.data = data;
    }

    public abstract void convert(RecyclerViewHolder holder, T item, int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerViewHolder holder = new RecyclerViewHolder(LayoutInflater.from(context).inflate(itemLayout, parent, false));
        holder.itemView.setOnClickListener(v -> {
            // The listener field is read at click time, so a listener set after rows already exist
            // still receives clicks.
            if (listener != null) listener.onItemClick(holder, v, holder.getLayoutPosition());
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        convert(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }
}
