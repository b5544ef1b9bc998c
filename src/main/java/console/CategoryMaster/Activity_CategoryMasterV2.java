/*
 * Shows the organisation's categories as a browsable folder tree and lets the user add, edit and
 * delete them. getData loads every category through SqlAPIServiceV2, and the REQUEST_ORG_DATA
 * branch of onMultipleDBResult hands the rows to sortCategories, which groups the active ones by
 * parent ID into sortedCategories. ListAdapter lists the children of the last ID in directoryList,
 * and DirectoryListAdapter shows that path as a horizontal breadcrumb. Tapping a folder row pushes
 * its ID onto the path, while the breadcrumb and the back button shorten it. Adding and editing
 * happen in CategoryDialogV3, whose OK result triggers a reload; deleting goes through
 * removeCategory and OnDBResult.
 */
package console.CategoryMaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;
import categories.CategorySelectorV2;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.makeramen.roundedimageview.RoundedImageView;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_CategoryMasterV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SearchView searchView;
    RecyclerView directoryRecyclerView;
    SwipeRefreshLayout refresh;
    ListView listView;
    ExtendedFloatingActionButton addBtn;

    CustomProgressDialog customProgressDialog;
    ImageButton backbtn;

    /**
     * Request codes tag each SQL call and each CategoryDialogV3 launch, so the callbacks and
     * onActivityResult can tell which request has returned.
     */
    int REQUEST_CATEGORY_DIALOG = UserInformation.getUniqueID(),
            REQUEST_DELETE_CATEGORY = UserInformation.getUniqueID(),
            REQUEST_ORG_DATA = UserInformation.getUniqueID();

    /**
     * Breadcrumb path of category IDs: index 0 is always "-1" for the root, and the last entry is
     * the level the list shows. It stays null until sortCategories first runs.
     */
    ArrayList<String> directoryList;
    /**
     * Maps a parent ID to a table of its active children in result order. An ID has an entry only
     * when it has at least one active child, so an entry here is what marks a row as a folder.
     */
    LinkedHashMap<String, ColumnWiseResultHashMap> sortedCategories;
    /**
     * Full result of the last load, inactive rows included. It is used for breadcrumb names and
     * passed whole to CategoryDialogV3.
     */
    ColumnWiseResultHashMap rawCategories;
    DirectoryListAdapter directoryListAdapter;
    ListAdapter listAdapter;

    SqlAPIServiceV2 sqlService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_mater_v2);

        searchView = findViewById(R.id.hrSearchView);
        directoryRecyclerView = findViewById(R.id.directoryList);
        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);
        addBtn = findViewById(R.id.addbtn);
        // Kept hidden until the first successful load, because its click handler reads
        // directoryList and rawCategories, which are null before then.
        addBtn.setVisibility(View.GONE);
        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(view -> onBackPressed());


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        directoryRecyclerView.setLayoutManager(linearLayoutManager);

        // This activity is passed in as the listener, so query results come back through
        // OnDBResult and onMultipleDBResult, not as return values.
        sqlService = new SqlAPIServiceV2(this, this);
        getData();



        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Activity_CategoryMasterV2.this, CategoryDialogV3.class);
                intent.putExtra("rawCategories", rawCategories);
                // The new category is created under the level currently shown; at the root this
                // passes "-1".
                intent.putExtra("parentCategoryID", directoryList.get(directoryList.size() - 1));
                startActivityForResult(intent, REQUEST_CATEGORY_DIALOG);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // listAdapter is created in the same step that first fills sortedCategories, so
                // this check also keeps a null adapter from being used. Rebinding the rows re-runs
                // the filter in getView; the row count does not change.
                if (sortedCategories != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Go up one level in the category path before leaving the screen
        if (directoryList != null && directoryList.size() > 1) {
            // Both adapters exist here: the path only grows through list taps, and those need the
            // adapters that the first load builds.
            directoryList.remove(directoryList.size() - 1);
            directoryListAdapter.notifyDataSetChanged();
            listAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Breadcrumb adapter with one tile per entry in directoryList. Tapping a tile jumps back to
     * that level.
     */
    public class DirectoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean loading = false;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_directory_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.populateView(position);
        }

        @Override
        public int getItemCount() {
            // The tile count is the path length. The adapter is only created after sortCategories
            // has made directoryList non-null.
            return directoryList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            int position;
            View view;
            TextView label;
            ImageView arrow, home;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);

                view = itemView.findViewById(R.id.ll);
                label = itemView.findViewById(R.id.label);
                arrow = itemView.findViewById(R.id.arrow);
                home = itemView.findViewById(R.id.home);

            }

            public void populateView(int position) {

                this.position = position;
                String id = directoryList.get(position);

                // "-1" is the root level, shown as the home icon
                if (!id.equalsIgnoreCase("-1")) {
                    home.setVisibility(View.GONE);
                    arrow.setVisibility(View.VISIBLE);

                    // Linear scan of every raw row, inactive ones included; the first matching
                    // RecID supplies the label.
                    for (int i = 0; i < rawCategories.getRowCount(); i++) {
                        if (rawCategories.getColumnValue("RecID", i).equalsIgnoreCase(id)) {
                            label.setText(rawCategories.getColumnValue("Name", i));
                            break;
                        }
                    }

                } else {
                    label.setText("");
                    arrow.setVisibility(View.GONE);
                    home.setVisibility(View.VISIBLE);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Removes every entry after the tapped one, but never index 0. For
                        // example, the path [-1, A, B, C] with A (position 1) tapped drops C and
                        // then B, leaving [-1, A]; tapping the home tile leaves [-1].
                        for (int i = directoryList.size() - 1; i > 0; i--) {
                            if (i > position) {
                                directoryList.remove(i);
                            }
                        }

                        listAdapter.notifyDataSetChanged();
                        directoryListAdapter.notifyDataSetChanged();

                    }
                });

            }

        }

    }

    /**
     * Loads the full category list on a background thread. The refresh spinner is switched on
     * through the UI thread, and onMultipleDBResult switches it off again.
     */
    public void getData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });

                String sql = SqlString.format("HRApp_Droid_Proc_Organisation_Category_GetListV3 @UserID='%s'",
                        UserInformation.getUserID(getApplicationContext()));

                // REQUEST_ORG_DATA routes the reply to the matching branch of onMultipleDBResult.
                sqlService.execSql(sql, REQUEST_ORG_DATA, "DATA", "DATA");
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean hasDBConnection) {

    }

    /**
     * Lists the categories at the current path level. It applies the search filter, marks rows
     * that have active children as folders, and wires tap and long-press actions.
     */
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // sortCategories trims the path to a level with an entry in sortedCategories, except the
            // root, which has no entry when it has no active children and then shows no rows.
            ColumnWiseResultHashMap level = sortedCategories.get(directoryList.get(directoryList.size() - 1));
            return level == null ? 0 : level.getRowCount();
        }

        @Override
        public Object getItem(int i) {
            // Rows are bound straight from sortedCategories in getView, so no item objects or IDs
            // are provided.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(Activity_CategoryMasterV2.this).inflate(R.layout.category_list_tile, parent, false);
            }

            // Children of the level at the end of the path; getCount reads the same table, so
            // position is always within its rows.
            ColumnWiseResultHashMap categories = sortedCategories.get(directoryList.get(directoryList.size() - 1));

            // A non-empty query hides rows whose name fails UserInformation.checkContains. An
            // empty query shows every row.
            if (!searchView.getQuery().toString().equalsIgnoreCase("") && !UserInformation.checkContains(searchView.getQuery().toString(),
                    categories.getColumnValue("Name", position))) {
                // The count still includes filtered-out rows, so they are collapsed to a height of
                // 1 and hidden rather than removed.
                view.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                view.setVisibility(View.GONE);
            } else {

                // A recycled view may have been collapsed by an earlier filter, so full layout
                // params are restored on every visible bind.
                view.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                view.setVisibility(View.VISIBLE);

                TextView name = view.findViewById(R.id.name);
                TextView itemCount = view.findViewById(R.id.itemCount);
                ImageView image = view.findViewById(R.id.image);

                name.setText(categories.getColumnValue("Name", position));

                // A row is a folder when its own RecID is a key in sortedCategories. For example,
                // 3 active children give "3 Items" and 1 gives "1 Item".
                if (sortedCategories.get(categories.getColumnValue("RecID", position)) != null) {
                    image.setImageResource(R.drawable.folder_icon);
                    itemCount.setText(sortedCategories.get(categories.getColumnValue("RecID", position)).getRowCount() + " Item");
                    if (sortedCategories.get(categories.getColumnValue("RecID", position)).getRowCount() > 1) {
                        itemCount.setText(itemCount.getText() + "s");
                    }
                } else {
                    itemCount.setText("");
                    // Leaf rows show the category's own drawable. The tint is cleared first so a
                    // tint left on a recycled view does not apply.
                    image.setImageTintList(null);
                    Categories.setCategoryDrawableToHolder(Activity_CategoryMasterV2.this, categories.getColumnValue("RecID", position), categories.getColumnValue("Name", position),
                            categories.getColumnValue("Color", position), image);
                }

                // Listeners are set again on every bind, so a recycled view always acts on the row
                // it now shows.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (sortedCategories.get(categories.getColumnValue("RecID", position)) != null) {

                            // For a folder, the search is cleared before the ID is pushed, so the
                            // next level does not open filtered by the old text.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchView.setQuery("", false);
                                            searchView.setIconified(true);
                                            directoryList.add(categories.getColumnValue("RecID", position));
                                            notifyDataSetChanged();
                                            directoryListAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }, 200);

                        } else {
                            // A leaf tap opens CategoryDialogV3 to edit that category; its OK
                            // result reloads through onActivityResult.
                            Intent intent = new Intent(Activity_CategoryMasterV2.this, CategoryDialogV3.class);
                            intent.putExtra("data", categories.getColumnValue("RecID", position));
                            intent.putExtra("position", position);
                            intent.putExtra("rawCategories", rawCategories);
                            startActivityForResult(intent, REQUEST_CATEGORY_DIALOG);
                        }

                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The long-press menu offers three actions on this row: add a
                        // sub-category, edit it, or remove it.
                        Dialog dialog = new Dialog(Activity_CategoryMasterV2.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.category_master_menu_dialog);

                        Categories.setCategoryDrawableToHolder(Activity_CategoryMasterV2.this, categories.getColumnValue("RecID", position), categories.getColumnValue("Name", position),
                                categories.getColumnValue("Color", position), (RoundedImageView) dialog.findViewById(R.id.categoryImg));

                        String categoryHierarchy = CategorySelectorV2.getCategoryHierarchy(categories.getColumnValue("RecID", position), rawCategories);

                        if (!categoryHierarchy.equalsIgnoreCase("")) {
                            // Any non-empty hierarchy text is shown as a line of smaller text
                            // under the name.
                            categoryHierarchy = "<br><small><small><small>" + categoryHierarchy + "</small></small></small>";
                        }

                        ((TextView) dialog.findViewById(R.id.name)).setText(Html.fromHtml(categories.getColumnValue("Name", position) + categoryHierarchy));

                        dialog.findViewById(R.id.addll).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Intent intent = new Intent(Activity_CategoryMasterV2.this, CategoryDialogV3.class);
                                intent.putExtra("rawCategories", rawCategories);
                                // The pressed row becomes the parent of the new category, so the
                                // menu can add into a leaf as well as a folder.
                                intent.putExtra("parentCategoryID", categories.getColumnValue("RecID", position));
                                startActivityForResult(intent, REQUEST_CATEGORY_DIALOG);
                            }
                        });

                        dialog.findViewById(R.id.editll).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                Intent intent = new Intent(Activity_CategoryMasterV2.this, CategoryDialogV3.class);
                                intent.putExtra("data", categories.getColumnValue("RecID", position));
                                intent.putExtra("position", position);
                                intent.putExtra("rawCategories", rawCategories);
                                startActivityForResult(intent, REQUEST_CATEGORY_DIALOG);
                            }
                        });

                        dialog.findViewById(R.id.removell).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                removeCategory(position);

                            }
                        });

                        dialog.show();

                        // Returning true consumes the long press, so the tap listener does not
                        // also fire.
                        return true;
                    }
                });

            }

            return view;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the category dialog reloads the data; a cancelled dialog leaves
        // the list as it is.
        if (requestCode == REQUEST_CATEGORY_DIALOG && resultCode == Activity.RESULT_OK) {
            getData();
        }

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultSet, int requestCode, SQLQueryResult result, String tag, String param1) {

        // Handles the delete reply. The progress dialog closes whatever the outcome.
        if (requestCode == REQUEST_DELETE_CATEGORY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });
            // A reload needs both a zero error code and a true command flag. A false flag shows
            // the server's "Error" message, and a non-zero error code does nothing past closing
            // the progress dialog.
            if (result.getErrorCode().get() == 0) {
                if (resultSet.getCommand()) {
                    getData();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_CategoryMasterV2.this)
                                    .setPositiveButton("OK", null)
                                    .create();
                            dialog.setMessage(resultSet.getMsg("Error"));
                            dialog.show();
                        }
                    });
                }
            }
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultSet, int requestCode, SQLQueryResult result, String tag, String param1) {

        // The spinner stops for every reply, whatever the request or the error code.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });

        if (requestCode == REQUEST_ORG_DATA) {
            if (result.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Categories.CategoryFetcher(Activity_CategoryMasterV2.this);
                        sortCategories(resultSet.get("Categories"));

                        // The list adapter is made once and then only notified. The breadcrumb
                        // adapter is rebuilt on every load, after sortCategories has set
                        // directoryList.
                        if (listAdapter == null) {
                            listAdapter = new ListAdapter();
                            listView.setAdapter(listAdapter);
                        } else {
                            listAdapter.notifyDataSetChanged();
                        }

                        directoryListAdapter = new DirectoryListAdapter();
                        directoryRecyclerView.setAdapter(directoryListAdapter);
                        // Shown only now, once directoryList and rawCategories hold data for its
                        // click handler.
                        addBtn.setVisibility(View.VISIBLE);


                    }
                });
            }
        }

    }

    // Groups the active categories by their parent category ID
    public void sortCategories(ColumnWiseResultHashMap rawCategories) {
        // Rebuilds the parent-to-children table from scratch on each load. It also keeps
        // directoryList pointing at a level that still exists.
        this.rawCategories = rawCategories;
        sortedCategories = new LinkedHashMap<>();

        for (int i = 0; i < rawCategories.getRowCount(); i++) {

            // Only rows whose Active value is "1" are grouped. For example, active rows A (parent
            // -1), B (parent A) and C (parent -1) give {-1: [A, C], A: [B]}.
            if (rawCategories.getColumnValue("Active", i).equalsIgnoreCase("1")) {
                String parentID = rawCategories.getColumnValue("ParentCategoryID", i);

                if (sortedCategories.get(parentID) == null) {
                    // The first child of a parent starts that parent's table from row i. Later
                    // children add one value to every column, which keeps the columns the same
                    // length.
                    sortedCategories.put(parentID, rawCategories.copyRowToBlank(i));
                } else {

                    for (ResultColumn resultColumn : sortedCategories.get(parentID).getValues()) {
                        resultColumn.addValueToArray(rawCategories.getColumnValue(resultColumn.getColumnID(), i));
                    }

                }
            }

        }

        // Drop path levels that no longer have any sub-categories
        if (directoryList != null) {
            // After a reload, levels with no active children left are popped, stopping at the
            // root. For example, if the path is [-1, A, B] and B's last child was deleted, B is
            // dropped, and then A too if it is now empty.
            while (directoryList.size() > 1 && sortedCategories.get(directoryList.get(directoryList.size() - 1)) == null) {
                directoryList.remove(directoryList.size() - 1);
            }
        } else {
            // On the first load, the path starts at the root "-1".
            directoryList = new ArrayList<>();
            directoryList.add("-1");
        }

    }


    /**
     * Asks for confirmation, then deletes the category at position in the current level on a
     * background thread. The reply is handled by the REQUEST_DELETE_CATEGORY branch of OnDBResult.
     */
    public void removeCategory(int position) {
        AlertDialog dialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        customProgressDialog.setMessage("Deleting category...");
                        customProgressDialog.setCancelable(false);
                        customProgressDialog.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The category ID is read from the current level at the moment Yes
                                // is pressed. The position is also sent as the request tag.
                                String sql = SqlString.format("HRApp_Droid_Proc_Organisation_Category_Delete @UserID='%s',@CategoryID='%s'",
                                        UserInformation.getUserID(getApplicationContext()),
                                        sortedCategories.get(directoryList.get(directoryList.size() - 1)).getColumnValue("RecID", position));

                                sqlService.execSql(sql, REQUEST_DELETE_CATEGORY, "" + position, "");
                            }
                        }).start();

                    }
                })
                .setNegativeButton("No", null)
                .create();

        // parentID holds the selected row's own RecID, which is the key its children are grouped
        // under.
        String parentID = sortedCategories.get(directoryList.get(directoryList.size() - 1)).getColumnValue("RecID", position);
        String msg = "Are you sure you want to delete <b>" + sortedCategories.get(directoryList.get(directoryList.size() - 1)).getColumnValue("Name", position) + "</b> category?";

        if (sortedCategories.get(parentID) != null) {
            // The count covers only the direct active children grouped under that ID. For example,
            // 4 such children give "4 sub-categorie(s) will also be removed."
            msg += "<br><br><font color='#F44336'>If this category is removed, " + sortedCategories.get(parentID).getRowCount() + " sub-categorie(s) will also be removed.</font>";
        }

        dialog.setMessage(Html.fromHtml(msg));

        dialog.show();
    }
}
