/*
 * Runs an overtime (extra shift) check-in as a dialog-styled activity: it validates whether the
 * user may open an extra shift, lists the employees who can approve it, and submits the shift-open
 * request. onCreate starts validateOvertime, whose result arrives in onMultipleDBResult and either
 * closes the screen or fills the approver list. The open-shift button needs one checked approver
 * and then calls openShift, which either submits directly or asks for a GPS fix. The fix goes
 * through onLocationRecieved and checkLocation into an in-range, out-of-range or QR-scan path, and
 * OnDBResult shows the outcome. The approvers' "Checked" column is the shared selection state, and
 * the progress and alert dialogs are reused across all steps.
 */
package com.valtavel.hr;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import location_classes.HrLocation;
import location_classes.LocationService;
import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Implements both service listeners, so query and location results come back through callbacks,
 * and the UI work inside them is wrapped in runOnUiThread.
 */
public class OvertimeDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener,LocationServiceV2.Listener {

	/**
	 * Request codes are taken from UserInformation.getUniqueID when the instance is built, and
	 * every callback compares its incoming code against these fields to route the result.
	 */
	int REQUEST_VALIDATE_OVERTIME=UserInformation.getUniqueID();
	int REQUEST_CHECKIN_LOCATION=UserInformation.getUniqueID();
	int REQUEST_OPEN_SHIFT = UserInformation.getUniqueID();
	int REQUEST_OPENSHIFT_QRCODE_SCAN = UserInformation.getUniqueID();
	String approvalEmpID="-1";


