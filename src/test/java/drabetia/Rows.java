package drabetia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import start.AppDriver;

/** A list's rows as the user reaches them: scrolled into view, and the texts they show. */
class Rows {
    static View at(AppDriver app, RecyclerView list, int position) {
        list.scrollToPosition(position);
        return app.waitFor("row " + position, 5000, () -> {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        });
    }

    /** The row whose name (its username text) is this, once the list has it. */
    static View named(AppDriver app, RecyclerView list, String name) {
        return app.waitFor("the row of " + name, 10000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(com.valtavel.hr.R.id.username)).getText())) return list.getChildAt(i);
            }
            return null;
        });
    }

    /** The first row holding a view with this id, scrolled into view. */
    static View with(AppDriver app, RecyclerView list, int id) {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            View row = at(app, list, p);
            if (row.findViewById(id) != null) return row.findViewById(id);
        }
        throw new AssertionError("no row has the view " + id);
    }

    /** Each row's shown texts, joined by "|". */
    static List<String> texts(AppDriver app, RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) out.add(String.join("|", texts(at(app, list, p))));
        return out;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
