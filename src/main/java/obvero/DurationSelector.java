/*
 * A transparent, untitled dialog-style screen where the user picks a duration in hours and minutes
 * and sends it back to the activity that started it. An optional "duration" extra, in minutes,
 * prefills the two pickers. OK returns the total in minutes, a readable label and the caller's
 * "position" extra, then closes the screen.
 */
package obvero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

public class DurationSelector extends AppCompatActivity {
    NumberPicker hourpicker, minpicker;
    Button okbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add any
        // content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.activity_duration_selector);

        hourpicker = findViewById(R.id.hrspicker);
        minpicker = findViewById(R.id.minspicker);
        okbtn = findViewById(R.id.okbtn);

        minpicker.setMinValue(0);
        minpicker.setMaxValue(59);

        // Hours run from 0 to 10000 without wrapping, so scrolling stops at either end instead of
        // jumping from 0 to 10000.
        hourpicker.setMaxValue(10000);
        hourpicker.setWrapSelectorWheel(false);
        hourpicker.setMinValue(0);

        // -1 marks a missing extra, so there is no prefill. For example, 135 splits into 135/60 =
        // 2 hours and 135%60 = 15 minutes.
        if(getIntent().getIntExtra("duration",-1)!=-1)
        {
            int duration = getIntent().getIntExtra("duration",-1);
            int hrs = (duration)/60;
            int min = (duration)%60;
            hourpicker.setValue(hrs);
            minpicker.setValue(min);
        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus commits any number typed into a picker's text field, so getValue
                // returns what the user typed.
                hourpicker.clearFocus();
                minpicker.clearFocus();
                // The total is in minutes. For example, 2 hours and 15 minutes gives 2*60 + 15 =
                // 135.
                int duration = (hourpicker.getValue())*60 + minpicker.getValue();
                String durationstr = ""+hourpicker.getValue() + " Hrs " + minpicker.getValue() + " Mins";
                Intent intent = new Intent();
                intent.putExtra("durationstr", durationstr);
                intent.putExtra("duration", duration);
                // The caller's position is passed back unchanged, or -1 if none was given, so the
                // caller can tell which entry to update.
                intent.putExtra("position",getIntent().getIntExtra("position",-1));

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
