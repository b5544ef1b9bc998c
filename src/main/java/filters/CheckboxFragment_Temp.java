/*
 * Shows every option of a filter column as a checkbox, with no search, and keeps each row's
 * CheckBox widget so that getData can read the user's picks from them. setData must come before
 * onCreateView, because the adapter sizes its widget array from the option list. A row's first
 * checked state comes from matching its name against the checked string. After that, the stored
 * widget's own state is used. In single selection, one CheckBoxCheckListener per row and
 * prevSelectedPos keep just one box checked. getData builds rows that were never shown, through
 * getCheckbox, so every option is counted.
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

import pelrevia.ResultColumn;

public class CheckboxFragment_Temp extends Fragment {
    View Fragview;
    ListView listView;
    ResultColumn data;
    String[] list;
    /**
     * Unlike the other adapters, the checked state here comes from the raw string in checked, not
     * from a flag list.
     */
    String[] checkedList;
    String checked;
    ListAdapter listAdapter;

    boolean singleSelection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.fragment_filter_checkbox_list, container, false);
            listView = Fragview.findViewById(R.id.list);
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);
        }


        return Fragview;
    }

    public void setData(ResultColumn resultColumn, boolean singleSelection) {
        this.data = resultColumn;
        this.singleSelection = singleSelection;
        list = data.getValues().get(1).split(",");
        checkedList = data.getValues().get(0).split(",");
        checked = data.getValues().get(0);
    }


    public ResultColumn getData() {
        // If the view was never built, the column is returned with its value unchanged.
        if (listAdapter == null || listAdapter.checkBoxes == null)
            return data;
        String selected = "-1";
        for (int i = 0; i < listAdapter.checkBoxes.length; i++) {
            // getCheckbox creates the widget for any row that has not been scrolled into view, so
            // every option is read.
            if (listAdapter.getCheckbox(i).isChecked()) {
                //the first checked item replaces the "-1" placeholder
                selected = (!selected.equalsIgnoreCase("-1") ? selected + "," : "") + listAdapter.checkBoxes[i].getText();
            }
        }
        data.update(0, selected);
        return data;
    }


    public class ListAdapter extends BaseAdapter {
        /**
         * Index of the option checked in single selection, or -1 if none is checked yet.
         */
        int prevSelectedPos = -1;
        /**
         * One slot per option, filled when its row is first built. getData reads the results from
         * these slots.
         */
        public CheckBox[] checkBoxes;

        public ListAdapter() {
            // Relies on list, so setData must be called before the adapter is created.
            checkBoxes = new CheckBox[getCount()];
        }

        @Override
        public int getCount() {
            return list.length;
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
            checkBox.setText(list[position]);

            if (singleSelection) {
                // The tag keeps the position so that a listener can be rebuilt for this box later
                // from the box alone.
                checkBox.setTag(position);
                checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(position, checkBox));
            }


            boolean appen = false;
            // A row built before keeps the state of its widget. Otherwise searches the whole
            // checked string for the item between commas, or for an exact match.
            if (checkBoxes[position] != null) {
                appen = checkBoxes[position].isChecked();
            } else if (("," + checked + ",").toLowerCase().contains("," + list[position].toLowerCase() + ",")) {
                appen = true;

            } else if (checked.toLowerCase().contains("," + list[position].toLowerCase() + ",")) {
                appen = true;

            } else if (("," + checked).toLowerCase().contains("," + list[position].toLowerCase() + ",")) {
                appen = true;

            } else if (checked.toLowerCase().equalsIgnoreCase(list[position])) {
                appen = true;

            }


            if (appen) {
                // In single selection this fires the listener set above, which unchecks the
                // earlier match. getCheckbox re-checks the user's current selection afterwards.
                checkBox.setChecked(true);
                prevSelectedPos = position;
            } else {
                checkBox.setChecked(false);
            }


            // The widget is stored after its state is set, so later builds of this row copy its
            // state.
            checkBoxes[position] = (checkBox);

            return view;
        }

        /**
         * Returns the stored widget, building the row if needed. For example, with row 2 selected,
         * building row 5 if it is also in the checked string checks row 5 and unchecks row 2, and
         * then row 2 is checked again.
         */
        public CheckBox getCheckbox(int position) {
            if (checkBoxes[position] == null) {
                // Kept before getView because building the row can change prevSelectedPos.
                int selectedPos = prevSelectedPos;
                getView(position, null, null);
                if (singleSelection && selectedPos != -1 && selectedPos != position) {
                    // keeps the current selection; its listener unchecks the row just built
                    checkBoxes[selectedPos].setChecked(true);
                }
            }
            return checkBoxes[position];
        }

        /**
         * Used only in single selection. It stops the current pick from being unchecked and
         * unchecks the previous pick when a new one is checked.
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
                    if (prevSelectedPos == position) {
                        //the selected item can't be unchecked, so check it again
                        checkBox.setOnCheckedChangeListener(null);//to prevent setChecked from triggering the listener
                        checkBox.setChecked(true);
                        checkBox.setOnCheckedChangeListener(new CheckBoxCheckListener(position, checkBox));
                    }
                }


                if (isChecked) {
                    if (prevSelectedPos != -1 && prevSelectedPos != position) {
                        // The previous box's listener is removed while it is unchecked, so its own
                        // handler does not check it again. It is then rebuilt from the box's tag.
                        checkBoxes[prevSelectedPos].setOnCheckedChangeListener(null);
                        checkBoxes[prevSelectedPos].setChecked(false);
                        checkBoxes[prevSelectedPos].setOnCheckedChangeListener(new CheckBoxCheckListener((Integer) checkBoxes[prevSelectedPos].getTag(), checkBoxes[prevSelectedPos]));
                    }
                    prevSelectedPos = position;
                }

            }

        }

    }
}
