/*
 * Acts as the app's main shell. It shows one fragment at a time in the R.id.frame container and
 * switches screens from the navigation drawer, the toolbar buttons and a floating add-menu. It is
 * the Listener for both SqlAPIServiceV2 and ShiftUpdateHandler, and it passes each database result
 * to whatever fragment currFragment holds at that moment, chosen by the fragment's runtime type.
 * Drawer badges come from navigation counts cached through UserInformation and are compared
 * against baselines stored under string keys, which opening a screen resets. onCreate creates the
 * service and handler before the first screen is selected. onResume publishes this instance
 * through static fields of NotificationService and TicketDataV2, and onDestroy clears them.
 */
package com.valtavel.hr;

import obvero.AddActivityScreen;

import miderel.ActivityReconciliationListFragment;

import ad_mob.AdMob;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import broadcast.AddBroadcastScreen;
import broadcast.BroadcastsListFragment;

import calendar.CalendarSyncService;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.kelmer.android.fabmenu.MenuInterface;
import com.kelmer.android.fabmenu.fab.FloatingActionButton;
import com.kelmer.android.fabmenu.linear.AdvancedFabMenu;

import console.ConsoleListFragment;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import expense.AddExpenseScreen;

import field_pass.AddFieldPassScreen;

import gate_pass.AddGatePassScreen;

import helper_classes.HexLog;

import hierarchy_view.Hierarchy_View_Main_V2;

import home.HomeFragment;

import lantaro.HowToListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import kpi.AddKPIScreen;
import kpi.KpiPendancyListFragment;

import leaves.AddLeaveScreen;
import leaves.LeavesListFragment;

import meetings.AddMeeting_Main;
import meetings.MeetingsListFragment;

import notification.InAppNotification;
import notification.NotificationService;

import payroll.MyPayslipsListFragment;
import payroll.PayrollFragment;

import brivatec.ApprovalsListFragment;

import refer.ReferActivity;

import reports.ReportListFragment;
import reports.ReportListFragmentV2;

import ru.nikartm.support.ImageBadgeView;

import obmelia.SelfieSyncService;
import obmelia.ShiftUpdateHandler;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

import talsanex.SubordinatesListFragment;

import tickets.AddTicket_MainV3;
import tickets.TicketDataV2;
import tickets.TicketsListFragmentV2;

import todo.Activity_ToDoList;

import drabetia.UserInfo_Main_v3;
import drabetia.WorkHistory_Main;

import web_client.WebLogin_Screen;

import velnoria.YourActivitiesListFragment;

/**
 * Both listener interfaces are implemented here so that service and shift callbacks reach the
 * activity first. The activity then forwards them according to which screen is current.
 */
public class MainActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener, ShiftUpdateHandler.Listener {

    /**
     * The fragment currently placed in R.id.frame. changeFragment assigns it before calling
     * setFragment. Every result dispatcher below branches on its runtime type, so a result that
     * arrives after the user has switched screens goes to the new fragment's branch, or to no
     * branch at all.
     */
    public Fragment currFragment;
    View header;
    TextView screen;
    Button shiftbtn;
    ImageView screenIcon;
    AdMob adMob;
    boolean sqlServiceBound = true;
    /**
     * Holds -1 until the first in-frame screen is selected. It is saved under "CurrScreen" in
     * onSaveInstanceState. It changes only for screens shown in the frame, never for drawer
     * entries that just launch another activity.
     */
    int currScreenID = -1;
    /**
     * These per-instance request codes are drawn from UserInformation.getUniqueID when the
     * activity object is constructed. onActivityResult and onRequestPermissionsResult match
     * results against them by plain equality.
     */
    int REQUEST_QRCODE = UserInformation.getUniqueID();
    int REQUEST_OPEN_HELPER = UserInformation.getUniqueID();
    ImageButton navbtn, opencalendar, suggestion,retrybtn;
    public ImageBadgeView openticketbtn,openNotificationbtn,filterbtn;
    public SearchView searchView;
    DrawerLayout drawerLayout;
    NavigationView navigationView,navigationlist;
    ExtendedFloatingActionButton qrcodeBtn;
    ImageView shade;
    AlertDialog alertDialog;
    ShiftUpdateHandler shiftUpdateHandler;
    CustomProgressDialog progressDialog;
    Bitmap clickedPhoto;
    /**
     * Because it is static, this code is fixed once per class load, unlike the instance request
     * codes, which are drawn again for each new MainActivity.
     */
    private static final int  IGNORE_BATTERY_OPTIMIZATION_REQUEST = UserInformation.getUniqueID();
    /**
     * Kept for the life of the activity so that returning to Home reuses the same fragment
     * instance. changeFragment and onResume also use it to stop and start the home updates.
     */
    public HomeFragment homeFragment;

    /**
     * Like homeFragment, this instance is created the first time the tickets screen opens and is
     * reused on later visits.
     */
    public TicketsListFragmentV2 ticketsListFragment;

    AdvancedFabMenu advancedFabMenu;
    FloatingActionButton add_meeting, add_gpass, add_activity,add_leave,add_kpi,add_broadcast,add_ticket,add_expense,add_field_pass;

    /**
     * Shift changes reported by ShiftUpdateHandler refresh the home button state, if Home is
     * showing, and the header's shift text. Status "1" then asks for a store review and shows an
     * ad. Status "2" only shows an ad. Any other status does nothing more.
     */
    @Override
    public void onShiftUpdated() {
        if (currFragment instanceof HomeFragment) {
            HomeFragment homeFragment = ((HomeFragment) currFragment);
            homeFragment.updateShiftBtnStatus();
        }
        setCurrShiftData();
        String shiftStatus = UserInformation.getShiftStatus(getApplicationContext());

        switch (shiftStatus) {
            case "1":
                openReviewApp();
                showAd();
                break;
            case "2":
                showAd();
                break;
        }
    }

