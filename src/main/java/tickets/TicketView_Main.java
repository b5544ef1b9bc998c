/*
 * Shows one ticket and runs its chat. onCreate builds the ticket details from the launching
 * intent, draws what it can, then getInformation loads the full ticket and its chat on a
 * background thread, and onMultipleDBResult merges the reply into details, builds or updates the
 * chat adapter and redraws the header, buttons and chat bar. Outgoing messages go from ChatView or
 * the pickers through sendNewMessage, which adds a pending bubble to the adapter; the adapter then
 * calls sendMessage, and OnDBResult matches each server reply to its pending Message by temporary
 * id. The same OnDBResult dispatch, keyed on the per-instance request codes, handles attachment
 * downloads, seen marks and deletions, while NotificationService pushes live updates through
 * onUpdateFired while this screen is registered in onResume.
 */
package tickets;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ImagePickerV3;

import helper_classes.HexLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import location_classes.HrLocation;
import location_classes.LocationService;

import norbelio.AttachmentOption;
import norbelio.AttachmentOptionsListener;
import norbelio.ChatView;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * The ticket screen. It shows one ticket (row 0 of the "data" extra; at least its TicketID, or an
 * "ID" extra, or a link with an "id" query parameter) as a header in its stage colour, the stage
 * actions the user may take (through TicketActionDialog), and the ticket's chat: stage changes and
 * messages in a TicketChatListAdapterV4, with text, replies, voice notes, images, documents and
 * locations sent from the ChatView bar. Tapping the header opens TicketView_Information. The
 * result is RESULT_OK, with action "ForceRefresh" once the ticket was changed here.
 */
