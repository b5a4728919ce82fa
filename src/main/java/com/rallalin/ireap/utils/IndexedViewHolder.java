/*
 * RecyclerView view holder base in which setPosition stores the adapter position and then calls
 * the subclass's bindItem, so every call rebinds the row.
 */
package com.rallalin.ireap.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class IndexedViewHolder extends RecyclerView.ViewHolder {
    private int position;

    public IndexedViewHolder(View itemView) {
        super(itemView);
    }

    public void setPosition(int position) {
        this.position = position;
        bindItem();
    }

    protected abstract void bindItem();
}
