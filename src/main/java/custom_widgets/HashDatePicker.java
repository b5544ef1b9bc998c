package custom_widgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date picker dialog, started for a result.
 * Extras in: "millis" (long) or "dayid" ("dd.MM.yyyy") the date shown first, today when neither
 * is given; "Future" true allows today and later only; "AnyDate" true allows any date; with
 * neither, today and earlier only (birth dates, expenses). "label" is handed back unchanged.
 * Result (RESULT_OK): "millis" the picked day at the time of day of the date shown first,
 * "data" the picked day as "dd.MM.yyyy", and "label".
 */
public class HashDatePicker extends AppCompatActivity {
    public static final String DAY_ID_FORMAT = "dd.MM.yyyy";

    DatePicker datePicker;
    Button okbtn, cancelbtn;
    Calendar calendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.hash_date_picker);

        datePicker = findViewById(R.id.datePicker);
        okbtn = findViewById(R.id.okbtn);
        cancelbtn = findViewById(R.id.cancelbtn);

        Intent intent = getIntent();
        calendar = Calendar.getInstance();
        if (intent.hasExtra("millis")) {
            calendar.setTimeInMillis(intent.getLongExtra("millis", System.currentTimeMillis()));
        } else if (intent.getStringExtra("dayid") != null) {
            try {
                calendar.setTime(new SimpleDateFormat(DAY_ID_FORMAT, Locale.getDefault())
                        .parse(intent.getStringExtra("dayid")));
            } catch (Exception e) {
                // An unreadable day keeps today.
            }
        }

        // Limits are whole days: today's start for future dates, today's end for past dates.
        Calendar today = Calendar.getInstance();
        if (intent.getBooleanExtra("AnyDate", false)) {
            // no limit
        } else if (intent.getBooleanExtra("Future", false)) {
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            datePicker.setMinDate(today.getTimeInMillis());
            if (calendar.before(today)) {
                keepTimeOfDay(today);
            }
        } else {
            today.set(Calendar.HOUR_OF_DAY, 23);
            today.set(Calendar.MINUTE, 59);
            today.set(Calendar.SECOND, 59);
            today.set(Calendar.MILLISECOND, 999);
            datePicker.setMaxDate(today.getTimeInMillis());
            if (calendar.after(today)) {
                keepTimeOfDay(today);
            }
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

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
                datePicker.clearFocus();
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Date date = calendar.getTime();
                Intent result = new Intent();
                result.putExtra("millis", date.getTime());
                result.putExtra("data", new SimpleDateFormat(DAY_ID_FORMAT, Locale.getDefault()).format(date));
                result.putExtra("label", getIntent().getStringExtra("label"));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }

    // Moves the shown date to the day of limit, keeping its time of day.
    private void keepTimeOfDay(Calendar limit) {
        calendar.set(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH));
    }
}