    /**
     * Listener callback that goes to the meetings screen and closes the left drawer. Closing a
     * drawer that is already closed changes nothing.
     */
    @Override
    public void openMeetings() {
        onScreenSelected(R.id.meetings);
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    @Override
    public void openTickets() {
        onScreenSelected(R.id.ticket);
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Asks the retained home fragment to fetch its data again. Any exception, for example
     * homeFragment still being null because Home was never opened, is swallowed.
     */
    @Override
    public void refreshHome() {
        try {
            homeFragment.getHomeInfo();
        } catch (Exception e) {

        }
    }

    /**
     * Does the same work as refreshHome. The home fragment fetches its info again, and failures
     * are ignored.
     */
    @Override
    public void on0Command() {
        try {
            homeFragment.getHomeInfo();
        } catch (Exception e) {

        }
    }

    /**
     * A countdown stored in preferences limits how often a review is requested. A call with a
     * count above 1 only decrements it. A call at 1 or below resets it to ReviewInterval and
     * starts the Play review flow. Starting from 3, the first call stores 2, the next stores 1,
     * and the third launches the flow.
     */
    public void openReviewApp() {
        if (UserInformation.getShowReviewDialog(getApplicationContext())) {
            int nextReviewCount = UserInformation.getNextReviewCount(getApplicationContext());
            if (nextReviewCount <= 1) {
                UserInformation.setNextReviewCount(getApplicationContext(), UserInformation.ReviewInterval);
                ReviewManager reviewManager = ReviewManagerFactory.create(getApplicationContext());
                // The review request is asynchronous. If it fails, nothing is launched, but the
                // countdown has already been reset above, so the next attempt waits a full
                // interval.
                Task<ReviewInfo> request = reviewManager.requestReviewFlow();
                request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                    @Override
                    public void onComplete(@NonNull Task<ReviewInfo> task) {
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            // launchReviewFlow needs an Activity rather than the application
                            // context. The outcome is not reported back, and the empty completion
                            // listener ignores it.
                            Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                            flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {

                                }
                            });
                        }
                    }
                });

            } else {
                UserInformation.setNextReviewCount(getApplicationContext(), nextReviewCount - 1);
            }
        }
    }



    /**
     * Single-result callback from SqlAPIServiceV2. The first matching instanceof branch wins.
     * Home, tickets, payroll and payslips fragments have no branch here, so their single results
     * are dropped.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID,
                           SQLQueryResult sqlQueryResult, String query, String tag) {
        if (currFragment instanceof SubordinatesListFragment) {
            ((SubordinatesListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ApprovalsListFragment) {
            ((ApprovalsListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof YourActivitiesListFragment) {
            ((YourActivitiesListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof KpiPendancyListFragment) {
            ((KpiPendancyListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ActivityReconciliationListFragment) {
            ((ActivityReconciliationListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof MeetingsListFragment) {
            ((MeetingsListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof HowToListFragment) {
            ((HowToListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ReportListFragment) {
            ((ReportListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ReportListFragmentV2) {
            ((ReportListFragmentV2) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof BroadcastsListFragment) {
            ((BroadcastsListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof LeavesListFragment) {
            ((LeavesListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ConsoleListFragment) {
            ((ConsoleListFragment) currFragment).onDBResult(columnWiseResultHashMap, requestID, sqlQueryResult, query, tag);
        }
    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Batched-result callback. It covers a different set of fragments than OnDBResult: Home,
     * tickets and payslips receive results only here, while meetings, leaves, broadcasts, how-to,
     * subordinates and console receive them only through OnDBResult.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestID, SQLQueryResult sqlQueryResult, String query, String tag) {
        if (currFragment instanceof HomeFragment) {
            HomeFragment homeFragment = ((HomeFragment) currFragment);
            homeFragment.onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof TicketsListFragmentV2) {
            ((TicketsListFragmentV2) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ReportListFragment) {
            ((ReportListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ReportListFragmentV2) {
            ((ReportListFragmentV2) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ActivityReconciliationListFragment) {
            ((ActivityReconciliationListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof ApprovalsListFragment) {
            ((ApprovalsListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof YourActivitiesListFragment) {
            ((YourActivitiesListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof KpiPendancyListFragment) {
            ((KpiPendancyListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        } else if (currFragment instanceof MyPayslipsListFragment) {
            ((MyPayslipsListFragment) currFragment).onMultipleDBResult(results, requestID, sqlQueryResult, query, tag);
        }
    }

    /**
     * The visibility change is posted to the UI thread, so worker threads may call this. The null
     * check covers a call made before onCreate has looked the button up.
     */
    public void showRetryBtn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retrybtn != null) {
                    retrybtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Also posted to the UI thread. changeFragment calls this so that a retry button left over
     * from the previous screen disappears when the screen changes.
     */
    public void hideRetryBtn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retrybtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fragments implement this to handle the toolbar retry button. The click handler casts
     * currFragment to this type, and if the fragment does not implement it, the exception is
     * swallowed, so the button only hides.
     */
    public interface MainActivityListener {
        public void onRetryClicked();
    }


    /**
     * Only the selected screen id is saved. onCreate reads it back and selects that screen again
     * without the fade animation.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurrScreen", currScreenID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_v2);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        SelfieSyncService.checkBacklog(this);
        // The shutdown receiver is registered for the activity's lifetime. onDestroy unregisters
        // it inside a try, so a failed unregister does not stop the rest of teardown.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        shutdownReciever = new PowerOffBroadcastReciever();
        registerReceiver(shutdownReciever, filter);

        // Mobile Ads initialization starts here, and its completion is only logged. showAd creates
        // the AdMob wrapper lazily when it is first needed.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                HexLog.e("ad_mob", "init done");
            }
        });
        // The calendar sync service starts only while the synced flag is false and no instance of
        // it is already running. isMyServiceRunning scans the running services by class name.
        if (!UserInformation.getCalendarSynced(getApplicationContext()) && !isMyServiceRunning(CalendarSyncService.class)) {
            Intent intent = new Intent(this, CalendarSyncService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startService(intent);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ActivityBg));
        Window w = getWindow();
        // When the launching intent's action is "FromNotification" (compared case-insensitively),
        // the window is allowed to dismiss the keyguard and turn the screen on.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification")) {
            w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            w.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Both permission checks can show a dialog, so on first launch up to two dialogs may be
        // stacked above whatever the intent's "msg" dialog adds.
        checkLiveLocationPermission();
        checkPhoneStatePermission();
        // The SQL service and shift handler are built before any screen is selected further down.
        // fireQuery relies on sqlService being non-null.
        sqlService = new SqlAPIServiceV2(this, this);
        shiftUpdateHandler = new ShiftUpdateHandler(this, this);
        qrcodeBtn = findViewById(R.id.qrcodebtn);
        navbtn = findViewById(R.id.navbtn);
        navigationView = findViewById(R.id.nv);
        // The menu items used for selection and badges belong to this inner NavigationView, which
        // sits inside the outer drawer view.
        navigationlist = navigationView.findViewById(R.id.navigationlist);
        drawerLayout = findViewById(R.id.drawer);

        suggestion = findViewById(R.id.suggestion);
        openticketbtn = findViewById(R.id.openticketbtn);
        openNotificationbtn  = findViewById(R.id.openNotificationbtn);
        screen = findViewById(R.id.screen);
        screenIcon = findViewById(R.id.screenicon);
        searchView = findViewById(R.id.searchView);
        filterbtn = findViewById(R.id.filterbtn);
        retrybtn = findViewById(R.id.retrybtn);

        //expanded buttons
        advancedFabMenu = findViewById(R.id.add_menu);
        add_activity = findViewById(R.id.activity);
        add_kpi = findViewById(R.id.kpi);
        add_leave = findViewById(R.id.leave);
        add_broadcast = findViewById(R.id.broadcast);
        add_ticket = findViewById(R.id.ticket);
        add_meeting = findViewById(R.id.meeting);
        add_gpass = findViewById(R.id.gpass);
        add_expense = findViewById(R.id.expense);
        add_field_pass = findViewById(R.id.field_pass);

        opencalendar = findViewById(R.id.opencalendarbtn);
        shade = findViewById(R.id.shade);
        // Every optional toolbar control starts hidden. setFragment then shows only the ones the
        // selected screen uses.
        shade.setVisibility(View.GONE);
        filterbtn.setVisibility(View.GONE);
        suggestion.setVisibility(View.GONE);
        openticketbtn.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        retrybtn.setVisibility(View.GONE);
        screen.setText("");
        screenIcon.setImageResource(R.color.transparent);

        hideCalendarBtn();
        UserInformation.checkReminderChannelActivated(this,true);

        // The button is hidden before the fragment is notified, so if the retry fails again, the
        // fragment has to show it again.
        retrybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    hideRetryBtn();
                    ((MainActivityListener) currFragment).onRetryClicked();
                } catch (Exception e) {

                }
            }
        });


        // The QR button stays hidden until the FAB menu opens. Scans return through
        // onActivityResult under REQUEST_QRCODE, and the result is opened as a URL.
        qrcodeBtn.setVisibility(View.GONE);
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, QrScanActivity.class);
                intent.putExtra("caption", "Scan QRCode");
                startActivityForResult(intent, REQUEST_QRCODE);
            }
        });
        initExpandedFloatingBtns();
        // Opens the helper for a result. If the helper returns RESULT_OK with a "Screen" extra,
        // onActivityResult navigates to that screen.
        suggestion.setOnClickListener(view -> {
            UserInformation.openHelper(MainActivity.this, suggestion, REQUEST_OPEN_HELPER);
        });
        progressDialog = new CustomProgressDialog(MainActivity.this);
        openticketbtn.setOnClickListener(view -> {
            openTickets();
        });
        openNotificationbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, InAppNotification.class);

                startActivity(intent);
            }
        });
        initHeader();
        // An optional "msg" extra is shown as an HTML dialog unless it is missing or equal to
        // "-1". The dialog is kept in the alertDialog field so that onStop and onDestroy can
        // dismiss it.
        String error = getIntent().getStringExtra("msg");
        if (error != null && !error.equalsIgnoreCase("-1")) {
            MaterialAlertDialogBuilder builder1 = new CustomAlertDialog().getBuilder(this);
            builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog = builder1.create();
            alertDialog.setMessage(Html.fromHtml(error));
            alertDialog.show();
        }
        // A saved screen id is restored without animation. Because -1 is ruled out first, the
        // R.id.home fallback inside the call is never used. Otherwise the intent's "DefaultScreen"
        // extra, or Home by default, is opened with animation.
        if (savedInstanceState != null && savedInstanceState.getInt("CurrScreen", -1) != -1) {
            onScreenSelected(savedInstanceState.getInt("CurrScreen", R.id.home), false);
        } else {
            onScreenSelected(getIntent().getIntExtra("DefaultScreen", R.id.home));
        }
        // Only the tickets fragment reacts to the filter button. setFragment also shows the button
        // only on that screen.
        filterbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currFragment instanceof TicketsListFragmentV2) {
                    ((TicketsListFragmentV2) currFragment).onFilterClick();
                }
            }
        });

        navbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the drawer is posted 50 ms later through a Handler on the main looper
                // rather than done within the click itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.openDrawer(Gravity.LEFT);
                    }
                }, 50);
            }
        });
        // Each selection adds a one-shot DrawerListener that removes itself once it has run. The
        // item's id is read again inside the callback, and the local id is left unused.
        navigationlist.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem menuItem) {
                int id = menuItem.getItemId();
                // switch screens only once the drawer has finished closing
                drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                    }

                    @Override
                    public void onDrawerOpened(@NonNull View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(@NonNull View drawerView) {
                        onScreenSelected(menuItem.getItemId());
                        drawerLayout.removeDrawerListener(this);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });
                drawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }
        });

        // Shows or hides the refer, payslips, payroll and subscriptions drawer items according to
        // flags in UserInformation. It is public so the flags can be applied again after they
        // change.
        updateNavScreens();
    }

    public void updateNavScreens() {
        navigationlist.getMenu().findItem(R.id.referandearn).setVisible(UserInformation.getShowReferScreen(getApplicationContext()));
        navigationlist.getMenu().findItem(R.id.payslips).setVisible(UserInformation.getShowMyPayslipScreen(getApplicationContext()));
        navigationlist.getMenu().findItem(R.id.payroll).setVisible(UserInformation.getShowPayrollScreen(getApplicationContext()));
        navigationlist.getMenu().findItem(R.id.subscriptions).setVisible(UserInformation.getShowSubscription(getApplicationContext()));
    }

    /**
     * Ties the shade overlay and the QR button to the FAB menu's open and close state. Opening
     * fades them in and lets a tap on the shade close the menu. Closing hides the QR button at
     * once and fades the shade out.
     */
    public void initExpandedFloatingBtns() {
        advancedFabMenu.setClosedOnTouchOutside(true);
        advancedFabMenu.setToggleListener(new MenuInterface() {
            @Override
            public void menuOpen() {
                Animation anim = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadein);
                shade.setVisibility(View.INVISIBLE);
                shade.startAnimation(anim);
                qrcodeBtn.setVisibility(View.INVISIBLE);
                qrcodeBtn.startAnimation(anim);

                shade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        advancedFabMenu.close(true);
                    }
                });
            }

            @Override
            public void menuClose() {
                qrcodeBtn.clearAnimation();
                qrcodeBtn.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The shade's click listener is removed and the view set to GONE only when
                        // the fade-out ends, so the shade stays tappable while it fades.
                        shade.setOnClickListener(null);
                        shade.setVisibility(View.GONE);
                        shade.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shade.startAnimation(animation);
            }
        });
        // Each add button follows the same pattern: start the matching creation screen, then close
        // the menu with animation so it is not left open when the user returns.
        add_meeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddMeeting_Main.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_gpass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddGatePassScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_expense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddExpenseScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_field_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddFieldPassScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_ticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddTicket_MainV3.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddActivityScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        add_kpi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddKPIScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
        // Leave creation goes through onLeaveBtnClick so that this button and any other caller
        // open AddLeaveScreen the same way.
        add_leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeaveBtnClick();
                advancedFabMenu.close(true);
            }
        });

        add_broadcast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(MainActivity.this, AddBroadcastScreen.class);
                startActivity(intent1);
                advancedFabMenu.close(true);
            }
        });
    }

    /**
     * The calendar button hides only when the stored account name is exactly "-1", ignoring case.
     * A null name or any other value shows it. The click listener is set again on each call, and
     * it opens the calendar web page with ACTION_VIEW.
     */
    public void showCalendarBtn() {

        if (UserInformation.getGmailAccountName(getApplicationContext()) != null && UserInformation.getGmailAccountName(getApplicationContext()).equalsIgnoreCase("-1")) {
            opencalendar.setVisibility(View.GONE);
        } else {
            opencalendar.setVisibility(View.VISIBLE);
        }
        opencalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://calendar.google.com"));
                startActivity(intent);
            }
        });
    }

    /**
     * Runtime permissions exist from API 23. If the phone-state permission was already denied
     * once, the button opens the app settings instead of asking again. The request result is
     * handled in the REQUEST_PHONE_STATE branch of onRequestPermissionsResult.
     */
    public void checkPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionRequired = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
            if (permissionRequired) {
                MaterialAlertDialogBuilder builder1 = new CustomAlertDialog().getBuilder(this);
                builder1.setPositiveButton(UserInformation.getPhoneStatePermissionDeniedOnce(getApplicationContext()) ? "Settings" : "Grant Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (UserInformation.getPhoneStatePermissionDeniedOnce(getApplicationContext())) {
                            UserInformation.openAppSettings(MainActivity.this, REQUEST_PHONE_STATE);
                        } else {
                            requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
                        }
                    }
                });
                AlertDialog alertDialog = builder1.create();
                alertDialog.setTitle("");
                if (UserInformation.getPhoneStatePermissionDeniedOnce(getApplicationContext())) {
                    alertDialog.setMessage("To receive reminders on TrackHr, TrackHr needs to know whether you are on an active call so that your carrier calls are not disturbed." + "Tap Settings > Permissions > Phone > Allow");
                } else {
                    alertDialog.setMessage("To receive reminders on TrackHr, TrackHr needs to know whether you are on an active call so that your carrier calls are not disturbed." + "Tap Grant Permission > Allow");
                }
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        }
    }

    /**
     * Live-tracking users below API 29 need fine location, and from API 29 they need background
     * location. For example, on API 29 with fine location granted but background location missing,
     * the disclosure dialog is shown.
     */
    public void checkLiveLocationPermission() {
        if (UserInformation.getLiveTrackingEnabled(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean permissionRequired = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
                if (permissionRequired) {
                    MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(this);
                    builder.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // From API 30, background location has to be requested separately
                            // after foreground location. So this asks for fine location first if
                            // it is missing, and for background location otherwise. Below API 30
                            // both are requested together.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                requestPermissions(new String[]{checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ? android.Manifest.permission.ACCESS_FINE_LOCATION : android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_LIVE_LOCATION);
                            } else {
                                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_LIVE_LOCATION);
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setTitle("Location Disclosure");
                    alertDialog.setMessage("TrackHr collects location data to enable your organization to view your location in background.\n" + "\n" +
                            "Click Allow in Settings and click allow all the time option");
                    alertDialog.setCancelable(true);
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * setIntent is not called here, so getIntent keeps returning the original intent and a new
     * "DefaultScreen" or "msg" extra has no effect.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        HexLog.e("Main", "New Intent");
        super.onNewIntent(intent);
    }

    public void hideCalendarBtn() {
        opencalendar.setVisibility(View.GONE);
    }

    /**
     * The header is inflated once and inserted at index 0 of the navigation view's layout. Later
     * calls only bind the listeners again and refresh the shift text, photo and name.
     * setCurrShiftData reads the header, so it can only run after this.
     */
    public void initHeader() {
        if (header == null) {
            LinearLayout navHeader = navigationView.findViewById(R.id.ll);
            header = LayoutInflater.from(this).inflate(R.layout.navigation_view_profile_header, null, false);
            navHeader.addView(header, 0);
        }
        shiftbtn = header.findViewById(R.id.shiftbtn);
        shiftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShiftBtnClick();
            }
        });
        setCurrShiftData();
        UserInformation.setEmpPhotoToHolder(this, UserInformation.getUserID(getApplicationContext()), header.findViewById(R.id.profileimg), 200);
        TextView textView = header.findViewById(R.id.name);
        textView.setText(UserInformation.getFirstName(getApplicationContext()) + " " + UserInformation.getLasttName(getApplicationContext()));
        // This local variable shadows the qrcodeBtn field. It refers to the header's own button,
        // which opens the user's QR screen rather than the scanner.
        ImageButton qrcodeBtn = header.findViewById(R.id.qrcode);
        qrcodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Your_QRCode_Screen.class);
                startActivity(intent);
            }
        });

        ImageButton webButton = header.findViewById(R.id.weblogin);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, WebLogin_Screen.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Every result is forwarded to shiftUpdateHandler before the activity checks its own codes.
     * Location access is checked again rather than read from grantResults, so a partial grant of
     * fine location without background access on API 29 or later still counts as missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        shiftUpdateHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LIVE_LOCATION) {
            boolean permissionRequired = (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED);
            if (permissionRequired) {
                // The field holds the last dialog stored there, either the intent's "msg" dialog
                // or an earlier settings prompt from this branch. It is cancelled before the new
                // prompt replaces it.
                if (alertDialog != null) {
                    try {
                        alertDialog.cancel();
                    } catch (Exception e) {
                    }
                }
                MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(this);
                builder.setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Opens this app's system details page, identified by a "package" URI
                        // built from getPackageName.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                alertDialog = builder.create();
                alertDialog.setTitle("Location Permission");
                alertDialog.setMessage(Html.fromHtml("You will not be able to proceed without allowing \"Allow all the time\" location permission!<br><br>" + "<b>Follow the following instructions to continue</b><br>" + "1. Click open settings<br>" + "2. Click on permissions<br>" + "3. Click location permission<br>" + "4. Click \"Allow all the time\""));
                alertDialog.setCancelable(true);
                alertDialog.show();
            }
        } else if (requestCode == IGNORE_BATTERY_OPTIMIZATION_REQUEST) {

        } else if (requestCode == REQUEST_PHONE_STATE) {
            // Only the READ_PHONE_STATE entry is recorded. A cancelled request delivers empty
            // arrays, so nothing is stored in that case.
            for (int i = 0; i < grantResults.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                    UserInformation.setPhoneStatePermissionResult(getApplicationContext(), grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
        }
    }

    /**
     * These public methods hand shift, gate-pass and overtime actions to shiftUpdateHandler, which
     * reports state changes back through onShiftUpdated.
     */
    public void onStartGPBtnClick() {
        shiftUpdateHandler.onStartGatePassClick();
    }

    public void onEndGatePassClick() {
        shiftUpdateHandler.onEndGatePassClick();
    }

    public void onOvertimeBtnClick() {
        shiftUpdateHandler.onOvertimeBtnClick();
    }

    public void onLeaveBtnClick() {
        Intent intent = new Intent(MainActivity.this, AddLeaveScreen.class);
        startActivity(intent);
    }

    public void onShiftBtnClick() {
        shiftUpdateHandler.onShiftBtnClick();
    }


    /**
     * shiftUpdateHandler sees every result first. For the helper request, only RESULT_OK with a
     * "Screen" extra other than -1 navigates anywhere.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        shiftUpdateHandler.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IGNORE_BATTERY_OPTIMIZATION_REQUEST) {

        } else if (requestCode == REQUEST_OPEN_HELPER) {
            if (resultCode == Activity.RESULT_OK && data.getIntExtra("Screen", -1) != -1) {
                onScreenSelected(data.getIntExtra("Screen", -1));
            }
        } else if (requestCode == REQUEST_QRCODE && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("data");
            // Scanned text that does not contain "http" in any case, decodes to something other
            // than "-1", and passes isBase64 is opened in decoded form. Anything else, including
            // any text containing "http", is opened as scanned.
            if (!result.toLowerCase().contains("http") && !UserInformation.decodeBase64(result).equalsIgnoreCase("-1") && UserInformation.isBase64(result)) {
                openUrl(UserInformation.decodeBase64(result));
            } else {
                openUrl(result);
            }
        }
    }

    /**
     * Any failure, such as an unparseable URI or no app able to handle ACTION_VIEW for it, ends in
     * a short toast instead of a crash.
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Unable to process request!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * One AdMob wrapper is created lazily for each activity instance and reused for later ads.
     */
    public void showAd() {
        if (adMob == null) {
            adMob = new AdMob(this);
        }
        adMob.showAd();
    }

    /**
     * Read in onResume. While it is true, every resume with Home showing also asks the home
     * fragment to refresh.
     */
    public Boolean refreshHomeScreenOnResume = true;

    /**
     * Compares class names against the running services. Since API 26, getRunningServices returns
     * only the caller's own services, which are the only ones this method checks for.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the header text from the stored check-in and check-out times. A null or "-1" check-in
     * clears the text. For example, a check-in at 09:05 today with no check-out gives "Checked in
     * today at 09:05 AM".
     */
    public void setCurrShiftData() {
        String shiftTime = UserInformation.getCurShiftOpenTime(getApplicationContext());
        String checkoutTime = UserInformation.getCurCheckoutTime(getApplicationContext());
        HexLog.d("ShiftTime", shiftTime + " , " + checkoutTime);
        if (shiftTime == null || shiftTime.equalsIgnoreCase("-1")) {
            TextView textView = header.findViewById(R.id.shifttime);
            textView.setText("");
        } else {
            String timeStr;
            // The 12-hour pattern with a marker gives text like "09:05 am" in some locales.
            // toUpperCase below makes the marker appear as "AM" or "PM".
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("hh:mm a");
            Date currDate = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
            long currDay = dayIndex(currDate);
            long actionDay;
            String actionTime;

            Date time = UserInformation.getDateFromDateTime(shiftTime);
            actionTime = simpleTimeFormat.format(time);
            actionDay = dayIndex(time);
            // Days are compared as whole local calendar days, so a difference of 1 reads
            // "yesterday" even across a month boundary.
            if (currDay - actionDay == 0) {
                timeStr = "Checked in today at " + actionTime.toUpperCase();
            } else if (currDay - actionDay == 1) {
                timeStr = "Checked in yesterday at " + actionTime.toUpperCase();
            } else {
                // Dates more than one day old use a day-and-month form such as "03 March". A
                // future date gives a negative difference and lands here too.
                SimpleDateFormat format = new SimpleDateFormat("dd MMMM");
                timeStr = "Checked in on " + format.format(time) + " at " + actionTime.toUpperCase();
            }

            // A stored check-out replaces the check-in text entirely rather than being added to
            // it, so only the latest action is shown.
            if (checkoutTime != null && !checkoutTime.equalsIgnoreCase("-1")) {

                time = UserInformation.getDateFromDateTime(checkoutTime);
                actionTime = simpleTimeFormat.format(time);
                actionDay = dayIndex(time);
                if (currDay - actionDay == 0) {
                    timeStr = "Checked out today at " + actionTime.toUpperCase();
                } else if (currDay - actionDay == 1) {
                    timeStr = "Checked out yesterday at " + actionTime.toUpperCase();
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM");
                    timeStr = "Checked out on " + format.format(time) + " at " + actionTime.toUpperCase();
                }
            }
            TextView textView = header.findViewById(R.id.shifttime);
            textView.setText(timeStr);
        }
    }

    /**
     * Adds the local zone offset in effect at that instant to the UTC milliseconds, then
     * floor-divides by the 86,400,000 ms in a day to get a local day number. At +05:30 (19,800,000
     * ms), 23:00 UTC falls on the next local day. floorDiv keeps instants before 1970 on the
     * correct day.
     */
    private static long dayIndex(Date date) {
        long millis = date.getTime();
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), 86400000L);
    }

    /**
     * Instance fields are initialized in declaration order, so these two codes are drawn after the
     * codes declared near the top of the class.
     */
    int REQUEST_PHONE_STATE = UserInformation.getUniqueID();
    int REQUEST_LIVE_LOCATION = UserInformation.getUniqueID();

    /**
     * Screen changes made from code are animated unless the two-argument form is called with
     * false.
     */
    public void onScreenSelected(final int screenID) {
        onScreenSelected(screenID, true);
    }

    PowerOffBroadcastReciever shutdownReciever;
    ColumnWiseResultHashMap checkoutValidationResult;

    /**
     * Reselecting the current screen returns immediately. Screens that only launch an activity put
     * the check mark back on the current item and never update currScreenID, so they can be opened
     * again right away.
     */
    public void onScreenSelected(final int screenID, boolean animate) {
        if (currScreenID == screenID) {
            return;
        }
        searchView.clearFocus();
        searchView.setVisibility(View.GONE);
        if (screenID == R.id.help || screenID == R.id.todo || screenID == R.id.hierarchy || screenID == R.id.profile || screenID == R.id.history || screenID == R.id.appinfo || screenID == R.id.referandearn) {
            navigationlist.getMenu().findItem(currScreenID).setChecked(true);
            navigationlist.getMenu().findItem(screenID).setChecked(false);
            changeFragment(screenID,true);
            return;
        } else if(screenID == R.id.subscriptions){
            navigationlist.getMenu().findItem(currScreenID).setChecked(true);
            navigationlist.getMenu().findItem(screenID).setChecked(false);
            changeFragment(screenID,true);
            return;
        }

        // The new item is checked before the previous one is unchecked. The previous id is skipped
        // while it is still -1, which happens on the very first selection.
        navigationlist.getMenu().findItem(screenID).setChecked(true);
        if (currScreenID != -1) {
            navigationlist.getMenu().findItem(currScreenID).setChecked(false);
        }
        currScreenID = screenID;
        // The toolbar icon is copied from the menu item 500 ms later. It uses whatever icon that
        // item has at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                screenIcon.setImageDrawable(navigationlist.getMenu().findItem(screenID).getIcon());
            }
        }, 500);

        final FrameLayout frameLayout = findViewById(R.id.frame);
        final Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
        final Animation fadein = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        // With animation, the fragment swap waits for the fade-out to end and is followed by a
        // fade-in. The listener is attached right after starting the animation, which is still
        // before its first frame runs.
        if (animate) {
            frameLayout.startAnimation(fadeout);
            fadeout.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    changeFragment(screenID,false);
                    frameLayout.startAnimation(fadein);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }else {
            changeFragment(screenID,false);
        }
    }

    /**
     * Home shows the FAB menu. Any other screen closes it without animation and hides it unless
     * keepFabMenu is set, which is the case for entries that launch a separate activity. Leaving
     * Home also stops the home fragment's updates.
     */
    public void changeFragment(int screenID, boolean keepFabMenu) {
        if(screenID==R.id.home){
            advancedFabMenu.setVisibility(View.VISIBLE);
        }else {
            advancedFabMenu.close(false);
            if(!keepFabMenu) {
                advancedFabMenu.setVisibility(View.GONE);
            }
            if (homeFragment != null) {
                homeFragment.stopUpdate();
            }
        }
        // When no counts are cached, an empty map is used instead, so the cases below do not
        // dereference null. Parse failures in the meetings and tickets cases are caught.
        ColumnWiseResultHashMap counts = UserInformation.getNavigationCounts(getApplicationContext());
        if (counts == null) {
            counts = new ColumnWiseResultHashMap();
        }
        hideRetryBtn();
        switch (screenID) {
            case R.id.help:
                // Clicking suggestion programmatically goes through openHelper exactly as a tap
                // would, including the result-driven navigation.
                suggestion.callOnClick();
                break;
            case R.id.todo:
                Intent intent = new Intent(this, Activity_ToDoList.class);
                startActivity(intent);
                break;
            case R.id.profile:
                intent = new Intent(this, UserInfo_Main_v3.class);
                startActivity(intent);
                break;
            case R.id.referandearn:
                intent = new Intent(this, ReferActivity.class);
                startActivity(intent);
                break;
            case R.id.history:
                intent = new Intent(this, WorkHistory_Main.class);
                startActivity(intent);
                break;
            case R.id.hierarchy:
                intent = new Intent(this, Hierarchy_View_Main_V2.class);
                startActivity(intent);
                break;
            case R.id.payroll:
                currFragment = new PayrollFragment();
                screen.setText("Payroll");
                setFragment();
                break;
            case R.id.payslips:
                currFragment = new MyPayslipsListFragment();
                screen.setText("My Payslips");
                setFragment();
                break;
            case R.id.leaves:
                currFragment = new LeavesListFragment();
                screen.setText("Your Leaves");
                setFragment();
                break;
            // The retained instance is reused, and its updates restart after the fragment has been
            // set.
            case R.id.home:
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                currFragment = homeFragment;
                screen.setText("Home");
                setFragment();
                homeFragment.startUpdate();
                break;
            case R.id.appinfo:
                intent = new Intent(this, AppInfo.class);
                startActivity(intent);
                break;
            case R.id.meetings:
                // Opening Meetings stores pending plus closed as the new baseline, so its "new"
                // label clears. For example, 3 pending and 7 closed stores "10". Counts not cached
                // yet leave the old baseline in place, as for tickets, and the screen still opens.
                try {
                int pendingmeetings = Integer.parseInt(counts.getColumnValue("PendingMeetings", 0));
                int closedMeetings = Integer.parseInt(counts.getColumnValue("ClosedMeetings", 0));
                int totalMeeting = pendingmeetings + closedMeetings;
                UserInformation.saveString(getApplicationContext(), "TotalMeetings", "" + totalMeeting);
                } catch (Exception e) {
                }
                currFragment = new MeetingsListFragment();
                screen.setText("Your Meetings");
                setFragment();
                updateNavCount();
                break;
            case R.id.kpi:
                currFragment = new KpiPendancyListFragment(UserInformation.getUserID(getApplicationContext()));
                screen.setText("Your KPIs");
                setFragment();
                break;
            case R.id.broadcast:
                currFragment = new BroadcastsListFragment();
                screen.setText("Broadcasts");
                setFragment();
                break;
            case R.id.approval:
                // Stores the current approvals count as the new baseline, so the updateNavCount
                // call below shows no "new" label for approvals.
                UserInformation.saveString(getApplicationContext(), "Approvals", counts.getColumnValue("Approvals", 0));
                currFragment = new ApprovalsListFragment();
                screen.setText("Approvals");
                setFragment();
                updateNavCount();
                break;

            case R.id.reports:
                currFragment = new ReportListFragmentV2();
                screen.setText("Reports");
                setFragment();
                break;
            case R.id.subordinates:
                // Subordinates uses the same baseline reset as approvals, under the "Subordinates"
                // key.
                UserInformation.saveString(getApplicationContext(), "Subordinates", counts.getColumnValue("Subordinates", 0));
                currFragment = new SubordinatesListFragment();
                screen.setText("Your Subordinates");
                setFragment();
                updateNavCount();
                break;

            case R.id.reconcile:
                currFragment = new ActivityReconciliationListFragment();
                screen.setText("Reconsiliation");
                setFragment();
                break;
            case R.id.activities:
                currFragment = new YourActivitiesListFragment();
                screen.setText("Your Activities");
                setFragment();
                break;
            case R.id.console:
                currFragment = new ConsoleListFragment();
                screen.setText("Console");
                setFragment();
                break;

            case R.id.howto:
                currFragment = new HowToListFragment();
                screen.setText("Tutorials");
                setFragment();
                break;

            case R.id.ticket:
                // Pending plus closed tickets become the stored baseline. For example, 4 pending
                // and 6 closed store "10", which clears the "new" label until the total grows.
                try {
                    int openT = Integer.parseInt(counts.getColumnValue("PendingTickets", 0));
                    int closeT = Integer.parseInt(counts.getColumnValue("ClosedTickets", 0));
                    int totalTicket = openT + closeT;
                    UserInformation.saveString(getApplicationContext(), "TotalTickets", "" + totalTicket);
                } catch (Exception e) {

                }

                if (ticketsListFragment == null) {
                    ticketsListFragment = new TicketsListFragmentV2();
                }
                currFragment = ticketsListFragment;
                screen.setText("Your Tickets");
                setFragment();
                updateNavCount();

                break;
            case R.id.subscriptions:
                UserInformation.openPayInvoicePage(MainActivity.this,-1);
                break;
        }
    }

    SqlAPIServiceV2 sqlService;

    /**
     * The replace transaction goes through commitTransaction. The search box is then reset, and
     * the toolbar controls are switched per screen: Home gets the tickets button, suggestion and
     * calendar. Tickets get filter and search. Meetings, KPI, broadcasts and reports V2 get
     * search. Any other screen shows none of them.
     */
    public void setFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.frame, currFragment);
        commitTransaction(transaction);
        // The listener is removed before the query is cleared, so the previous fragment's listener
        // is not called with an empty query.
        searchView.setOnQueryTextListener(null);
        searchView.setQuery("", false);
        searchView.clearFocus();
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        hideCalendarBtn();
        boolean showSuggestion = false, home = false, filter = false, search = false;
        if (currFragment instanceof HomeFragment) {
            showCalendarBtn();
            home = true;
            showSuggestion = true;
        } else if (currFragment instanceof TicketsListFragmentV2) {
            filter = true;
            search = true;
        } else if (currFragment instanceof MeetingsListFragment || currFragment instanceof KpiPendancyListFragment || currFragment instanceof BroadcastsListFragment || currFragment instanceof ReportListFragmentV2) {
            search = true;
        }


        setVisibility(openticketbtn, home);
        setVisibility(suggestion, showSuggestion);
        setVisibility(filterbtn, filter);
        setVisibility(searchView, search);

    }

    /**
     * commit throws IllegalStateException once the state has been saved, for example after
     * onSaveInstanceState. Then the change is committed allowing state loss: it is applied, but
     * it can be lost if the activity is recreated from that saved state.
     */
    public void commitTransaction(FragmentTransaction transaction) {
        try {
            if (getSupportFragmentManager().isStateSaved()) {
                transaction.commitAllowingStateLoss();
            } else {
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVisibility(View view, boolean b) {
        view.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call runs execSql on its own new thread. Results come back through OnDBResult or
     * onMultipleDBResult, and nothing here orders concurrent queries.
     */
    public void fireQuery(final String query, final int requestcode, final String labelname,
                          final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, requestcode, labelname, type);
            }
        }).start();
    }


    /**
     * Home updates stop while the activity is paused. onResume starts them again if Home is still
     * the current fragment.
     */
    @Override
    protected void onPause() {
        HexLog.e("MainActivity", "on Pause");
        if (currFragment instanceof HomeFragment) {
            ((HomeFragment) currFragment).stopUpdate();
        }
        super.onPause();
    }

    boolean initDone = false;

    @Override
    protected void onResume() {
        HexLog.e("MainActivity", "on Resume");
        // Badges are refreshed and the SQL service is told about the resume before the
        // notification check runs.
        updateNavCount();
        sqlService.onResume(this);
        // On the first resume, the notification check waits 5000 ms. On later resumes it is posted
        // with no delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getNotifications();
            }
        }, (initDone == false) ? 5000 : 0);
        if (!initDone) initDone = true;
        // These static fields let NotificationService and TicketDataV2 reach the live activity.
        // onDestroy sets them back to null.
        NotificationService.mainActivity = this;
        TicketDataV2.mainActivity = this;

        if (currFragment instanceof HomeFragment) {
            ((HomeFragment) currFragment).startUpdate();

            if (refreshHomeScreenOnResume) {
                try {
                    ((HomeFragment) currFragment).refreshHome();
                } catch (Exception e) {
                }
            }
        }

        super.onResume();
    }

    /**
     * NotificationService starts only when no counts are cached, or the cache has zero rows, and
     * the service is not already running.
     */
    public void getNotifications() {
        try {
            ColumnWiseResultHashMap counts = UserInformation.getNavigationCounts(getApplicationContext());
            if (counts == null || counts.getRowCount() == 0) {
                if (!isMyServiceRunning(NotificationService.class)) {
                    Intent intent1 = new Intent(getApplication(), NotificationService.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startService(intent1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        HexLog.e("MainActivity", "on Stop");
        // Only the dialog stored in the field is dismissed here. Dialogs kept in local variables,
        // such as the permission prompts, are not tracked.
        if (alertDialog != null) alertDialog.dismiss();
        super.onStop();
    }

    /**
     * Back is handled in this order: close the open drawer, then return to Home from any other
     * screen, then close an open FAB menu. Only after all of that does the default back behaviour
     * run.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            if (currScreenID != R.id.home) {
                onScreenSelected(R.id.home);
            } else {
                if(advancedFabMenu.isOpened()){
                    advancedFabMenu.close(true);
                }else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * The message dialog is posted to the UI thread and cannot be cancelled. OK starts
     * SplashScreen in a new task and clears the existing one. clearData runs straight away on the
     * calling thread, without waiting for the dialog to be shown or confirmed.
     */
    public void deviceCancelled(final String msg, boolean clearData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    MaterialAlertDialogBuilder builder1 = new CustomAlertDialog().getBuilder(MainActivity.this);
                    builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MainActivity.this, SplashScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }).setCancelable(false);
                    AlertDialog alertDialog = builder1.create();
                    alertDialog.setMessage(Html.fromHtml(msg));
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (clearData) {
            UserInformation.clearData(this);
        }
    }

    /**
     * The worker thread only posts the work to the UI thread, so all badge updates run there. One
     * try surrounds the whole loop, so a null cache or a parse failure stops updates for the
     * remaining columns in this pass.
     */
    public void updateNavCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ColumnWiseResultHashMap values = UserInformation.getNavigationCounts(getApplicationContext());

                            for (ResultColumn column : values.getValues()) {
                                if (column.getColumnID().equalsIgnoreCase("Subordinates") || column.getColumnID().equalsIgnoreCase("Approvals")) {
                                    View view = null;
                                    if (column.getColumnID().equalsIgnoreCase("Subordinates")) {
                                        view = navigationlist.getMenu().findItem(R.id.subordinates).getActionView();
                                    } else if (column.getColumnID().equalsIgnoreCase("Approvals")) {
                                        view = navigationlist.getMenu().findItem(R.id.approval).getActionView();
                                    }

                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    if (newVal == 0) {
                                        msgCount.setVisibility(View.GONE);
                                    } else {
                                        msgCount.setVisibility(View.VISIBLE);
                                        msgCount.setText(newVal + "");
                                    }
                                    // The stored baseline is parsed as an int. A stored "-1" takes
                                    // the current value as the baseline. For example, a baseline
                                    // of 4 and a current value of 7 show "3 new". A current value
                                    // of 3 lowers the baseline to 3 and hides the label.
                                    int old = Integer.parseInt(UserInformation.getString(getApplicationContext(), column.getColumnID()));
                                    if (old == -1) {
                                        UserInformation.saveString(getApplicationContext(), column.getColumnID(), newVal + "");
                                        old = newVal;
                                    }
                                    if (old >= newVal) {
                                        UserInformation.saveString(getApplicationContext(), column.getColumnID(), String.valueOf(newVal));
                                        newCount.setVisibility(View.GONE);
                                    } else {
                                        newCount.setText(String.valueOf(newVal - old) + " new");
                                        newCount.setVisibility(View.VISIBLE);
                                    }
                                } else if (column.getColumnID().equalsIgnoreCase("Activities")) {
                                    View view = null;
                                    view = navigationlist.getMenu().findItem(R.id.activities).getActionView();
                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    newCount.setVisibility(View.GONE);
                                    if (newVal > 0) {
                                        msgCount.setText("" + newVal);
                                        msgCount.setVisibility(View.VISIBLE);
                                    } else {
                                        msgCount.setVisibility(View.GONE);
                                    }
                                } else if (column.getColumnID().equalsIgnoreCase("PendingTickets")) {
                                    View view = null;
                                    view = navigationlist.getMenu().findItem(R.id.ticket).getActionView();
                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    // The "new" figure for tickets is measured on pending plus
                                    // closed, while the badges show pending only. With a baseline
                                    // of 10, 3 pending and 9 closed make 12, which shows "2 new".
                                    // While the tickets screen is open, the baseline follows the
                                    // total.
                                    int total = newVal + Integer.parseInt(values.getColumnValue("ClosedTickets", 0));
                                    int old = Integer.parseInt(UserInformation.getString(getApplicationContext(), "TotalTickets"));
                                    if (column.getValues().get(0).equalsIgnoreCase("0")) {
                                        msgCount.setVisibility(View.GONE);
                                        // The toolbar tickets button mirrors the pending count. A
                                        // zero count sets its badge to 0.
                                        openticketbtn.setBadgeValue(0);
                                    } else {
                                        try {
                                            openticketbtn.setBadgeValue(Integer.parseInt(column.getValues().get(0)));
                                        } catch (Exception e) {

                                        }
                                        msgCount.setText(column.getValues().get(0));
                                        msgCount.setVisibility(View.VISIBLE);
                                    }
                                    if (old != -1 && !(currFragment instanceof TicketsListFragmentV2)) {
                                        int diff = total - old;
                                        if (diff >= 0) {
                                            if (total == old) {
                                                newCount.setVisibility(View.GONE);
                                            } else {
                                                newCount.setText(String.valueOf(diff) + " new");
                                                newCount.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            UserInformation.saveString(getApplicationContext(), "TotalTickets", String.valueOf(total));
                                            newCount.setVisibility(View.GONE);
                                        }
                                    } else {
                                        UserInformation.saveString(getApplicationContext(), "TotalTickets", String.valueOf(total));
                                        newCount.setVisibility(View.GONE);
                                    }
                                } else if (column.getColumnID().equalsIgnoreCase("PendingMeetings")) {
                                    View view = null;
                                    view = navigationlist.getMenu().findItem(R.id.meetings).getActionView();
                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    // Meetings use the same pending-plus-closed baseline logic as
                                    // tickets, keyed "TotalMeetings". The baseline is kept up to
                                    // date while the meetings screen is open.
                                    int total = newVal + Integer.parseInt(values.getColumnValue("ClosedMeetings", 0));
                                    int old = Integer.parseInt(UserInformation.getString(getApplicationContext(), "TotalMeetings"));
                                    if (column.getValues().get(0).equalsIgnoreCase("0")) {
                                        msgCount.setVisibility(View.GONE);
                                    } else {
                                        msgCount.setText(column.getValues().get(0));
                                        msgCount.setVisibility(View.VISIBLE);
                                    }
                                    if (old != -1 && !(currFragment instanceof MeetingsListFragment)) {
                                        int diff = total - old;
                                        if (diff >= 0) {
                                            if (total == old) {
                                                newCount.setVisibility(View.GONE);
                                            } else {
                                                newCount.setText(String.valueOf(diff) + " new");
                                                newCount.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            UserInformation.saveString(getApplicationContext(), "TotalMeetings", String.valueOf(total));
                                            newCount.setVisibility(View.GONE);
                                        }
                                    } else {
                                        UserInformation.saveString(getApplicationContext(), "TotalMeetings", String.valueOf(total));
                                        newCount.setVisibility(View.GONE);
                                    }
                                } else if (column.getColumnID().equalsIgnoreCase("ToDoCount")) {
                                    View view = null;
                                    view = navigationlist.getMenu().findItem(R.id.todo).getActionView();
                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    newCount.setVisibility(View.GONE);
                                    if (newVal > 0) {
                                        msgCount.setText(newVal + "");
                                        msgCount.setVisibility(View.VISIBLE);
                                    } else {
                                        msgCount.setVisibility(View.GONE);
                                    }
                                } else if (column.getColumnID().equalsIgnoreCase("KPIPendencyCount")) {
                                    View view = null;
                                    view = navigationlist.getMenu().findItem(R.id.kpi).getActionView();
                                    TextView msgCount = view.findViewById(R.id.msgCount);
                                    TextView newCount = view.findViewById(R.id.newcount);
                                    int newVal = Integer.parseInt(column.getValues().get(0));
                                    newCount.setVisibility(View.GONE);
                                    if (newVal > 0) {
                                        msgCount.setText(newVal + "");
                                        msgCount.setVisibility(View.VISIBLE);
                                    } else {
                                        msgCount.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }


    /**
     * From API 23, this starts the system request to exempt this app, named by a "package" data
     * URI, from battery optimization. The result returns under
     * IGNORE_BATTERY_OPTIMIZATION_REQUEST, which has no handling here.
     */
    private void askIgnoreOptimization() {
        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, IGNORE_BATTERY_OPTIMIZATION_REQUEST);
        }
    }

    private void openPowerSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Returns true below API 23, when PowerManager is unavailable, or when the app is already
     * exempt. Otherwise it returns false after either showing a caution dialog whose button starts
     * the request, or starting the request directly when showDialog is false.
     */
    public boolean checkBatteryOptimized(boolean showDialog) {
        boolean ignoringBatteryOptimizations = true;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (pm != null) {
                ignoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
            }
            if (ignoringBatteryOptimizations == false) {
                if (showDialog) {
                    MaterialAlertDialogBuilder builder1 = new CustomAlertDialog().getBuilder(this);
                    builder1.setPositiveButton("Change Now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askIgnoreOptimization();
                        }
                    });
                    AlertDialog dialog = builder1.create();
                    dialog.setTitle("Caution");
                    dialog.setCancelable(true);
                    dialog.setIcon(R.drawable.caution);
                    dialog.setMessage(Html.fromHtml("Turn off battery optimization for reminders and app features to work properly<br><br>" + "<b>Find TrackHr in list > Turn on ignore battery optimization</b><br><br>" + "<p style=\"color:#FF0000\";>If this message is showing continously, raise a bug report</p>"));
                    dialog.show();
                } else {
                    askIgnoreOptimization();
                }
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Teardown dismisses the tracked dialog, unregisters the shutdown receiver and clears the
        // static back-references. This stops the ticket data and notification service from calling
        // into a destroyed activity.
        HexLog.e("TrackHR", "onAppDestroyed");
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        try {
            unregisterReceiver(shutdownReciever);
        } catch (Exception e) {

        }
        TicketDataV2.mainActivity = null;
        NotificationService.mainActivity = null;
        super.onDestroy();
    }
}
