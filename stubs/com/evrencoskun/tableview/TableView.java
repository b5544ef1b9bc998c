// Stand-in for evrencoskun's TableView (not served by the registry): a scrollable table with a
// corner view, a row of column headers, a column of row headers and the cells, all made by the
// adapter's view holders. Headers stay in place while the cells scroll; column widths and row
// heights are made to fit the widest / tallest view of each column / row.
package com.evrencoskun.tableview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;

public class TableView extends FrameLayout {

    private AbstractTableAdapter<?, ?, ?> adapter;

    private final FrameLayout cornerContainer;
    private final HorizontalScrollView headerScroll;
    private final LinearLayout columnHeaderRow;
    private final LinearLayout rowHeaderColumn;
    private final HorizontalScrollView cellScroll;
    private final LinearLayout cellRows;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Top: corner + column headers (scrolled horizontally together with the cells).
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(top, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        cornerContainer = new FrameLayout(context);
        top.addView(cornerContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        headerScroll = new SyncedScrollView(context);
        headerScroll.setHorizontalScrollBarEnabled(false);
        top.addView(headerScroll, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        columnHeaderRow = new LinearLayout(context);
        columnHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        headerScroll.addView(columnHeaderRow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Body: row headers + cells, scrolled vertically together.
        ScrollView bodyScroll = new ScrollView(context);
        bodyScroll.setFillViewport(true);
        root.addView(bodyScroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.HORIZONTAL);
        bodyScroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        rowHeaderColumn = new LinearLayout(context);
        rowHeaderColumn.setOrientation(LinearLayout.VERTICAL);
        body.addView(rowHeaderColumn, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        cellScroll = new SyncedScrollView(context);
        body.addView(cellScroll, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        cellRows = new LinearLayout(context);
        cellRows.setOrientation(LinearLayout.VERTICAL);
        cellScroll.addView(cellRows, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Keep the column headers over their cells.
        ((SyncedScrollView) cellScroll).partner = headerScroll;
        ((SyncedScrollView) headerScroll).partner = cellScroll;

        // The gaps between the views show as grid lines.
        int line = Color.rgb(0xDD, 0xDD, 0xDD);
        top.setBackgroundColor(line);
        rowHeaderColumn.setBackgroundColor(line);
        cellRows.setBackgroundColor(line);
    }

    public void setAdapter(AbstractTableAdapter<?, ?, ?> adapter) {
        if (this.adapter != null) {
            this.adapter.setTableView(null);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.setTableView(this);
        }
        rebuild();
    }

    public AbstractTableAdapter<?, ?, ?> getAdapter() {
        return adapter;
    }

    /** Makes all views again from the adapter's data. */
    public void rebuild() {
        cornerContainer.removeAllViews();
        columnHeaderRow.removeAllViews();
        rowHeaderColumn.removeAllViews();
        cellRows.removeAllViews();
        if (adapter != null) {
            build(adapter);
        }
        requestLayout();
        invalidate();
    }

    private <CH, RH, C> void build(AbstractTableAdapter<CH, RH, C> a) {
        int columns = a.getColumnCount();
        int rows = a.getRowCount();

        View[] headers = new View[columns];
        View[] rowHeaders = new View[rows];
        View[][] cells = new View[rows][columns];

        for (int c = 0; c < columns; c++) {
            AbstractViewHolder holder = a.onCreateColumnHeaderViewHolder(columnHeaderRow, a.getColumnHeaderItemViewType(c));
            CH item = a.getColumnHeaderItem(c);
            if (item != null) {
                a.onBindColumnHeaderViewHolder(holder, item, c);
            }
            headers[c] = holder.itemView;
            columnHeaderRow.addView(holder.itemView, freshParams(holder.itemView));
        }

        for (int r = 0; r < rows; r++) {
            AbstractViewHolder holder = a.onCreateRowHeaderViewHolder(rowHeaderColumn, a.getRowHeaderItemViewType(r));
            RH item = a.getRowHeaderItem(r);
            if (item != null) {
                a.onBindRowHeaderViewHolder(holder, item, r);
            }
            rowHeaders[r] = holder.itemView;
            rowHeaderColumn.addView(holder.itemView, freshParams(holder.itemView));

            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            cellRows.addView(row, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            for (int c = 0; c < columns; c++) {
                AbstractViewHolder cellHolder = a.onCreateCellViewHolder(row, a.getCellItemViewType(c));
                C cell = a.getCellItem(c, r);
                if (cell != null) {
                    a.onBindCellViewHolder(cellHolder, cell, c, r);
                }
                cells[r][c] = cellHolder.itemView;
                row.addView(cellHolder.itemView, freshParams(cellHolder.itemView));
            }
        }

        View corner = a.onCreateCornerView(cornerContainer);
        if (corner != null) {
            cornerContainer.addView(corner, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Size every column to its widest view and every row to its tallest view.
        int rowHeaderWidth = 0;
        for (View v : rowHeaders) rowHeaderWidth = Math.max(rowHeaderWidth, measuredWidth(v));
        if (corner != null) rowHeaderWidth = Math.max(rowHeaderWidth, measuredWidth(corner));

        int headerHeight = 0;
        for (int c = 0; c < columns; c++) {
            int width = measuredWidth(headers[c]);
            for (int r = 0; r < rows; r++) width = Math.max(width, measuredWidth(cells[r][c]));
            setWidth(headers[c], width);
            for (int r = 0; r < rows; r++) setWidth(cells[r][c], width);
            headerHeight = Math.max(headerHeight, measuredHeight(headers[c]));
        }
        if (corner != null) headerHeight = Math.max(headerHeight, measuredHeight(corner));
        for (View h : headers) setHeight(h, headerHeight);

        for (int r = 0; r < rows; r++) {
            int height = measuredHeight(rowHeaders[r]);
            for (int c = 0; c < columns; c++) height = Math.max(height, measuredHeight(cells[r][c]));
            setHeight(rowHeaders[r], height);
            setWidth(rowHeaders[r], rowHeaderWidth);
            for (int c = 0; c < columns; c++) setHeight(cells[r][c], height);
        }
        ViewGroup.MarginLayoutParams cornerParams = (ViewGroup.MarginLayoutParams) cornerContainer.getLayoutParams();
        cornerParams.rightMargin = 1;
        cornerParams.bottomMargin = 1;
        cornerContainer.getLayoutParams().width = rowHeaderWidth;
        cornerContainer.getLayoutParams().height = headerHeight;
    }

    private static LinearLayout.LayoutParams freshParams(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 1;
        lp.bottomMargin = 1;
        return lp;
    }

    /** A horizontal scroller that makes its partner follow its horizontal scroll. */
    private static class SyncedScrollView extends HorizontalScrollView {
        HorizontalScrollView partner;

        SyncedScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);
            if (partner != null && partner.getScrollX() != x) {
                partner.scrollTo(x, 0);
            }
        }
    }

    private static int measuredWidth(View v) {
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return v.getMeasuredWidth();
    }

    private static int measuredHeight(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int widthSpec = lp != null && lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return v.getMeasuredHeight();
    }

    private static void setWidth(View v, int width) {
        v.getLayoutParams().width = width;
    }

    private static void setHeight(View v, int height) {
        v.getLayoutParams().height = height;
    }
}