	TextView msg;
	Button openShift;
	SqlAPIServiceV2 SqlAPIServiceV2;
	LocationServiceV2 locationService;
	CustomProgressDialog customProgressDialog;
	/**
	 * The "ValidationInfo" result set. onLocationInRange reads CheckAttQR from row 0, so the
	 * location path relies on validation having succeeded first.
	 */
	ColumnWiseResultHashMap validationInfo;
	/**
	 * The "ApprovalIDs" result set. Its "Checked" column holds "1" or "0" per row and is the only
	 * record of which approver is selected.
	 */
	ColumnWiseResultHashMap approvalEmps;
	/**
	 * A single reused slot: each new dialog cancels the one stored here before replacing it.
	 */
	AlertDialog alertDialog;
	ListView listView;
	ListAdapter listAdapter;
	/**
	 * Passed to checkPermission when location lookup reports error code 1.
	 */
	int CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE =UserInformation.getUniqueID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, because Android rejects window
		// feature requests once content has been set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overtime_dialog);
		this.msg=this.findViewById(R.id.msg);
		this.openShift=this.findViewById(R.id.openshift);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		this.locationService=new LocationServiceV2(this);
		this.SqlAPIServiceV2 =new SqlAPIServiceV2(this,this);
		this.customProgressDialog=new CustomProgressDialog(this);
		this.listView=this.findViewById(R.id.list);
		this.openShift.setOnClickListener(v->{
			onOpenShiftBtnClick();
		});
		// Validation starts at once. onOpenShiftBtnClick reads approvalEmps, which is only
		// assigned when validation succeeds with a positive command.
		validateOvertime();
	}

	/**
	 * Picks the first row whose Checked is "1". For rows with Checked 0, 1, 0, the EmpID of the
	 * second row is used. If no row is checked, a toast is shown and nothing is sent.
	 */
	public void onOpenShiftBtnClick(){
		this.approvalEmpID="-1";
		for (int i=0;i<this.approvalEmps.getRowCount();i++) {
			if(this.approvalEmps.getColumnValue("Checked",i).equalsIgnoreCase("1")){
				this.approvalEmpID=this.approvalEmps.getColumnValue("EmpID",i);
				break;
			}
		}
		if(this.approvalEmpID.equalsIgnoreCase("-1")){
			Toast.makeText(getApplicationContext(),"Approve peron not selected!",Toast.LENGTH_SHORT).show();
		}else{
			openShift();
		}
	}

	/**
	 * Shows a non-cancelable progress dialog and runs the validation procedure on a new thread.
	 * The reply reaches onMultipleDBResult under REQUEST_VALIDATE_OVERTIME, which cancels that
	 * dialog.
	 */
	public void validateOvertime(){
		customProgressDialog=new CustomProgressDialog(this);
		this.customProgressDialog.setCancelable(false);
		this.customProgressDialog.setMessage("Validating Overtime...");
		this.customProgressDialog.show();
		final OvertimeDialog self=this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String stm=SqlString.format("HRApp_Droid_Proc_User_ExtraShift_CheckIn_Validation @UserID='%s'",UserInformation.getUserID(getApplicationContext()));
				self.SqlAPIServiceV2.execSql(stm,REQUEST_VALIDATE_OVERTIME,"","");
			}
		}).start();
	}

	public void fireOpenShiftQuery(final String checkinType,final HrLocation hrLocation){
		final OvertimeDialog self=this;
		self.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.customProgressDialog.setMessage("Checking In...");
				self.customProgressDialog.setCancelable(false);
				// The isShowing guard keeps the dialog from being shown a second time when the
				// caller already displayed it.
				if(!customProgressDialog.isShowing())
				self.customProgressDialog.show();
			}
		});
		new Thread(new Runnable(){
			public void run(){
				String location="-1";
				String locationName="-1";
				if(hrLocation!=null){
					locationName=hrLocation.getLocationName();
					location=hrLocation.getCoordinates();
				}
				String stm=SqlString.format("HRApp_Droid_Proc_User_DayShift_OpenV5 @UserID='%s',@CheckInLocation='%s',@CheckinLocationName='%s',@CheckInType='%s',@ShiftDayType='%s',@ApprovalEmpID='%s'",UserInformation.getUserID(getApplicationContext()),location,locationName,checkinType,"1",self.approvalEmpID);
				self.SqlAPIServiceV2.execSql(stm,self.REQUEST_OPEN_SHIFT,"OpenShift","Submit");
			}
		}).start();
	}

	/**
	 * The GPS setting chooses the path. With GPS on, the fix arrives in onLocationRecieved under
	 * REQUEST_CHECKIN_LOCATION; with it off, the request is submitted immediately with no
	 * location.
	 */
	public void openShift(){
			if(UserInformation.getCheckinGPSActive(this)){
				this.customProgressDialog.setMessage("Locating you...");
				this.customProgressDialog.setCancelable(false);
				this.customProgressDialog.show();
				this.locationService.requestLocation(this.REQUEST_CHECKIN_LOCATION);
			}else {
				this.fireOpenShiftQuery("-1",null);
				this.customProgressDialog.setMessage("Checking in...");
				this.customProgressDialog.setCancelable(false);
				this.customProgressDialog.show();
			}
	}


	/**
	 * Refers to this activity. It is used by the anonymous classes and the adapter to reach the
	 * dialogs and fields.
	 */
	final  OvertimeDialog self=this;

	@Override
	public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int RequestCode, SQLQueryResult sqlQueryResult, String s, String s1) {
		if(RequestCode==REQUEST_OPEN_SHIFT){
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(self.customProgressDialog!=null){
						self.customProgressDialog.dismiss();
					}
				}
			});
			if(sqlQueryResult.getErrorCode().get()==0){
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(self.alertDialog!=null){try{self.alertDialog.cancel();}catch(Exception ex){}}
						MaterialAlertDialogBuilder dialogBuilder=(new CustomAlertDialog()).getBuilder(self);
						dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();
							}
						});
						self.alertDialog=dialogBuilder.create();
						self.alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Shift Opened")));
						if(columnWiseResultHashMap.getCommand()){
							UserInformation.saveDataFromResult(getApplicationContext(), columnWiseResultHashMap);
						}
						self.alertDialog.show();
					}
				});
			}
		}
	}

	@Override
	public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, final int RequestCode, SQLQueryResult sqlQueryResult, String tag, String s1) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				self.customProgressDialog.cancel();
			}
		});
		if(RequestCode==REQUEST_VALIDATE_OVERTIME){
			if(sqlQueryResult.getErrorCode().get()==0){
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						validationInfo=linkedHashMap.get("ValidationInfo");
						if(!validationInfo.getCommand()){
							MaterialAlertDialogBuilder dialogBuilder=(new CustomAlertDialog()).getBuilder(self);
							dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							AlertDialog notAllowed=dialogBuilder.create();
							notAllowed.setCancelable(false);
							notAllowed.setMessage(validationInfo.getMsg("Not Allowed!"));
							notAllowed.show();
						}else{
							msg.setText(validationInfo.getMsg("Message"));
							approvalEmps=linkedHashMap.get("ApprovalIDs");
							// With exactly one approver, that row is pre-checked so the button
							// works without a tap. With zero rows the list is empty and the button
							// only shows the toast.
							if(approvalEmps.getRowCount()==1){
								approvalEmps.getColumn("Checked").update(0,"1");
							}
							listAdapter=new ListAdapter();
							listView.setAdapter(listAdapter);
						}
					}
				});
			}else{
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						self.finish();
						return;
					}
				});
			}
		}
	}

	@Override
	public void DBCheck(boolean b) {

	}


	/**
	 * The three buttons map to check-in type "2" (Work From Home) and "1" (Field Work), while
	 * Retry runs openShift again for a fresh fix. The dialog is cancelable, so dismissing it
	 * submits nothing.
	 */
	public void onLocationOutsideRange(final HrLocation hrLocation){
		if(this.customProgressDialog!=null){
			this.customProgressDialog.cancel();
		}
		if(this.alertDialog!=null){try{this.alertDialog.cancel();}catch(Exception ex){}}
		this.alertDialog=(new CustomAlertDialog()).getBuilder(self).setPositiveButton("     Work From Home", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fireOpenShiftQuery("2",hrLocation);
			}
		}).setNeutralButton("     Field Work", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fireOpenShiftQuery("1",hrLocation);
			}
		}).setNegativeButton("     Retry", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openShift();
			}
		}).create();
		this.alertDialog.setTitle("Location Outside Organisation");
		this.alertDialog.setMessage(Html.fromHtml("<b>Your Location:</b><br>"+hrLocation.getLocationName()+"<br><br><p style=\"color:#FF0000\";>If your location is incorrect please retry else select one of the following options</p>"));
		this.alertDialog.setCancelable(true);
		this.alertDialog.show();
	}

	public void onLocationInRange(final HrLocation hrLocation){
			// When an attendance machine is present and validation set CheckAttQR to "1", the
			// check-in is handed to AttendanceQRScreen with the location and approver, and its
			// result is handled in onActivityResult. Otherwise type "0" is submitted directly.
			if(UserInformation.getIsAttendanceMachinePresent(this)&&this.validationInfo.getColumnValue("CheckAttQR",0).equalsIgnoreCase("1")){
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						self.customProgressDialog.cancel();
						Intent intent=new Intent(self,AttendanceQRScreen.class);
						intent.putExtra("Location",hrLocation);
						intent.putExtra("ApprovalEmpID",approvalEmpID);
						self.startActivityForResult(intent,REQUEST_OPENSHIFT_QRCODE_SCAN);
					}
				});
			}else{
				this.fireOpenShiftQuery("0",hrLocation);
			}
	}

	/**
	 * Organisation coordinates are ";"-separated entries of "lat,lng,range", with range in metres
	 * divided by 1000 before comparing with calculateDistance. For an entry "a,b,250" the
	 * threshold is 0.25, so a distance of 0.1 is in range. Entries without a third part use 100,
	 * giving a threshold of 0.1. The first matching entry wins, and if none match the user is
	 * treated as outside range.
	 */
	public void checkLocation(final HrLocation hrLocation){
		String orgSetGPSCoordinates=UserInformation.getOrgGPSCoordinates(this.getApplicationContext());
		String[]L=orgSetGPSCoordinates.split(";");
		int index=0;
		for(index=0;index<L.length;index++){
			String Z=L[index];
			String[]p=Z.split(",");
			if(p.length==3){
				String range=p[2];
				if(LocationService.calculateDistance(LocationService.getLatLang(hrLocation.getCoordinates())
						,LocationService.getLatLang(p[0],p[1]))<(Double.parseDouble(range)/1000)){
					onLocationInRange(hrLocation);
					return;
				}
			}else{
				// no range given: default of 100 metres
				if(LocationService.calculateDistance(LocationService.getLatLang(hrLocation.getCoordinates())
						,LocationService.getLatLang(p[0],p[1]))<(100d/1000d)){
					onLocationInRange(hrLocation);
					return;
				}
			}
		}
		onLocationOutsideRange(hrLocation);
		return;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final OvertimeDialog self = this;
		if (requestCode == self.REQUEST_OPENSHIFT_QRCODE_SCAN && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onLocationRecieved(final int requestCode, final HrLocation hrLocation) {
		if (hrLocation.getErrorCode() == 0) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (requestCode == self.REQUEST_CHECKIN_LOCATION) {
						self.checkLocation(hrLocation);
					}
				}
			});
		} else {
			if (hrLocation.getErrorCode() == 2) {
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						self.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (self.customProgressDialog != null) {
									self.customProgressDialog.cancel();
								}
							}
						});
						if (self.alertDialog != null) {
							try {
								self.alertDialog.cancel();
							} catch (Exception ex) {
							}
						}
						self.alertDialog = (new CustomAlertDialog()).getBuilder(self).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								self.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}).create();
						self.alertDialog.setTitle("GPS is disabled");
						self.alertDialog.setMessage("Show location settings?");
						self.alertDialog.show();
					}
				});
			}else if(hrLocation.getErrorCode()==5){
				self.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (self.customProgressDialog != null) {
							self.customProgressDialog.cancel();
						}
						if (self.alertDialog != null) {
							try {
								self.alertDialog.cancel();
							} catch (Exception ex) {
							}
						}
						alertDialog = (new CustomAlertDialog()).getBuilder(self).setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								self.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
							}
						}).create();
						self.alertDialog.setTitle("Fake Location");
						self.alertDialog.setMessage(self.getResources().getString(R.string.FakeLocationMessage));
						self.alertDialog.show();
					}
				});
			}else {
				if (hrLocation.getErrorCode() == 1) {
					this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (self.customProgressDialog != null) {
								self.customProgressDialog.cancel();
							}
						}
					});
					if (requestCode == self.REQUEST_CHECKIN_LOCATION) {
						self.checkPermission(self.CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE);
					}
				} else {
					self.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (self.customProgressDialog != null) {
										self.customProgressDialog.cancel();
									}
								}
							});
							if (self.alertDialog != null) {
								try {
									self.alertDialog.cancel();
								} catch (Exception ex) {
								}
							}
							self.alertDialog = (new CustomAlertDialog()).getBuilder(self).setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									self.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}).setNegativeButton("Cancel", null).create();
							self.alertDialog.setTitle("GPS Location");
							self.alertDialog.setMessage(Html.fromHtml("Unable to fetch your current location.<br>This can occur because of low location accuracy in device settings.<br><br><b>Click Open Settings > Mode > Select High Accuracy</b>"));
							self.alertDialog.show();
						}
					});
				}
			}
		}
	}

	/**
	 * From API 23 up, fine location is requested only when neither fine nor coarse permission is
	 * granted, and false is returned in that case; otherwise the result is true.
	 */
	public boolean checkPermission(final int requestCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
				return false;
			}
		}
		return true;
	}



	/**
	 * Binds one tile per approvalEmps row. A fresh tile is inflated on every getView call, and
	 * each tile's checkbox mirrors that row's "Checked" value.
	 */
	public class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return approvalEmps.getRowCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view=LayoutInflater.from(OvertimeDialog.this).inflate(R.layout.overtime_approval_employee_tile,parent,false);
			TextView empname=view.findViewById(R.id.empname);
			ImageView empImg=view.findViewById(R.id.empImg);
			CheckBox checkBox=view.findViewById(R.id.checkbox);
			// The old listener is removed before setChecked, so restoring the stored state does
			// not run the selection logic.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(approvalEmps.getColumnValue("Checked",position).equalsIgnoreCase("1")?true:false);
			UserInformation.setEmpPhotoToHolder(self,approvalEmps.getColumnValue("EmpID",position),empImg,200);
			empname.setText(approvalEmps.getColumnValue("EmpName",position));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the tile only checks its box. Unchecking happens through the
					// checkbox itself, which fires the listener with isChecked false.
					checkBox.setChecked(true);
				}
			});
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// single selection: clear all, then mark this row
							for(int i=0;i<approvalEmps.getRowCount();i++){
								approvalEmps.getColumn("Checked").update(i,"0");
							}
							// All rows are cleared and then only this row is set. If rows 0–2 had
							// row 1 checked and row 2 is tapped, only row 2 ends at "1".
							// Unchecking leaves every row at "0".
							approvalEmps.getColumn("Checked").update(position,isChecked?"1":"0");
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Redraws all tiles so the previously checked box shows as
									// unchecked. The refresh is posted with a 100 ms delay rather
									// than run inside the change callback.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											notifyDataSetChanged();
										}
									},100);
								}
							});
						}
					});
				}
			});
			return view;
		}
	}


}
