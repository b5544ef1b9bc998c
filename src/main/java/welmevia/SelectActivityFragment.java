/*
 * Shows groups of checkable items in an expandable list and returns the checked subset. Data
 * arrives as a map of result sets: the "Config" set holds one row per group, and each row's
 * GroupID value is the key of another set holding that group's items. showData builds the shared
 * adapter, which builds a fresh GroupView header and ActivityView rows on every bind. Checkbox
 * changes write "1" or "0" into the "Checked" column, then call notifyDataSetChanged so rows
 * rebind and headers recount. validateData later copies out only the checked rows and the groups
 * that have at least one.
 */
package welmevia;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

/**
 * Hosts the list, the empty-state views and the search box, and owns the map that every adapter
 * and tile reads and writes.
 */
public class SelectActivityFragment extends Fragment {
    View Fragview;
    SearchView search;
    ExpandableListView listView;
    LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets;
    TextView nodata, title;
    Button addActivityShortcut;
    /**
     * Static so the listeners inside the inner tile classes can reach it; showData replaces it, so
     * it always refers to the adapter built last.
     */
    public static ExpandableGroupListAdapter activityListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener setup run only on the first call; later calls return the cached
        // view with its existing listeners.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.shift_cloasing_select_activities_fragment_v2, container, false);
            listView = Fragview.findViewById(R.id.list);
            nodata = Fragview.findViewById(R.id.nodata);
            addActivityShortcut = Fragview.findViewById(R.id.addActivityShortcut);
            nodata.setVisibility(View.GONE);
            addActivityShortcut.setVisibility(View.GONE);
            addActivityShortcut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Restarts MainActivity on the screen given by the "DefaultScreen" extra,
                    // clearing the task, then finishes the hosting activity so it is not left
                    // behind.
                    Intent intent = new Intent(SelectActivityFragment.this.getActivity(), MainActivity.class);
                    intent.putExtra("DefaultScreen", R.id.activities);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SelectActivityFragment.this.startActivity(intent);
                    SelectActivityFragment.this.getActivity().finish();
                }
            });
            // Each change to the query rebinds all visible rows, and ActivityView.setValues then
            // hides the rows that do not match; returning false leaves the default SearchView
            // handling in place.
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    activityListAdapter.notifyDataSetChanged();
                    return false;
                }
            });
        }
        return Fragview;
    }

    /**
     * A null map shows the empty-state text and shortcut, but it keeps the previous adapter and
     * stored map; a non-null map hides them and replaces the adapter.
     */
    public void showData(LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets) {
        if (allResultSets != null) {
            nodata.setVisibility(View.GONE);
            addActivityShortcut.setVisibility(View.GONE);
            this.allResultSets = allResultSets;
            activityListAdapter = new ExpandableGroupListAdapter(allResultSets);
            listView.setAdapter(activityListAdapter);
        } else {
            nodata.setVisibility(View.VISIBLE);
            addActivityShortcut.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a reduced copy of the data holding only checked items, or returns null when there is
     * no data or nothing is checked. Example: Config rows A and B, where A's items have Checked
     * 1,0,1 and B's have 0,0; the result maps A to its rows 0 and 2, maps Config to A's row only,
     * and has no entry for B.
     */
    public LinkedHashMap<String, ColumnWiseResultHashMap> validateData() {
        boolean anyChecked = false;
        if (allResultSets == null) return null;
        ColumnWiseResultHashMap config = allResultSets.get("Config");
        ColumnWiseResultHashMap selectedActivityConfig = config.getBlankCopy();
        if (config == null) return null;
        LinkedHashMap<String, ColumnWiseResultHashMap> selectableActivity = new LinkedHashMap<>();
        /**===Loop all groups==**/
        for (int g = 0; g < config.getRowCount(); g++) {
            // Counts the checked items in group g so the group's Config row is copied only when
            // the count is above zero.
            int selected = 0;
            ColumnWiseResultHashMap activityItems = allResultSets.get(config.getColumnValue("GroupID", g));
            ColumnWiseResultHashMap selectdActivityItems = activityItems.getBlankCopy();
            /**===Loop all child of current group==**/
            for (int r = 0; r < activityItems.getRowCount(); r++) {
                /**===If selected or not==**/
                if (activityItems.getColumnValue("Checked", r).equalsIgnoreCase("1")) {
                    selected++;
                    anyChecked = true;
                    /**===Loop through all child columns==**/
                    for (ResultColumn resultColumn : activityItems.getValues()) {
                        // Copies row r of every column into the same column of the blank copy, so
                        // the copied rows keep their column alignment.
                        selectdActivityItems.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(r));
                    }
                }
            }
            /**===If selected AtLeastOne==**/
            if (selected > 0) {
                // Copies the whole Config row g, so the reduced Config lists exactly the groups
                // kept in the map, in their original order.
                for (ResultColumn resultColumn : config.getValues()) {
                    selectedActivityConfig.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(g));
                }
                selectableActivity.put(config.getColumnValue("GroupID", g), selectdActivityItems);
            }
        }
        // Added after the groups, so the LinkedHashMap iterates group entries first and Config
        // last.
        selectableActivity.put("Config", selectedActivityConfig);
        // Even when groups were scanned, a selection with no checked item at all is reported as
        // null.
        if (anyChecked == false) return null;
        return selectableActivity;
    }

    /**
     * Header tile for one group. A new instance is built on every bind, possibly reusing a
     * recycled view, and the view's tag records the group position so late count updates can tell
     * whether the view now shows another group.
     */
    public class GroupView {
        boolean updatingCount = false;
        int position;
        LinkedHashMap<String, ColumnWiseResultHashMap> resultSets;
        View view;
        ConstraintLayout collapseView;
        LinearLayout activityll;
        CheckBox selectAll;
        TextView name, description, selecteCount;
        ImageView activityIcon;
        ColumnWiseResultHashMap activityList;
        CompoundButton.OnCheckedChangeListener checkBoxCheckListener;
        ActivityView[] activityViews;

        public GroupView(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets, int pos, View view, ViewGroup parent) {
            position = pos;
            this.resultSets = resultSets;
            if (view == null) {
                view = LayoutInflater.from(SelectActivityFragment.this.getActivity()).inflate(R.layout.shift_closing_select_activity_group_tile, parent, false);
            }
            this.view = view;
            view.setTag(position);
            collapseView = view.findViewById(R.id.collapseView);
            activityll = view.findViewById(R.id.activityll);
            selectAll = view.findViewById(R.id.selectAll);
            name = view.findViewById(R.id.name);
            description = view.findViewById(R.id.description);
            selecteCount = view.findViewById(R.id.selectedCount);
            activityIcon = view.findViewById(R.id.activityIcon);
            // The item set for this group; activityViews is sized to its row count so setChildView
            // can store each child tile at its child position.
            activityList = resultSets.get(getGroupData("GroupID"));
            activityViews = new ActivityView[activityList.getRowCount()];
            setValues();
        }

        /**
         * Reads a column of this group's row in the Config result set.
         */
        public String getGroupData(String colID) {
            return resultSets.get("Config").getColumnValue(colID, position);
        }

        public void setValues() {
            name.setText(getGroupData("Name"));
            description.setText(getGroupData("Description"));
            // ActivityType "2" gets the meeting icon and colour, "1" the ticket ones, and any
            // other value the generic activity ones.
            if (getGroupData("ActivityType").equalsIgnoreCase("2")) {
                Glide.with(SelectActivityFragment.this.getContext()).load(R.drawable.meeting_icon).into(activityIcon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(SelectActivityFragment.this.getResources().getColor(R.color.MeetingColor)));
            } else if (getGroupData("ActivityType").equalsIgnoreCase("1")) {
                Glide.with(SelectActivityFragment.this.getContext()).load(R.drawable.ticket_icon).into(activityIcon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(SelectActivityFragment.this.getResources().getColor(R.color.TicketColor)));
            } else {
                Glide.with(SelectActivityFragment.this.getContext()).load(R.drawable.activity_icon).into(activityIcon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(SelectActivityFragment.this.getResources().getColor(R.color.ActivityColor)));
            }
            // Select-all sets Checked to match the box on every row whose Enabled is "1". On each
            // row that is not enabled, it unchecks the box with the listener detached, so that
            // reset does not call this listener again. An exception on one row is printed and the
            // loop goes on; the final notify rebinds the child checkboxes from the new values.
            checkBoxCheckListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    for (int i = 0; i < activityList.getRowCount(); i++) {
                        try {
                            if (activityList.getColumnValue("Enabled", i).equalsIgnoreCase("1")) {
                                if (b) {
                                    activityList.getColumn("Checked").update(i, "1");
                                } else {
                                    activityList.getColumn("Checked").update(i, "0");
                                }
                            } else {
                                selectAll.setOnCheckedChangeListener(null);
                                selectAll.setChecked(false);
                                selectAll.setOnCheckedChangeListener(this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activityListAdapter.notifyDataSetChanged();
                    HexLog.e("SelectActivityFrag", "Here 1");
                }
            };
            selectAll.setOnCheckedChangeListener(checkBoxCheckListener);
            // Expands the group on the first bind whose DefaultCollapse is not "1", then writes
            // "1" back into Config; e.g. "0" expands once, and later rebinds leave the user's
            // collapse state alone.
            if (!getGroupData("DefaultCollapse").equalsIgnoreCase("1")) {
                listView.expandGroup(position);
                resultSets.get("Config").getColumn("DefaultCollapse").update(position, "1");
            }
            setSelectAllVisibility();
            // Toggles this group, then shows select-all only while the group is expanded.
            collapseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!listView.isGroupExpanded(position)) {
                        listView.expandGroup(position);
                        setSelectAllVisibility();
                    } else {
                        listView.collapseGroup(position);
                        setSelectAllVisibility();
                    }
                }
            });
            // Cleared before the call so each fresh bind schedules a recount of its own.
            updatingCount = false;
            HexLog.e("SelectActivityFrag", "Here 2");
            updateCount();
        }

        public void setSelectAllVisibility() {
            if (listView.isGroupExpanded(position)) {
                selectAll.setVisibility(View.VISIBLE);
            } else {
                selectAll.setVisibility(View.GONE);
            }
        }

        /**
         * Called from the ActivityView constructor to register a child tile under its child
         * position.
         */
        public void setChildView(ActivityView activityView, int childPosition) {
            activityViews[childPosition] = activityView;
        }

        /**
         * A background thread posts the count and any view change to the UI thread. While
         * updatingCount is true, further calls return at once.
         */
        public void updateCount() {
            if (updatingCount) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updatingCount = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the item set again by GroupID, then counts rows whose Checked
                            // is "1"; e.g. Checked values 1,1,0 give "2 / 3 Selected" and an
                            // unchecked select-all, and 1,1,1 give a checked one.
                            activityList = resultSets.get(getGroupData("GroupID"));
                            int selectedCount = 0;
                            for (int i = 0; i < activityList.getRowCount(); i++) {
                                if (activityList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                                    selectedCount++;
                                }
                            }
                            updatingCount = false;
                            // The result is applied only if the header view is still bound to this group.
                            if (Integer.valueOf(position).equals(view.getTag())) {
                                // Views are touched only when the text or the select-all state
                                // differs. The listener is detached while setting the box, so the
                                // change does not rewrite every item through the select-all
                                // listener, and jumpDrawablesToCurrentState skips the check
                                // animation.
                                if (!(selecteCount.getText().equals(selectedCount + " / " + activityList.getRowCount() + " Selected") && (selectAll.isChecked() == (selectedCount == activityList.getRowCount() ? true : false)))) {
                                    int finalSelectedCount = selectedCount;
                                    HexLog.e("SelectActivityFrag", "onUpdateCountCalled");
                                    selecteCount.setText(finalSelectedCount + " / " + activityList.getRowCount() + " Selected");
                                    selectAll.setOnCheckedChangeListener(null);
                                    selectAll.setChecked(finalSelectedCount == activityList.getRowCount() ? true : false);
                                    selectAll.jumpDrawablesToCurrentState();
                                    selectAll.setOnCheckedChangeListener(checkBoxCheckListener);
                                }
                            }
                        }
                    });
                }
            }).start();

        }

        /**
         * Ignores itemPos and recounts the whole group.
         */
        public void onItemChecked(int itemPos) {
            HexLog.e("SelectActivityFrag", "Here 3");
            updateCount();
        }

        /**
         * Like onItemChecked, it ignores itemPos and recounts the whole group.
         */
        public void onItemUnchecked(int itemPos) {
            HexLog.e("SelectActivityFrag", "Here 4");
            updateCount();
        }

        public View getView() {
            return view;
        }
    }

    /**
     * Row tile for one item of a group. Like GroupView it is rebuilt on each bind, and its
     * constructor registers it with the group's header.
     */
    public class ActivityView {
        View view;
        GroupView groupView;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        int position;
        CheckBox checkBox;
        TextView description;
        CompoundButton.OnCheckedChangeListener checkedChangeListener;
        boolean inflating = true;

        public ActivityView(View view, ColumnWiseResultHashMap columnWiseResultHashMap, int pos, ViewGroup parent, GroupView groupView) {
            position = pos;
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.groupView = groupView;
            if (view == null) {
                // A recycled convertView is reused as it is; only a null one is inflated.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.shift_closing_select_activity_tile, parent, false);
            }
            this.view = view;
            checkBox = view.findViewById(R.id.checkbox);
            description = view.findViewById(R.id.description);
            groupView.setChildView(this, pos);
            setValues();
        }

        public void setValues() {
            inflating = true;
            // Description is parsed as HTML, so any markup in it is shown formatted in the
            // checkbox label.
            checkBox.setText(Html.fromHtml(getData("Description")));
            // Detached so that restoring the box from Checked does not write back to the data and
            // start another notify and rebind.
            checkBox.setOnCheckedChangeListener(null);
            if (getData("Checked").equalsIgnoreCase("1")) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
            if (getData("Enabled").equalsIgnoreCase("1")) {
                checkBox.setEnabled(true);
            } else {
                checkBox.setEnabled(false);
            }
            // Skips the state animation, so a recycled row does not visibly flip between another
            // item's state and this one's.
            checkBox.jumpDrawablesToCurrentState();
            //Hide if not matching the search query
            if (search.getQuery().toString().trim().length() == 0 || (search.getQuery().toString().toLowerCase().contains(getData("Description").toLowerCase())
                    || getData("Description").toLowerCase().contains(search.getQuery().toString().toLowerCase()))) {
                // Reached when the query is blank or when either text contains the other, ignoring
                // case; e.g. query "rep" matches Description "Daily Report".
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            // Writes the box state into Checked at this row, then rebinds the list so the group
            // header rebuilds and recounts through updateCount.
            checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    String value = "0";
                    if (b) value = "1";
                    columnWiseResultHashMap.getColumn("Checked").update(position, value);
                    if (b) {
                        activityListAdapter.notifyDataSetChanged();
                    } else {
                        activityListAdapter.notifyDataSetChanged();
                    }
                }
            };
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
            inflating = false;
        }

        /**
         * Changes only the checkbox, with the listener detached, so the Checked column and the
         * list stay untouched.
         */
        public void setCheckValue(boolean b) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(b);
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        public View getView() {
            return view;
        }

        /**
         * Reads one column of this tile's row from the group's item set.
         */
        public String getData(String colID) {
            return columnWiseResultHashMap.getColumnValue(colID, position);
        }
    }

    /**
     * Groups are the rows of Config; the children of group g are the rows of the result set keyed
     * by row g's GroupID.
     */
    public class ExpandableGroupListAdapter extends BaseExpandableListAdapter {
        LinkedHashMap<String, ColumnWiseResultHashMap> resultSets;
        GroupView[] groupViews;

        public ExpandableGroupListAdapter(LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets) {
            resultSets = allResultSets;
            // Sized once from the Config row count given at construction; getGroupView fills it by
            // position.
            groupViews = new GroupView[getGroupCount()];
        }

        @Override
        public int getGroupCount() {
            return resultSets.get("Config").getRowCount();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return resultSets.get(resultSets.get("Config").getColumnValue("GroupID", groupPosition)).getRowCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return resultSets.get("Config").getColumnValue("GroupID", groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the group's whole item set, not a single row.
            return resultSets.get(resultSets.get("Config").getColumnValue("GroupID", groupPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Joins the child and group positions as decimal text and parses the result; e.g.
            // child 4 in group 12 gives "412", so the id is 412.
            return Long.parseLong(childPosition + "" + groupPosition);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new header is built on each bind and stored by position, so getChildView can give
            // each child tile the current header of its group.
            GroupView groupView = new GroupView(resultSets, groupPosition, convertView, parent);
            groupViews[groupPosition] = groupView;
            return groupView.getView();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Builds a child tile from the group's item set and the stored header; the constructor
            // binds the data and registers the tile with that header.
            return new ActivityView(convertView, resultSets.get(resultSets.get("Config").getColumnValue("GroupID", groupPosition)), childPosition, parent, groupViews[groupPosition]).getView();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
