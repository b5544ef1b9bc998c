/*
 * Shows one ticket whose fields arrive from the launching screen as a serialized
 * ColumnWiseResultHashMap under "data", with a second map under "linkedTicketData" holding one row
 * per related ticket. onCreate binds every view and then calls setDetails, which reads each field
 * from row 0 through getData and uses flag columns ("1" to enable, "-1" to mark an absent value)
 * to show or hide cards, buttons and flags and to attach their click listeners. Most listeners
 * open another screen or a confirmation dialog; screens started for a result report back through
 * onActivityResult. A RESULT_OK from the substitution, link, cancel or edit screens sets a
 * "ForceRefresh" result and closes this screen so the caller can reload. The two inner adapters
 * serve only as row factories whose views are added straight into LinearLayouts.
 */
package tickets;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import categories.Categories;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;

import flag.AddFlagDialog;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

import drabetia.UserAlertHelper;
import drabetia.UserInfo_Main_v3;

/**
 * Implements the SQL service listener so the activity can be passed as the callback when
 * sqlService is built in onCreate; all three callback bodies here are empty.
 */
public class TicketView_Information extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * ticketDetails is read only at row 0, while linkedTickets has one row per linked ticket; both
     * are assigned from the intent in onCreate and must be non-null before setDetails runs.
     */
    ColumnWiseResultHashMap ticketDetails, linkedTickets;
    TextView id, name, createdat, openeby, allocatedto, checkedby, summary, substitutionbtn, linkBtn;
    ImageButton backbtn;
    ImageButton raisedByAlertBtn, allocatedToAlertBtn, checkedByAlertBtn;
    ImageView categoryImage, allocateToImg, openedByImg, checkedByImg,
            openecaction, allocatedaction, checkedaction;
    CardView summarycard, substitutioncard, linkcrd, stageCard, observerCard, linkedTicketCard;
    LinearLayout openedbycard, allocatedtocard, checkedbycard, observerll, linkedticketll;
    FloatingActionButton editbtn, deletebtn;
    ConstraintLayout status;
    LinearLayout nextticket, prevticket;
    ImageBadgeView raisedByFlag, allocatedToFlag, checkedByFlag;
    SqlAPIServiceV2 sqlService;
    /**
     * Each request code is taken from UserInformation.getUniqueID() when the activity object is
     * constructed; onActivityResult tells results apart only by these values, so the four must
     * differ for its branches to work.
     */
    int REQUEST_SUBSTITUTION = UserInformation.getUniqueID(),
            REQUEST_CANCEL = UserInformation.getUniqueID(),
            REQUEST_RAISE_FLAG = UserInformation.getUniqueID(),
            REQUEST_EDIT_TICKET = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_view_infomation);
        // No null check is made here: getData dereferences ticketDetails, and setDetails calls
        // getRowCount on linkedTickets, so a launch without either extra fails inside setDetails.
        ticketDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        linkedTickets = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("linkedTicketData");

        id = findViewById(R.id.ticketid);

        observerCard = findViewById(R.id.observerCard);
        observerll = findViewById(R.id.observerll);

        linkedTicketCard = findViewById(R.id.linkedTicketCard);
        linkedticketll = findViewById(R.id.linkedticketll);

        name = findViewById(R.id.ticketname);
        createdat = findViewById(R.id.createdat);
        openeby = findViewById(R.id.openedby);
        allocatedto = findViewById(R.id.allocatedto);
        checkedby = findViewById(R.id.checkedby);
        backbtn = findViewById(R.id.backbtn);

        categoryImage = findViewById(R.id.categoryimage);
        allocateToImg = findViewById(R.id.allocatedtoimg);
        openedByImg = findViewById(R.id.openedbyimg);
        checkedByImg = findViewById(R.id.checkedbyimg);
        summarycard = findViewById(R.id.summarycard);
        summary = findViewById(R.id.summary);
        raisedByFlag = findViewById(R.id.raisedByFlag);
        allocatedToFlag = findViewById(R.id.allocatedToFlag);
        checkedByFlag = findViewById(R.id.checkedByFlag);

        raisedByAlertBtn = findViewById(R.id.raisedByAlertBtn);
        allocatedToAlertBtn = findViewById(R.id.allocatedToAlertBtn);
        checkedByAlertBtn = findViewById(R.id.checkedByAlertBtn);

        editbtn = findViewById(R.id.editbtn);
        deletebtn = findViewById(R.id.deletebtn);
        status = findViewById(R.id.status);
        openecaction = findViewById(R.id.raisedaction);
        allocatedaction = findViewById(R.id.allocatedaction);
        checkedaction = findViewById(R.id.checkedaction);
        allocatedtocard = findViewById(R.id.allocatedtocard);
        checkedbycard = findViewById(R.id.checkedbycard);
        openedbycard = findViewById(R.id.openedbycard);
        stageCard = findViewById(R.id.stagecard);
        nextticket = findViewById(R.id.nextticket);
        prevticket = findViewById(R.id.prevticket);
        substitutionbtn = findViewById(R.id.substituteBtn);
        linkBtn = findViewById(R.id.linkBtn);

        substitutioncard = findViewById(R.id.substitutionCard);
        linkcrd = findViewById(R.id.linkcrd);
        // All three stage action icons start hidden; setDetails re-shows only allocatedaction or
        // checkedaction, so openecaction stays hidden.
        openecaction.setVisibility(View.GONE);
        allocatedaction.setVisibility(View.GONE);
        checkedaction.setVisibility(View.GONE);
        linkBtn.setVisibility(View.GONE);
        backbtn.setOnClickListener(view -> onBackPressed());
        // Opens the ticket form with action "LinkedTicket" and the whole current ticket map; it
        // reuses REQUEST_SUBSTITUTION, so a RESULT_OK from it is handled like a substitution and
        // closes this screen with a refresh result.
        linkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TicketView_Information.this, AddTicket_MainV3.class);
                i.setAction("LinkedTicket");
                i.putExtra("data", ticketDetails);
                startActivityForResult(i, REQUEST_SUBSTITUTION);
            }
        });
        // Passes the full ticket map to SubstitutionDialog; on RESULT_OK onActivityResult marks
        // the caller for refresh and finishes.
        substitutionbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(TicketView_Information.this, SubstitutionDialog.class);
                i.putExtra("data", ticketDetails);
                startActivityForResult(i, REQUEST_SUBSTITUTION);
            }
        });
        // Hidden up front; setDetails makes it visible only when AllowEdit is "1".
        editbtn.setVisibility(View.GONE);
        // Must run after every findViewById above, since setDetails dereferences nearly every view
        // field.
        setDetails();
        sqlService = new SqlAPIServiceV2(TicketView_Information.this, this);
    }

    /**
     * Only records the result; it does not finish the activity. The alert dialogs call it and
     * leave the screen open, so the "ForceRefresh" result reaches the caller when the user later
     * leaves, and repeated calls just overwrite it with the same result.
     */
    public void refreshMainTicketScreen() {
        Intent returnIntent = new Intent();
        returnIntent.setAction("ForceRefresh");
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Substitution, link and cancel share this branch; any result other than RESULT_OK leaves
        // the screen open and unchanged.
        if (requestCode == REQUEST_SUBSTITUTION || requestCode == REQUEST_CANCEL) {
            if (resultCode == RESULT_OK) {
                refreshMainTicketScreen();
                finish();
            }
        } else if (requestCode == REQUEST_RAISE_FLAG) {
            // a raised flag needs no refresh
        } else if (requestCode == REQUEST_EDIT_TICKET) {
            // The edit screen gets only the ticket ID, so instead of reloading here, this screen
            // closes and the caller refreshes.
            if (resultCode == RESULT_OK) {
                refreshMainTicketScreen();
                finish();
            }
        }
    }

    public void setDetails() {
        // Stage "0" or "1" shows the allocated-to action icon, "2" shows the checked-by icon, and
        // any other value, for example "3", hides both. Stage must be non-null because
        // equalsIgnoreCase is called on it directly.
        if (getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1")) {
            allocatedaction.setVisibility(View.VISIBLE);
            checkedaction.setVisibility(View.GONE);
        } else if (getData("Stage").equalsIgnoreCase("2")) {
            checkedaction.setVisibility(View.VISIBLE);
            allocatedaction.setVisibility(View.GONE);
        } else {
            checkedaction.setVisibility(View.GONE);
            allocatedaction.setVisibility(View.GONE);
        }

        // "-1" marks a ticket with no summary; otherwise the summary is rendered as HTML and
        // LinkMovementMethod makes its links clickable in the TextView.
        if (getData("Summary").equalsIgnoreCase("-1")) {
            summarycard.setVisibility(View.GONE);
        } else {
            summarycard.setVisibility(View.VISIBLE);
            summary.setText(Html.fromHtml(getData("Summary")));
            summary.setMovementMethod(LinkMovementMethod.getInstance());
            summary.setLinkTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // A null, "0" or "-1" value hides the link button; any other value, such as "1", shows it.
        if (getData("AllowLinkedTicket") == null || getData("AllowLinkedTicket").equalsIgnoreCase("0") || getData("AllowLinkedTicket").equalsIgnoreCase("-1")) {
            linkBtn.setVisibility(View.GONE);
        } else {
            linkBtn.setVisibility(View.VISIBLE);
        }

        // ObserverEmpIds is a comma-separated list of IDs; null, empty or "-1" hides the card.
        if (getData("ObserverEmpIds") == null || getData("ObserverEmpIds").equalsIgnoreCase("") || getData("ObserverEmpIds").equalsIgnoreCase("-1")) {
            observerCard.setVisibility(View.GONE);
        } else {
            observerCard.setVisibility(View.VISIBLE);
            // The adapter only builds rows: getView is called with no recycled view and no parent,
            // and each row is added to the LinearLayout directly.
            ObserverListAdapter adapter = new ObserverListAdapter();
            // Clearing first keeps rows from being duplicated if setDetails runs again on the same
            // views.
            observerll.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                observerll.addView(adapter.getView(i, null, null));
            }
        }

        // Zero rows hides the card; otherwise one tile per linked ticket is built the same way as
        // the observer rows.
        if (linkedTickets.getRowCount() == 0) {
            linkedTicketCard.setVisibility(View.GONE);
        } else {
            linkedTicketCard.setVisibility(View.VISIBLE);
            LinkedTicketListAdapter adapter = new LinkedTicketListAdapter();
            linkedticketll.removeAllViews();
            for (int i = 0; i < adapter.getCount(); i++) {
                linkedticketll.addView(adapter.getView(i, null, null));
            }
        }

        // The current user's ID is compared case-insensitively with each role's EmpID so that no
        // alert button is offered for alerting yourself.
        String userID = UserInformation.getUserID(getApplicationContext());
        if (getData("OpenedByEmpID").equalsIgnoreCase(userID)) {
            raisedByAlertBtn.setVisibility(View.GONE);
        }
        if (getData("AllocatedToEmpID").equalsIgnoreCase(userID)) {
            allocatedToAlertBtn.setVisibility(View.GONE);
        }
        if (getData("CheckedByEmpID").equalsIgnoreCase(userID)) {
            checkedByAlertBtn.setVisibility(View.GONE);
        }
        // With red flags allowed, the flag beside each role the current user holds is hidden; when
        // flags are not allowed the else branch further down hides all three.
        if (getData("AllowRedFlag").equalsIgnoreCase("1")) {

            if (getData("OpenedByEmpID").equalsIgnoreCase(userID))
                raisedByFlag.setVisibility(View.GONE);
            if (getData("AllocatedToEmpID").equalsIgnoreCase(userID))
                allocatedToFlag.setVisibility(View.GONE);
            if (getData("CheckedByEmpID").equalsIgnoreCase(userID))
                checkedByFlag.setVisibility(View.GONE);
        }

            // These listeners are attached whether or not the button is visible. Yes sends an
            // alert to the person who opened the ticket for this TicketID and then sets the
            // refresh result, keeping the screen open; No does nothing.
            raisedByAlertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketView_Information.this)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserAlertHelper.raiseAlertForTicket(TicketView_Information.this, getData("OpenedByEmpID"), getData("TicketID"), null);
                                    refreshMainTicketScreen();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create();
                    alertDialog.setMessage(Html.fromHtml("Are you sure you want to raise an alert to " + getData("OpenedByEmpName")) + "?");
                    // With cancel disabled, the back key and outside taps do not close the dialog,
                    // so only Yes or No dismiss it.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
            // Same confirm-and-alert flow, aimed at the allocated-to employee.
            allocatedToAlertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketView_Information.this)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserAlertHelper.raiseAlertForTicket(TicketView_Information.this, getData("AllocatedToEmpID"), getData("TicketID"), null);
                                    refreshMainTicketScreen();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create();
                    alertDialog.setMessage(Html.fromHtml("Are you sure you want to raise an alert to " + getData("AllocatedToEmpName")) + "?");
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                }
            });
            // Same confirm-and-alert flow, aimed at the checked-by employee.
            checkedByAlertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketView_Information.this)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UserAlertHelper.raiseAlertForTicket(TicketView_Information.this, getData("CheckedByEmpID"), getData("TicketID"), null);
                                    refreshMainTicketScreen();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create();
                    alertDialog.setMessage(Html.fromHtml("Are you sure you want to raise an alert to " + getData("CheckedByEmpName")) + "?");
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });

        if (getData("AllowRedFlag").equalsIgnoreCase("1")) {
            raisedByFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a one-row map of the flagged employee's ID and name, the literal
                    // ActivityType "1" and the ticket ID as ActivityID, and hands it to
                    // AddFlagDialog. onActivityResult ignores REQUEST_RAISE_FLAG, so raising a
                    // flag leaves this screen as it is.
                    ColumnWiseResultHashMap colHm = new ColumnWiseResultHashMap();
                    colHm.addResultColumn("EmpID").
                            addResultColumn("EmpName").
                            addResultColumn("ActivityType").
                            addResultColumn("ActivityID");
                    colHm.getColumn("EmpID").addValueToArray(getData("OpenedByEmpID"));
                    colHm.getColumn("EmpName").addValueToArray(getData("OpenedByEmpName"));
                    colHm.getColumn("ActivityType").addValueToArray("1");
                    colHm.getColumn("ActivityID").addValueToArray(getData("TicketID"));

                    Intent i = new Intent(TicketView_Information.this, AddFlagDialog.class);
                    i.putExtra("data", colHm);
                    startActivityForResult(i, REQUEST_RAISE_FLAG);
                }
            });
            // Same flag payload as above, but for the allocated-to employee.
            allocatedToFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColumnWiseResultHashMap colHm = new ColumnWiseResultHashMap();
                    colHm.addResultColumn("EmpID").
                            addResultColumn("EmpName").
                            addResultColumn("ActivityType").
                            addResultColumn("ActivityID");
                    colHm.getColumn("EmpID").addValueToArray(getData("AllocatedToEmpID"));
                    colHm.getColumn("EmpName").addValueToArray(getData("AllocatedToEmpName"));
                    colHm.getColumn("ActivityType").addValueToArray("1");
                    colHm.getColumn("ActivityID").addValueToArray(getData("TicketID"));

                    Intent i = new Intent(TicketView_Information.this, AddFlagDialog.class);
                    i.putExtra("data", colHm);
                    startActivityForResult(i, REQUEST_RAISE_FLAG);
                }
            });
            // Same flag payload as above, but for the checked-by employee.
            checkedByFlag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ColumnWiseResultHashMap colHm = new ColumnWiseResultHashMap();
                    colHm.addResultColumn("EmpID").
                            addResultColumn("EmpName").
                            addResultColumn("ActivityType").
                            addResultColumn("ActivityID");
                    colHm.getColumn("EmpID").addValueToArray(getData("CheckedByEmpID"));
                    colHm.getColumn("EmpName").addValueToArray(getData("CheckedByEmpName"));
                    colHm.getColumn("ActivityType").addValueToArray("1");
                    colHm.getColumn("ActivityID").addValueToArray(getData("TicketID"));

                    Intent i = new Intent(TicketView_Information.this, AddFlagDialog.class);
                    i.putExtra("data", colHm);
                    startActivityForResult(i, REQUEST_RAISE_FLAG);
                }
            });
        } else {
            allocatedToFlag.setVisibility(View.GONE);
            raisedByFlag.setVisibility(View.GONE);
            checkedByFlag.setVisibility(View.GONE);
        }
        if (getData("AllowEdit").equalsIgnoreCase("1")) {
            editbtn.setVisibility(View.VISIBLE);
            // Only the TicketID string is passed, with action "Edit"; the form is expected to load
            // the ticket itself, and a RESULT_OK closes this screen with a refresh result.
            editbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TicketView_Information.this, AddTicket_MainV3.class);
                    intent.setAction("Edit");
                    intent.putExtra("TicketID", ticketDetails.getColumnValue("TicketID", 0));
                    startActivityForResult(intent, REQUEST_EDIT_TICKET);
                }
            });

        } else {
            editbtn.setVisibility(View.GONE);
        }
        if (getData("AllowCancel").equalsIgnoreCase("1")) {
            deletebtn.setVisibility(View.VISIBLE);
            // CancelDialog receives the full ticket map; on RESULT_OK this screen finishes and
            // flags the caller to refresh.
            deletebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(TicketView_Information.this, CancelDialog.class);
                    i.putExtra("data", ticketDetails);
                    startActivityForResult(i, REQUEST_CANCEL);
                }
            });
        } else {
            deletebtn.setVisibility(View.GONE);
        }
        // The header background and the system status bar both take their colour from the Stage
        // value through TicketStatus, so they stay in step.
        status.setBackgroundColor(TicketStatus.getStatusDrawable(this, getData("Stage")));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, TicketStatus.getStatusColorID(this, getData("Stage"))));

        // Reads the same row-0 value that getData returns; "1" shows the substitution card.
        if (ticketDetails.getColumnValue("AllowSubstitution", 0).equalsIgnoreCase("1")) {
            substitutioncard.setVisibility(View.VISIBLE);
        } else
            substitutioncard.setVisibility(View.GONE);
        // "-1" means there is no previous or next ticket. When both are "-1" the whole card is
        // hidden; when only one is missing, INVISIBLE is used instead of GONE so the other arrow
        // keeps its place in the layout.
        if (getData("PrevTicketID").equalsIgnoreCase("-1") && getData("NextTicketID").equalsIgnoreCase("-1")) {
            stageCard.setVisibility(View.GONE);
        } else {
            stageCard.setVisibility(View.VISIBLE);
            if (!getData("PrevTicketID").equalsIgnoreCase("-1")) {
                prevticket.setVisibility(View.VISIBLE);
                prevticket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads PrevTicketID again on each click, not the value seen
                        // when it was attached.
                        openTicket(getData("PrevTicketID"));
                    }
                });
            } else {
                prevticket.setVisibility(View.INVISIBLE);
            }
            if (!getData("NextTicketID").equalsIgnoreCase("-1")) {
                nextticket.setVisibility(View.VISIBLE);
                nextticket.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTicket(getData("NextTicketID"));
                    }
                });
            } else {
                nextticket.setVisibility(View.INVISIBLE);
            }
        }
        // Each person card opens that employee's profile with a one-column map holding just EmpID.
        openedbycard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TicketView_Information.this, UserInfo_Main_v3.class);
                ColumnWiseResultHashMap empMap = new ColumnWiseResultHashMap();
                empMap.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(getData("OpenedByEmpID")));
                i.putExtra("data", empMap);
                startActivity(i);
            }
        });
        allocatedtocard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TicketView_Information.this, UserInfo_Main_v3.class);
                ColumnWiseResultHashMap empMap = new ColumnWiseResultHashMap();
                empMap.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(getData("AllocatedToEmpID")));
                i.putExtra("data", empMap);
                startActivity(i);
            }
        });
        checkedbycard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TicketView_Information.this, UserInfo_Main_v3.class);
                ColumnWiseResultHashMap empMap = new ColumnWiseResultHashMap();
                empMap.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(getData("CheckedByEmpID")));
                i.putExtra("data", empMap);
                startActivity(i);
            }
        });

        openeby.setText(getData("OpenedByEmpName"));
        allocatedto.setText(getData("AllocatedToEmpName"));
        checkedby.setText(getData("CheckedByEmpName"));
        // The ticket number is shown with a leading "#", for example "#1542".
        id.setText("#" + getData("TicketID"));
        UserInformation.setEmpPhotoToHolder(this, getData("OpenedByEmpID"), openedByImg, 100);
        UserInformation.setEmpPhotoToHolder(this, getData("AllocatedToEmpID"), allocateToImg, 100);
        UserInformation.setEmpPhotoToHolder(this, getData("CheckedByEmpID"), checkedByImg, 100);
        name.setText(getData("Description"));
        // The four-argument overload with true is used here, while the linked-ticket rows use the
        // three-argument one.
        Categories.setCategoryImgToHolderFromID(this, getData("CategoryID"), categoryImage, true);

        // The creation time is parsed by UserInformation.getDateFromDateTime, then formatted as
        // 12-hour time with day and full month name in the default locale, and upper-cased; for
        // example 14:05 on 3 March gives "02:05 PM , 03 MARCH" in an English locale.
        String displayTime = new SimpleDateFormat("hh:mm a , dd MMMM").format(UserInformation.getDateFromDateTime(getData("CreatedTime"))).toUpperCase();
        createdat.setText("Raised on " + displayTime);

    }

    /**
     * Starts the viewer with a one-row map holding only TicketID, so the target screen must load
     * the rest of the ticket. It is started with plain startActivity, so this screen stays
     * underneath and receives no result.
     */
    public void openTicket(String ticketID) {
        ColumnWiseResultHashMap dta = new ColumnWiseResultHashMap();
        dta.addResultColumn(new ResultColumn().setColumnID("TicketID").addValueToArray(ticketID));
        Intent i = new Intent(TicketView_Information.this, TicketView_Main.class);
        i.putExtra("data", dta);
        startActivity(i);
    }

    @Override
    public void DBCheck(boolean result) {
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String tag, String error) {
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> multipleQueryResult, int requestCode, SQLQueryResult sqlQueryResult, String tag, String error) {
    }

    /**
     * Every ticket field in this class is read through here, always from row 0; a column missing
     * from the map returns whatever getColumnValue gives for it.
     */
    public String getData(String columnID) {
        return ticketDetails.getColumnValue(columnID, 0);
    }

    /**
     * Reads one field of the given linked-ticket row; rowID runs from 0 to
     * linkedTickets.getRowCount() - 1.
     */
    public String getLinkedTicketData(String columnID, int rowID) {
        return linkedTickets.getColumnValue(columnID, rowID);
    }

    /**
     * getItem and getItemId return placeholders because setDetails only calls getCount and
     * getView.
     */
    public class LinkedTicketListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return linkedTickets.getRowCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Each call inflates a new tile; the view argument is never reused.
            View row = LayoutInflater.from(TicketView_Information.this).inflate(R.layout.home_ticket_list_tile, viewGroup, false);
            TextView description, openedBy;
            description = row.findViewById(R.id.ticketdescription);
            openedBy = row.findViewById(R.id.openedby);
            ImageView categoryImg = row.findViewById(R.id.categoryImg);
            // Linked tickets allocated to the current user read "Allocated to You"; the rest name
            // the assignee.
            if (getLinkedTicketData("AllocatedToEmpID", position).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
                openedBy.setText("Allocated to You");
            } else
                openedBy.setText("Allocated to " + getLinkedTicketData("AllocatedToEmpName", position));
            description.setText(Html.fromHtml(getLinkedTicketData("Description", position)));
            Categories.setCategoryImgToHolderFromID(TicketView_Information.this, getLinkedTicketData("CategoryID", position), categoryImg);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured by the listener, so each tile opens its own linked
                    // ticket.
                    openTicket(getLinkedTicketData("TicketID", position));
                }
            });
            return row;
        }
    }

    /**
     * Observer IDs and names are two parallel comma-separated strings matched by index.
     */
    public class ObserverListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is the number of comma-separated IDs; String.split drops trailing empty
            // entries, so "12,34" and "12,34," both give 2.
            return getData("ObserverEmpIds").split(",").length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View row = LayoutInflater.from(TicketView_Information.this).inflate(R.layout.ticket_information_observer_list_tile, viewGroup, false);
            TextView empName;
            ImageView empImg;
            ImageButton alertBtn = row.findViewById(R.id.alertBtn);
            empName = row.findViewById(R.id.empName);
            empImg = row.findViewById(R.id.empImg);
            // ObserverEmpNames must have at least as many entries as ObserverEmpIds, or indexing
            // by position throws ArrayIndexOutOfBoundsException.
            empName.setText(getData("ObserverEmpNames").split(",")[position]);
            UserInformation.setEmpPhotoToHolder(TicketView_Information.this, getData("ObserverEmpIds").split(",")[position], empImg, -1);
            // If this observer is the current user, the name becomes "You" and the alert button is
            // hidden.
            if (getData("ObserverEmpIds").split(",")[position].equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
                empName.setText("You");
                alertBtn.setVisibility(View.GONE);
            } else {
                alertBtn.setVisibility(View.VISIBLE);
            }

            alertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketView_Information.this)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Alerts this row's observer about the ticket, then sets the
                                    // refresh result without closing the screen.
                                    UserAlertHelper.raiseAlertForTicket(TicketView_Information.this, getData("ObserverEmpIds").split(",")[position], ticketDetails.getColumnValue("TicketID", 0), null);
                                    refreshMainTicketScreen();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).create();
                    alertDialog.setMessage(Html.fromHtml("Are you sure you want to raise an alert to " + getData("ObserverEmpNames").split(",")[position]) + "?");
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
            // Tapping the row, rather than its alert button, opens that observer's profile.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ColumnWiseResultHashMap cols = new ColumnWiseResultHashMap();
                    cols.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(getData("ObserverEmpIds").split(",")[position]));
                    Intent i = new Intent(TicketView_Information.this, UserInfo_Main_v3.class);
                    i.putExtra("data", cols);
                    startActivity(i);

                }
            });
            return row;
        }
    }
}
