/*
 * Shows a shift-closing screen where each activity group's rows are listed with their TAT values,
 * a running total is drawn against the shift's working minutes, and rows can be edited or
 * filtered. setData or showData hand in a map keyed "Config" plus one table per GroupID, and the
 * adapter builds a GroupView and ActivityView for each group and row. Tapping an enabled row
 * launches DurationSelector, and onActivityResult writes the chosen duration back, mirrors it into
 * the host's selectActivityFragment and recomputes the bar. validateData then extracts only rows
 * whose Checked value is "1".
 */
package welmevia;

import obvero.DurationSelector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class SelectTATFragment extends Fragment{


    /**
     * Inflated once and cached, so returning to this fragment reuses the same view tree and list
     * state.
     */
    View Fragview;
    ExpandableListView listView;
    ExpandableGroupListAdapter activityListAdapter;
    CategoryStackedBar categoryStackedBar;
    TextView title;
    TextView time;
    /**
     * Holds the row index of the last tapped activity, and is also used as the request code for
     * the duration picker.
     */
    int REQUEST_TAT;
    /**
     * Sum of every row's TAT across all groups, rebuilt from zero on each setStackedData pass.
     */
    float workTimeSum=0.0f;
    /**
     * Keyed "Config" for the group table, and by each group's GroupID for that group's activity
     * rows.
     */
    LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(Fragview==null){
            Fragview=inflater.inflate(R.layout.shift_cloasing_select_tat_fragment_v2, container, false);
            listView=Fragview.findViewById(R.id.list);
            categoryStackedBar=Fragview.findViewById(R.id.categoryStackedBar);
            time=Fragview.findViewById(R.id.time);
            // Any failure here is swallowed, so if setData was not called before the view was
            // created the list stays empty until showData is called.
            try{
                showData(allResultSets);
            }catch (Exception c){}
        }
        return Fragview;
    }
    /**
     * Only stores the map; it is shown when onCreateView runs, so this must be called before the
     * fragment's view is created.
     */
    public void setData(LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets){
        this.allResultSets=allResultSets;
    }
    public void showData(LinkedHashMap<String, ColumnWiseResultHashMap> allResultSets){
        this.allResultSets=allResultSets;
        activityListAdapter=new ExpandableGroupListAdapter(allResultSets);
        listView.setAdapter(activityListAdapter);
        // Consuming every group click stops the user collapsing a group, since GroupView expands
        // each group as it binds.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        setStackedData();
    }
    /**
     * Totals TAT on a worker thread, then updates the text and bar on the UI thread because views
     * may only be touched there.
     */
    public void setStackedData(){
        try {
            Thread tempThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no data there is nothing to show, so the host activity is closed.
                    if(allResultSets==null){
                        try{
                            getActivity().finish();
                        }catch (Exception c){}
                        return;
                    }
                    ColumnWiseResultHashMap config=allResultSets.get("Config");
                    workTimeSum=0;
                    try{
                    for(int x=0;x<config.getRowCount();x++) {
                        ColumnWiseResultHashMap activityHashMap = allResultSets.get(config.getColumnValue("GroupID",x));
                        for(int y=0;y<activityHashMap.getRowCount();y++){
                            // A single TAT that is not a number ends the whole pass without
                            // touching the bar or the text.
                            workTimeSum+=Float.parseFloat(activityHashMap.getColumnValue("TAT",y));
                        }
                    }
                    }catch (NumberFormatException c){
                        return;
                    }
                    // The fragment may have been detached while the sum was computed, in which
                    // case nothing is drawn.
                    final Activity activity=getActivity();
                    if(activity==null){
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ColumnWiseResultHashMap tempCW=new ColumnWiseResultHashMap();
                            ResultColumn rc= new ResultColumn().setColumnID("IT");

                            tempCW.addResultColumn(rc);
                            // Reads the shift's WorkingMins from the host, which is assumed to be
                            // a ShiftClosingMain, as the bar's full-scale value.
                            float max=Float.parseFloat(((ShiftClosingMain)activity).shiftInfo.getColumnValue("WorkingMins",0));
                            time.setText(UserInformation.getTatString((int)workTimeSum,false)+" / "+UserInformation.getTatString((int)max,false));
                            // Percentage of the shift used; for example rows of 120 and 120
                            // against WorkingMins 480 give 240/480*100 = 50.0, stored as the
                            // chart's single value.
                            rc.addValueToArray(workTimeSum/max*100+"");
                            categoryStackedBar.setChartData(tempCW);
                        }
                    });

                }
            });
            tempThread.start();
        }catch(Exception c){}
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The request code equals the tapped row index, so this branch matches only the most
        // recent picker launch.
        if(requestCode==REQUEST_TAT){
            if(resultCode==Activity.RESULT_OK){
                ColumnWiseResultHashMap configList=allResultSets.get("Config");
                // The picker returns the group position it was given in the "position" extra,
                // which selects the GroupID from the config table.
                String groupID=configList.getColumnValue("GroupID",data.getIntExtra("position",-1));
                ColumnWiseResultHashMap activityList=allResultSets.get(groupID);
                String duration=String.valueOf(data.getIntExtra("duration",-1));
                // The request code doubles as the row index, so the chosen duration replaces that
                // row's TAT in the group table.
                activityList.getColumn("TAT").update(requestCode,duration);
                activityListAdapter.notifyDataSetChanged();
                updateTATinPrimary(groupID,activityList.getColumnValue("ActID",requestCode),duration);
                setStackedData();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Mirrors a TAT change into the matching group table held by the host's
     * selectActivityFragment, so both screens show the same value.
     */
    public void updateTATinPrimary(final String groupID,final String activityID, final String tat){
        Thread updateTATThread=new Thread(new Runnable() {
            @Override
            public void run() {
                ColumnWiseResultHashMap tempConfigList = ((ShiftClosingMain) getActivity()).selectActivityFragment.allResultSets.get(groupID);
                for (int g = 0; g < tempConfigList.getRowCount(); g++) {
                    // Rows are matched by ActID ignoring case, and only the first match is
                    // updated.
                    if (tempConfigList.getColumnValue("ActID", g).equalsIgnoreCase(activityID)) {
                        tempConfigList.getColumn("TAT").update(g, tat);
                        break;
                    }
                }
            }
        });
        updateTATThread.start();
    }
    /**
     * Groups come from the rows of the "Config" table, and each group's children are the rows of
     * the table named by its GroupID.
     */
    public class ExpandableGroupListAdapter extends BaseExpandableListAdapter{
        LinkedHashMap<String, ColumnWiseResultHashMap> resultSets;
        GroupView groupViews[];
        public ExpandableGroupListAdapter(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets) {
            super();
            this.resultSets=resultSets;
            // Sized once from the group count at construction, so it holds one GroupView slot per
            // config row.
            groupViews=new GroupView[getGroupCount()];
        }

        @Override
        public int getGroupCount() {
            try{
                return resultSets.get("Config").getRowCount();
            }catch(Exception c){
                return 0;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            return resultSets.get(resultSets.get("Config").getColumnValue("GroupID",groupPosition)).getRowCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return resultSets.get("Config").getColumnValue("GroupID",groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the whole activity table of the group rather than a single row.
            return resultSets.get(resultSets.get("Config").getColumnValue("GroupID",groupPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, @Nullable View convertView, ViewGroup parent) {

            // Remembered by position so the child views built next can register with their group.
            GroupView grV=new GroupView(resultSets, groupPosition, convertView,parent);
            groupViews[groupPosition]=grV;
            return grV.getView();
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, @Nullable View convertView, ViewGroup parent) {
            // Always builds a fresh row view, so convertView is never reused for children.
            return new ActivityView(resultSets.get(resultSets.get("Config").getColumnValue("GroupID",groupPosition)),childPosition,parent,groupViews[groupPosition]).getView();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    public class GroupView{
        ColumnWiseResultHashMap activityList;
        TextView name;
        TextView description;
        ImageView activityIcon;
        View view;
        int position;
        CompoundButton.OnCheckedChangeListener checkBoxCheckListener;
        ConstraintLayout collapseView;
        /**
         * Filled by each ActivityView as it is built, indexed by its row position.
         */
        ActivityView activityViews[];
        LinkedHashMap<String, ColumnWiseResultHashMap> resultSets;
        public GroupView(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets,int position, View conVertView, ViewGroup parent) {
            this.position=position;
            this.resultSets=resultSets;
            // A recycled view is reused only when its tag matches this position; otherwise a new
            // tile is inflated so one group's tile is not rebound to another.
            if(conVertView==null||Integer.parseInt(String.valueOf(conVertView.getTag()))!=this.position){
                conVertView=LayoutInflater.from(getActivity()).inflate(R.layout.shift_closing_select_tat_group_tile,parent,false);
            }
            view=conVertView;
            view.setTag(this.position);
            collapseView=view.findViewById(R.id.collapseView);
            name=view.findViewById(R.id.name);
            description=view.findViewById(R.id.description);
            activityIcon=view.findViewById(R.id.activityIcon);
            activityList=resultSets.get(getGroupData("GroupID"));
            activityViews=new ActivityView[activityList.getRowCount()];
           setValues();
        }
        public String getGroupData(String columnName){
            return resultSets.get("Config").getColumnValue(columnName,position);
        }
        public void setValues(){
            name.setText(getGroupData("Name"));
            // Expanding on every bind keeps all groups open, matching the click listener that
            // blocks collapsing.
            listView.expandGroup(position);
           description.setText(getGroupData("Description"));
           // ActivityType "2" shows the meeting icon and colour, "1" the ticket icon and colour,
           // and any other value the generic activity style.
           if(getGroupData("ActivityType").equalsIgnoreCase("2")){
                activityIcon.setImageResource(R.drawable.meeting_icon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.MeetingColor)));
            }else if(getGroupData("ActivityType").equalsIgnoreCase("1")){
                activityIcon.setImageResource(R.drawable.ticket_icon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.TicketColor)));
            }else{
                activityIcon.setImageResource(R.drawable.activity_icon);
                activityIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ActivityColor)));
            }
        }
        public void setChildView(ActivityView view, int position){
            activityViews[position]=view;
        }
        public View getView(){
            return view;
        }
    }
    public class ActivityView{
        ColumnWiseResultHashMap columnWiseResultHashMap;
        TextView description;
        TextView tatTxt;
        GroupView groupView;
        View view;
        int position;
        public ActivityView(ColumnWiseResultHashMap columnWiseResultHashMap, int position, ViewGroup parent, GroupView groupView) {
            this.position=position;
            this.groupView=groupView;
            this.columnWiseResultHashMap=columnWiseResultHashMap;
            view= LayoutInflater.from(getActivity()).inflate(R.layout.shift_closing_select_tat_tile_v2,parent,false);
            description=view.findViewById(R.id.description);
            tatTxt=view.findViewById(R.id.tat);
            if(groupView!=null){
                groupView.setChildView(this,position);
            }
            setValues();
        }
          public void setValues(){
              description.setText(Html.fromHtml(getData("Description")));
              // TAT is parsed as an integer, so the stored value must be a whole number.
              tatTxt.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")),true));
              view.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Only rows with TatEnabled "1" open the duration picker; any other row
                      // shows its TATClickMsg in a dialog with a single OK button.
                      if(getData("TatEnabled").equalsIgnoreCase("1")) {
                          openTATSelector(position, Integer.parseInt(getData("TAT")), groupView.position);
                      }else{
                          AlertDialog ad=new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("OK",null).create();
                          ad.setMessage(Html.fromHtml(columnWiseResultHashMap.getColumnValue("TATClickMsg",position)));
                          ad.show();
                      }
                  }
              });
          }
          public View getView(){
              return view;
          }
          public String getData(String columnName){
              return columnWiseResultHashMap.getColumnValue(columnName,position);
          }
    }
    /**
     * Launches DurationSelector with the row's current TAT and the group position; the row index
     * is saved in REQUEST_TAT and also sent as the request code so the result can be routed back.
     */
    public void openTATSelector(int position,int duration,int groupPosition){
        REQUEST_TAT=position;
        Intent tatSelectActivity =new Intent(getActivity(), DurationSelector.class);
        tatSelectActivity.putExtra("duration",duration);
        tatSelectActivity.putExtra("position",groupPosition);
        startActivityForResult(tatSelectActivity,position);
    }
    /**
     * Builds a filtered copy for submission: groups keep only rows with Checked "1", and groups
     * with none are left out. The config table keeps every group row. For example, two groups
     * where only the second has one checked row give a map holding "Config" with both rows and one
     * entry for the second GroupID.
     */
    public LinkedHashMap<String, ColumnWiseResultHashMap> validateData(){
        ColumnWiseResultHashMap configList=allResultSets.get("Config");
        ColumnWiseResultHashMap resultConfig=configList.getBlankCopy();
        LinkedHashMap<String, ColumnWiseResultHashMap> resultSet=new LinkedHashMap<>();
        boolean hasSelected=false;
        for(int x=0;x<configList.getRowCount();x++){
            ColumnWiseResultHashMap activityList=allResultSets.get(configList.getColumnValue("GroupID",x));
            ColumnWiseResultHashMap resultActivity=activityList.getBlankCopy();
            int selectedCount=0;
            for(int y=0;y<activityList.getRowCount();y++){
                if(activityList.getColumnValue("Checked",y).equalsIgnoreCase("1")){
                    selectedCount++;
                    for(ResultColumn resultColumn:activityList.getValues()){
                        // Copies column by column, since the tables are stored by column, keeping
                        // row y's value in every column.
                        resultActivity.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(y));
                    }
                    hasSelected=true;
                }
            }
            for(ResultColumn configResultColumn:configList.getValues()){
                resultConfig.getColumn(configResultColumn.getColumnID()).addValueToArray(configResultColumn.getValues().get(x));
            }
            if(selectedCount>0) {
                resultSet.put(configList.getColumnValue("GroupID",x), resultActivity);
            }
        }
        resultSet.put("Config",resultConfig);
        // Returns null when no row in any group is checked, which callers can treat as nothing
        // selected.
        if(!hasSelected){
            return null;
        }
        return resultSet;
    }
}
