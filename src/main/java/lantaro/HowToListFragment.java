/*
 * Shows a list of how-to videos fetched by a stored procedure through MainActivity, with a spinner
 * that filters rows by language. getList shows the refresh indicator and fires the query on a
 * background thread. MainActivity then calls onDBResult with this screen's ID, and on success the
 * result is stored and sortData runs on the UI thread. sortData fills the spinner with distinct
 * languages and gives ListAdapter every row. Each row is bound but hidden unless its language
 * matches the spinner's selection. On failure, the activity's retry button leads back to getList
 * through onRetryClicked.
 */
package lantaro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class HowToListFragment extends Fragment implements MainActivity.MainActivityListener {

    /**
     * Passed with each query so onDBResult can ignore results meant for other screens.
     */
    int ScreenID = R.id.howto;

    Context context;
    View Fragview;
    RecyclerView recyclerView;
    ColumnWiseResultHashMap list;
    TextView nodata;
    Spinner spinner;
    MainActivity mainActivity;
    CustomProgressDialog progressDialog;
    String[] languageArray;
    SwipeRefreshLayout swipeRefreshLayout;

    int REQUEST_LANTARO = UserInformation.getUniqueID();

    /**
     * The refresh indicator stops on success and failure alike. The result is assigned and sorted
     * inside runOnUiThread because sortData replaces adapters and touches views.
     */
    public void onDBResult(final ColumnWiseResultHashMap result, int id, final SQLQueryResult queryResult, String where, String action) {
        if (id == ScreenID) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            if (queryResult.getErrorCode().get() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        list = result;
                        sortData();
                    }
                });
            } else {
                mainActivity.showRetryBtn();
            }
            return;
        }
    }

    /**
     * The LinkedHashMap keeps languages in first-seen order and skips duplicates. For example,
     * rows English, Hindi, English give a spinner of English, Hindi. The list adapter still
     * receives all rows, and a spinner change only rebinds them so populateView can reapply the
     * filter.
     */
    public void sortData() {
        LinkedHashMap<String, String> hashMap = new LinkedHashMap<>();
        for (int i = 0; i < list.getRowCount(); i++) {
            if (hashMap.get(list.getColumnValue("Language", i)) == null) {
                hashMap.put(list.getColumnValue("Language", i), list.getColumnValue("Language", i));
            }
        }
        languageArray = new String[hashMap.size()];

        hashMap.keySet().toArray(languageArray);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.support_simple_spinner_dropdown_item, languageArray);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        final ListAdapter listAdapter = new ListAdapter(getActivity(), list);
        recyclerView.setAdapter(listAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (MainActivity) context;

        // The inflated view is kept across view recreations, so lookups and setup run once.
        // getList and the refresh listener run on every onCreateView.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.howto_list_fragment, container, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            spinner = Fragview.findViewById(R.id.spinner);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            nodata.setVisibility(View.GONE);
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setCancelable(false);

            LinearLayoutManager layoutManager = new LinearLayoutManager(context);

            recyclerView.setLayoutManager(layoutManager);
        }
        getList();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getList();
            }
        });
        return Fragview;
    }

    /**
     * The result does not come back from this method. It arrives later in onDBResult with
     * ScreenID, which also stops the refresh indicator.
     */
    public void getList() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // SqlString.format builds the procedure call with the current user ID inserted
                // into the quoted parameter.
                String procName = SqlString.format("HrApp_Droid_Proc_HowTo_Videos_GetList @UserID='%s'", UserInformation.getUserID(getActivity()));
                String dataFor = "HowTo";
                mainActivity.fireQuery(procName, ScreenID, dataFor, dataFor);
            }
        }).start();
    }

    @Override
    public void onRetryClicked() {
        getList();
    }

    /**
     * The item count is every row in the result, not the filtered count. Rows from other languages
     * stay in the list as hidden one-pixel items.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        boolean loading = false;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;

        public ListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Overload that swaps in a new result set before refreshing all rows.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View holderView = inflater.inflate(R.layout.lantaro_tile, parent, false);
            return new ItemViewHolder(holderView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.populateView(position);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView txt;
            ImageView img;
            int position;

            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                txt = view.findViewById(R.id.txt);
                img = view.findViewById(R.id.img);
            }

            /**
             * Holders are recycled, so both branches reset height and visibility. A hidden row
             * reused for a match must get WRAP_CONTENT back. The spinner's selected position
             * indexes languageArray, and the comparison ignores case, so a selected "english"
             * shows rows labelled "English".
             */
            public void populateView(int position) {
                this.position = position;
                if (!languageArray[spinner.getSelectedItemPosition()].equalsIgnoreCase(getData("Language"))) {
                    view.setVisibility(View.GONE);
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                } else {
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The Url is trimmed first, so surrounding spaces in the data do not
                            // end up in the parsed Uri.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getData("Url").trim()));
                            startActivity(i);
                        }
                    });

                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Devices before Honeycomb have only the older text clipboard API.
                            // Later ones store a plain-text ClipData labelled "Copied Text".
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(getData("Url"));
                            } else {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                                android.content.ClipData clip = android.content.ClipData
                                        .newPlainText("Copied Text", getData("Url"));
                                clipboard.setPrimaryClip(clip);
                            }
                            Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
                            // Returning true consumes the long press, so the click
                            // listener does not run on release.
                            return true;
                        }
                    });
                    // The Description column is rendered as HTML, so markup in the data shows as
                    // formatting.
                    txt.setText(Html.fromHtml(getData("Description")));

                    // The thumbnail is the YouTube still image for the row's VideoID, loaded
                    // asynchronously by Glide into the row's ImageView.
                    String videoURL = "https://img.youtube.com/vi/" + getData("VideoID") + "/0.jpg";
                    Glide.with(getActivity()).load(videoURL).into(img);
                }
            }

            /**
             * Reads the named column at the position this holder was last bound to.
             */
            public String getData(String columnName) {
                return columnWiseResultHashMap.getColumnValue(columnName, position);
            }
        }
    }

    /**
     * Downloads one bitmap on a background thread and sets it on the given ImageView on the UI
     * thread. If the download or decoding fails, the error is logged and a null bitmap is set.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                HexLog.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
