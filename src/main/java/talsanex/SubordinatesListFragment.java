/*
 * Shows the current user's subordinates in a pull-to-refresh list and lets the manager remove a
 * subordinate or release them to another manager. getSubordinateList fires a stored-procedure
 * query through MainActivity. onDBResult receives the replies and tells them apart by comparing
 * screenId with ScreenID or one of the two request ids. A long press on a tile opens a bottom
 * sheet, and each action asks for confirmation before its query is sent. A successful action
 * reloads the list and shows the server's message. The progress dialog, bottom sheet and menu view
 * are created in onCreateView, so that method must run before any tile interaction.
 */
package talsanex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class SubordinatesListFragment extends Fragment implements MainActivity.MainActivityListener {

	int ScreenID = R.id.subordinates;
	/**
	 * Each action gets its own id from getUniqueID, and onDBResult uses that id to separate action
	 * replies from list loads.
	 */
	int REQUEST_REMOVE_USER = UserInformation.getUniqueID();
	int REQUEST_CHANGE_MANAGER = UserInformation.getUniqueID();
	ColumnWiseResultHashMap allocated,checked;

	RecyclerView recyclerView;

	SubordinatesListAdapter subordinatesListAdapter;

	Context context;
	MainActivity mainActivity;

	TextView nodata;

	View Fragview;
	SwipeRefreshLayout swipeRefreshLayout;
	CustomProgressDialog progressDialog;
	ColumnWiseResultHashMap subordinatelist;
	BottomSheetDialog mBottomSheetDialog;
	View menuView;

	/**
	 * The spinner is posted to the UI thread before the query is sent. It is cleared again at the
	 * end of onDBResult.
	 */
	public void getSubordinateList() {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});

		String params1 = SqlString.format("HRApp_Droid_Proc_Manager_Subordinates_GetList @EmpID='%s'",
				UserInformation.getUserID(context));

		mainActivity.fireQuery(params1, ScreenID,
				"Subordinates", "GetList");
	}

	public void onDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int screenId,
	                       SQLQueryResult sqlQueryResult, String tableName,
	                       String operationName) {
		// List replies replace the adapter's data. The first successful reply creates the adapter
		// and attaches it to the RecyclerView.
		if (screenId == ScreenID) {
			if (sqlQueryResult.getErrorCode().get() == 0) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (columnWiseResultHashMap.getRowCount() == 0)
							nodata.setVisibility(View.VISIBLE);
						else
							nodata.setVisibility(View.GONE);
						// subordinatelist is stored before the adapter exists, so onClick always
						// has data for any tile that can be tapped.
						subordinatelist = columnWiseResultHashMap;
						if (subordinatesListAdapter != null)
							subordinatesListAdapter.notifyDataSetChanged(columnWiseResultHashMap);
						else {
							subordinatesListAdapter = new SubordinatesListAdapter(context,
									SubordinatesListFragment.this, columnWiseResultHashMap);
							recyclerView.setAdapter(subordinatesListAdapter);
						}
					}
				});
			} else {
				// On a failed load the activity shows its retry button, which leads back here
				// through onRetryClicked.
				mainActivity.showRetryBtn();
			}
		} else if (screenId == REQUEST_CHANGE_MANAGER
				|| screenId == REQUEST_REMOVE_USER) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is closed whether the action succeeded or failed. On
					// failure nothing else is shown.
					progressDialog.cancel();
				}
			});
			if (sqlQueryResult.getErrorCode().get() == 0) {

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(true);
						getSubordinateList();
						AlertDialog myDialog = new AlertDialog.Builder(getActivity())
								.setPositiveButton("OK", null).create();

						// The server message is rendered as HTML, so markup in the Message value
						// is formatted rather than shown as literal text.
						myDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")));

						myDialog.show();
					}
				});
			}
		}
		// This runs for every reply, including errors and ids this fragment does not handle, so
		// the spinner never stays on.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	public void onClick(int position) {
		Intent inte = new Intent(getActivity(), UserInfo_Main_v3.class);
		// The tapped row is copied into the Intent under "data" for the detail screen.
		inte.putExtra("data",subordinatelist.copyRowToBlank(position));
		startActivity(inte);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		mainActivity = (MainActivity) getActivity();

		// Set content view to UI
		if (Fragview == null) {
			Fragview = inflater.inflate(
					R.layout.subordinates_list_fragment, container,
					false);
			recyclerView = Fragview
					.findViewById(R.id.recycler);
			nodata = Fragview.findViewById(R.id.nodata);
			swipeRefreshLayout = Fragview
					.findViewById(R.id.refresh);
			nodata.setVisibility(View.GONE);

			progressDialog = new CustomProgressDialog(getActivity());
			// The dialog cannot be dismissed by the user; it closes only when onDBResult cancels
			// it.
			progressDialog.setCancelable(false);

			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
					context);
			recyclerView.setLayoutManager(linearLayoutManager);

			getSubordinateList();
		}
		// refresh check
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						getSubordinateList();
					}
				});

		mBottomSheetDialog = new BottomSheetDialog(getActivity());
		menuView = getActivity().getLayoutInflater().inflate(R.layout.subordinates_bottom_menu, null);
		mBottomSheetDialog.setContentView(menuView);
		mBottomSheetDialog.setCanceledOnTouchOutside(true);
		return Fragview;
	}

	/**
	 * The sheet's views are looked up again and their listeners replaced on every hold, so each
	 * button acts only on the row last held. pos indexes the map the adapter passed in.
	 */
	public void onItemHold(final ColumnWiseResultHashMap columnWiseResultHashMap, final int pos) {
		mBottomSheetDialog.show();
		TextView username = menuView.findViewById(R.id.username);
		TextView removeuser = menuView.findViewById(R.id.removeuser);
		TextView managerchange = menuView.findViewById(R.id.managerchange);
		username.setText(columnWiseResultHashMap.getColumnValue("FirstName",pos)+" "+columnWiseResultHashMap.getColumnValue("LastName",pos));
		removeuser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog myDialog = new AlertDialog.Builder(getActivity())
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										onUserRemove(columnWiseResultHashMap.getColumnValue("EmpID",pos));
									}
								}).setNegativeButton("No",null).create();

				myDialog.setMessage("Are you sure you want to remove "+columnWiseResultHashMap.getColumnValue("FirstName",pos)+" from this organization?\n\nAfter doing so this person will be unable to use this app.");
				myDialog.setTitle("Warning");
				myDialog.show();
			}
		});

		managerchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog myDialog = new AlertDialog.Builder(getActivity())
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										onChangeManager(columnWiseResultHashMap.getColumnValue("EmpID",pos));
									}
								}).setNegativeButton("No",null).create();

				myDialog.setMessage("Are you sure you want to change manager of "+columnWiseResultHashMap.getColumnValue("FirstName",pos)+"?\n\nAfter doing so this person will be unable to use this app until registered under new manager.");
				myDialog.setTitle("Warning");
				myDialog.show();
			}
		});
	}

	public void onUserRemove(String empID) {
		progressDialog.setMessage("Removing User...");
		progressDialog.show();
		// The bottom sheet closes before the query is sent, leaving only the blocking progress
		// dialog on screen.
		mBottomSheetDialog.cancel();
		String params = SqlString.format("HRApp_Droid_Proc_Manager_RemoveUser @UserID='%s',@EmpID='%s'",
				UserInformation.getUserID(getActivity()),empID);
		mainActivity.fireQuery(params,
				REQUEST_REMOVE_USER, "REMOVE",
				"REMOVE");
	}

	public void onChangeManager(String empID) {
		progressDialog.setMessage("Releasing Subordinate...");
		progressDialog.show();
		mBottomSheetDialog.cancel();
		String params = SqlString.format("HRApp_Droid_Proc_Manager_UserChangeManager @UserID='%s',@EmpID='%s'",
				UserInformation.getUserID(getActivity()),empID);

		// The table and operation names repeat those of the remove request; onDBResult tells the
		// two requests apart only by REQUEST_CHANGE_MANAGER.
		mainActivity.fireQuery(params,
				REQUEST_CHANGE_MANAGER, "REMOVE",
				"REMOVE");
	}

	@Override
	public void onRetryClicked() {
		getSubordinateList();
	}
}
