/*
 * Shows five scores, each as a gauge and a text label, filled from the first row of a column-keyed
 * query result. The constructor inflates the layout into this view and caches every gauge and
 * label. setScores must run after that: it stores the result, writes each column's text to its
 * label and parses the same text as a float for its gauge. Only the total gauge can animate; the
 * other four are always set without animation.
 */
package custom_widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;

import pelrevia.ColumnWiseResultHashMap;

public class AllScoreView extends ConstraintLayout {

    /**
     * Looked up once in initView; setScore relies on them being non-null, so the layout must
     * contain every id used there.
     */
    PercentageGauge ticketprogress, totalprogress, meetingprogress, activityprogress, workprogress;
    TextView ticketscore, meetingscore, activityscore, totalscore, workscore;
    View view;
    Context context;
    /**
     * Result passed to the last setScores call, returned as-is by getScores.
     */
    ColumnWiseResultHashMap data;

    /**
     * inflate was given this as root with attach set to true, so view is this view itself and the
     * search covers the inflated layout.
     */
    public View getView(int id) {
        return view.findViewById(id);
    }

    public AllScoreView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initView(attributeSet);
    }

    private void initView(AttributeSet set) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.all_score_view, this, true);
        ticketprogress = (PercentageGauge) getView(R.id.ticketprogress);
        ticketscore = (TextView) getView(R.id.ticketscore);

        meetingprogress = (PercentageGauge) getView(R.id.meetingprogress);
        meetingscore = (TextView) getView(R.id.meetingscore);

        activityscore = (TextView) getView(R.id.activityscore);
        activityprogress = (PercentageGauge) getView(R.id.activityprogress);

        workprogress = (PercentageGauge) getView(R.id.workprogress);
        workscore = (TextView) getView(R.id.workscore);


        totalprogress = (PercentageGauge) getView(R.id.totalprogress);
        totalscore = (TextView) getView(R.id.totalscore);
        // Attributes are read against the HRTextView styleable, and the TypedArray is recycled
        // right after because it must go back to its pool once read.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                set, R.styleable.HRTextView, 0, 0);
        initAttributes(a);
        a.recycle();
    }


    public void setScores(String empID, ColumnWiseResultHashMap data) {
        setScores(empID, data, true);
    }

    /**
     * Each column is read from row 0, so data needs at least one row and all five columns. Only
     * the UserScore gauge uses the animate flag.
     */
    public void setScores(String empID, ColumnWiseResultHashMap data, boolean animate) {
        this.data = data;
        setScore(ticketprogress, ticketscore, "TicketScore", false);
        setScore(meetingprogress, meetingscore, "MeetingScore", false);
        setScore(activityprogress, activityscore, "ActivityScore", false);
        setScore(workprogress, workscore, "DayScore", false);
        setScore(totalprogress, totalscore, "UserScore", animate);
    }

    public ColumnWiseResultHashMap getScores() {
        return data;
    }

    private void setScore(PercentageGauge dial, TextView label,
                          String columnName, boolean animate) {
        // The gauge's own progress text is replaced by an empty string, so the number appears only
        // in the label.
        ProgressTextFormatter formatter = new ProgressTextFormatter() {
            @Override
            public CharSequence provideFormattedText(float value) {

                return "";

            }
        };

        // The raw column text is shown unchanged, and the same text must parse as a float, e.g.
        // "72.5" gives progress 72.5, or parseFloat throws NumberFormatException.
        label.setText(data.getColumnValue(columnName, 0));
        dial.setProgressTextFormatter(formatter);
        dial.setProgress(Float.parseFloat(data.getColumnValue(columnName, 0)), animate);
    }

    private void initAttributes(TypedArray a) {
    }
}