public class TicketView_Main extends AppCompatActivity implements
        SqlAPIServiceV2.Listener,
        LocationService.Listener,
        ChatView.Listener,
        AttachmentOptionsListener {

    /**
     * An outgoing chat message, from the moment it is sent until the server has stored it. The
     * adapter shows it as a pending bubble under a temporary id.
     */
    public static class Message {
        /**
         * Temporary id, set by TicketChatListAdapterV4.addDummyMessage.
         */
        public String id;
        /**
         * The text; for an attachment its caption ("-1" for none), for a voice note "<VN>" and its
         * length in seconds.
         */
        public String msg;
        /**
         * "-1" for text, "GPS" for a location, otherwise the file extension with its dot.
         */
        public String extension;
        /**
         * The file's bytes, or "latitude,longitude" for a location; null for text.
         */
        public Object attachment;
        /**
         * Name sent with the upload, built from a prefix, the user id and a yyMMddHHmmss stamp for
         * voice notes and pictures, or the picked file's name for documents; null for text and
         * locations.
         */
        public String filename;
        /**
         * "-1" means the message replies to nothing; sendNewMessage overwrites it with the
         * adapter's replyMsgID, so it is only trusted after that call.
         */
        public String replyOfMsgID = "-1";
        /**
         * "0" while sending, "-1" after a failure (a tap on the bubble then retries).
         */
        public String errorcode = "0";
        /**
         * Set once the file is uploaded, so a retry only resends the message.
         */
        public String attachmentID;

        /**
         * The id stays null here; a Message gets its temporary id only when the adapter takes it,
         * and sendMessage keys pendingMessages by that id.
         */
        public Message(String msg, String extension, Object attachment, String filename) {
            this.msg = msg;
            this.extension = extension;
            this.attachment = attachment;
            this.filename = filename;
        }
    }

    /**
     * Header views: status is tinted with the stage colour, information opens the details screen,
     * and actionll holds the one or two stage-action buttons built by setupActions.
     */
    LinearLayout status, information, actionll;
    SwipeRefreshLayout refresh;
    ImageButton backbtn, retrybtn;
    ProgressBar progress;
    TextView description, tat, positiveBtn, negativeBtn, closedMsg;
    CardView positiveBg, negativeBg;
    ImageView categoryimg;
    RecyclerView recyclerView;
    public ChatView chatView;
    public TicketChatListAdapterV4 ticketChatListAdapter;

    /**
     * details is always a one-row table for this ticket (see copyRowToBlank in onCreate and
     * mergeIntoDetails); ticketActions is the latest chat table from the server, and linkedTickets
     * is handed to the information screen.
     */
    ColumnWiseResultHashMap details, ticketActions, linkedTickets;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    LocationService locationService;
    AlertDialog alertDialog;

    /**
     * informationLoaded turns true after the first good reply and enables the action buttons and
     * the information screen; lastSeenSubmitted starts at -1 so the first real RecID, even 0, is
     * sent by submitSeen.
     */
    boolean informationLoaded = false;
    boolean screenOpen = true;
    boolean sharedContentHandled = false;
    int lastSeenSubmitted = -1;

    /**
     * Messages being sent, by temporary id, so their results find them again.
     */
    Map<String, Message> pendingMessages = new ConcurrentHashMap<>();
    /**
     * Attachment ids being downloaded. The adapter asks on every bind while a file is missing.
     */
    Set<String> downloadingAttachments = Collections.synchronizedSet(new HashSet<>());

    /**
     * Each request code gets its own value from getUniqueID when the activity is built;
     * OnDBResult, onActivityResult and onRequestPermissionsResult route replies by comparing
     * against these fields, so two of them must never be equal.
     */
    int REQUEST_TICKET_INFO = UserInformation.getUniqueID();
    int REQUEST_ACTION_DIALOG = UserInformation.getUniqueID();
    int REQUEST_TICKET_INFORMATION_SCREEN = UserInformation.getUniqueID();
    int REQUEST_SEND_MESSAGE = UserInformation.getUniqueID();
    int REQUEST_UPLOAD_ATTACHMENT = UserInformation.getUniqueID();
    int REQUEST_ATTACHMENT = UserInformation.getUniqueID();
    int REQUEST_DELETE_MESSAGE = UserInformation.getUniqueID();
    int REQUEST_DOCUMENT = UserInformation.getUniqueID();
    int REQUEST_IMAGE = UserInformation.getUniqueID();
    int REQUEST_LOCATION = UserInformation.getUniqueID();
    int REQUEST_LOCATION_PERMISSION = UserInformation.getUniqueID();
    int REQUEST_AUDIO_PERMISSION = UserInformation.getUniqueID();
    public int REQUEST_GET_LRLS = UserInformation.getUniqueID();
    public int REQUEST_DOWNLOAD_FILE_STORAGE_PERMISSION = UserInformation.getUniqueID();

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; sendNewMessage compares a file's byte length against it
     * before anything is uploaded.
     */
    static final int MAX_ATTACHMENT_SIZE = 1024 * 1024 * 5;
    /**
     * Joins the fields of an attachment or location message's Remarks: type, then attachment id or
     * coordinates, then caption; attachmentExtension splits on the regex-escaped form of this same
     * string, so both must change together.
     */
    static final String SEPARATOR = "$#12$$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_view_main);

        Window window = getWindow();

        // Opened from a notification, the window turns the screen on and passes the keyguard, and
        // onBackPressed later leads to the main screen instead of just closing.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        details = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");

        // Without a usable TicketID in the "data" table the id is taken from the "ID" extra, then
        // from the "id" query parameter of the intent's link; with none of them the screen closes
        // at once.
        if (details == null || getData("TicketID").equalsIgnoreCase("-1")) {
            String ticketID = getIntent().getStringExtra("ID");
            if (ticketID == null && getIntent().getData() != null)
                ticketID = getIntent().getData().getQueryParameter("id");
            if (ticketID == null) {
                Toast.makeText(getApplicationContext(), "No Ticket ID", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // A table holding only the TicketID is enough for getInformation, which fills in the
            // rest after the first load.
            details = new ColumnWiseResultHashMap();
            details.addResultColumn(new ResultColumn().setColumnID("TicketID").addValueToArray(ticketID));
        }
        // Only row 0 is this ticket; callers may pass a longer table.
        details = details.copyRowToBlank(0);

        // The default result is a plain RESULT_OK; setForceRefreshResult later replaces it once
        // the ticket is changed here.
        setResult(Activity.RESULT_OK, new Intent());

        // This activity is the listener, so every query started through sqlService answers in
        // OnDBResult or onMultipleDBResult.
        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);
        progressDialog.setCancelable(false);
        locationService = new LocationService(this);

        status = findViewById(R.id.status);
        backbtn = findViewById(R.id.backbtn);
        categoryimg = findViewById(R.id.categoryimage);
        information = findViewById(R.id.information);
        description = findViewById(R.id.description);
        tat = findViewById(R.id.tat);
        progress = findViewById(R.id.progress);
        retrybtn = findViewById(R.id.retrybtn);
        actionll = findViewById(R.id.actionll);
        positiveBg = findViewById(R.id.positiveBg);
        negativeBg = findViewById(R.id.negativeBg);
        positiveBtn = findViewById(R.id.positiveBtn);
        negativeBtn = findViewById(R.id.negativeBtn);
        refresh = findViewById(R.id.refresh);
        recyclerView = findViewById(R.id.recycler);
        chatView = findViewById(R.id.chatView);
        closedMsg = findViewById(R.id.closedMsg);

        // Retry appears only after a failed load; description and tat stay invisible until
        // setDetails has a value for them.
        retrybtn.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        description.setVisibility(View.INVISIBLE);
        tat.setVisibility(View.INVISIBLE);

        // Newest message at the bottom, index 0 of the adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, true));
        recyclerView.setHasFixedSize(false);
        // Must run after the layout manager is set, as the helper attaches to this same
        // recyclerView.
        setupSwipeToReply();

        chatView.setListener(this);
        // The chat bar is tied to the list it scrolls; its attachment menu reports back through
        // onClick(AttachmentOption).
        chatView.attachTo(recyclerView);
        chatView.setAttachmentOptions(Arrays.asList(
                new AttachmentOption(AttachmentOption.DOCUMENT_ID, "Document", R.drawable.pdf_icon),
                new AttachmentOption(AttachmentOption.CAMERA_ID, "Camera", android.R.drawable.ic_menu_camera),
                new AttachmentOption(AttachmentOption.GALLERY_ID, "Gallery", android.R.drawable.ic_menu_gallery),
                new AttachmentOption(AttachmentOption.LOCATION_ID, "Location", R.drawable.checkout_pin)), this);

        backbtn.setOnClickListener(v -> onBackPressed());

        // Pull-to-refresh and retry both run getInformation on a new thread, since it issues a
        // network query; it switches the spinner on through runOnUiThread itself.
        refresh.setOnRefreshListener(() -> new Thread(this::getInformation).start());

        retrybtn.setOnClickListener(v -> {
            retrybtn.setVisibility(View.GONE);
            new Thread(this::getInformation).start();
        });

        // Before the first load details only holds what the intent carried, so the information
        // screen waits for informationLoaded.
        information.setOnClickListener(v -> {
            if (informationLoaded) {
                Intent intent = new Intent(TicketView_Main.this, TicketView_Information.class);
                intent.putExtra("data", details);
                intent.putExtra("linkedTicketData", linkedTickets != null ? linkedTickets : new ColumnWiseResultHashMap());
                startActivityForResult(intent, REQUEST_TICKET_INFORMATION_SCREEN);
            } else {
                Toast.makeText(getApplicationContext(), "Please wait loading data!", Toast.LENGTH_SHORT).show();
            }
        });

        // Draws the header from the intent's data right away; with informationLoaded still false
        // no action buttons show, and with no adapter the chat bar stays hidden.
        setDetails();

        new Thread(this::getInformation).start();
    }

    /**
     * Swiping a stored message to the right starts a reply to it. Pending bubbles and stage tiles
     * cannot be swiped, and neither can anything while messages are still pending, because the
     * adapter's reply lookup counts positions without the pending rows.
     */
    void setupSwipeToReply() {
        // No drag flags and right swipe only, so rows can neither be reordered nor swiped left.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder vh, @NonNull RecyclerView.ViewHolder target) {
                // Returning false refuses every move; the list order always comes from the
                // adapter.
                return false;
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder holder) {
                TicketChatListAdapterV4 adapter = ticketChatListAdapter;
                // Swipe is off while any pending bubble exists, before the adapter is built, while
                // the chat bar is hidden (closed or rejected ticket), and on stage tiles and
                // pending rows.
                if (adapter == null || adapter.dummyPosns == null || adapter.dummyPosns.size() != 0
                        || chatView.getVisibility() != View.VISIBLE
                        || holder instanceof TicketChatListAdapterV4.StageChangeViewHolder
                        || holder instanceof TicketChatListAdapterV4.DummyViewHolder)
                    return 0;
                return super.getSwipeDirs(rv, holder);
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A row counts as swiped after moving 30% of its width instead of the default
                // half.
                return 0.3f;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                // The position is read before the redraw; NO_POSITION (the row already left the
                // list) skips the reply but the redraw still runs.
                int position = holder.getAdapterPosition();
                // The row springs back into place; the swipe only opens the reply bar.
                ticketChatListAdapter.notifyItemChanged(position);
                if (position != RecyclerView.NO_POSITION)
                    ticketChatListAdapter.onSwipePerformed(position);
            }
        }).attachToRecyclerView(recyclerView);
    }

    @Override
    public void onBackPressed() {

        // Only when this screen is the task's root from a notification is there nothing to go back
        // to, so the main screen is opened on its ticket tab.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("DefaultScreen", R.id.ticket);
            startActivity(intent);
            finish();
        } else
            super.onBackPressed();

    }

    /**
     * Runs on the caller's thread and is always started on a new thread here; the reply, with the
     * TicketInfo, TicketActions and LinkedTickets tables, arrives in onMultipleDBResult under
     * REQUEST_TICKET_INFO.
     */
    public void getInformation() {

        runOnUiThread(() -> refresh.setRefreshing(true));

        String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_Information_GetValueV2 @TicketID='%s',@UserID='%s'",
                getData("TicketID"), UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(query, REQUEST_TICKET_INFO, "Info", "SPG");

    }

    /**
     * The value in row 0 of the ticket details, or "-1" when there is none.
     */
    public String getData(String columnID) {
        // A missing column, an empty column or a null value all give "-1", so a real value of "-1"
        // cannot be told apart from none; hasColumn exists for the cases where that matters.
        String value = (details != null && details.getColumn(columnID) != null && details.getColumn(columnID).getValues().size() > 0)
                ? details.getColumnValue(columnID, 0) : null;
        return value == null ? "-1" : value;
    }

    /**
     * Checks only that the column exists, whatever its values; isTicketClosed needs this because
     * "-1" is a real stage.
     */
    boolean hasColumn(String columnID) {
        return details != null && details.getColumn(columnID) != null;
    }

    /**
     * Copies row `row` of every column of `from` into the ticket details, adding missing columns.
     */
    void mergeIntoDetails(ColumnWiseResultHashMap from, int row) {
        // Precondition: row is within every column of from and details is not null; an
        // out-of-range row throws. An existing column has its row 0 overwritten, so details stays
        // one row.
        for (ResultColumn resultColumn : from.getValues()) {
            String value = resultColumn.getValues().get(row);
            if (details.getColumn(resultColumn.getColumnID()) != null)
                details.getColumn(resultColumn.getColumnID()).update(0, value);
            else
                details.addResultColumn(new ResultColumn().setColumnID(resultColumn.getColumnID()).addValueToArray(value));
        }
    }

    /**
     * Tells the caller (the ticket list) to reload when this screen closes.
     */
    void setForceRefreshResult() {
        // A new intent with action "ForceRefresh" replaces the plain result set in onCreate; the
        // caller only sees it when the screen closes.
        Intent intent = new Intent();
        intent.setAction("ForceRefresh");
        setResult(Activity.RESULT_OK, intent);
    }

    boolean isTicketClosed() {
        // Stage "3" is closed and "-1" rejected or cancelled (matching the texts in setDetails);
        // without a Stage column, as before the first load, the ticket counts as open.
        return hasColumn("Stage") && (getData("Stage").equalsIgnoreCase("3") || getData("Stage").equalsIgnoreCase("-1"));
    }

    public void setDetails() {

        // Description is stored as HTML, so tags are stripped to plain text before showing;
        // setSelected(true) marks the view selected.
        if (!getData("Description").equalsIgnoreCase("-1")) {
            description.setText(Html.fromHtml(getData("Description")).toString().trim());
            description.setVisibility(View.VISIBLE);
            description.setSelected(true);
        }

        // Builds a line such as "#57  •  TAT <text>  •  <created time>"; a TAT of "-1" or one that
        // is not a number is left out, and a created time that cannot be parsed is dropped
        // silently.
        String tatText = "#" + getData("TicketID");
        try {
            int tatMins = Integer.parseInt(getData("TAT"));
            if (tatMins != -1)
                tatText += "  \u2022  TAT " + UserInformation.getTatString(tatMins, false);
        } catch (NumberFormatException ignored) {
        }
        if (!getData("CreatedTime").equalsIgnoreCase("-1")) {
            try {
                tatText += "  \u2022  " + new SimpleDateFormat("dd MMM, hh:mm a").format(UserInformation.getDateFromDateTime(getData("CreatedTime")));
            } catch (Exception ignored) {
            }
        }
        tat.setText(tatText);
        tat.setVisibility(View.VISIBLE);

        // The category icon loads only when a CategoryID is known; otherwise the layout's image
        // stays.
        if (!getData("CategoryID").equalsIgnoreCase("-1"))
            Categories.setCategoryImgToHolderFromID(this, getData("CategoryID"), categoryimg, true);

        // Both the header and the status bar take the stage colour; a stage the helpers cannot
        // parse keeps the previous colours instead of crashing.
        if (hasColumn("Stage")) {
            try {
                status.setBackgroundColor(TicketStatus.getStatusDrawable(this, getData("Stage")));
                getWindow().setStatusBarColor(ContextCompat.getColor(this, TicketStatus.getStatusColorID(this, getData("Stage"))));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // Rebuilt on every setDetails, because stage and roles can change with each reload or push
        // update.
        setupActions();

        // The chat bar shows once the chat has loaded, and stays hidden on closed or rejected
        // tickets.
        if (isTicketClosed()) {
            chatView.setVisibility(View.GONE);
            closedMsg.setText(getData("Stage").equalsIgnoreCase("3") ? "This ticket is closed" : "This ticket was rejected or cancelled");
            closedMsg.setVisibility(View.VISIBLE);
            // Posting waits until closedMsg has been laid out, so its real height pads the list's
            // bottom and the newest message is not hidden under the banner.
            closedMsg.post(() -> recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), closedMsg.getHeight()));
        } else {
            closedMsg.setVisibility(View.GONE);
            // setDetails also runs in onCreate before any adapter exists, so the bar appears only
            // from the first successful load on.
            chatView.setVisibility(ticketChatListAdapter != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stage 0: the allocated person may start or reject. Stage 1: the allocated person sends it
     * for checking. Stage 2: the checker closes or reopens it. The choice is confirmed and
     * submitted in TicketActionDialog.
     */
    public void setupActions() {

        // A role matches when its employee id equals the signed-in user's id, compared ignoring
        // case.
        String userID = UserInformation.getUserID(getApplicationContext());
        String stage = getData("Stage");
        String positive = null, negative = null;

        // Before the first load the roles are unknown, so no buttons are offered.
        if (informationLoaded) {
            if (getData("AllocatedToEmpID").equalsIgnoreCase(userID)) {
                if (stage.equalsIgnoreCase("0")) {
                    positive = "Start";
                    negative = "Reject";
                } else if (stage.equalsIgnoreCase("1")) {
                    positive = "Send for checking";
                }
            }
            // Checked after the allocated-person rules; both can only apply together at stage 2,
            // where only this branch sets buttons.
            if (getData("CheckedByEmpID").equalsIgnoreCase(userID) && stage.equalsIgnoreCase("2")) {
                positive = "Close";
                negative = "Reopen";
            }
        }

        // A missing label hides its button; the row hides when neither exists, e.g. stage 3 or a
        // user holding no role.
        positiveBg.setVisibility(positive != null ? View.VISIBLE : View.GONE);
        negativeBg.setVisibility(negative != null ? View.VISIBLE : View.GONE);
        actionll.setVisibility(positive != null || negative != null ? View.VISIBLE : View.GONE);
        if (positive != null) positiveBtn.setText(positive);
        if (negative != null) negativeBtn.setText(negative);
        // The listeners only pass which button was tapped; the label shown is not checked again on
        // tap.
        positiveBtn.setOnClickListener(v -> onActionClick(true));
        negativeBtn.setOnClickListener(v -> onActionClick(false));
    }

    public void onActionClick(boolean positive) {
        // The dialog gets the whole details row and returns its result under
        // REQUEST_ACTION_DIALOG; "position" is 0 because details has only one row.
        Intent intent = new Intent(this, TicketActionDialog.class);
        intent.putExtra("data", details);
        intent.putExtra("positive", positive);
        intent.putExtra("position", 0);
        startActivityForResult(intent, REQUEST_ACTION_DIALOG);
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String className, String resultID) {

        // Only the ticket information request returns several tables; any other code is ignored
        // here.
        if (requestCode != REQUEST_TICKET_INFO) return;

        runOnUiThread(() -> {
            progress.setVisibility(View.GONE);
            refresh.setRefreshing(false);
        });

        // A failed query, a missing table or an empty TicketInfo leaves details untouched and only
        // shows Retry; LinkedTickets may be absent and is replaced by an empty table.
        if (sqlQueryResult.getErrorCode().get() != 0 || resultHashMap == null
                || resultHashMap.get("TicketInfo") == null || resultHashMap.get("TicketActions") == null
                || resultHashMap.get("TicketInfo").getRowCount() == 0) {
            runOnUiThread(() -> retrybtn.setVisibility(View.VISIBLE));
            return;
        }

        ColumnWiseResultHashMap info = resultHashMap.get("TicketInfo");
        ColumnWiseResultHashMap actions = resultHashMap.get("TicketActions");
        ColumnWiseResultHashMap linked = resultHashMap.get("LinkedTickets");
        // Read before the UI block sets informationLoaded, so first-load work runs once even if
        // replies overlap.
        boolean firstLoad = !informationLoaded;

        // details, the adapter and the views are changed only on the UI thread, which keeps this
        // merge in order with onUpdateFired and the seen updates.
        runOnUiThread(() -> {
            mergeIntoDetails(info, 0);
            ticketActions = actions;
            linkedTickets = linked != null ? linked : new ColumnWiseResultHashMap();
            informationLoaded = true;
            retrybtn.setVisibility(View.GONE);

            TicketChatListAdapterV4 adapter = ticketChatListAdapter;
            if (adapter == null || rolesChanged(adapter)) {
                // The adapter keeps the role names it was built with, so a substitution needs a
                // new one.
                if (adapter != null) adapter.chatMediaPlayer.onDestroy();
                ticketChatListAdapter = new TicketChatListAdapterV4(TicketView_Main.this, actions, details, recyclerView);
            } else {
                // A reload on the same adapter only merges rows and refreshes seen marks, keeping
                // scroll position and pending bubbles.
                adapter.addMessage(actions, false);
                adapter.onSeenChanged(details);
            }

            setDetails();
            // Marks the newest loaded RecID as seen; submitSeen skips it when the screen is in the
            // background or the id is already sent.
            submitSeen(newestRecID(actions));

            // Shared content is offered once, after the stage is known, and the update count is
            // reset on a background thread with its errors only logged.
            if (firstLoad) {
                handleSharedContent();
                new Thread(() -> {
                    try {
                        TicketDataV2.updateUpdateCount(getApplicationContext(), getData("TicketID"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        });

    }

    /**
     * True when any of the three role ids in details differs from what the adapter was built with,
     * e.g. the ticket was reallocated from employee 12 to 15.
     */
    boolean rolesChanged(TicketChatListAdapterV4 adapter) {
        return !getData("AllocatedToEmpID").equalsIgnoreCase(adapter.allocatedToEmpID)
                || !getData("OpenedByEmpID").equalsIgnoreCase(adapter.openedByEmpID)
                || !getData("CheckedByEmpID").equalsIgnoreCase(adapter.checkedByEmpID);
    }

    /**
     * Takes the largest numeric RecID, skipping rows that do not parse: "12", "15", "x" gives 15.
     * No table, no RecID column or no rows give -1, which submitSeen never sends.
     */
    static int newestRecID(ColumnWiseResultHashMap messages) {
        int newest = -1;
        if (messages == null || messages.getColumn("RecID") == null) return newest;
        for (int i = 0; i < messages.getRowCount(); i++) {
            try {
                newest = Math.max(newest, Integer.parseInt(messages.getColumnValue("RecID", i)));
            } catch (Exception ignored) {
            }
        }
        return newest;
    }

    /**
     * Marks the chat as seen up to recID while the screen is in front. The reply carries the
     * members' last-seen and last-received ids (handled as REQUEST_GET_LRLS).
     */
    void submitSeen(int recID) {
        // With lastSeenSubmitted 15, a recID of 15 or lower is dropped and 16 is sent. The mark is
        // stored before the reply arrives, so a failed submit is not repeated for the same id.
        if (!screenOpen || recID <= lastSeenSubmitted) return;
        lastSeenSubmitted = recID;
        String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_LastSeen_Submit @TicketID='%s',@UserID='%s',@RecID='%s'",
                getData("TicketID"), UserInformation.getUserID(getApplicationContext()), String.valueOf(recID));
        sqlService.execSql(query, REQUEST_GET_LRLS, "LRLS", "LRLS", false, true);
    }

    /**
     * Called by the adapter after it merged new messages; they are now on screen.
     */
    public void onListUpdated() {
        runOnUiThread(() -> {
            TicketChatListAdapterV4 adapter = ticketChatListAdapter;
            // Passes the first key of the adapter's msgPosns map, turned into a list, as the seen
            // mark; nothing is sent before the chat has any stored message.
            if (adapter != null && adapter.msgPosns != null && adapter.msgPosns.size() > 0)
                submitSeen(new ArrayList<>(adapter.msgPosns.keySet()).get(0));
        });
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult sqlQueryResult, String labelName, String type) {

        // A successful query with a null table counts as a failure in every branch below.
        boolean ok = sqlQueryResult.getErrorCode().get() == 0 && result != null;

        // labelName carries the temporary id given in submitMessage; a reply whose message is
        // already gone, or that arrives without an adapter, is dropped.
        if (requestCode == REQUEST_SEND_MESSAGE) {
            Message s = pendingMessages.get(labelName);
            if (s == null || ticketChatListAdapter == null) return;
            if (ok && result.getColumn("RecID") != null && result.getRowCount() > 0) {
                pendingMessages.remove(labelName);
                // Only a reply with a RecID row replaces the pending bubble with the stored
                // message, and only then is the Message dropped from pendingMessages.
                ticketChatListAdapter.replaceDummy(s.id, result);
                onListUpdated();
            } else {
                // A failed query gives no server text; a query that worked but returned no RecID
                // shows the server's message, if any.
                onSendFailed(s, ok ? result.getMsg(null) : null);
            }
        } else if (requestCode == REQUEST_UPLOAD_ATTACHMENT) {
            Message s = pendingMessages.get(labelName);
            if (s == null) return;
            // A missing id or "-1" means the upload failed; the Message then stays pending for a
            // retry that uploads the file again.
            String attachmentID = ok ? result.getColumnValue("AttachmentID", 0) : null;
            if (attachmentID != null && !attachmentID.equalsIgnoreCase("-1")) {
                s.attachmentID = attachmentID;
                // The sender already has the file, so it is not downloaded again.
                TicketAttachment.saveAttachment(getApplicationContext(), attachmentID, (byte[]) s.attachment, s.extension);
                // With the attachment id set, Remarks becomes extension, id and caption joined by
                // SEPARATOR, e.g. ".pdf" + SEPARATOR + "77" + SEPARATOR + "-1".
                submitMessage(s, s.extension + SEPARATOR + attachmentID + SEPARATOR + s.msg);
            } else {
                onSendFailed(s, ok ? result.getMsg(null) : null);
            }
        } else if (requestCode == REQUEST_ATTACHMENT) {
            // getAttachment sends the attachment id as the label and the message RecID as the
            // type, which is how they come back here.
            onAttachmentResult(ok ? result : null, labelName, type);
        } else if (requestCode == REQUEST_GET_LRLS) {
            // The reply's columns (the members' last-seen and last-received ids) are merged into
            // row 0 of details, and the adapter redraws its seen marks from that.
            if (!ok || result.getRowCount() == 0) return;
            runOnUiThread(() -> {
                mergeIntoDetails(result, 0);
                if (ticketChatListAdapter != null) ticketChatListAdapter.onSeenChanged(details);
            });
        } else if (requestCode == REQUEST_DELETE_MESSAGE) {
            // Three outcomes: a failed query only shows a toast; a reply with RecID and Remarks is
            // the changed message and is merged; anything else shows the server's text when
            // Command is false and reloads the whole chat.
            runOnUiThread(() -> {
                progressDialog.dismiss();
                if (!ok) {
                    Toast.makeText(getApplicationContext(), "Unable to delete message, please try again", Toast.LENGTH_SHORT).show();
                } else if (result.getColumn("RecID") != null && result.getColumn("Remarks") != null && ticketChatListAdapter != null) {
                    ticketChatListAdapter.addMessage(result, false);
                } else {
                    if (result.getColumn("Command") != null && !result.getCommand())
                        new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", null)
                                .setMessage(Html.fromHtml(result.getMsg("Unable to delete message"))).show();
                    new Thread(this::getInformation).start();
                }
            });
        }

    }

    /**
     * The bubble turns into its failed state; the Message stays in pendingMessages and keeps any
     * attachmentID, so a retry can resume where it stopped.
     */
    void onSendFailed(Message s, String serverMsg) {
        s.errorcode = "-1";
        if (ticketChatListAdapter != null) ticketChatListAdapter.notifyDummyChange(s);
        if (serverMsg != null)
            runOnUiThread(() -> Toast.makeText(getApplicationContext(), Html.fromHtml(serverMsg), Toast.LENGTH_SHORT).show());
    }

    /**
     * Stores a downloaded chat attachment, or records why it is missing ("-1": failed, may be
     * retried; "0": the server has no such file), then redraws its message.
     */
    void onAttachmentResult(ColumnWiseResultHashMap result, String attachmentID, String recID) {
        // Removed before anything else, so a later bind can ask for this attachment again even
        // when saving fails.
        downloadingAttachments.remove(attachmentID);
        if (result == null) {
            TicketAttachment.errorAttachments.put(attachmentID, "-1");
        } else {
            String data = result.getColumnValue("Attachment", 0);
            // No data, "0" or "-1" means the server has no file, stored as "0"; a save that fails
            // is stored as "-1".
            if (data == null || data.equalsIgnoreCase("0") || data.equalsIgnoreCase("-1")) {
                TicketAttachment.errorAttachments.put(attachmentID, "0");
            } else if (!TicketAttachment.saveAttachment(getApplicationContext(), attachmentID,
                    TicketAttachment.stringToBytes(data), attachmentExtension(recID, result.getColumnValue("Extension", 0)))) {
                TicketAttachment.errorAttachments.put(attachmentID, "-1");
            }
        }
        // The adapter redraws the message by its RecID, showing the file or the error recorded
        // above.
        if (ticketChatListAdapter != null) ticketChatListAdapter.notifyAttachmentFetched(recID);
    }

    /**
     * The extension the chat reads the file under: field 0 of the message's Remarks.
     */
    String attachmentExtension(String recID, String fallback) {
        // msgPosns maps a RecID to its row in rawData; without an adapter, an unknown RecID or
        // missing Remarks the exception falls back to the server's Extension, or "" when that is
        // null.
        try {
            TicketChatListAdapterV4 adapter = ticketChatListAdapter;
            int row = adapter.msgPosns.get(Integer.parseInt(recID));
            return adapter.rawData.getColumnValue("Remarks", row).split("\\$#12\\$\\$")[0];
        } catch (Exception e) {
            return fallback == null ? "" : fallback;
        }
    }

    /**
     * Downloads a chat attachment for the message recID; the adapter redraws it when done.
     */
    public void getAttachment(String attachmentID, String recID) {
        // add returns false when the id is already downloading, so repeated binds of the same
        // message start one request only.
        if (!downloadingAttachments.add(attachmentID)) return;
        // Clearing an old error lets the message show as loading again instead of failed.
        TicketAttachment.errorAttachments.remove(attachmentID);
        String sql = SqlString.format("HRApp_Droid_Proc_User_GetAttachment @AttachmentID='%s',@UserID='%s'",
                attachmentID, UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(sql, REQUEST_ATTACHMENT, attachmentID, recID, false, true, 3, 20);
    }

    /**
     * Puts a new message into the chat as a pending bubble; the adapter then calls sendMessage.
     */
    void sendNewMessage(Message message) {
        TicketChatListAdapterV4 adapter = ticketChatListAdapter;
        // The adapter numbers a pending message after the newest stored one, so the chat must
        // have loaded.
        if (adapter == null || adapter.msgPosns == null || adapter.dummyPosns == null
                || adapter.msgPosns.size() + adapter.dummyPosns.size() == 0) {
            Toast.makeText(getApplicationContext(), "Please wait, loading chat...", Toast.LENGTH_SHORT).show();
            return;
        }
        // A 6,000,000-byte file exceeds 5,242,880 and is refused before any bubble is added; text
        // and locations carry no byte array and are never checked.
        if (message.attachment instanceof byte[] && ((byte[]) message.attachment).length > MAX_ATTACHMENT_SIZE) {
            new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", null)
                    .setMessage("Cannot send a file greater than 5MB").show();
            return;
        }
        // The reply target is copied before the reply bar is cleared, since clearing resets it in
        // the adapter.
        message.replyOfMsgID = adapter.replyMsgID;
        adapter.clearReplyChat();
        adapter.addDummyMessage(message);
    }

    /**
     * Sends a pending message: text and locations go straight to the chat, files are uploaded first.
     */
    public void sendMessage(Message s) {
        // Registered under the temporary id first, so whichever reply comes back can find this
        // Message.
        pendingMessages.put(s.id, s);
        if (s.extension.equalsIgnoreCase("-1")) {
            submitMessage(s, s.msg);
        } else if (s.extension.equalsIgnoreCase("GPS")) {
            // A location is sent as one Remarks string: "GPS", the "latitude,longitude" text and
            // the caption, joined by SEPARATOR.
            submitMessage(s, "GPS" + SEPARATOR + s.attachment + SEPARATOR + s.msg);
        } else if (s.attachmentID != null) {
            submitMessage(s, s.extension + SEPARATOR + s.attachmentID + SEPARATOR + s.msg);
        } else {
            // "%%" is the format escape for a literal "%"; the file's bytes go alongside the query
            // as the first argument of execSql, labelled with the message id so the upload reply
            // finds it.
            String query = SqlString.format("HRApp_Droid_Proc_AddAttachment_Submit @ActivityType='%s',@Attachment=$%%$File$%%$,@Extension='%s',@Filename='%s',@UserID='%s'",
                    "1",
                    s.extension,
                    s.filename,
                    UserInformation.getUserID(getApplicationContext()));
            sqlService.execSql((byte[]) s.attachment, query, REQUEST_UPLOAD_ATTACHMENT, s.id, s.extension);
        }
    }

    /**
     * Every kind of message ends here; the reply comes back under REQUEST_SEND_MESSAGE, labelled
     * with the temporary id.
     */
    void submitMessage(Message s, String remarks) {
        String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_Message_Submit @TicketID='%s',@UserID='%s',@Remarks='%s',@ReplyOfMessageID='%s'",
                getData("TicketID"), UserInformation.getUserID(getApplicationContext()), remarks, s.replyOfMsgID);
        sqlService.execSql(query, REQUEST_SEND_MESSAGE, s.id, "Send", false, true);
    }

    /**
     * Asks, then deletes one of the user's own messages (the server marks it deleted).
     */
    public void deleteMessage(String recID) {
        new CustomAlertDialog().getBuilder(this).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.setMessage("Deleting message...");
                progressDialog.show();
                String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_Message_Delete @TicketID='%s',@UserID='%s',@RecID='%s'",
                        getData("TicketID"), UserInformation.getUserID(getApplicationContext()), recID);
                // The RecID is the label; the reply handling in OnDBResult closes the progress
                // dialog.
                sqlService.execSql(query, REQUEST_DELETE_MESSAGE, recID, "Delete");
            }
        }).setNegativeButton("Cancel", null).setMessage("Delete this message?").show();
    }

    @Override
    public void onSendMessage(String message) {
        // Plain text uses "-1" as extension and carries no attachment or file name.
        sendNewMessage(new Message(message, "-1", null, null));
    }

    @Override
    public void onVoiceNoteRecorded(File file, int seconds) {
        // The recording is read, then the temporary file is deleted whether or not the read
        // worked.
        byte[] bytes = UserInformation.getPDFByteArrayString(this, file.getPath());
        file.delete();
        if (bytes == null) {
            Toast.makeText(getApplicationContext(), "Unable to read the recording", Toast.LENGTH_SHORT).show();
            return;
        }
        // Named "VN_", the user id, a 12-digit yyMMddHHmmss stamp and ".m4a".
        String filename = "VN_" + UserInformation.getUserID(getApplicationContext()) + "_" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".m4a";
        // The text "<VN>" plus the seconds, e.g. "<VN>7" for a 7-second note.
        sendNewMessage(new Message("<VN>" + seconds, ".m4a", bytes, filename));
    }

    @Override
    public boolean onRecordPermissionCheck() {
        // Before Android 6 permissions are granted at install time, so only newer versions are
        // checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            return true;
        // After one denial the system prompt is not shown again; the user is pointed to the app
        // settings instead.
        if (UserInformation.getAudioPermissionDeniedOnce(getApplicationContext())) {
            showSettingsDialog("To send voice notes allow TrackHr access to your microphone, Tap Settings > Permissions and turn \"Microphone\" on.");
        } else {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
        // Recording does not start on this tap; after granting, the user holds the mic again.
        return false;
    }

    @Override
    public void onClick(AttachmentOption attachmentOption) {
        int id = attachmentOption.getId();
        if (id == AttachmentOption.DOCUMENT_ID) {
            // Any file type may be picked; the result arrives under REQUEST_DOCUMENT and goes
            // through sendFile.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQUEST_DOCUMENT);
        } else if (id == AttachmentOption.CAMERA_ID || id == AttachmentOption.GALLERY_ID) {
            Intent intent = new Intent(this, ImagePickerV3.class);
            intent.putExtra("Mode", id == AttachmentOption.CAMERA_ID ? ImagePickerV3.MODE_CAMERA : ImagePickerV3.MODE_GALLERY);
            startActivityForResult(intent, REQUEST_IMAGE);
        } else if (id == AttachmentOption.LOCATION_ID) {
            requestLocation();
        }
    }

    void requestLocation() {
        // Either fine or coarse location is enough to go on, but only fine is requested when both
        // are missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        progressDialog.setMessage("Getting your location...");
        progressDialog.show();
        // The answer comes back in onLocationRecieved under REQUEST_LOCATION.
        locationService.requestLocation(REQUEST_LOCATION);
    }

    @Override
    public void onLocationRecieved(int requestCode, HrLocation hrLocation) {
        // Other location requests are ignored here.
        if (requestCode != REQUEST_LOCATION) return;
        runOnUiThread(() -> {
            progressDialog.dismiss();
            // No dialog is shown once the activity is finishing, since a dialog needs a live
            // window.
            if (isFinishing()) return;
            // Error code 0 is a fix, 1 asks for the permission again, 2 offers the location
            // settings, and anything else shows a toast.
            if (hrLocation.getErrorCode() == 0) {
                new CustomAlertDialog().getBuilder(this).setPositiveButton("Send", (dialog, which) ->
                        sendNewMessage(new Message("-1", "GPS", hrLocation.getCoordinates(), null)))
                        .setNegativeButton("Cancel", null)
                        .setMessage(Html.fromHtml("<b>Share your current location?</b><br><br>" + hrLocation.getLocationName()))
                        .show();
            } else if (hrLocation.getErrorCode() == 1) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            } else if (hrLocation.getErrorCode() == 2) {
                new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", (dialog, which) ->
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                        .setNegativeButton("Cancel", null)
                        .setTitle("GPS is disabled").setMessage("Show location settings?").show();
            } else {
                Toast.makeText(getApplicationContext(), "Unable to get your location, please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ACTION_DIALOG) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The dialog's result row may be both a chat tile for the stage change and the
                // ticket's new values.
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                setForceRefreshResult();
                if (result != null && result.getRowCount() > 0) {
                    // Only a row with RecID and PrevStage is a stage-change tile, so only that is
                    // added to the chat.
                    if (result.getColumn("RecID") != null && result.getColumn("PrevStage") != null && ticketChatListAdapter != null)
                        ticketChatListAdapter.addMessage(result, false);
                    // Only the ticket's own columns are taken from the action's row.
                    for (ResultColumn resultColumn : details.getValues()) {
                        // RecID is excluded because in this row it is the tile's id, not a ticket
                        // value.
                        if (result.getColumn(resultColumn.getColumnID()) != null && !resultColumn.getColumnID().equalsIgnoreCase("RecID"))
                            resultColumn.update(0, result.getColumnValue(resultColumn.getColumnID(), 0));
                    }
                    setDetails();
                }
                // The stage decides what this user may do next, so everything is reloaded.
                new Thread(this::getInformation).start();
            }
        } else if (requestCode == REQUEST_TICKET_INFORMATION_SCREEN) {
            // Only a "ForceRefresh" from the information screen means the ticket changed there; it
            // is passed on to this screen's caller.
            if (resultCode == Activity.RESULT_OK && data != null && data.getAction() != null && data.getAction().equalsIgnoreCase("ForceRefresh")) {
                setForceRefreshResult();
                new Thread(this::getInformation).start();
            }
        } else if (requestCode == REQUEST_DOCUMENT) {
            // No caption is given, so a non-image document is captioned with its file name.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
                sendFile(data.getData(), null);
        } else if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("data") != null) {
                // The picker returns a path in its "data" extra, which is read into bytes here.
                byte[] image = UserInformation.getByteArrayString(this, data.getStringExtra("data"));
                if (image == null) {
                    Toast.makeText(getApplicationContext(), "Unable to read the image", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without an "extension" extra the picture is sent as ".jpeg".
                String extension = data.getStringExtra("extension") != null ? "." + data.getStringExtra("extension") : ".jpeg";
                // A blank or missing caption becomes "-1", the value for "no caption".
                String caption = data.getStringExtra("caption") == null || data.getStringExtra("caption").trim().length() == 0
                        ? "-1" : data.getStringExtra("caption").trim();
                // Named "TA_", the user id and a yyMMddHHmmss stamp, followed by the extension.
                String filename = "TA_" + UserInformation.getUserID(getApplicationContext()) + "_" + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + extension;
                sendNewMessage(new Message(caption, extension, image, filename));
            }
        }

    }

    static boolean isImageExtension(String extension) {
        // Only .jpeg, .jpg and .png count as images, in any letter case; everything else is sent
        // as a document.
        return extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png");
    }

    /**
     * Sends a picked or shared file: images as picture messages, anything else as a document
     * captioned with its file name.
     */
    void sendFile(Uri uri, String caption) {
        try {
            // One fixed cache file is reused for every file, so each copy overwrites the last.
            File destinationFile = new File(getCacheDir(), "TicketAttachmentTemp");
            UserInformation.copyUriToDestination(this, uri, destinationFile);
            byte[] binaryData = UserInformation.getPDFByteArrayString(this, destinationFile.getPath());
            String filename;
            try {
                filename = UserInformation.getNameFromURI(this, uri);
            } catch (Exception e) {
                // If the provider gives no name, the last path segment of the link is used, then
                // "Document" when that is null too.
                filename = uri.getLastPathSegment();
            }
            if (filename == null) filename = "Document";
            // The extension is lowercased and prefixed with a dot so isImageExtension can match
            // it.
            String extension = "." + TicketAttachment.getExtension(filename).toLowerCase();
            // An unreadable file ends in the catch below with a toast, and no message is created.
            if (binaryData == null) throw new Exception("Empty file");
            if (isImageExtension(extension))
                sendNewMessage(new Message(caption == null ? "-1" : caption, extension, binaryData, filename));
            else
                sendNewMessage(new Message(caption == null ? filename : caption, extension, binaryData, filename));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to read the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Content shared into the app (SendAttachmentActivity forwards ACTION_SEND here): a file is
     * sent after the user confirms, a text is put into the message box.
     */
    void handleSharedContent() {
        // Runs from the first load only, so the stage is known; sharedContentHandled keeps a later
        // reload from asking twice, and closed tickets take no shared content.
        if (sharedContentHandled || !Intent.ACTION_SEND.equals(getIntent().getAction()) || isTicketClosed()) return;
        sharedContentHandled = true;
        Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (stream != null) {
            new CustomAlertDialog().getBuilder(this)
                    .setPositiveButton("Send", (dialog, which) -> sendFile(stream, text))
                    .setNegativeButton("Cancel", null)
                    .setMessage("Send the shared file to ticket #" + getData("TicketID") + "?")
                    .show();
        } else if (text != null) {
            // Shared text is only put into the message box; the user still sends it.
            chatView.setMessage(text);
        }
    }

    void showSettingsDialog(String message) {
        // Only one settings dialog is kept open; an earlier one is dismissed first.
        if (alertDialog != null)
            alertDialog.dismiss();
        alertDialog = new CustomAlertDialog().getBuilder(this)
                .setNegativeButton("Not Now", null)
                .setPositiveButton("Settings", (dialog, which) -> UserInformation.openAppSettings(TicketView_Main.this, UserInformation.getUniqueID()))
                .create();
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Asks for storage access (documents are opened from public storage); after a denial the
     * user is sent to the app settings instead.
     */
    public void requestStoragePermission(int permissionCode) {
        // After one denial the user is sent to the settings; before Android 6 nothing needs
        // asking.
        if (UserInformation.getStoragePermissionDeniedOnce(getApplicationContext())) {
            showSettingsDialog("To save and view documents allow TrackHr access to your device's storage, Tap Settings > Permissions and turn \"Files and media\" on.");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the prompt is dismissed, counts as denied; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;

        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            // The answer is stored so onRecordPermissionCheck knows whether the prompt can still
            // be shown.
            UserInformation.setAudioPermissionResult(getApplicationContext(), granted);
            if (granted)
                Toast.makeText(getApplicationContext(), "Hold the mic to record a voice note", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_DOWNLOAD_FILE_STORAGE_PERMISSION) {
            UserInformation.setStoragePermissionResult(getApplicationContext(), granted);
            if (granted)
                Toast.makeText(getApplicationContext(), "Tap the document again to open it", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // A grant restarts the location request at once; a denial only explains why it is
            // needed.
            if (granted)
                requestLocation();
            else
                new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", null)
                        .setTitle("Location Permission")
                        .setMessage("Allow location permission to share your location").show();
        }
    }

    /**
     * Called by NotificationService with new chat messages and changed tickets; only this
     * ticket's rows are taken.
     */
    public void onUpdateFired(ColumnWiseResultHashMap messages, ColumnWiseResultHashMap updatedRequests) {

        // Nothing is matched before details exists.
        if (details == null) return;
        String ticketID = getData("TicketID");

        if (updatedRequests != null && updatedRequests.getColumn("TicketID") != null) {
            for (int i = 0; i < updatedRequests.getRowCount(); i++) {
                // Only the first row for this ticket is merged; row is copied into a final local
                // for the lambda.
                if (updatedRequests.getColumnValue("TicketID", i).equalsIgnoreCase(ticketID)) {
                    int row = i;
                    runOnUiThread(() -> {
                        mergeIntoDetails(updatedRequests, row);
                        setDetails();
                        // New seen ids from the merged row are passed on to the adapter.
                        if (ticketChatListAdapter != null) ticketChatListAdapter.onSeenChanged(details);
                    });
                    break;
                }
            }
        }

        if (messages != null && messages.getColumn("TicketID") != null && ticketChatListAdapter != null) {
            // A blank copy has the same columns, so each matching row is copied column by column
            // into it.
            ColumnWiseResultHashMap newMsgs = messages.getBlankCopy();
            for (int i = 0; i < messages.getRowCount(); i++) {
                if (ticketID.equalsIgnoreCase(messages.getColumnValue("TicketID", i))) {
                    for (ResultColumn resultColumn : messages.getValues())
                        newMsgs.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                }
            }
            // Rows for other tickets are dropped; nothing is sent to the adapter when none match.
            if (newMsgs.getRowCount() > 0)
                ticketChatListAdapter.addMessage(newMsgs, false);
        }

    }

    /**
     * False while this ticket is open in front, so its chat notifications are not shown.
     */
    public boolean showNotification(String ticketID) {
        // Any other ticket, or this one while paused or stopped, still gets its notification.
        return !(screenOpen && getData("TicketID").equalsIgnoreCase(ticketID));
    }

    /**
     * Required by SqlAPIServiceV2.Listener; nothing is done with its answer here.
     */
    @Override
    public void DBCheck(boolean allow) {

    }

    @Override
    protected void onPause() {
        HexLog.e("TicketViewMain", "on Pause");
        screenOpen = false;
        // Cleared only if still pointing at this instance, so a newer ticket screen's registration
        // is kept.
        if (NotificationService.ticketView_main == this)
            NotificationService.ticketView_main = null;
        // Leaving the screen stops any voice note recording or playback.
        if (chatView != null) chatView.cancelRecording();
        if (ticketChatListAdapter != null) ticketChatListAdapter.chatMediaPlayer.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("TicketViewMain", "on Resume");
        screenOpen = true;
        // Registering routes live updates to onUpdateFired and silences this ticket's chat
        // notifications.
        NotificationService.ticketView_main = this;
        // Messages that arrived while paused are marked seen now that the screen is in front
        // again.
        onListUpdated();
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("TicketViewMain", "on Stop");
        // Cleared again here as well as in onPause, so no seen marks are sent while the screen is
        // hidden.
        screenOpen = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The adapter's player holds media resources, so it is released before the activity goes.
        if (ticketChatListAdapter != null) ticketChatListAdapter.chatMediaPlayer.onDestroy();
        super.onDestroy();
    }
}
