/*
 * Shows a searchable list of checkbox options for one filter column and writes the user's picks
 * back into that column. setData must run before the view is built. It splits value 1 into the
 * options and value 0 into the checked names, and keeps one 0/1 flag per option in status.
 * onCreateView and every change of the search text rebuild searchedIndex, the options that match
 * the query. The adapter draws only those rows but reads and writes status by each option's real
 * index. getData joins the flagged options back into value 0.
 */
package filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;

import custom_widgets.HrSearchView;

import java.util.ArrayList;

import pelrevia.ResultColumn;

public class CheckboxFragment extends Fragment {
    View Fragview;

    HrSearchView searchView;
    ListView listView;

    ResultColumn data;
    String[] list;
    /**
     * Holds one flag per entry of list, at the same index: 1 means checked and 0 means unchecked.
     */
    ArrayList<Integer> status;


    ListAdapter listAdapter;

    boolean singleSelection;

    /**
     * Maps each visible row position to an index in list and status, in list order, for the
     * current query.
     */
    ArrayList<Integer> searchedIndex;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so a later call to onCreateView returns the same view and
        // keeps the adapter and listener.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_checkbox_list, container, false);
            listView = Fragview.findViewById(R.id.list);
            searchView = Fragview.findViewById(R.id.search);
            // Without setData no adapter is attached, so the list stays empty.
            if (data == null) {
                return Fragview;
            }
            searchFromData();
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);

            searchView.setListener(new HrSearchView.Listener() {
                @Override
                public void onTextChanged(String search) {
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
            });
        }


        return Fragview;
    }

    public void searchFromData() {
        searchedIndex = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            // An option matches when the query contains it or it contains the query, ignoring
            // case. With an empty query every option matches, because any string contains "". With
            // query "eng", both "Engineering" and "e" are kept.
            if (searchView.query.toLowerCase().contains(list[i].toLowerCase()) || list[i].toLowerCase().contains(searchView.query.toLowerCase()))
                searchedIndex.add(i);
        }
    }

    public void setData(ResultColumn resultColumn, boolean singleSelection) {
        this.data = resultColumn;
        this.singleSelection = singleSelection;
        // Value 1 holds every option as a comma-separated string, and value 0 holds the checked
        // ones. For example, "A,B,C" and "b" give the flags [0,1,0].
        list = data.getValues().get(1).split(",");
        String[] checked = data.getValues().get(0).split(",");
        status = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            //finding is checked
            boolean isChecked = false;
            // Compares names ignoring case, so "b" checks option "B". An option is flagged 1 on
            // its first match.
            for (int j = 0; j < checked.length; j++) {
                if (checked[j].equalsIgnoreCase(list[i])) {
                    isChecked = true;
                    status.add(1);
                    break;
                }
            }
            if (!isChecked) {
                status.add(0);
            }
        }
    }


    /**
     * Builds the result from the option names in list order, so the casing stored is the option's
     * own and not that of the original checked string.
     */
    public ResultColumn getData() {
        String selected = "";


        for (int i = 0; i < status.size(); i++) {
            if (status.get(i) == 1) {
                // Adds a comma only between names. Flags [1,0,1] over "A,B,C" give "A,C".
                if (selected.length() != 0) selected += ",";
                selected += list[i];
            }
        }
        // With nothing checked, value 0 is set to "-1" instead of an empty string.
        if (selected.equalsIgnoreCase(""))
            selected = "-1";

        data.update(0, selected);
        return data;
    }


    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the rows that match the search, not the whole option list.
            return searchedIndex.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without using convertView, so each row gets its own
            // checkbox and listener.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_checkbox_tile, parent, false);
            CheckBox checkBox = view.findViewById(R.id.checkbox);

            // Turns the visible row position into the option's index, which is used for both its
            // text and its flag.
            final int positionInActualList = searchedIndex.get(position);

            // Makes the row visible with list-row layout params if the tile layout inflated it
            // hidden.
            if (view.getVisibility() == View.GONE) {
                view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setVisibility(View.VISIBLE);
            }

            checkBox.setText(list[positionInActualList]);

            checkBox.setOnCheckedChangeListener(null);//to prevent setChecked from triggering the listener
            if (status.get(positionInActualList) == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // The listener is attached only after the state is set, and it holds the real index
            // and not the row position.
            checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(positionInActualList, checkBox));

            return view;
        }


        /**
         * Writes checkbox changes into status by real option index and then redraws the list, so
         * the other rows show the new flags.
         */
        public class CheckBoxCheckListener implements CompoundButton.OnCheckedChangeListener {

            public int position;
            CheckBox checkBox;

            public CheckBoxCheckListener(int position, CheckBox checkbox) {
                this.position = position;
                this.checkBox = checkbox;

            }


            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    if (singleSelection && status.get(position) == 1) {
                        //in single selection the selected item can't be unchecked, so check it again
                        checkBox.setOnCheckedChangeListener(null);//to prevent setChecked from triggering the listener
                        checkBox.setChecked(true);
                        checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(position, checkBox));
                    } else {
                        // Stores 0 for this option, whether the list allows one selection or many.
                        status.set(position, false ? 1 : 0);

                    }
                }


                if (isChecked) {
                    // Single selection: sets every flag to 0 except this option's, so the redraw
                    // unchecks the earlier pick.
                    if (singleSelection) {
                        for (int i = 0; i < status.size(); i++) {
                            if (i == position) {
                                status.set(i, 1);
                            } else {
                                status.set(i, 0);
                            }
                        }
                    } else {
                        status.set(position, true ? 1 : 0);
                    }

                }


                // Redraws the visible rows from status after every change, including the re-check
                // in single selection.
                listAdapter.notifyDataSetChanged();
            }

        }


    }
}
