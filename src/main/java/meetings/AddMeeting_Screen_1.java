/*
 * Runs the first step of adding or editing a meeting inside the AddMeeting_Main activity: it
 * collects a category, a name, a description, a location, a duration, a day and the gmeet switch.
 * Category, duration and day are chosen on separate picker activities started with
 * startActivityForResult, and their results come back through onActivityResult, which stores
 * CategoryID, duration and shiftDayID. On first creation the form is filled from the host's data
 * in edit mode or from defDetails when rescheduling; otherwise the category selector opens at
 * once. AddMeeting_Screen_2 reads duration and shiftDayID straight from this fragment, so -1 in
 * either means not chosen yet.
 */
package meetings;

import obvero.DurationSelector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import categories.Categories;
import categories.CategorySelectorV2;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddMeeting_Screen_1 extends Fragment {

    AddMeeting_Main addMeeting_main;
    View Fragview;
    ImageView categoryImage;
    HRTextView name,description,location,durationtxt,datetxt;
    Switch gmeet;
    /**
     * Day of the meeting as a day ID; "-1" means no day picked. In edit mode it is built with the
     * "yyMMdd" pattern, and AddMeeting_Screen_2 parses it with that pattern plus the time.
     */
    String shiftDayID="-1";
    int CategoryID = -1;
    /**
     * Meeting length in minutes, because AddMeeting_Screen_2 adds it to the start time as
     * Calendar.MINUTE; -1 means not chosen.
     */
    int duration=-1;
    /**
     * Set to false after the first category result, so the keyboard is raised for the name field
     * only once.
     */
    boolean firstOpen = true;

    /**
     * Set at the end of onCreateView; onEditMode does nothing while it is false.
     */
    boolean viewLoaded = false;


    /**
     * The inflated view is cached in Fragview, so listeners and prefilling run only the first time
     * and a re-created view keeps what the user entered. Only one of three start paths runs: edit
     * mode, reschedule (defDetails present), or a fresh meeting that opens the category selector
     * straight away.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(Fragview==null) {

            addMeeting_main = (AddMeeting_Main) getActivity();
            Fragview = inflater.inflate(R.layout.add_meeting_screen_1_v3, container, false);
            categoryImage = Fragview.findViewById(R.id.categoryImage);
            name = Fragview.findViewById(R.id.name);
            location = Fragview.findViewById(R.id.location);
            description = Fragview.findViewById(R.id.description);
            durationtxt = Fragview.findViewById(R.id.duration);
            datetxt = Fragview.findViewById(R.id.datetxt);
            gmeet = Fragview.findViewById(R.id.gmeet);


            // Duration and date are not typed; focus stays off their text fields and their values
            // come only from the picker activities opened by the click listeners below.
            durationtxt.valuetxt.setFocusable(false);
            durationtxt.valuetxt.setClickable(false);

            datetxt.valuetxt.setFocusable(false);
            datetxt.valuetxt.setClickable(false);

            categoryImage.setOnClickListener(view->{
                openCategoryActivity();
            });

            location.valuetxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Move on to the duration picker on "next" from the keyboard
                    if ((event!=null && event.getKeyCode()==261) || actionId==EditorInfo.IME_ACTION_NEXT){

                        location.clearFocus();

                        // callOnClick runs the duration listener directly, so the duration picker
                        // opens as if the field had been tapped.
                        durationtxt.valuetxt.callOnClick();

                    }

                    return true;
                }
            });

            durationtxt.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DurationSelector.class);

                    // An earlier choice is passed along so the picker can start from it; with no
                    // choice yet the extra is left out.
                    if (duration!=-1){
                        intent.putExtra("duration", duration);
                    }

                    startActivityForResult(intent, addMeeting_main.REQUEST_DURATION);
                }
            });

            datetxt.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), HashDatePicker.class);

                    intent.putExtra("Future", true);

                    // With no day chosen the date picker starts at the current time; otherwise it
                    // starts at the chosen day, converted back from shiftDayID.
                    if(shiftDayID.equalsIgnoreCase("-1")){
                        intent.putExtra("millis",System.currentTimeMillis());
                    }
                    else
                    {
                        intent.putExtra("millis",UserInformation.getDateFromDateID(shiftDayID).getTime());
                    }


                    startActivityForResult(intent, addMeeting_main.REQUEST_DATE);
                }
            });

            if(addMeeting_main.editMode == true) {
                onEditMode();
            }
            else if (addMeeting_main.defDetails!=null){
                onReschedule();
            }
            else
            {
                openCategoryActivity();
            }
        }
        viewLoaded = true;
        return Fragview;
    }

    /**
     * Prefills the form from row 0 of defDetails, where a column value of "-1" means the field was
     * not set and is left empty. With no category it opens the selector; with no ScheduledTime it
     * opens the date picker next.
     */
    public void onReschedule(){

        CategoryID = Integer.parseInt(addMeeting_main.defDetails.getColumnValue("CategoryID", 0));

        if(CategoryID!=-1){
            Categories.setCategoryImgToHolderFromID(getActivity(), String.valueOf(CategoryID), categoryImage);
        }
        else
        {
            openCategoryActivity();
        }

        if(!addMeeting_main.defDetails.getColumnValue("Name", 0).equalsIgnoreCase("-1")){
            name.setText(addMeeting_main.defDetails.getColumnValue("Name", 0));
        }

        if(!addMeeting_main.defDetails.getColumnValue("Description", 0).equalsIgnoreCase("-1")){
            description.setText(addMeeting_main.defDetails.getColumnValue("Description", 0));
        }

        if(!addMeeting_main.defDetails.getColumnValue("Location", 0).equalsIgnoreCase("-1")){
            location.setText(addMeeting_main.defDetails.getColumnValue("Location", 0));
        }

        if(!addMeeting_main.defDetails.getColumnValue("Duration", 0).equalsIgnoreCase("-1")){
            duration = Integer.parseInt(addMeeting_main.defDetails.getColumnValue("Duration", 0));
            durationtxt.setText(UserInformation.getTatString(duration,false));
        }

        // Only the exact value "1" turns the switch on; any other value leaves it off.
        gmeet.setChecked(addMeeting_main.defDetails.getColumnValue("GMeetEnabled", 0).equalsIgnoreCase("1")?true:false);

        // Instead of formatting the date here, a result intent is built and passed to
        // onActivityResult, so shiftDayID and the date label are set by the same code as a real
        // date-picker result.
        if(addMeeting_main.defDetails.getColumn("ScheduledTime")!=null){
            Intent intent = new Intent();
            intent.putExtra("millis",UserInformation.getDateFromDateTime(addMeeting_main.defDetails.getColumnValue("ScheduledTime", 0)).getTime());
            onActivityResult(addMeeting_main.REQUEST_DATE,Activity.RESULT_OK,intent);

        }
        else
        {
            datetxt.valuetxt.callOnClick();
        }

    }

    /**
     * Fills every field from the host's current meeting data. Unlike onReschedule there are no
     * "-1" checks, so CategoryID and Duration must parse as integers.
     */
    public void onEditMode() {

        if(viewLoaded==false) {return;}

        CategoryID = Integer.parseInt(addMeeting_main.getData("CategoryID"));

        Categories.setCategoryImgToHolderFromID(getActivity(), String.valueOf(CategoryID), categoryImage);

        name.setText(addMeeting_main.getData("Name"));
        description .setText(addMeeting_main.getData("Description"));
        location.setText(addMeeting_main.getData("Location"));

        duration = Integer.parseInt(addMeeting_main.getData("Duration"));

        durationtxt.setText(UserInformation.getTatString(duration,false));

        gmeet.setChecked(addMeeting_main.getData("GMeetEnabled").equalsIgnoreCase("1")?true:false);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("EEE, dd MMMM , yyyy");

        // The date label uses the same "EEE, dd MMMM , yyyy" pattern as onActivityResult, and
        // shiftDayID gets the day part only in "yyMMdd" form.
        datetxt.setText(simpleDateFormat1.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime"))));
        shiftDayID = simpleDateFormat.format(UserInformation.getDateFromDateTime(addMeeting_main.getData("ScheduledTime")).getTime());


    }

    /**
     * Focus is requested first so the soft keyboard opens for this view; SHOW_IMPLICIT asks for it
     * without forcing it.
     */
    public void openKeyboard(View view){

        view.requestFocus();
        InputMethodManager imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);

    }

    /**
     * Checks all fields before returning, so every invalid one is marked at the same time and not
     * only the first. A missing day is marked on the field with no toast. A missing category
     * returns false at once after its toast, whatever the other results were.
     */
    public boolean validateData() {
        boolean valid = true;

        if(!name.checkValid()){
            name.setError();
            Toast.makeText(getActivity(), "Enter meeting name!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else
        {
            name.removeError();
        }

        if(!location.checkValid()){
            location.setError();
            Toast.makeText(getActivity(), "Enter meeting location!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else
        {
            location.removeError();
        }

        if(duration==-1){
            durationtxt.setError();
            Toast.makeText(getActivity(), "Select meeting duration!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else
        {
            durationtxt.removeError();
        }

        if(shiftDayID.equalsIgnoreCase("-1")){
            datetxt.setError();
            valid = false;
        }
        else
        {
            datetxt.removeError();
        }

        if(CategoryID == -1){
            Toast.makeText(getActivity(), "Select meeting category!", Toast.LENGTH_SHORT).show();
            return false;
        }

        return valid;
    }

    public void openCategoryActivity(){
        startActivityForResult(new Intent(getActivity(), CategorySelectorV2.class), addMeeting_main.REQUEST_CATEGORY);
    }

    /**
     * Handles the results of the three pickers; any result other than RESULT_OK, such as a
     * cancelled picker, leaves the current values unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(resultCode == Activity.RESULT_OK){
            if(requestCode ==  addMeeting_main.REQUEST_DURATION)
            {
                // If the picker sends no "duration" extra this falls back to -1, the same value as
                // not chosen.
                duration = intent.getIntExtra("duration", -1);
                durationtxt.setText(UserInformation.getTatString(duration,false));
            }

            else if(requestCode == addMeeting_main.REQUEST_CATEGORY){

                int CategoryPosition =  intent.getIntExtra("position",-1);
                Categories.Category category =  (Categories.Category) intent.getSerializableExtra("category");
                Categories.setCategoryDrawableToHolder(getActivity(),category, categoryImage);
                // The category id arrives as a String inside the serialized Category and must
                // parse as an integer.
                CategoryID = Integer.parseInt(category.getId());
                if (firstOpen){

                    firstOpen = false;
                    // The 100 ms delay lets the screen settle after returning from the selector
                    // before the name field takes focus and the keyboard opens.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openKeyboard(name.valuetxt);
                        }
                    }, 100);
                }
            }
            else
            {
                if(requestCode == addMeeting_main.REQUEST_DATE && resultCode ==Activity.RESULT_OK) {
                    long millis = intent.getLongExtra("millis", 0);
                    Date date = new Date(millis);
                    // A missing "millis" extra gives 0, which turns into the date for epoch time 0
                    // rather than leaving the day unset.
                    shiftDayID = UserInformation.getDateIDFromDate(date);
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
                    datetxt.setText(simpleDateFormat.format(date));
                }
            }
        }
    }


}
