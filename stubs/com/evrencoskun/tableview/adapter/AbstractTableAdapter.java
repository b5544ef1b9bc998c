// Stand-in for TableView's AbstractTableAdapter (not served by the registry): keeps the column
// headers, row headers and cells, and asks the subclass for view holders; the TableView it is
// set on lays them out.
package com.evrencoskun.tableview.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.evrencoskun.tableview.TableView;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTableAdapter<CH, RH, C> {

    private List<CH> columnHeaders = new ArrayList<>();
    private List<RH> rowHeaders = new ArrayList<>();
    private List<List<C>> cells = new ArrayList<>();
    private TableView tableView;

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItemModel,
                                              int columnPosition, int rowPosition);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItemModel,
                                                      int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItemModel,
                                                   int rowPosition);

    public abstract View onCreateCornerView(ViewGroup cornerView);

    public abstract int getColumnHeaderItemViewType(int position);

    public abstract int getRowHeaderItemViewType(int position);

    public abstract int getCellItemViewType(int position);

    /** Replaces all the table's data and redraws the table it is set on. */
    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        columnHeaders = columnHeaderItems != null ? new ArrayList<>(columnHeaderItems) : new ArrayList<>();
        rowHeaders = rowHeaderItems != null ? new ArrayList<>(rowHeaderItems) : new ArrayList<>();
        cells = new ArrayList<>();
        if (cellItems != null) {
            for (List<C> row : cellItems) {
                cells.add(row != null ? new ArrayList<>(row) : new ArrayList<>());
            }
        }
        if (tableView != null) {
            tableView.rebuild();
        }
    }

    // Used by TableView.
    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    public int getColumnCount() {
        int count = columnHeaders.size();
        for (List<C> row : cells) {
            count = Math.max(count, row.size());
        }
        return count;
    }

    public int getRowCount() {
        return Math.max(rowHeaders.size(), cells.size());
    }

    public CH getColumnHeaderItem(int column) {
        return column < columnHeaders.size() ? columnHeaders.get(column) : null;
    }

    public RH getRowHeaderItem(int row) {
        return row < rowHeaders.size() ? rowHeaders.get(row) : null;
    }

    public C getCellItem(int column, int row) {
        if (row >= cells.size()) {
            return null;
        }
        List<C> r = cells.get(row);
        return column < r.size() ? r.get(column) : null;
    }
}
