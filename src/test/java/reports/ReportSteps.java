package reports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import filters.FilterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import start.AppDriver;

/** What a user does on the way to and around a report: the drawer's reports, a report, its filters. */
final class ReportSteps {
    private ReportSteps() {
    }

    /** Signs in and opens the drawer's Reports screen once its list is there. */
    static MainActivity openReports(AppDriver app) {
        MainActivity main = app.signIn("9876543210");
        main.onScreenSelected(R.id.reports);
        RecyclerView list = app.waitFor("the reports list", 10000, () -> {
            RecyclerView l = main.findViewById(R.id.reportslist);
            return l != null && l.getAdapter() != null && l.getAdapter().getItemCount() > 0 ? l : null;
        });
        app.idle(300);
        return main;
    }

    /** The texts a list shows, one row after another as the user scrolls it. */
    static List<String> rows(AppDriver app, RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int row = i;
            list.scrollToPosition(row);
            collect(app.waitFor("row " + row, 5000, () -> list.findViewHolderForAdapterPosition(row)).itemView, texts);
        }
        return texts;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) out.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Taps the report of that title in the Reports screen and starts the screen it opens. */
    static Activity tapReport(AppDriver app, String title) {
        RecyclerView list = app.current.findViewById(R.id.reportslist);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int at = i;
            list.scrollToPosition(at);
            View item = app.waitFor("report row " + at, 5000, () -> list.findViewHolderForAdapterPosition(at)).itemView;
            if (((TextView) item.findViewById(R.id.reportHead)).getText().toString().equals(title)) {
                item.performClick();
                return app.awaitNext(5000);
            }
        }
        throw new AssertionError("no report " + title + " in " + app.texts());
    }

    static Activity openReport(AppDriver app, String title) {
        openReports(app);
        return tapReport(app, title);
    }

    /** Opens the report's filters with that button, lets change() set them, submits and hands the result back. */
    static void filter(AppDriver app, int button, Consumer<FilterActivity> change) {
        Activity report = app.current;
        report.findViewById(button).performClick();
        FilterActivity filters = (FilterActivity) app.awaitNext(5000);
        change.accept(filters);
        filters.findViewById(R.id.submitbtn).performClick();
        shadowOf(report).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        app.current = report;
    }

    /** Shows the filter at that place of the filter screen's list and gives its editor. */
    static Fragment showFilter(AppDriver app, FilterActivity filters, int position) {
        RecyclerView list = filters.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        app.idle(200);
        return filters.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The calls of a procedure so far, as the stand-in logged them. */
    static List<String> calls(AppDriver app, String procedure) {
        return app.server.getLog().stream().filter(l -> l.contains(procedure + " ")).collect(Collectors.toList());
    }

    /** Waits for the next call of a procedure after the given number of them and gives it. */
    static String awaitCall(AppDriver app, String procedure, int after) {
        return app.waitFor(procedure + " call " + (after + 1), 10000, () -> {
            List<String> c = calls(app, procedure);
            return c.size() > after ? c.get(after) : null;
        });
    }
}
