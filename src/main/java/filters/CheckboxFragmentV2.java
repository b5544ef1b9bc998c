/*
 * Gives a second version of the searchable checkbox filter that adds a "select all" box when
 * several options may be checked. setData, searchFromData, getData and the adapter work as in the
 * list above: status holds the 0/1 flags, searchedIndex maps rows to options, and value 0 gets the
 * comma-joined picks or "-1". count tracks how many options are checked. The row listeners and the
 * select-all listener both change count, and each uses it to tell a user's action from an update
 * caused by the other. onCreateView sets up select-all on every call, and unlike the view itself,
 * this setup is not cached.
 */
package filters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;

import custom_widgets.HrSearchView;

import java.util.ArrayList;

import pelrevia.ResultColumn;

public class CheckboxFragmentV2 extends Fragment {
    View Fragview;

    HrSearchView searchView;
    ListView listView;
    /**
     * A "select all" box that is shown only in multi-selection mode.
     */
    CheckBox selectionAll;
    ResultColumn data;
    String[] list;
    ArrayList<Integer> status;

    ListAdapter listAdapter;

    boolean singleSelection;

    ArrayList<Integer> searchedIndex;
    /**
     * Number of options flagged 1. When it equals status.size(), the select-all box is checked.
     */
    int count = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the view and attaches the adapter. The select-all setup
        // below runs on every call.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_checkbox_v2, container, false);
            listView = Fragview.findViewById(R.id.list);
            searchView = Fragview.findViewById(R.id.search);
            selectionAll = Fragview.findViewById(R.id.selectAll);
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

        // Checking the box flags every option. Unchecking clears all flags only when count shows
        // all options were checked. When a row listener unchecks this box, it lowers count first,
        // so the other flags are left alone.
        selectionAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Sets count to the full size because every flag is about to become 1.
                    count = status.size();
                    for (int i = 0; i < status.size(); i++) {
                        status.set(i, 1);
                    }

                    listAdapter.notifyDataSetChanged();
                } else {
                    // If count is one short here because a single row was unchecked, the list just
                    // redraws and the other rows stay checked.
                    if (count == status.size()) {
                        for (int i = 0; i < status.size(); i++) {
                            status.set(i, 0);
                        }
                        count = 0;
                    }
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        // Counts the checked flags again so that count matches status after setData or after a
        // rebuild.
        if (!singleSelection) {
            count = 0;
            for (int i = 0; i < status.size(); i++) {
                if (status.get(i) == 1) {
                    count++;
                }
            }
            if (count == status.size()) {
                // Checking the box here fires the listener above, which sets all flags to 1 (they
                // already are) and sets count to the full size.
                selectionAll.setChecked(true);
            }
            selectionAll.setVisibility(View.VISIBLE);
        } else {
            // In single selection the select-all box is hidden, and count is reset to 0.
            selectionAll.setVisibility(View.GONE);
            count = 0;
        }


        return Fragview;
    }

    public void searchFromData() {
        searchedIndex = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            // An option matches if the query contains it or it contains the query, ignoring case.
            // An empty query keeps every option.
            if (searchView.query.toLowerCase().contains(list[i].toLowerCase()) || list[i].toLowerCase().contains(searchView.query.toLowerCase()))
                searchedIndex.add(i);
        }
    }

    public void setData(ResultColumn resultColumn, boolean singleSelection) {
        this.data = resultColumn;
        this.singleSelection = singleSelection;
        list = data.getValues().get(1).split(",");
        // Value 0 is the checked names and value 1 the whole option list, both separated by
        // commas.
        String[] checked = data.getValues().get(0).split(",");
        status = new ArrayList<>();
        for (int i = 0; i < list.length; i++) {
            //finding is checked
            boolean isChecked = false;
            for (int j = 0; j < checked.length; j++) {
                // Compares names ignoring case, and flags an option 1 on its first match.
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
     * Joins the flagged options in list order with commas, using the option's own text.
     */
    public ResultColumn getData() {
        String selected = "";


        for (int i = 0; i < status.size(); i++) {
            if (status.get(i) == 1) {
                if (selected.length() != 0) selected += ",";
                selected += list[i];
            }
        }
        // If no option is flagged, "-1" is stored as the value.
        if (selected.equalsIgnoreCase(""))
            selected = "-1";

        data.update(0, selected);
        return data;
    }


    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only the options that match the current search.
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
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_checkbox_tile, parent, false);
            CheckBox checkBox = view.findViewById(R.id.checkbox);

            // Converts the visible position into the option's index in list and status.
            final int positionInActualList = searchedIndex.get(position);

            if (singleSelection) {
                // Single selection rows use a different checkbox drawable.
                checkBox.setButtonDrawable(R.drawable.custom_checkbox_item);
            }


            checkBox.setText(list[positionInActualList]);

            checkBox.setOnCheckedChangeListener(null);//to prevent setChecked from triggering the listener
            if (status.get(positionInActualList) == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            // The listener is attached after the state is set, so building the row does not change
            // status or count.
            checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(positionInActualList, checkBox));

            return view;
        }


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
                        status.set(position, false ? 1 : 0);
                        // Lowers count along with the flag, so the select-all listener can see
                        // that not all options are checked.
                        count--;

                        if (selectionAll.isChecked()) {
                            // Unchecking select-all fires its listener. Because count is now below
                            // size, it only redraws and does not clear the other flags.
                            selectionAll.setChecked(false);
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }


                if (isChecked) {
                    if (singleSelection) {
                        for (int i = 0; i < status.size(); i++) {
                            if (i == position) {
                                status.set(i, 1);
                            } else {
                                // Single selection: every other option is flagged 0, so the redraw
                                // unchecks the earlier pick.
                                status.set(i, 0);
                            }
                        }
                    } else {
                        status.set(position, true ? 1 : 0);
                        // If this pick makes every option checked, select-all is checked too. Its
                        // listener then sets count to the full size and flags all options 1.
                        count++;
                        if (count == status.size()) {
                            if (!selectionAll.isChecked()) {
                                selectionAll.setChecked(true);
                            }
                        }
                    }

                }


                listAdapter.notifyDataSetChanged();
            }

        }


    }
}
