// Stand-in for TableView's AbstractViewHolder (not served by the registry): holds the view of one
// cell, row header or column header, as made by the table adapter.
package com.evrencoskun.tableview.adapter.recyclerview.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractViewHolder extends RecyclerView.ViewHolder {

    public AbstractViewHolder(View itemView) {
        super(itemView);
    }
}
