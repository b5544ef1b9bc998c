/*
 * Lets the user pick one row from a list, or enter new text, and returns the choice to the caller.
 * onCreate reads the extras and wires the search box so that every text change calls filter().
 * filter() rebuilds shownRows, the indexes of matching rows in data, and refreshes the adapter.
 * The adapter and the click handler both go through shownRows to map list positions back to rows
 * of data.
 */
package custom_widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import java.util.ArrayList;

import pelrevia.ColumnWiseResultHashMap;

/**
 * Single-choice list dialog with a search box, started for a result.
 * Extras in: "data" the rows (ColumnWiseResultHashMap), "ColumnID" the column shown for each row,
 * "Title" the heading, "AllowInsert" true offers to add the searched text as a new entry.
 * Result (RESULT_OK): "pos" the picked row of "data" and "data" that row alone
 * (ColumnWiseResultHashMap); for a new entry "pos" is -1 and "data" is its text (String).
 */
public class ListSelector extends AppCompatActivity {
    ColumnWiseResultHashMap data;
    String columnID;
    boolean allowInsert;
    TextView title;
    EditText searchView;
    ImageButton backBtn, cancelSearchBtn;
    ListView listView;
    Button addBtn;
    ListAdapter listAdapter;
    /** Rows of data matching the search, in their order in data. */
    ArrayList<Integer> shownRows = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_selector);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // A missing extra becomes an empty map, so filter() and the adapter run over zero rows and
        // show an empty list.
        data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if (data == null) {
            data = new ColumnWiseResultHashMap();
        }
        // When ColumnID is absent every row's text is "", so an empty search shows blank rows and
        // any typed search matches nothing.
        columnID = getIntent().getStringExtra("ColumnID");
        allowInsert = getIntent().getBooleanExtra("AllowInsert", false);

        title = findViewById(R.id.title);
        searchView = findViewById(R.id.searchView);
        backBtn = findViewById(R.id.backBtn);
        cancelSearchBtn = findViewById(R.id.cancelSearchBtn);
        listView = findViewById(R.id.list);
        addBtn = findViewById(R.id.addBtn);

        if (getIntent().getStringExtra("Title") != null) {
            title.setText(getIntent().getStringExtra("Title"));
        }
        backBtn.setOnClickListener(v -> {
            onBackPressed();
        });
        cancelSearchBtn.setVisibility(View.GONE);
        cancelSearchBtn.setOnClickListener(v -> {
            // Clearing the text fires onTextChanged, which hides this button again and refilters
            // to all rows.
            searchView.setText("");
        });
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cancelSearchBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // Each keystroke rescans every row of data.
                filter();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addBtn.setOnClickListener(v -> {
            String name = searchView.getText().toString().trim();
            // filter() already hides the button for a blank search; this guard keeps a blank name
            // from being returned anyway.
            if (name.length() == 0) {
                return;
            }
            Intent returnIntent = new Intent();
            // -1 tells the caller that "data" holds typed text rather than a row.
            returnIntent.putExtra("pos", -1);
            returnIntent.putExtra("data", name);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });

        // The adapter must exist before the filter() call below, because filter() ends by
        // notifying it.
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position counts only the shown rows. For example, searching "an" over "Anna",
                // "Bob", "Dan" gives shownRows [0, 2], so tapping position 1 returns pos 2.
                int row = shownRows.get(position);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("pos", row);
                returnIntent.putExtra("data", data.copyRowToBlank(row));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        // With the search still empty, this first pass fills shownRows with every row.
        filter();
    }

    /** The shown text of a row; "" when the column is missing. */
    public String getRowText(int row) {
        String value = columnID == null ? null : data.getColumnValue(columnID, row);
        return value == null ? "" : value;
    }

    /**
     * Keeps the rows containing the search text, ignoring case; an empty search keeps all. The add
     * button shows only when inserting is allowed and no row equals the search text.
     */
    public void filter() {
        // Row text is lowercased but not trimmed for the contains test. The exact-match test trims
        // it, so a row " Bob " counts as an exact match for "bob" and the add button stays hidden.
        String search = searchView.getText().toString().trim().toLowerCase();
        // A new list is assigned rather than cleared; the adapter reads the field on every call,
        // so it sees the swap.
        shownRows = new ArrayList<>();
        boolean exactMatch = false;
        for (int i = 0; i < data.getRowCount(); i++) {
            String text = getRowText(i).toLowerCase();
            if (text.contains(search)) {
                shownRows.add(i);
            }
            if (text.trim().equals(search)) {
                exactMatch = true;
            }
        }
        // For example, a search of "bo" over the row "Bob" shows that row and also offers "Add
        // "bo"", keeping the user's own case.
        if (allowInsert && search.length() > 0 && !exactMatch) {
            addBtn.setText("Add \"" + searchView.getText().toString().trim() + "\"");
            addBtn.setVisibility(View.VISIBLE);
        } else {
            addBtn.setVisibility(View.GONE);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Every method here looks up through shownRows, so the list always reflects the latest
     * filter() pass.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownRows.size();
        }

        @Override
        public Object getItem(int position) {
            return getRowText(shownRows.get(position));
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's index in data, so it stays the same whichever filter is active.
            return shownRows.get(position);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled row view keeps its layout and only has its text replaced below.
            if (v == null) {
                v = LayoutInflater.from(ListSelector.this).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView text = v.findViewById(android.R.id.text1);
            text.setText(getRowText(shownRows.get(position)));
            return v;
        }
    }
}
