/*
 * Shows a fixed list of seven weekday rows, each with a checkbox and five shift time fields. The
 * adapter keeps each day's checked state in a boolean array, and the fields in a row are enabled
 * only while that day is checked. Toggling a checkbox updates the array and rebinds every row, so
 * the view state is rebuilt from the array each time.
 */
package lannolin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;

import custom_widgets.HRTextView;

import java.util.ArrayList;
import java.util.List;

public class Activity_AddShiftV2 extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * getItemCount is fixed at 7 and populate indexes this list by position, so it must hold seven
     * names, with Monday at position 0, before any row is bound.
     */
    List<String> Daysnames = new ArrayList<>();
    ImageView btnback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shift_v2);
        recyclerView = findViewById(R.id.shiftsdaywise);
        btnback = findViewById(R.id.backbtn);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewAdapter adapter = new RecyclerViewAdapter();
        recyclerView.setAdapter(adapter);


        Daysnames.add("Monday");
        Daysnames.add("Tuesday");
        Daysnames.add("Wednesday");
        Daysnames.add("Thursday");
        Daysnames.add("Friday");
        Daysnames.add("Saturday");
        Daysnames.add("Sunday");
    }
    class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>{
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(Activity_AddShiftV2.this).inflate(R.layout.shitdaywise_layout,parent,false);
            MyViewHolder myViewHolder = new MyViewHolder(v);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.populate(position);
        }

        /**
         * Per-day checked state, indexed 0 to 6 like Daysnames. It is the only record of which
         * days are selected and survives view recycling.
         */
        boolean[] checkedDays = new boolean[7];

        @Override
        public int getItemCount() {
            return 7;
        }
        class MyViewHolder extends RecyclerView.ViewHolder{
            HRTextView startTime,endTime,breakduration;
            HRTextView halfmarktime,latemarktime;
            TextView dayname;
            CheckBox checkBox;
            /**
             * The fields start disabled, and populate sets them from checkedDays on every bind.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.checkedByDay);
                startTime = itemView.findViewById(R.id.starttime);
                endTime = itemView.findViewById(R.id.endtime);
                breakduration = itemView.findViewById(R.id.duration);
                halfmarktime = itemView.findViewById(R.id.halfrelaxation);
                latemarktime = itemView.findViewById(R.id.latemarktrelaxation);
                dayname = itemView.findViewById(R.id.dayname);
                startTime.setEnabled(false);
                endTime.setEnabled(false);
                breakduration.setEnabled(false);
                halfmarktime.setEnabled(false);
                latemarktime.setEnabled(false);

            }
            /**
             * The old listener is removed before setChecked, so restoring a recycled checkbox does
             * not fire a listener bound to another position and overwrite that day's flag. For
             * example, a view reused from row 2 for row 5 would otherwise copy row 5's state into
             * checkedDays[2].
             */
            public void populate(int position){
                dayname.setText(Daysnames.get(position));
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(checkedDays[position]);
                startTime.setEnabled(checkedDays[position]);
                endTime.setEnabled(checkedDays[position]);
                breakduration.setEnabled(checkedDays[position]);
                halfmarktime.setEnabled(checkedDays[position]);
                latemarktime.setEnabled(checkedDays[position]);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // The flag is written first, because notifyDataSetChanged rebinds every
                        // row and populate re-enables the fields from this array.
                        checkedDays[position] = b;
                        if(b){
                            startTime.setEnabled(true);
                            endTime.setEnabled(true);
                            breakduration.setEnabled(true);
                            halfmarktime.setEnabled(true);
                            latemarktime.setEnabled(true);
                        }
                        else {
                            startTime.setEnabled(false);
                            endTime.setEnabled(false);
                            breakduration.setEnabled(false);
                            halfmarktime.setEnabled(false);
                            latemarktime.setEnabled(false);
                        }

                        notifyDataSetChanged();
                    }
                });

            }
        }
    }
}
