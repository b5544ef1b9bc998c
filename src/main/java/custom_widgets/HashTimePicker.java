package custom_widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

/**
 * Time-of-day picker dialog, started for a result. Times are minutes from midnight, e.g. 810 for
 * 1:30 PM.
 * Extras in: "data" (int) the time shown first, midnight when absent; "LockMins" true allows whole
 * hours only. Result (RESULT_OK): "data" the picked time.
 */
public class HashTimePicker extends AppCompatActivity {
    TimePicker timePicker;
    Button okbtn, cancelbtn;
    boolean lockMins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.hash_time_picker);

        timePicker = findViewById(R.id.timePicker);
        okbtn = findViewById(R.id.okbtn);
        cancelbtn = findViewById(R.id.cancelbtn);

        lockMins = getIntent().getBooleanExtra("LockMins", false);
        // Values outside one day (e.g. -1 for "not set") wrap into it.
        int mins = getIntent().getIntExtra("data", 0);
        mins = ((mins % 1440) + 1440) % 1440;
        setTime(mins / 60, lockMins ? 0 : mins % 60);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Whole hours only: any minute change is turned back to 0.
                if (lockMins && minute != 0) {
                    setTime(hourOfDay, 0);
                }
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus commits a value typed into the picker before it is read.
                timePicker.clearFocus();
                int minutes = getHour() * 60 + (lockMins ? 0 : getMinute());
                Intent result = new Intent();
                result.putExtra("data", minutes);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    private void setTime(int hour, int minute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        } else {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        }
    }

    private int getHour() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
    }

    private int getMinute() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();
    }
}
