/*
 * Feeds the TableView library the column headers, row headers and cells of a table, each rendered
 * from String data as HTML text. Each kind has its own layout, inflated in its onCreate method,
 * and a holder class that caches its views. The bind methods cast the model data to String, parse
 * it with Html.fromHtml, and for cells and column headers reset the container width to
 * WRAP_CONTENT and request layout so recycled views resize to the new text. Cell, ColumnHeader and
 * RowHeader just wrap an Object, and there is one view type for each kind.
 */
package reports;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrencoskun.tableview.adapter.AbstractTableAdapter;
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import com.valtavel.hr.R;

/**
 * Type parameters are the three model classes nested below; callers must fill them with String
 * data for binding to work.
 */
public class MyTableViewAdapter extends AbstractTableAdapter<MyTableViewAdapter.ColumnHeader, MyTableViewAdapter.RowHeader, MyTableViewAdapter.Cell> {
    @Override
    public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.table_view_cell_layout, parent, false);

        return new MyCellViewHolder(layout);
    }

    @Override
    public void onBindCellViewHolder(AbstractViewHolder holder, Cell cellItemModel, int columnPosition, int rowPosition) {
        // The data must be a String; any other type fails the cast at bind time.
        String text = (String) cellItemModel.getData();

        // Get the holder to update cell item text
        MyCellViewHolder viewHolder = (MyCellViewHolder) holder;
        // Cell text is parsed as HTML, so markup and links in the data are rendered rather than
        // shown literally.
        viewHolder.cell_textview.setText(Html.fromHtml(text));

        // It is necessary to remeasure itself.
        viewHolder.cell_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // Because the width was just reset, a reused holder takes the size of its new text instead
        // of keeping the width from its previous content.
        viewHolder.cell_textview.requestLayout();
    }

    @Override
    public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
        // Get Column Header xml Layout
        View layout = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.table_view_column_header_layout, parent, false);

        return new MyColumnHeaderViewHolder(layout);
    }

    @Override
    public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, ColumnHeader columnHeaderItemModel, int columnPosition) {
        String text = (String) columnHeaderItemModel.getData();

        // Get the holder to update cell item text
        MyColumnHeaderViewHolder columnHeaderViewHolder = (MyColumnHeaderViewHolder) holder;
        columnHeaderViewHolder.cell_textview.setText(Html.fromHtml(text));
        // Same width reset as for cells, so column headers also resize when reused.
        columnHeaderViewHolder.column_header_container.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

        // It is necessary to remeasure itself.
        columnHeaderViewHolder.cell_textview.requestLayout();
    }

    @Override
    public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {

        // Get Row Header xml Layout
        View layout = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.table_view_row_header_layout, parent, false);

        // Create a Row Header ViewHolder
        return new MyRowHeaderViewHolder(layout);
    }

    @Override
    public void onBindRowHeaderViewHolder(AbstractViewHolder holder, RowHeader rowHeaderItemModel, int rowPosition) {

        String text = (String) rowHeaderItemModel.getData();

        // Get the holder to update row header item text
        MyRowHeaderViewHolder rowHeaderViewHolder = (MyRowHeaderViewHolder) holder;
        // Row headers are not given a width reset or a new layout pass, unlike cells and column
        // headers.
        rowHeaderViewHolder.cell_textview.setText(Html.fromHtml(text));


    }

    /**
     * The top-left corner comes from its own layout and holds no data.
     */
    @Override
    public View onCreateCornerView(ViewGroup cornerView) {
        View layout = LayoutInflater.from(cornerView.getContext()).
                inflate(R.layout.table_view_corner_layout, cornerView, false);
        return layout;
    }

    @Override
    public int getColumnHeaderItemViewType(int position) {
        // The unique ID for this type of column header item
        return 0;
    }

    @Override
    public int getRowHeaderItemViewType(int position) {
        // The unique ID for this type of row header item
        return 0;
    }

    @Override
    public int getCellItemViewType(int position) {
        // The unique ID for this type of cell item
        return 0;
    }

    class MyCellViewHolder extends AbstractViewHolder {
        final LinearLayout cell_container;
        final TextView cell_textview;

        public MyCellViewHolder(View itemView) {
            super(itemView);
            cell_container = itemView.findViewById(R.id.cell_container);
            cell_textview = itemView.findViewById(R.id.cell_data);
            // Makes links inside the HTML cell text respond to taps.
            cell_textview.setMovementMethod(LinkMovementMethod.getInstance());
            cell_textview.setLinksClickable(true);
        }
    }

    /**
     * Holds one untyped value; the adapter expects it to be a String.
     */
    public static class Cell {
        private Object mData;

        public Cell(Object data) {
            mData = data;
        }

        public Object getData() {
            return mData;
        }
    }

    class MyColumnHeaderViewHolder extends AbstractViewHolder {
        final LinearLayout column_header_container;
        final TextView cell_textview;

        public MyColumnHeaderViewHolder(View itemView) {
            super(itemView);
            column_header_container = itemView.findViewById(R.id.column_header_container);
            cell_textview = itemView.findViewById(R.id.column_header_textView);
        }
    }

    /**
     * Exists only to give column headers their own type in the adapter's generic signature.
     */
    public static class ColumnHeader extends Cell {
        public ColumnHeader(Object data) {
            super(data);
        }
    }

    class MyRowHeaderViewHolder extends AbstractViewHolder {
        final TextView cell_textview;

        public MyRowHeaderViewHolder(View itemView) {
            super(itemView);
            cell_textview = itemView.findViewById(R.id.row_header_textView);
        }
    }

    public static class RowHeader extends Cell {
        public RowHeader(Object data) {
            super(data);
        }
    }

}
