/*
 * A transparent dialog for choosing a repeat interval, stored as three counts (hours, days,
 * months). Each preset radio button carries its counts in a comma-separated tag, read as
 * "hours,days,months". The custom option shows a number field and an Hours/Days/Months spinner,
 * and the number goes into only the unit chosen there. OK sends back the three counts and a label
 * as the activity result. Incoming extras with the same names preselect the matching preset, or
 * else fill in the custom fields. The static getFrequencyString builds a label from three counts
 * without opening this screen.
 */
package obvero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import java.util.ArrayList;
import java.util.List;

public class FrequencySelector extends AppCompatActivity {
    Spinner spinner;
    RadioGroup radioGroup;
    Button ok;
    LinearLayout customll;
    EditText no;
    /**
     * These counts are shared by the radio listener, the OK handler and the prefill step. Each of
     * them overwrites all three counts.
     */
    int freqHours, freqDays, freqMonths;
    /**
     * Returns the named int extra from the starting intent, or -1 when it is absent, so callers
     * treat -1 as "not supplied".
     */
    public int getData(String name)
    {
        int val=-1;
        Intent i = getIntent();
        val = i.getIntExtra(name,-1);
        return val;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequency_selector);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        spinner = findViewById(R.id.spinner);
        radioGroup = findViewById(R.id.group);
        customll=findViewById(R.id.customll);
        customll.setVisibility(View.GONE);
        no = findViewById(R.id.no);
        ok = findViewById(R.id.ok);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking a preset parses its tag. For example, a tag "0,7,0" gives 0 hours, 7
                // days and 0 months. The custom row and the keyboard are then hidden again.
                if(checkedId!=R.id.custom)
                {
                    RadioButton bt = findViewById(checkedId);
                    String freq = bt.getTag().toString();
                    String freqarr[] = freq.split(",");
                    freqHours = Integer.parseInt(freqarr[0]);
                    freqDays = Integer.parseInt(freqarr[1]);
                    freqMonths = Integer.parseInt(freqarr[2]);
                    customll.setVisibility(View.GONE);
                    hideKeyboard(FrequencySelector.this);
                }
                else
                {
                    customll.setVisibility(View.VISIBLE);
                    // The keyboard is forced visible only when the number field actually takes
                    // focus.
                    if (no.requestFocus()) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });
        // Spinner Drop down elements
        List<String> categories = new ArrayList<String>();
        // The order matters: the OK handler's switch and the prefill's setSelection use the
        // indexes 0 = hours, 1 = days and 2 = months.
        categories.add("Hours");
        categories.add("Days");
        categories.add("Months");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCheckedRadioButtonId returns -1 when no button is checked, which leads to the
                // "No frequency selected!" toast below.
                int selId = radioGroup.getCheckedRadioButtonId();
                if(selId!=-1)
                {
                    if(selId!=R.id.custom)
                    {
                        // The tag is parsed again here, so the result does not depend on the
                        // change listener having run. The label sent back is the button's visible
                        // text.
                        RadioButton bt = findViewById(selId);
                        String freq = bt.getTag().toString();
                        String freqarr[] = freq.split(",");
                        freqHours = Integer.parseInt(freqarr[0]);
                        freqDays = Integer.parseInt(freqarr[1]);
                        freqMonths = Integer.parseInt(freqarr[2]);
                        String txt = bt.getText().toString();
                        Intent intent = new Intent();
                        intent.putExtra("freqHours", freqHours);
                        intent.putExtra("freqDays", freqDays);
                        intent.putExtra("freqMonths", freqMonths);
                        intent.putExtra("frequency", txt);
                        setResult(Activity.RESULT_OK, intent);
                        FrequencySelector.this.finish();
                    }
                    else
                    {
                        // An empty custom field shows a toast, and the dialog stays open.
                        if(no.getText().length()==0)
                        {
                            Toast.makeText(getApplicationContext(),"Empty Field",Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // Only the unit chosen in the spinner gets the typed number, and the
                            // other two counts are reset to 0.
                            switch(spinner.getSelectedItemPosition())
                            {
                                case 0:
                                    freqHours = Integer.parseInt(no.getText().toString());
                                    freqDays = 0;
                                    freqMonths = 0;
                                    break;
                                case 1:
                                    freqHours = 0;
                                    freqDays = Integer.parseInt(no.getText().toString());
                                    freqMonths = 0;
                                    break;
                                case 2:
                                    freqHours = 0;
                                    freqDays = 0;
                                    freqMonths = Integer.parseInt(no.getText().toString());
                                    break;
                            }
                            // The default label joins the number with the unit name, for example
                            // "Every 3 Days". The checks below replace it when the counts match a
                            // preset. For example, 3 months becomes "Quarterly" and 7 days becomes
                            // "Weekly". The conditions exclude each other, so at most one of them
                            // applies.
                            String frequency="Every "+no.getText().toString()+" "+categories.get(spinner.getSelectedItemPosition());
                            if(freqHours==0 && freqMonths==3 && freqDays==0)
                            {
                                frequency="Quarterly";
                            }
                            if(freqHours==0 && freqMonths==1 && freqDays==0)
                            {
                                frequency="Monthly";
                            }
                            if(freqHours==0 && freqMonths==0 && freqDays==7)
                            {
                                frequency="Weekly";
                            }
                            if(freqHours==0 && freqMonths==0 && freqDays==1)
                            {
                                frequency="Daily";
                            }
                            if(freqHours==0 && freqMonths==12 && freqDays==0)
                            {
                                frequency="Yearly";
                            }
                            Intent intent = new Intent();
                            intent.putExtra("freqHours", freqHours);
                            intent.putExtra("freqDays", freqDays);
                            intent.putExtra("freqMonths", freqMonths);
                            intent.putExtra("frequency", frequency);
                            setResult(Activity.RESULT_OK, intent);
                            FrequencySelector.this.finish();
                        }
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No frequency selected!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The prefill runs only when all three counts were passed in. One missing extra leaves the
        // dialog with nothing selected.
        if(getData("freqHours")!=-1 && getData("freqDays")!=-1 &&getData("freqMonths")!=-1)
        {
            freqHours = getData("freqHours");freqDays = getData("freqDays");freqMonths=getData("freqMonths");
            // Each exact combination of counts maps to its preset button. Any other combination
            // falls through to the custom option.
            if(freqHours==0 && freqMonths==3 && freqDays==0)
            {
                ((RadioButton) findViewById(R.id.quarterly)).setChecked(true);
            }
            else if(freqHours==0 && freqMonths==1 && freqDays==0)
            {
                ((RadioButton) findViewById(R.id.monthly)).setChecked(true);
            }
            else if(freqHours==0 && freqMonths==0 && freqDays==7)
            {
                ((RadioButton) findViewById(R.id.weekly)).setChecked(true);
            }
            else if(freqHours==0 && freqMonths==0 && freqDays==1)
            {
                ((RadioButton) findViewById(R.id.daily)).setChecked(true);
            }
            else if(freqHours==0 && freqMonths==12 && freqDays==0)
            {
                ((RadioButton) findViewById(R.id.yearly)).setChecked(true);
            }
            else
            {
                // Checking custom fires the change listener, which shows the row and requests
                // focus for the field.
                RadioButton bt = findViewById(R.id.custom);
                bt.setChecked(true);
                customll.setVisibility(View.VISIBLE);
                // The field shows the first positive count, in the order hours, days, months, with
                // the matching spinner unit. If all three counts are 0, the field stays empty.
                if(freqHours>0)
                {
                    no.setText(freqHours+"");
                    spinner.setSelection(0);
                }
                else if(freqDays>0)
                {
                    no.setText(freqDays+"");
                    spinner.setSelection(1);
                }
                else if(freqMonths>0)
                {
                    no.setText(freqMonths+"");
                    spinner.setSelection(2);
                }
            }
        }
    }
    /**
     * Hides the soft keyboard using the window token of the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // With no focused view, a new View is created so that there is still a view to ask for
            // a window token.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Turns the three counts into the same kind of label this dialog produces, for callers that
     * only have the stored numbers.
     */
    public static String getFrequencyString(int freqHours, int freqDays, int freqMonths)
    {
        // "-1" is returned when no case below matches, for example when all three counts are 0.
        String freqstr = "-1";
        // The named labels need an exact match on all three counts. For example, (0, 0, 12) gives
        // "Yearly".
        if(freqHours==1 && freqMonths ==0 && freqDays==0)
        {
            freqstr = "Hourly";
        }
        else if(freqHours==0 && freqMonths ==1 && freqDays==0)
        {
            freqstr = "Monthly";
        }
        else if(freqHours==0 && freqMonths ==0 && freqDays==7)
        {
            freqstr = "Weekly";
        }
        else if(freqHours==0 && freqMonths ==0 && freqDays==1)
        {
            freqstr = "Daily";
        }
        else if(freqHours==0 && freqMonths ==12 && freqDays==0)
        {
            freqstr = "Yearly";
        }
        else
        {
            // Otherwise the first positive count wins, in the order hours, days, months. For
            // example, (0, 14, 0) gives "Every 14 Days".
            if(freqHours>0)
            {
                freqstr = "Every " + freqHours + " Hours";
            }
            else if(freqDays>0)
            {
                freqstr = "Every " + freqDays + " Days";
            }
            else if(freqMonths>0)
            {
                freqstr = "Every " + freqMonths + " Months";
            }
        }
        return freqstr;
    }
}
