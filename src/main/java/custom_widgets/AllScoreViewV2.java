/*
 * Shows a user's section scores as an arc chart with one icon per recognized score column, plus
 * legend tiles, the total score and an optional rank, and fetches a text summary when a section is
 * tapped. setScores stores the result and employee id, builds the section list and icon bitmaps on
 * a background thread, and posts chart setup back to the UI thread; the total, rank and tiles are
 * filled at once. A tap shows a progress dialog and sends a stored-procedure query from another
 * thread. The reply arrives through the listener callbacks, which dismiss the progress dialog and
 * may show an alert with the HTML summary. onSectionClick reads MonthID and the employee id saved
 * by setScores, so setScores must run first.
 */
package custom_widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.neo.arcchartview.ArcChartView;

import helper_classes.HexLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class  AllScoreViewV2 extends ConstraintLayout implements SqlAPIServiceV2.Listener {


    ArcChartView arcChartView;
    LinearLayout userScore;
    View view;
    Context context;
    String empID;
    ColumnWiseResultHashMap data;
    /**
     * Ordered ids of the score columns that have an icon; index i is chart section i. Each
     * setScores call replaces it with a new list.
     */
    ArrayList<String> mapping;
    LinearLayout listView;
    TextView totalScore, totalScore2, rank;
    LinearLayout rankll;

    public View getView(int id) {
        return view.findViewById(id);
    }

    /**
     * Built in the constructor with this view as its listener, so query results arrive in
     * OnDBResult or onMultipleDBResult.
     */
    SqlAPIServiceV2 sqlAPIServiceV2;
    /**
     * Latest summary alert, kept so a new one can cancel it and detaching can dismiss it.
     */
    AlertDialog alertDialog;
    CustomProgressDialog customProgressDialog;

    /**
     * Request code for summary queries; both result callbacks act only when the returned code
     * equals it.
     */
    int REQUEST_SECTION_DATA = UserInformation.getUniqueID();

    public AllScoreViewV2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        sqlAPIServiceV2 = new SqlAPIServiceV2(context, this);
        initView(attributeSet);
    }


    /**
     * createBitmap applies the matrix and sizes the new bitmap to the rotated bounds, so at 90
     * degrees a 40x20 source becomes 20x40; filtering is on.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Renders a drawable resource at its intrinsic size into an ARGB_8888 bitmap and returns it
     * rotated 90 degrees. Before Lollipop the drawable is wrapped and mutated through
     * DrawableCompat first. A drawable with no intrinsic size reports -1, which createBitmap
     * rejects.
     */
    public Bitmap getBitmap(int id) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            vectorDrawable = DrawableCompat.wrap(vectorDrawable).mutate();
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds equal the bitmap size, so the drawable fills the whole bitmap.
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return RotateBitmap(bitmap, 90);
    }

    private void initView(AttributeSet set) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.all_score_view_v2, this, true);
        arcChartView = view.findViewById(R.id.arc_chart_view);
        listView = view.findViewById(R.id.list);
        userScore = view.findViewById(R.id.userscore);
        // Calls on this and on view reach the same views, because inflate attached the layout to
        // this and returned this.
        totalScore = findViewById(R.id.total);
        totalScore2 = findViewById(R.id.score);
        rankll = findViewById(R.id.rankll);
        rank = findViewById(R.id.llrank);
        // Values animate when set from code, while touch cannot change them.
        arcChartView.setAllowAnimationsOnSetValue(true);
        arcChartView.setAllowSettingValueByTouch(false);

        ConstraintLayout.LayoutParams originalParams = (ConstraintLayout.LayoutParams) arcChartView.getLayoutParams();
        // scale the chart's drawing sizes to the width left beside the score list
        arcChartView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the scaling runs once; later layout passes
                // would otherwise scale the sizes again.
                arcChartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout scorelayout = findViewById(R.id.scoresll);

                // v is the width left for the chart beside the score list and v1 the chart's
                // current width; each size is multiplied by v/v1. E.g. a 1000px root with a 400px
                // list and a 500px chart gives 600/500 = 1.2, so a 30px icon becomes 36px.
                float v = (view.getMeasuredWidth() - scorelayout.getMeasuredWidth());
                float v1 = arcChartView.getMeasuredWidth();
                arcChartView.setIconSize(getNewSize(v, v1, arcChartView.getIconSize()));
                arcChartView.setLinesSpace(getNewSize(v, v1, arcChartView.getLinesSpace()));
                arcChartView.setLinesWidth(getNewSize(v, v1, arcChartView.getLinesWidth()));
                arcChartView.setMidStartExtraOffset(getNewSize(v, v1, arcChartView.getMidStartExtraOffset()));
                // getTextSize returns pixels, so the scaled size is set in pixels too.
                totalScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, getNewSize(v, v1, totalScore.getTextSize()));
            }
        });

        customProgressDialog = new CustomProgressDialog(context);

    }

    /**
     * Converts dp to pixels with the display density, e.g. 10dp at density 2.0 gives 20px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Index -1 comes from the total-score tap and maps to the UserScore column; any other index
     * uses the given column id.
     */
    public void onSectionClick(int index, String ID) {
        if (index != -1)
            onSectionClick(ID);
        else
            onSectionClick("UserScore");
    }

    /**
     * Shows a non-cancelable progress dialog on the calling thread, then builds and sends the
     * query on a new thread. The column id is passed along with the request code, and OnDBResult
     * takes the dialog icon from its sqlID argument.
     */
    public void onSectionClick(String ID) {
        customProgressDialog.setMessage("Loading Summary...");
        customProgressDialog.setCancelable(false);
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // MonthID comes from row 0 of the scores saved by setScores; the four %s values
                // are filled in the order given.
                String sql = SqlString.format("HRApp_Droid_Proc_User_ScoreSummary_GetValue @UserID='%s',@EmpID='%s',@MonthID='%s',@ScoreName='%s'",
                        UserInformation.getUserID(context), empID,
                        data.getColumnValue("MonthID", 0), ID);
                sqlAPIServiceV2.execSql(sql, REQUEST_SECTION_DATA, ID, "");
            }
        }).start();
    }

    /**
     * Animates section values by default.
     */
    public void setScores(String empID, ColumnWiseResultHashMap data) {
        setScores(empID, data, true);
    }

    public void setScores(String empID, ColumnWiseResultHashMap data, boolean animate) {
        this.data = data;
        this.empID = empID;
        // The final local and the field point to the same new list, so the background thread, the
        // posted chart setup and the later listener all index the list built for this call.
        final ArrayList<String> mapping = this.mapping = new ArrayList<>();

        // With no rows the chart, total and rank stay as they were, but setListData still runs.
        if (data.getRowCount() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Keeps only columns getIcon knows, in the result's column order; that order
                    // fixes each section's index. Bitmaps are decoded here, off the UI thread.
                    for (ResultColumn column : data.getValues())
                        if (getIcon(column.getColumnID()) != -1)
                            mapping.add(column.getColumnID());
                    List<Bitmap> bitmaps = new ArrayList<>();
                    for (int i = 0; i < mapping.size(); i++) {
                        bitmaps.add(getBitmap(getIcon(mapping.get(i))));
                    }


                    // Chart changes have to happen on the UI thread, so they are posted to this
                    // view's queue.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            arcChartView.setSectionsCount(mapping.size());
                            arcChartView.setSectionIcons(bitmaps);
                            for (int i = 0; i < mapping.size(); i++) {
                                arcChartView.setFilldeColor(i, getColor(mapping.get(i)));
                                // The unfilled part of every section uses the same OffWhite color.
                                int color = getResources().getColor(R.color.OffWhite);
                                arcChartView.setUnFilldeColor(i, color);
                                setScore(i, mapping.get(i), animate);
                            }
                            // The listener is attached after a one-second delay, so taps before
                            // then are not handled.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    arcChartView.setListener(new ArcChartView.AcvListener() {
                                        @Override
                                        public void onSectionsIconClicked(int section) {
                                            // Section indexes mapping, so a tap on icon 2 fetches
                                            // the summary for mapping.get(2).
                                            onSectionClick(section, mapping.get(section));
                                            HexLog.e("Section", "Section Clikc " + arcChartView.getTouchingSection());
                                        }

                                        @Override
                                        public void onStartSettingSectionValue(int section, int value) {
                                            HexLog.e("Section", "Section Clikc " + arcChartView.getTouchingSection());
                                            // A section of -1 is skipped; otherwise the section is
                                            // reset to its stored score, not the touched value,
                                            // and its summary is fetched.
                                            if (section != -1) {
                                                setScore(section, mapping.get(section), false);
                                                onSectionClick(section, mapping.get(section));
                                            }
                                        }

                                        @Override
                                        public void onContinueSettingSectionValue(int section, int value) {
                                            HexLog.e("Section", "Section Clikc " + arcChartView.getTouchingSection());
                                            // Each move resets the section to its stored score, so
                                            // dragging cannot change what is shown.
                                            if (section != -1)
                                                setScore(section, mapping.get(section), false);
                                        }

                                        @Override
                                        public void onFinishedSettingSectionValue(int section, int value) {
                                            if (section != -1)
                                                setScore(section, mapping.get(section), false);
                                            HexLog.e("Section", "Section Clikc " + arcChartView.getTouchingSection());
                                        }
                                    });
                                }
                            }, 1000);


                        }
                    });
                }
            }).start();

            // The total appears twice, as plain text and with a percent sign.
            totalScore.setText(data.getColumnValue("UserScore", 0));
            totalScore2.setText(data.getColumnValue("UserScore", 0) + "%");
            userScore.setOnClickListener(v -> onSectionClick(-1, "UserScore"));
            // A Rank of "-1" hides the rank row; any other value is shown.
            if (!data.getColumnValue("Rank", 0).equalsIgnoreCase("-1")) {
                rank.setText(data.getColumnValue("Rank", 0));
                rankll.setVisibility(VISIBLE);
            } else rankll.setVisibility(GONE);

        }
        setListData();
    }

    public ColumnWiseResultHashMap getScores() {
        return data;
    }

    /**
     * Scores come from row 0 and are divided by 10 with integer division, so 87 becomes 8 on the
     * chart and "-1" becomes 0. When animating, the section first drops to 0 and is raised after
     * (section + 1) * 100 ms, so section 0 fills at 100 ms and section 3 at 400 ms. Text that does
     * not parse leaves the section unchanged, or at 0 when animating.
     */
    private void setScore(int section, String ID, boolean animate) {
        if (animate) {
            arcChartView.setSectionValue(section, 0);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!data.getColumnValue(ID, 0).equalsIgnoreCase("-1"))
                            arcChartView.setSectionValue(section, Integer.parseInt(data.getColumnValue(ID, 0)) / 10);
                        else
                            arcChartView.setSectionValue(section, Integer.parseInt(data.getColumnValue(ID, 0)) / 10);
                    } catch (Exception e) {

                    }
                }
            }, (section + 1) * 100);
        } else {
            try {


                if (!data.getColumnValue(ID, 0).equalsIgnoreCase("-1"))
                    arcChartView.setSectionValue(section, Integer.parseInt(data.getColumnValue(ID, 0)) / 10);
                else
                    arcChartView.setSectionValue(section, Integer.parseInt(data.getColumnValue(ID, 0)) / 10);


            } catch (Exception e) {

            }
        }
    }


    /**
     * Collects columns whose id contains "##Score" in any letter case and adds one tile per column
     * straight into a LinearLayout through ListAdapter.getView. Old tiles are cleared and replaced
     * only when dataMap reports at least one row; otherwise the previous tiles stay.
     */
    public void setListData() {
        ColumnWiseResultHashMap dataMap = new ColumnWiseResultHashMap();
        for (ResultColumn valn : data.getValues())
            if (valn.getColumnID().toLowerCase().contains("##Score".toLowerCase()))
                dataMap.addResultColumn(valn);
        if (dataMap.getRowCount() > 0) {
            ListAdapter adapter = new ListAdapter(dataMap);
            listView.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++)
                listView.addView(adapter.getView(i, null, null));
        }
    }

    /**
     * The service may call back off the UI thread, so dialog work is posted to this view. The
     * progress dialog closes on every outcome with this request code; the summary alert appears
     * only when the error code is 0.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap DBResult, int requestCode
            , SQLQueryResult result, String sqlID, String tag) {
        if (requestCode == REQUEST_SECTION_DATA) {
            post(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });
            if (result.getErrorCode().get() == 0)
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels any previous summary alert so only one is open.
                        if (alertDialog != null)
                            alertDialog.cancel();
                        alertDialog = new CustomAlertDialog().
                                getBuilder(context).
                                setPositiveButton("OK", null).create();
                        alertDialog.setCancelable(true);
                        // Summary and Title from row 0 are rendered as HTML; the icon is set only
                        // for columns getIcon knows, so the UserScore summary has none.
                        alertDialog.setMessage(Html.fromHtml(DBResult.getColumnValue("Summary", 0)));
                        if (getIcon(sqlID) != -1)
                            alertDialog.setIcon(getIcon(sqlID));
                        alertDialog.setTitle(Html.fromHtml(DBResult.getColumnValue("Title", 0)));
                        alertDialog.show();
                        // The message view is looked up after show(), once the dialog's content
                        // exists, so its links can be made clickable and tinted in the primary
                        // color.
                        TextView textView = alertDialog.findViewById(android.R.id.message);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        ((TextView) alertDialog.findViewById(android.R.id.message))
                                .setLinkTextColor(context.getResources().getColor(R.color.colorPrimary));
                    }
                });
        }
    }

    /**
     * Results of this kind only close the progress dialog; no summary is shown.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> DBResult, int requestCode, SQLQueryResult result, String sqlID, String tag) {
        if (requestCode == REQUEST_SECTION_DATA) {
            post(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void DBCheck(boolean ok) {

    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes both dialogs so they do not outlive the view's window.
        if (customProgressDialog != null)
            customProgressDialog.cancel();
        if (alertDialog != null)
            alertDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Builds one legend tile per column of the given map; only getCount and getView are used,
     * called directly by setListData.
     */
    public class ListAdapter extends BaseAdapter {
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public ListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
        }

        @Override
        public int getCount() {
            return columnWiseResultHashMap.getColumnCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Inflates a fresh tile on every call and ignores the view passed in.
            View view1 = LayoutInflater.from(context).inflate(R.layout.all_score_view_summary_tile, viewGroup, false);
            TextView label = view1.findViewById(R.id.label);
            TextView score = view1.findViewById(R.id.score);
            ImageView legend = view1.findViewById(R.id.legend);
            // Copies the columns to a list on each call so position can pick a column in the map's
            // value order.
            ArrayList<ResultColumn> valuesList = new ArrayList<>(columnWiseResultHashMap.getValues());
            String ID = valuesList.get(position).getColumnID();
            // The "##Score" suffix is removed in any letter case, so "Ticket##Score" reads
            // "Ticket".
            label.setText(ID.replaceAll("(?i)##Score", ""));
            legend.setBackgroundColor(getColor(ID));
            // A value of "-1" shows "--" instead of a percentage.
            if (!columnWiseResultHashMap.getColumnValue(ID, 0).equalsIgnoreCase("-1"))
                score.setText(columnWiseResultHashMap.getColumnValue(ID, 0) + "%");
            else
                score.setText("--");

            // Tapping a tile fetches that column's summary; position is never -1 here, so the
            // column id is always used.
            view1.setOnClickListener(v -> onSectionClick(position, ID));
            return view1;
        }
    }

    /**
     * Maps each of eight score columns to its color; any other id, including UserScore, gets Gray.
     * Matching is exact and case-sensitive.
     */
    public int getColor(String ID) {
        switch (ID) {
            case "KPI##Score":
                return getResources().getColor(R.color.KPIColor);


            case "Ticket##Score":
                return getResources().getColor(R.color.TicketColor);


            case "Meeting##Score":
                return getResources().getColor(R.color.MeetingColor);


            case "Team##Score":
                return getResources().getColor(R.color.TeamColor);


            case "Activity##Score":
                return getResources().getColor(R.color.ActivityColor);


            case "Daily Work##Score":
                return getResources().getColor(R.color.WorkColor);


            case "Attendance##Score":
                return getResources().getColor(R.color.AttendanceColor);

            case "Red Flag##Score":
                return getResources().getColor(R.color.FlagColor);

            default:
                return getResources().getColor(R.color.Gray);

        }
    }


    /**
     * Returns the icon for the same eight ids as getColor, or -1 otherwise; setScores uses -1 to
     * leave a column off the chart and OnDBResult to skip the icon.
     */
    public int getIcon(String ID) {
        switch (ID) {
            case "KPI##Score":
                return R.drawable.kpi_circle_icon;


            case "Ticket##Score":
                return R.drawable.ticket_circle_icon;


            case "Meeting##Score":
                return R.drawable.meeting_circle_icon;


            case "Team##Score":
                return R.drawable.team_circle_icon;


            case "Activity##Score":
                return R.drawable.activity_circle_icon;


            case "Daily Work##Score":
                return R.drawable.work_circle_icon;


            case "Attendance##Score":
                return R.drawable.attendance_circle_icon;

            case "Red Flag##Score":
                return R.drawable.flag_circle_icon;

            default:
                return -1;

        }
    }

    /**
     * Scales newSize by newViewSize / oldViewSize, multiplying first; an oldViewSize of 0 gives
     * infinity or NaN.
     */
    public float getNewSize(float newViewSize, float oldViewSize, float newSize) {
        return (newViewSize * newSize) / oldViewSize;
    }

    /**
     * Measures a view outside a layout pass by turning its layout params into measure specs.
     */
    public static class ViewUtil {

        /**
         * The view must have layout params and, for MATCH_PARENT, an already-measured parent,
         * which is cast to View without a check.
         */
        public static void measure(View view) {
            int spec_width = 0;
            int mode_width = 0;
            int spec_height = 0;
            int mode_height = 0;

            // width
            //----------------------------------------------------------
            ViewGroup.LayoutParams params = view.getLayoutParams();

            // MATCH_PARENT becomes EXACTLY at the parent's measured width, less left and right
            // margins only inside a vertical LinearLayout; e.g. a 300px parent with 16px margins
            // gives 268px. WRAP_CONTENT becomes UNSPECIFIED with size 0, and a fixed width becomes
            // EXACTLY at that width.
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {

                // get the parent
                ViewParent parent = view.getParent();
                int width = 0;
                if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation()
                        == LinearLayout.VERTICAL) {

                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    width = ((View) view.getParent()).getMeasuredWidth() -
                            marginLayoutParams.leftMargin - marginLayoutParams.rightMargin;

                } else {
                    width = ((View) view.getParent()).getMeasuredWidth();
                }

                mode_width = View.MeasureSpec.EXACTLY;
                spec_width = width;

            } else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {

                mode_width = View.MeasureSpec.UNSPECIFIED;
                spec_width = 0;

            } else {

                mode_width = View.MeasureSpec.EXACTLY;
                spec_width = params.width;
            }

            // height
            //----------------------------------------------------------
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {

                // get the parent
                ViewParent parent = view.getParent();
                int height = 0;

                // Height follows the width rules, subtracting top and bottom margins only inside a
                // horizontal LinearLayout.
                if (parent instanceof LinearLayout && ((LinearLayout) parent).getOrientation()
                        == LinearLayout.HORIZONTAL) {

                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                    height = ((View) view.getParent()).getMeasuredHeight() -
                            marginLayoutParams.topMargin - marginLayoutParams.bottomMargin;

                } else {
                    height = ((View) view.getParent()).getMeasuredHeight();
                }

                mode_height = View.MeasureSpec.EXACTLY;
                spec_height = height;

            } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {

                mode_height = View.MeasureSpec.UNSPECIFIED;
                spec_height = 0;

            } else {

                mode_height = View.MeasureSpec.EXACTLY;
                spec_height = params.height;
            }

            // measure
            //----------------------------------------------------------
            int width_spec = View.MeasureSpec.makeMeasureSpec(spec_width, mode_width);
            int height_spec = View.MeasureSpec.makeMeasureSpec(spec_height, mode_height);
            view.measure(width_spec, height_spec);
        }
    }
}
