// Stand-in for jjobes' SlideDateTimePicker library (not served by the registry): called back with
// the date and time the user set in a SlideDateTimePicker dialog.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);
}
