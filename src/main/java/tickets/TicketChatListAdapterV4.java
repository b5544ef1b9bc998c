/*
 * Drives the chat list of one ticket in a RecyclerView. Confirmed messages are rows of a
 * ColumnWiseResultHashMap, and pending outgoing messages are TicketView_Main.Message objects; each
 * one is bound to a holder type chosen from its Remarks, sender and stage fields. Adapter
 * positions start with the pending messages, newest key first, followed by confirmed messages in
 * descending RecID order, so every lookup subtracts the pending count from the adapter position.
 * Background threads add, update, replace and re-tick rows. Each takes the shared updating flag
 * before changing data and releases it on the UI thread after the matching notify call. The ticket
 * header in details drives the tick marks, the stage-change texts and the long-press menu.
 */
package tickets;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.model.LatLng;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.ImageViewer;
import custom_widgets.PDFViewer;
import custom_widgets.TickView;

import helper_classes.HexLog;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import location_classes.LocationService;

import org.apache.pdfbox.pdmodel.PDDocument;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import drabetia.UserAlertHelper;

/**
 * The Context handed to the constructor is cast to Activity and to TicketView_Main all through
 * this class. It must therefore be a TicketView_Main instance, whose chatView, sendMessage,
 * getAttachment, deleteMessage and onListUpdated members are used directly.
 */
public class TicketChatListAdapterV4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Ticket header built with copyRowToBlank(0); only row 0 is read. It holds the role IDs, the
     * observer list and the comma-separated LS and LR id lists that getModeV2 compares against
     * each RecID. onSeenChanged replaces the whole object whenever a new header arrives.
     */
    ColumnWiseResultHashMap details;
    /**
     * Maps each RecID to its row number in rawData. It is a TreeMap in reverse order, so iterating
     * the keys gives the highest RecID first, and a key's index in that order is the message index
     * used by getDataFromTempPosition. Example: keys 120, 118 and 117 put 118 at index 1, which is
     * adapter position 3 when two pending rows exist.
     */
    Map<Integer,Integer> msgPosns;
    /**
     * Pending outgoing messages, keyed by a provisional integer id and also sorted in descending
     * order. They always occupy adapter positions 0 to size-1, ahead of every confirmed message,
     * so the newest pending message sits at position 0.
     */
    Map<Integer, TicketView_Main.Message> dummyPosns;
    /**
     * Column store of every confirmed message. This class only appends rows or updates them in
     * place and never removes them, so the row numbers kept in msgPosns stay valid for as long as
     * the adapter lives.
     */
    ColumnWiseResultHashMap rawData;
    Context context;
    RecyclerView recyclerView;
    /**
     * Pixel size derived from the screen width. It is the square size of image bubbles, the width
     * of voice bubbles and the base of the document preview size.
     */
    int imageSize;
    int lastSize = 0;
    /**
     * True while no onSeenChanged pass is running. A new pass sleeps in 100 ms steps until it
     * reads true, so two header updates never re-tick rows at the same time.
     */
    boolean seenupdated = true;
    /**
     * Shared busy flag for list changes. A background thread sets it before touching rawData,
     * msgPosns or dummyPosns, and the UI runnable that issues the matching notify call clears it.
     * This keeps every data change and its notification together. It is volatile so the sleeping
     * threads see the reset made on the UI thread.
     */
    public volatile boolean updating = false;

    /**
     * Test-and-set of updating. It is synchronized so two waiting threads cannot both read false
     * and both go ahead. It returns false while another change is in flight; every caller then
     * sleeps 100 ms and tries again.
     */
    private synchronized boolean tryStartUpdating(){
        if(updating) return false;
        updating = true;
        return true;
    }
    /**
     * UserID and userID both receive UserInformation.getUserID in the constructor. The role IDs
     * and role names are read from row 0 of the header argument and feed getStageMessage's
     * sentences and avatars.
     */
    String UserID,allocatedToEmpID,openedByEmpID,checkedByEmpID;
    String allocatedToEmpName,openedByEmpName,checkedByEmpName;
    /**
     * One player instance shared by every voice-note row of this adapter; each voice holder hands
     * it the row's RecID, file Uri and controls.
     */
    ChatMediaPlayer chatMediaPlayer;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; all twenty
     * values are distinct. getItemViewType gives RIGHT types to messages whose ActionByEmpID
     * equals the current user and LEFT types to everyone else's.
     */
    static int TYPE_LEFT_DOC=15,TYPE_LEFT_VOICE=18,TYPE_LEFT_IMAGE_CAP=12,TYPE_LEFT_IMAGE=8,TYPE_LEFT_CHATHEAD=0,TYPE_LEFT_GPS=5;
    static int TYPE_RIGHT_DOC=16,TYPE_RIGHT_VOICE=19,TYPE_RIGHT_IMAGE_CAP=11,TYPE_RIGHT_IMAGE=7,TYPE_Right_CHATHEAD=1,TYPE_RIGHT_GPS=6;
    /**
     * Pending-message types. onCreateViewHolder gives each of them the matching right-side layout,
     * bound by DummyViewHolder instead of the confirmed-message holders.
     */
    static int TYPE_DUMMY_MSG=4,TYPE_DUMMY_IMG_CAP=13,TYPE_DUMMY_IMG=10,TYPE_DUMMY_GPS=9,TYPE_DUMMY_DOC=14,TYPE_DUMMY_VOICE=17;
    /**
     * No branch of onCreateViewHolder names TYPE_DATE, so that code reaches the final branch,
     * which builds a date tile bound by DateVieHolder.
     */
    static int TYPE_STAGECHANGE=2,TYPE_DATE=3;
    /**
     * Snapshot of msgPosns keys in descending order. getDataFromTempPosition rebuilds it on every
     * call, so it always matches the map at the moment of the read.
     */
    ArrayList<Integer> msgPosnsKeySetArray;
    /**
     * Adapter position that should flash on its next bind, or -1 for none. A tap on a reply
     * preview sets it, and onBindViewHolder resets it right after painting.
     */
    int higlightMsgPos = -1;
    /**
     * Pixel size passed to UserInformation.setEmpPhotoToHolder for the from and to avatars on
     * stage-change tiles.
     */
    int stageChangeImgSize = 50;
    String userID;

    /**
     * These wrappers forward to the adapter's notify methods. RecyclerView expects notify calls on
     * the UI thread, which is why every background path below posts them through runOnUiThread.
     */
    public void notifyDataSetChangedCustom(){
        notifyDataSetChanged();
    }
    public void notifyItemInsertedCustom(int pos){
        this.notifyItemInserted(pos);
    }

    public void notifyItemMovedCustom(int fromPos,int toPos){
        this.notifyItemMoved(fromPos,toPos);
    }
    public void notifyItemChangedCustom(int pos){
        this.notifyItemChanged(pos);
    }
    /**
     * hdetails holds the initial message rows and is handed to addMessage. details is the ticket
     * header; the role IDs and names are read from the argument itself, while this.details keeps
     * the result of copyRowToBlank(0) for later tick checks.
     */
    public TicketChatListAdapterV4(Context context, ColumnWiseResultHashMap hdetails , ColumnWiseResultHashMap details , RecyclerView recyclerView){
        this.context = context;
        this.details = details.copyRowToBlank(0);
        this.userID = UserInformation.getUserID(context);
        this.recyclerView = recyclerView;
        // Integer math multiplies before dividing: a 1080 px wide screen gives 720, and 1000 px
        // gives 666.
        imageSize = UserInformation.getScreenWidth(context) *2/3;
        chatMediaPlayer = new ChatMediaPlayer(context);
        UserID = UserInformation.getUserID(context);
        this.allocatedToEmpID = details.getColumnValue("AllocatedToEmpID",0);
        this.openedByEmpID= details.getColumnValue("OpenedByEmpID",0);
        this.checkedByEmpID= details.getColumnValue("CheckedByEmpID",0);

        this.allocatedToEmpName = details.getColumnValue("AllocatedToEmpName",0);
        this.openedByEmpName= details.getColumnValue("OpenedByEmpName",0);
        this.checkedByEmpName= details.getColumnValue("CheckedByEmpName",0);
        // First addMessage pass. Because rawData is still null, it builds rawData, msgPosns and
        // dummyPosns on a background thread and only then attaches this adapter through
        // notifyChange(true). The RecyclerView therefore does not call getItemCount before both
        // maps exist.
        addMessage(hdetails,true);
    }


    /**
     * Fills the reply preview inside a bubble from the message being replied to. Any failure hides
     * the preview. This covers an id of -1, an id missing from msgPosns (unboxing the null row
     * throws), and attachment Remarks with fewer than three parts.
     */
    public void populateReplyView(String msgID, View replyView, TextView replyMsg, TextView replySenderName, ImageView replyImg) {
        try {
            // -1 marks a message that is not a reply; throwing sends it to the catch block that
            // hides the preview.
            if(msgID.equalsIgnoreCase("-1"))throw new Exception();
            int replyMsgPos = msgPosns.get(Integer.parseInt(msgID));
            replyView.setVisibility(View.VISIBLE);
            replyMsg.setText(rawData.getColumnValue("Remarks",replyMsgPos));
            // Shows You when the replied-to message was sent by the current user, otherwise that
            // sender's stored name.
            replySenderName.setText(rawData.getColumnValue("ActionByEmpID",replyMsgPos).equalsIgnoreCase(UserInformation.getUserID(context.getApplicationContext()))?"You":rawData.getColumnValue("ActionByEmpName",replyMsgPos));
            // Adapter position of the replied-to message: its index among the descending RecIDs
            // plus the pending count. Example: keys 120, 118 and 117, a reply to 117 and one
            // pending row give 2 + 1 = 3.
            int replyMsgListPos=new ArrayList<>(msgPosns.keySet()).indexOf(Integer.parseInt(msgID))+dummyPosns.size();
            replyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scrolls to the original message and records its position. The notify call
                    // then makes onBindViewHolder paint the short highlight on that row.
                    recyclerView.smoothScrollToPosition(replyMsgListPos);
                    higlightMsgPos = replyMsgListPos;
                    notifyItemChangedCustom(higlightMsgPos);
                }
            });
            // The replied-to row's own view type picks the preview. Documents show the PDF icon
            // with the caption part of Remarks, voice notes a mic icon, locations a pin, images a
            // thumbnail, and text needs no icon.
            if(getItemViewType(replyMsgListPos)==TYPE_LEFT_DOC||getItemViewType(replyMsgListPos)==TYPE_RIGHT_DOC){
                    replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_icon));
                    replyImg.setVisibility(View.VISIBLE);
                    // Splitting on the attachment separator gives extension, attachment id and
                    // caption; index 2 is the caption shown here.
                    replyMsg.setText(rawData.getColumnValue("Remarks",replyMsgPos).split("\\$#12\\$\\$")[2]);
            }
            else if(getItemViewType(replyMsgListPos)==TYPE_LEFT_VOICE||getItemViewType(replyMsgListPos)==TYPE_RIGHT_VOICE){
                    replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.mic));
                    replyImg.setVisibility(View.VISIBLE);
                    replyMsg.setText("Voice Note");
            }
            else
            if(getItemViewType(replyMsgListPos)==TYPE_LEFT_GPS||getItemViewType(replyMsgListPos)==TYPE_RIGHT_GPS){
                replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.checkout_pin));
                replyImg.setVisibility(View.VISIBLE);
                replyMsg.setText("Location");
            }
            else
            if(getItemViewType(replyMsgListPos)==TYPE_LEFT_IMAGE||getItemViewType(replyMsgListPos)==TYPE_LEFT_IMAGE_CAP||getItemViewType(replyMsgListPos)==TYPE_RIGHT_IMAGE||getItemViewType(replyMsgListPos)==TYPE_RIGHT_IMAGE_CAP){
                // Attachment remarks hold extension, attachment id and caption
                String[] add_ = rawData.getColumnValue("Remarks",replyMsgPos).split("\\$#12\\$\\$");
                // The thumbnail starts hidden and appears only if the local file exists and Glide
                // delivers a drawable. A recycled preview therefore never shows another message's
                // image.
                replyImg.setVisibility(View.GONE);
                // Attachment id (part 1) and extension (part 0) locate the locally stored file.
                if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])){
                    Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                    if(uri!=null)
                        Glide.with(context).load(uri).override(imageSize,imageSize).centerCrop().into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                replyImg.setVisibility(View.VISIBLE);
                                replyImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                replyImg.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                }
                // A caption of -1 means none, so a generic Image label replaces it.
                if(add_[2].equalsIgnoreCase("-1"))replyMsg.setText("Image");
                else replyMsg.setText(add_[2]);
            }else {
                replyImg.setVisibility(View.GONE);
            }
            // Status -2 strikes through the preview text. Otherwise the flag is cleared
            // explicitly, because the TextView may carry the flag over from a recycled row.
            if(rawData.getColumnValue("Status",replyMsgPos).equalsIgnoreCase("-2")){
                replyMsg.setPaintFlags(replyMsg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                replyMsg.setPaintFlags(replyMsg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }catch (Exception e){
            replyView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws a message row once its attachment is available. The argument is looked up among the
     * msgPosns keys, so it must be the message's RecID. The index is computed on the UI thread
     * while the flag is held, so the maps cannot shift between the lookup and the notify call.
     */
    public void notifyAttachmentFetched(String attID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sleeps in 100 ms steps until it owns the updating flag. The flag is released
                // inside the UI runnable after the notify call, not on this thread.
                while(!tryStartUpdating()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Adapter position = index of the RecID among the descending keys +
                        // pending count.
                        int pos = new ArrayList<>(msgPosns.keySet()).indexOf(Integer.parseInt(attID))+dummyPosns.size();
                        notifyItemChangedCustom(pos);
                        updating = false;
                    }
                });
            }
        }).start();
    }



    /**
     * Redraws one pending row. Pending rows fill the first positions, so the index among the dummy
     * keys is already the adapter position and needs no offset.
     */
    public void notifyDummyChange(TicketView_Main.Message s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!tryStartUpdating()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // s.id holds the provisional key assigned in addDummyMessage as a string,
                        // parsed back here to find the key's index.
                        int pos = new ArrayList<>(dummyPosns.keySet()).indexOf(Integer.parseInt(s.id));
                        notifyItemChangedCustom(pos);
                        updating = false;
                    }
                });
            }
        }).start();
    }



    /**
     * RecID of the message being replied to, or -1 when no reply is in progress. onSwipePerformed
     * sets it and clearReplyChat resets it.
     */
    String replyMsgID = "-1";

    /**
     * Long-press menu for one confirmed message, with info, alert and delete entries. recID must
     * be a key of msgPosns; the rawData row found through it decides which entries are shown and
     * whom the alert names.
     */
    public void showSeenDialogV2(Context context, String recID){
        Dialog  dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ticket_chat_menu_dialog, null);
        dialog.setContentView(view);
        LinearLayout infoLayout = view.findViewById(R.id.infoLL);
        LinearLayout alertLayout = view.findViewById(R.id.alertLL);
        TextView alertMsg = view.findViewById(R.id.alertMsg);
        LinearLayout deleteLayout = view.findViewById(R.id.deleteLL);
        int rawRow = msgPosns.get(Integer.parseInt(recID));
        deleteLayout.setVisibility(View.VISIBLE);
        // Delete stays visible only when the current user sent the message and its Status is
        // neither -2 nor -3; in any other case the entry is hidden.
        if(!((rawData.getColumnValue("ActionByEmpID",rawRow).equalsIgnoreCase(UserInformation.getUserID(context)) && !rawData.getColumnValue("Status",rawRow).equalsIgnoreCase("-2") && !rawData.getColumnValue("Status",rawRow).equalsIgnoreCase("-3")))){
            deleteLayout.setVisibility(View.GONE);
        }
        // The alert entry is hidden for the user's own messages, so only other senders can be
        // alerted from here.
        if(userID.equalsIgnoreCase(rawData.getColumnValue("ActionByEmpID",rawRow)))alertLayout.setVisibility(View.GONE);
        alertMsg.setText("Alert "+rawData.getColumnValue("ActionByEmpName",rawRow));
        alertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Raises an alert for the sender of this message on this ticket. After the helper
                // reports success, the activity reloads its ticket information.
                UserAlertHelper.raiseAlertForTicket((Activity) context, rawData.getColumnValue("ActionByEmpID",rawRow), details.getColumnValue("TicketID",0), new UserAlertHelper.Listener() {
                    @Override
                    public void onUserAlerted() {
                        ((TicketView_Main)context).getInformation();
                    }
                });
            }
        });
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The info screen receives the RecID and the whole header map, which carries the
                // LS and LR id lists used for the seen and delivered states.
                Intent intent = new Intent(context,ChatSeenDialog.class);
                intent.putExtra("MsgRecID",recID);
                intent.putExtra("data",details);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TicketView_Main)context).deleteMessage(recID);
                dialog.dismiss();
            }
        });

        dialog.show();
    }



    /**
     * Labels a message by comparing its RecID with the highest seen and the highest delivered id.
     * Example: RecID 12 with seen 10 and delivered 15 gives Delivered; RecID 9 gives Seen; RecID
     * 16 gives Not Delivered. All three strings must parse as integers, or parseInt throws to the
     * caller.
     */
    public void setSeenStatus(TextView timeHolder, String recID, String seen, String delv) {
        if(Integer.parseInt(recID)<=Integer.parseInt(seen)){
            timeHolder.setText("Seen");
            timeHolder.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }else if(Integer.parseInt(recID)<=Integer.parseInt(delv)){
            timeHolder.setText("Delivered");
            timeHolder.setTextColor(context.getResources().getColor(R.color.black));
        }else {
            timeHolder.setText("Not Delivered");
            timeHolder.setTextColor(context.getResources().getColor(R.color.gray));
        }
    }

    /**
     * Takes a new ticket header and redraws only the messages whose tick mode changed. Each
     * RecID's mode is computed against both the old and the new header, and only rows with a
     * different result are notified; all other rows keep their bound state.
     */
    public void onSeenChanged(ColumnWiseResultHashMap details) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits for any earlier pass to end. seenupdated is set back to true after the
                    // try block, even when an exception cut the loop short, so a failed pass does
                    // not block later ones.
                    while(!seenupdated)
                        Thread.sleep(100);
                    seenupdated = false;
                    HexLog.w("SeenChange","onSeenChanged Fired");
                    // The previous header is kept so each message's mode can be computed under
                    // both the old and the new one.
                    ColumnWiseResultHashMap oldDetails = TicketChatListAdapterV4.this.details.copyRowToBlank(0);
                    TicketChatListAdapterV4.this.details = details.copyRowToBlank(0);
                    // Walks the RecIDs newest first. Before each comparison it waits until no
                    // other change holds the flag, so msgPosns is stable while it reads.
                    for(int recID :msgPosns.keySet()){
                        while(updating)
                            Thread.sleep(100);
                        if(getModeV2(context,recID,TicketChatListAdapterV4.this.details)!=getModeV2(context,recID,oldDetails)){
                            // Claims the flag before posting, so the position computed on the UI
                            // thread still matches the maps at notify time. The runnable clears it
                            // again.
                            updating = true;
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Adapter position = index of the RecID among the descending
                                    // keys + pending count.
                                    int pos = new ArrayList<>(msgPosns.keySet()).indexOf(recID)+dummyPosns.size();
                                    notifyItemChangedCustom(pos);
                                    updating = false;
                                }
                            });
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                seenupdated = true;
            }
        }).start();
    }

    // Tick mode of a message from the last seen (LS) and last received (LR) ids of the ticket members
    public static int getModeV2(Context context, String msgID, ColumnWiseResultHashMap details) {
        // Starts at 1 and stays 1 on any failure, such as a missing column, an empty id list
        // (parseInt of an empty string throws) or an id list longer than its matching employee
        // list. The method returns 3 when the seen test passes, otherwise 2 when the received test
        // passes, otherwise 1.
        int mode = 1;
        try {
            String userID = UserInformation.getUserID(context);
            int msgId = Integer.parseInt(msgID);
            // Keys are member IDs, so the three roles and the observers count once each, even when
            // one person holds several roles. Example: an opener who is also the checker, plus a
            // different assignee, gives a size of 2.
            Map<String,String > members = new HashMap<>();

            String allocID =details.getColumnValue("AllocatedToEmpID",0);
            String openID =details.getColumnValue("OpenedByEmpID",0);
            String checkID =details.getColumnValue("CheckedByEmpID",0);

            members.put(allocID,allocID);
            members.put(openID,openID);
            members.put(checkID,checkID);

            // ObserverEmpIds is a comma list; null, -1 or an empty string means no observers. Each
            // observer ID is added to the member set.
            if(details.getColumnValue("ObserverEmpIds",0) != null && !details.getColumnValue("ObserverEmpIds",0).equalsIgnoreCase("-1") && !details.getColumnValue("ObserverEmpIds",0).equalsIgnoreCase("")){
                String[] observers = details.getColumnValue("ObserverEmpIds",0).split(",");
                for(int i=0;i<observers.length;i++){
                    String empID =observers[i];
                    members.put(empID,empID);
                }
            }

            // LSDetailIds and LSEmpIds are parallel comma lists: entry i of one belongs with entry
            // i of the other.
            String[] lsDetailIds = details.getColumnValue("LSDetailIds",0).split(",");
            String[] lsEmpIds = details.getColumnValue("LSEmpIds",0).split(",");

            boolean flag1=true;
            for (int i = 0; i < lsDetailIds.length; i++) {
                // Any other employee whose listed id is below this message clears the flag; the
                // current user's own entry is skipped. Example: msgId 11 with pairs (10, B) and
                // (12, C) fails, because 11 > 10 for B.
                if (msgId > Integer.parseInt(lsDetailIds[i]) && !lsEmpIds[i].equalsIgnoreCase(userID)) {
                    flag1 = false;
                }
            }
            // The current user counts as present even when missing from the list. Example: members
            // A, B and C, user A, with LS employees B and C gives 2 + 1 = 3.
            int lsCount = Arrays.asList(lsEmpIds).contains(userID) ? lsDetailIds.length : lsDetailIds.length + 1;
            // When the user is listed and is a member, fewer entries than members means some
            // member has no entry at all, so the seen test fails. Example: members A, B and C with
            // LS employees A and B gives 2 < 3.
            if(lsCount<members.size() && Arrays.asList(lsEmpIds).contains(userID) && members.get(userID)!=null)flag1 =false;
            if(flag1) {
                mode = 3;
                return mode;
            }

            // The same test on the LR lists decides mode 2. Here the count check applies whether
            // or not the user appears in the list.
            String[] lrDetailIds = details.getColumnValue("LRDetailIds",0).split(",");
            String[] lrEmpIds = details.getColumnValue("LREmpIds",0).split(",");
            boolean flag2 = true;
            for (int i = 0; i < lrDetailIds.length; i++) {
                if (msgId > Integer.parseInt(lrDetailIds[i]) && !lrEmpIds[i].equalsIgnoreCase(userID)) {
                    flag2 = false;
                }
            }
            int lrCount = Arrays.asList(lrEmpIds).contains(userID) ? lrDetailIds.length : lrDetailIds.length + 1;
            // Example: members A, B and C, user A, LR employees B and C with ids 15 and 15, and
            // msgId 12: no id is below 12 and the count is 3, so the mode is 2.
            if(lrCount<members.size())flag2 = false;
            if(flag2)
                mode = 2;
        }catch (Exception e){

        }
        return mode;
    }

    /**
     * Int overload; it converts the id to a string and delegates to the string version.
     */
    public static int getModeV2(Context context, int msgID, ColumnWiseResultHashMap details) {
        return getModeV2(context,String.valueOf(msgID),details);
    }

    public static int getModeV2_Temp(Context context, int msgID, ColumnWiseResultHashMap details) {
        return getModeV2_Temp(context,String.valueOf(msgID),details);
    }
    /**
     * Alternative tick rule with one LS and one LR id per role instead of the member lists. Mode 3
     * needs each of the allocated, opened and checked roles to have a seen id at or above the
     * message or to be the current user. Mode 2 applies the same test to received ids for
     * allocated and opened, and also requires the checker to have received the message or to be
     * the user. Any parse failure gives 1.
     */
    public static int getModeV2_Temp(Context context, String msgID, ColumnWiseResultHashMap details) {
        int mode = 1;
        try {
            String userID = UserInformation.getUserID(context);
            int msgId = Integer.parseInt(msgID);
            int lsAllocatedTo = Integer.parseInt(details.getColumnValue("LSAllocatedTo",0));
            int lsCheckedBy = Integer.parseInt(details.getColumnValue("LSCheckedBy",0));
            int lsOpenedBy = Integer.parseInt(details.getColumnValue("LSOpenedBy",0));

            int lrAllocatedTo = Integer.parseInt(details.getColumnValue("LRAllocatedTo",0));
            int lrCheckedBy = Integer.parseInt(details.getColumnValue("LRCheckedBy",0));
            int lrOpenedBy = Integer.parseInt(details.getColumnValue("LROpenedBy",0));
            String allocID =details.getColumnValue("AllocatedToEmpID",0);
            String openID =details.getColumnValue("OpenedByEmpID",0);
            String checkID =details.getColumnValue("CheckedByEmpID",0);
            // Example: message 50, the user is the opener, LSAllocatedTo 50 and LSCheckedBy 40.
            // The checker test fails, so this is not 3; with LRAllocatedTo 55 and LRCheckedBy 52
            // the result is 2.
            if((lsAllocatedTo >= msgId || allocID.equalsIgnoreCase(userID))
                    && (lsOpenedBy >= msgId || openID.equalsIgnoreCase(userID))
                    && (lsCheckedBy >= msgId || checkID.equalsIgnoreCase(userID)))return 3;
            if((lrAllocatedTo >= msgId || allocID.equalsIgnoreCase(userID))
                    && (lrOpenedBy >= msgId || openID.equalsIgnoreCase(userID))){
                // The checker has not received the message and is not the user, so it stays at one
                // tick although the other two roles have it.
                if(lrCheckedBy < msgId && !checkID.equalsIgnoreCase(userID))return 1;
                return 2;
            }
            return 1;
        }catch (Exception e){

        }
        return mode;
    }

    /**
     * Builds the sentence for a stage-change tile from the (previousStage, stage) pair and sets
     * the from image, the arrow and the to image. Matched pairs: -2 to 0 raised, 0 to 1 started, 1
     * to 2 sent for checking, any to 3 closed, 0 to -1 rejected, 2 to 1 reopened. Any other pair
     * returns an empty string and leaves the three views as the recycled holder had them.
     */
    public String getStageMessage(ImageView fromView, ImageView toView, ImageView img, int stage,int previousStage,String actionEmpID,String actionEmpName){

        String s="";
        if(previousStage==-2&&stage==0){
            // The current user's own actions read You, and the other person in the sentence reads
            // you when it is the user. Everyone else appears by the stored role name.
            if(!UserID.equalsIgnoreCase(openedByEmpID))s+=openedByEmpName;
            else s+="You";
            s+=" raised a ticket to ";
            if(allocatedToEmpID.equalsIgnoreCase(UserID))s+="you";
            else s+=allocatedToEmpName;
            fromView.setVisibility(View.VISIBLE);
            toView.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            // The arrow and both avatars are shown only for transitions that name both a sender
            // and a receiver. Single-person transitions hide the from image and the arrow.
            Glide.with(context).load(R.drawable.right_arrow).into(img);
            UserInformation.setEmpPhotoToHolder(context, openedByEmpID, fromView,stageChangeImgSize);
            UserInformation.setEmpPhotoToHolder(context, allocatedToEmpID, toView,stageChangeImgSize);
        }else if(previousStage==0 && stage==1){
            if(!allocatedToEmpID.equalsIgnoreCase(UserID))s+=allocatedToEmpName;
            else s+="You";
            s+=" started ticket resolution";
            fromView.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context, allocatedToEmpID, toView,stageChangeImgSize);
        }else if(previousStage==1 && stage==2){
            if(!UserID.equalsIgnoreCase(actionEmpID))s+=allocatedToEmpName;
            else s+="You";
            s+=" sent ticket for checking to ";
            if(checkedByEmpID.equalsIgnoreCase(UserID))s+="you";
            else s+=checkedByEmpName;
            fromView.setVisibility(View.VISIBLE);
            toView.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            Glide.with(context).load(R.drawable.right_arrow).into(img);
            UserInformation.setEmpPhotoToHolder(context, allocatedToEmpID, fromView,stageChangeImgSize);
            UserInformation.setEmpPhotoToHolder(context, checkedByEmpID, toView,stageChangeImgSize);
        }else if(stage==3){
            if(!UserID.equalsIgnoreCase(actionEmpID))s+=actionEmpName;
            else s+="You";
            s+=" closed the ticket";
            img.setVisibility(View.GONE);
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context, actionEmpID, toView,stageChangeImgSize);
        }else if(previousStage==0 && stage==-1){
            if(!UserID.equalsIgnoreCase(actionEmpID))s+=actionEmpName;
            else s+="You";
            s+=" rejected the ticket";
            fromView.setVisibility(View.GONE);
            img.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context, actionEmpID, toView,stageChangeImgSize);
        }else if(previousStage ==2 && stage==1){

            if(!UserID.equalsIgnoreCase(actionEmpID))s+=checkedByEmpName;
            else s+="You";
            s+=" reopened ticket for ";
            if(UserID.equalsIgnoreCase(allocatedToEmpID))s+="you";
            else s+=allocatedToEmpName;
            fromView.setVisibility(View.VISIBLE);
            toView.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            Glide.with(context).load(R.drawable.right_arrow).into(img);
            UserInformation.setEmpPhotoToHolder(context, checkedByEmpID, fromView,stageChangeImgSize);
            UserInformation.setEmpPhotoToHolder(context, allocatedToEmpID, toView,stageChangeImgSize);

        }
        return s;
    }


    /**
     * tempPosition is an index into the RecIDs in descending order, not an adapter position, so
     * callers subtract the pending count first. Each call copies the whole key set, so the cost
     * grows with the message count, and getItemViewType pays it several times per row. An index
     * past the end throws IndexOutOfBoundsException.
     */
    public String getDataFromTempPosition(String columnID,int tempPosition){
        msgPosnsKeySetArray = new ArrayList<>(msgPosns.keySet());
        int msgPosition = msgPosns.get(msgPosnsKeySetArray.get(tempPosition));
        return rawData.getColumnValue(columnID,msgPosition);
    }

    /**
     * Resets replyMsgID to -1, hides the reply bar and asks the chat view to recompute its height.
     */
    public void clearReplyChat(){
        replyMsgID = "-1";
        ((TicketView_Main)context).chatView.replyView.setVisibility(View.GONE);
        ((TicketView_Main)context).chatView.checkHeight();
    }
    /**
     * Starts a reply to a swiped message. Stage-change tiles and pending messages, which have no
     * RecID yet, cannot be replied to. The reply bar's content is filled first, and the bar is
     * shown 100 ms later, followed by a height check.
     */
    public void onSwipePerformed(int newPosition) {
        // The first dummyPosns.size() positions are pending rows without a RecID, and stage tiles
        // are not messages, so neither can be replied to.
        if (getItemViewType(newPosition)==TYPE_STAGECHANGE || newPosition<dummyPosns.size()){
            Toast.makeText(context,"Cannot reply to this",Toast.LENGTH_SHORT).show();
            return;
        }
        UserInformation.vibrate(context,50);
        // Converts the adapter position to the index expected by getDataFromTempPosition. Example:
        // position 4 with one pending row reads index 3.
        int msgIndex = newPosition - dummyPosns.size();
        // The stored RecID stays the reply target until clearReplyChat or the next swipe replaces
        // it.
        replyMsgID = getDataFromTempPosition("RecID",msgIndex);
        ((TicketView_Main)context).chatView.replySenderName.setText(getDataFromTempPosition("ActionByEmpID",msgIndex).equalsIgnoreCase(UserInformation.getUserID(context.getApplicationContext()))?"You":getDataFromTempPosition("ActionByEmpName",msgIndex));
        ((TicketView_Main)context).chatView.replyMsg.setText(getDataFromTempPosition("Remarks",msgIndex));

        // The preview branches mirror populateReplyView: document caption with PDF icon, voice
        // label, location label, or image thumbnail with its caption.
        if(getItemViewType(newPosition)==TYPE_LEFT_DOC||getItemViewType(newPosition)==TYPE_RIGHT_DOC){
            ((TicketView_Main)context).chatView.replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf_icon));
            ((TicketView_Main)context).chatView.replyImg.setVisibility(View.VISIBLE);
            String[] add_ = getDataFromTempPosition("Remarks",msgIndex).split("\\$#12\\$\\$");
            ((TicketView_Main)context).chatView.replyMsg.setText(add_[2]);
        }
        else
        if(getItemViewType(newPosition)==TYPE_LEFT_VOICE||getItemViewType(newPosition)==TYPE_RIGHT_VOICE){
            ((TicketView_Main)context).chatView.replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.mic));
            ((TicketView_Main)context).chatView.replyImg.setVisibility(View.VISIBLE);
            ((TicketView_Main)context).chatView.replyMsg.setText("Voice Note");
        }else
            if(getItemViewType(newPosition)==TYPE_LEFT_GPS||getItemViewType(newPosition)==TYPE_RIGHT_GPS){
                ((TicketView_Main)context).chatView.replyImg.setImageDrawable(context.getResources().getDrawable(R.drawable.checkout_pin));
                ((TicketView_Main)context).chatView.replyImg.setVisibility(View.VISIBLE);
                ((TicketView_Main)context).chatView.replyMsg.setText("Location");
            }
        else
        if(getItemViewType(newPosition)==TYPE_LEFT_IMAGE||getItemViewType(newPosition)==TYPE_LEFT_IMAGE_CAP||getItemViewType(newPosition)==TYPE_RIGHT_IMAGE||getItemViewType(newPosition)==TYPE_RIGHT_IMAGE_CAP){
            String[] add_ = getDataFromTempPosition("Remarks",msgIndex).split("\\$#12\\$\\$");
            ((TicketView_Main)context).chatView.replyImg.setVisibility(View.GONE);
            // The thumbnail appears only if the attachment is already stored locally; otherwise
            // the bar shows the caption text alone.
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])){
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null)
                    Glide.with(context).load(uri).override(imageSize,imageSize).centerCrop().into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            ((TicketView_Main)context).chatView.replyImg.setVisibility(View.VISIBLE);
                            ((TicketView_Main)context).chatView.replyImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            ((TicketView_Main)context).chatView.replyImg.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
            }
            if(add_[2].equalsIgnoreCase("-1"))((TicketView_Main)context).chatView.replyMsg.setText("Image");
            else ((TicketView_Main)context).chatView.replyMsg.setText(add_[2]);
        }else {
            ((TicketView_Main)context).chatView.replyImg.setVisibility(View.GONE);
        }
        ((TicketView_Main)context).chatView.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearReplyChat();
            }
        });
        // new Handler() uses the looper of the thread that calls this method; runOnUiThread then
        // makes sure the view change happens on the UI thread either way.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((TicketView_Main)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ((TicketView_Main)context).chatView.replyView.setVisibility(View.VISIBLE);
                        ((TicketView_Main)context).chatView.checkHeight();
                    }
                });
            }
        },100);

    }

    /**
     * Swaps a pending message for its confirmed row. The row is appended to rawData on this thread
     * while the flag is held. On the UI thread it is then registered in msgPosns, the pending
     * entry msgID is removed, and the row is either changed in place or moved to its new position.
     */
    public void replaceDummy(String msgID, ColumnWiseResultHashMap data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!tryStartUpdating()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Only the last row of data is taken as the confirmed message; any other rows in
                // it are ignored.
                int s = data.getRowCount()-1;
                for (ResultColumn r: rawData.getValues()) {
                    r.addValueToArray(data.getColumnValue(r.getColumnID(),s));
                }
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The appended row is rawData's last row, because the held flag stops
                            // any other append between the append above and this line.
                            msgPosns.put(Integer.valueOf(data.getColumnValue("RecID", s)), rawData.getRowCount() - 1);
                            HexLog.w("AddMessage","Inserted");
                            // The pending row's position is read before removal, since removing it
                            // shifts the remaining pending indices and the confirmed positions.
                            int dummyPos = new ArrayList<>(dummyPosns.keySet()).indexOf(Integer.parseInt(msgID));
                            dummyPosns.remove(Integer.parseInt(msgID));
                            // New position after removal. Example: newest RecID 120 and pending
                            // keys 122 and 121. Key 121 is confirmed as RecID 123, so its old
                            // position is 1; after removal one pending row remains and 123 is
                            // index 0, giving 0 + 1 = 1. The position is unchanged, so only a
                            // change is notified.
                            int mainListPos = new ArrayList<>(msgPosns.keySet()).indexOf(Integer.parseInt(data.getColumnValue("RecID", s)))+dummyPosns.size();
                            if(dummyPos==mainListPos)notifyItemChangedCustom(mainListPos) ;
                            else notifyItemMovedCustom(dummyPos, mainListPos);
                            // The following row is rebound as well, because holders decide name,
                            // time and avatar visibility from their neighbours.
                            if(mainListPos!=msgPosns.size()-1)
                                notifyItemChangedCustom(mainListPos + 1);
                            // The list follows the new message only when the first visible item is
                            // already position 0; a user scrolled elsewhere stays where they are.
                            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0)
                                recyclerView.scrollToPosition(0);
                        }catch (Exception e){

                        }
                        // Released after the try block, because the catch swallows errors;
                        // otherwise a failure would leave every waiting thread sleeping forever.
                        updating = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Shows an outgoing message at position 0 straight away, then hands it to the activity to
     * send. Its provisional key is one above the largest key in use: the newest RecID when no
     * pending rows exist, otherwise the newest pending key. Example: newest RecID 120 gives 121,
     * and the next send gives 122.
     */
    public void addDummyMessage(TicketView_Main.Message s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!tryStartUpdating()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((TicketView_Main)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With no pending rows this reads the newest RecID, so at least one
                        // confirmed message must exist; otherwise get(0) throws.
                        if(dummyPosns.size()==0)
                            dummyPosns.put(new ArrayList<>(msgPosns.keySet()).get(0)+1,s);
                        else
                            dummyPosns.put(new ArrayList<>(dummyPosns.keySet()).get(0)+1,s);
                        // The new key is now the largest, so index 0 of the descending key list is
                        // this message's key.
                        s.id = String.valueOf(new ArrayList<>(dummyPosns.keySet()).get(0));
                        // A byte-array attachment is written to temporary storage first, so
                        // DummyViewHolder can load it through getTempAttachemntUri when the
                        // inserted row binds.
                        if(s.attachment instanceof byte[])
                            TicketAttachment.saveTempAttachment(context,s);
                        // The newest pending row always goes to position 0, so the insert is
                        // always notified there.
                        notifyItemInsertedCustom(0);
                        recyclerView.scrollToPosition(0);
                        updating = false;
                        ((TicketView_Main)context).sendMessage(s);
                    }
                });
            }
        }).start();
    }

    /**
     * Merges a batch of message rows. The first call keeps data itself as rawData, builds both
     * maps and attaches the adapter. Later calls walk data row by row: a new RecID is appended to
     * rawData and inserted into the list, while a known RecID has its row overwritten and rebound.
     * When the loop ends, onListUpdated is called from this background thread.
     */
    public void addMessage(ColumnWiseResultHashMap data,boolean inniial) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // First call: data becomes rawData and each RecID maps to its row number. A RecID
                // that appears twice keeps its later row.
                if(rawData == null||msgPosns==null) {
                    rawData = data;
                    // Reverse order puts the highest RecID at key index 0, which is the top of the
                    // confirmed rows.
                    msgPosns = new TreeMap<>(Collections.reverseOrder());
                    dummyPosns = new TreeMap<>(Collections.reverseOrder());
                    for (int s = 0; s < data.getRowCount(); s++) {
                        msgPosns.put(Integer.valueOf(data.getColumnValue("RecID", s)), s);
                    }
                    // setAdapter makes the RecyclerView query getItemCount only now, when both
                    // maps exist.
                    notifyChange(true);
                    return;
                }

                for(int s = 0 ;s<data.getRowCount();s++) {
                    HexLog.w("AddMessage",data.getColumnValue("RecID", s)+" - "+data.getColumnValue("Remarks",s));
                    // Each row takes the flag separately, so other changes can run between rows
                    // but never inside one.
                    while(!tryStartUpdating()){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    int recID = Integer.parseInt(data.getColumnValue("RecID",s));
                    boolean alreadyMsgUpdated;
                    // Unknown RecID: one value is appended per rawData column. The loop runs over
                    // rawData's columns, so columns present only in data are not stored.
                    if(msgPosns.get(recID) == null) {
                        for (ResultColumn r : rawData.getValues()) {
                            r.addValueToArray(data.getColumnValue(r.getColumnID(), s));
                        }
                        alreadyMsgUpdated = false;
                    }else{
                        // Known RecID: its existing row is overwritten column by column, so row
                        // numbers and list positions stay the same.
                        for (ResultColumn r : rawData.getValues()) {
                            r.update(msgPosns.get(recID),data.getColumnValue(r.getColumnID(), s));
                        }
                        alreadyMsgUpdated = true;
                    }
                    int finalI = s;
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(!alreadyMsgUpdated){
                                    // The new row is rawData's last row, because the flag has been
                                    // held from the append up to this point.
                                    msgPosns.put(Integer.valueOf(data.getColumnValue("RecID", finalI)), rawData.getRowCount() - 1);
                                    HexLog.w("AddMessage","Inserted");
                                }


                                // Adapter position = index of the RecID among the descending keys
                                // + pending count. A RecID lower than existing ones is inserted
                                // further down the list rather than at the top.
                                int index = new ArrayList<>(msgPosns.keySet()).indexOf(Integer.parseInt(data.getColumnValue("RecID", finalI)))+dummyPosns.size();
                                if(alreadyMsgUpdated) notifyItemChangedCustom(index) ;
                                else notifyItemInsertedCustom(index);
                                // The following row is rebound too, since its name, time and
                                // avatar depend on this neighbour.
                                if(index!=msgPosns.size()-1)
                                    notifyItemChangedCustom(index + 1);

                                // The list follows new messages only when the user is already at
                                // position 0.
                                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0)
                                    recyclerView.scrollToPosition(0);
                            }catch (Exception e){

                            }
                            // Cleared even after a swallowed exception, so the waiting threads can
                            // continue.
                            updating = false;
                        }
                    });

                }
                ((TicketView_Main)context).onListUpdated();
            }
        }).start();
    }

    /**
     * true attaches this adapter to the RecyclerView; false rebinds everything. Both run on the UI
     * thread, make the list visible and do nothing when recyclerView is null.
     */
    public void notifyChange(boolean setAdapter) {
        if(!setAdapter){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null){
                        recyclerView.setVisibility(View.VISIBLE);
                        notifyDataSetChangedCustom();
                    }

                }
            });
        }else {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null){
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(TicketChatListAdapterV4.this);
                    }
                }
            });
        }
    }

    /**
     * Each type gets its own layout and holder. Image layouts with and without a caption share one
     * holder class per side, and pending types reuse the right-side layouts with DummyViewHolder.
     * Any code not listed builds a date tile.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LEFT_CHATHEAD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_chatheadv2, parent, false);
            return new LeftViewHolder(view, viewType);
        }else if (viewType == TYPE_LEFT_GPS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_gps_chatheadv2, parent, false);
            return new LeftGpsViewHolder(view, viewType);
        } else if (viewType == TYPE_Right_CHATHEAD) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_chatheadv2, parent, false);
            return new RightViewHolder(view, viewType);
        } else if(viewType == TYPE_RIGHT_GPS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_gps_chatheadv2, parent, false);
            return new RightGpsViewHolder(view, viewType);
        }  else if(viewType == TYPE_LEFT_IMAGE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_image_headv2, parent, false);
            return new LeftImageViewHolder(view, viewType);
        }  else if(viewType == TYPE_LEFT_IMAGE_CAP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_image_headv2_cap, parent, false);
            return new LeftImageViewHolder(view, viewType);
        }
        else if (viewType == TYPE_RIGHT_IMAGE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_image_headv2, parent, false);
            return new RightImageViewHolder(view, viewType);
        } else if (viewType == TYPE_LEFT_DOC) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_pdf_headv2_cap, parent, false);
            return new LeftDocViewHolder(view, viewType);
        }
        else if (viewType == TYPE_RIGHT_DOC) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_pdf_headv2_cap, parent, false);
            return new RightDocViewHolder(view, viewType);
        }
        else if (viewType == TYPE_RIGHT_VOICE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_voice_headv2, parent, false);
            return new RightVoiceViewHolder(view, viewType);
        }
        else if (viewType == TYPE_LEFT_VOICE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_left_voice_headv2, parent, false);
            return new LeftVoiceViewHolder(view, viewType);
        }
        else if (viewType == TYPE_RIGHT_IMAGE_CAP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_image_headv2_cap, parent, false);
            return new RightImageViewHolder(view, viewType);
        }
        else if (viewType == TYPE_STAGECHANGE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_stage_change_tile, parent, false);
            return new StageChangeViewHolder(view, viewType);
        } else if (viewType == TYPE_DUMMY_MSG) {
            // A pending text message uses the same layout as a confirmed outgoing text message;
            // DummyViewHolder fills it from the Message object instead.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_chatheadv2, parent, false);
            return new DummyViewHolder(view, viewType);
        }else if (viewType == TYPE_DUMMY_DOC) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_pdf_headv2_cap, parent, false);
            return new DummyViewHolder(view, viewType);
        }
        else if (viewType == TYPE_DUMMY_VOICE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_voice_headv2, parent, false);
            return new DummyViewHolder(view, viewType);
        }  else if (viewType == TYPE_DUMMY_IMG) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_image_headv2, parent, false);
            return new DummyViewHolder(view, viewType);
        } else if (viewType == TYPE_DUMMY_IMG_CAP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_image_headv2_cap, parent, false);
            return new DummyViewHolder(view, viewType);
        } else if(viewType == TYPE_DUMMY_GPS) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_right_gps_chatheadv2, parent, false);
            return new DummyViewHolder(view, viewType);
        }  else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ticket_date_tile, parent, false);
            return new DateVieHolder(view, viewType);
        }
    }

    /**
     * Pending rows are bound with the raw adapter position, which is their index in dummyPosns;
     * every other holder gets the position minus the pending count. No holder class extends
     * another, so the instanceof order does not change the outcome, and anything unmatched is
     * treated as a stage-change tile.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position1) {
        if(holder instanceof LeftViewHolder)
            ((LeftViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof RightViewHolder)
            ((RightViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof DateVieHolder)
            ((DateVieHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof DummyViewHolder)
            ((DummyViewHolder)holder).populate(position1);
        else if(holder instanceof RightImageViewHolder)
            ((RightImageViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof LeftImageViewHolder)
            ((LeftImageViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof LeftGpsViewHolder)
            ((LeftGpsViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof RightGpsViewHolder)
            ((RightGpsViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof RightDocViewHolder)
            ((RightDocViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof LeftDocViewHolder)
            ((LeftDocViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof RightVoiceViewHolder)
            ((RightVoiceViewHolder)holder).populate(position1-dummyPosns.size());
        else if(holder instanceof LeftVoiceViewHolder)
            ((LeftVoiceViewHolder)holder).populate(position1-dummyPosns.size());
        else
            ((StageChangeViewHolder)holder).populate(position1-dummyPosns.size());

        // One-time highlight for a tapped reply target. The position is reset to -1 at once so
        // later binds do not repeat the highlight, and the background is cleared 500 ms later.
        if((position1==higlightMsgPos)&&higlightMsgPos!=-1){
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.fadedColorPrimary));
            higlightMsgPos = -1;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.itemView.setBackground(null);
                        }
                    });
                }
            },500);
        }
    }

    /**
     * Pending rows plus confirmed messages. Both maps must exist, which is why the adapter is
     * attached only after the first addMessage pass.
     */
    @Override
    public int getItemCount() {
        return msgPosns.size()+dummyPosns.size();
    }

    /**
     * Pending positions are classified from the Message's extension and text; confirmed positions
     * from Stage, PrevStage, sender and Remarks.
     */
    @Override
    public int getItemViewType(int position) {
        if(dummyPosns.size() != 0 && position < dummyPosns.size()){
            TicketView_Main.Message s = new ArrayList<>(dummyPosns.values()).get(position);
            // Checks run in this order: extension -1 is text, GPS is a location, a <VN> prefix on
            // the text is voice, image extensions are images, and anything else is a document.
            if (s.extension.equalsIgnoreCase("-1")) {
                return TYPE_DUMMY_MSG;
            } else if (s.extension.equalsIgnoreCase("GPS")) {
                return TYPE_DUMMY_GPS;
            }  else if (s.msg.startsWith("<VN>")) {
                return TYPE_DUMMY_VOICE;
            }

            else if (s.extension.equalsIgnoreCase(".JPEG") || s.extension.equalsIgnoreCase(".PNG") || s.extension.equalsIgnoreCase(".JPG")) {
                // A text of -1 on a pending image means no caption, which picks the layout without
                // a caption line.
                if(s.msg.equalsIgnoreCase("-1"))return TYPE_DUMMY_IMG;
                else return TYPE_DUMMY_IMG_CAP;
            } else {
                return TYPE_DUMMY_DOC;
            }
        }else {
            int msgPosition = position - dummyPosns.size();
            // A chat row needs PrevStage equal to Stage and not -2; anything else is a stage tile.
            // Example: 1 and 1 is a chat row, while 0 and 1, or -2 and -2, is a tile.
            if (getDataFromTempPosition("PrevStage",msgPosition).equalsIgnoreCase(getDataFromTempPosition("Stage",msgPosition)) && !getDataFromTempPosition("PrevStage",msgPosition).equalsIgnoreCase("-2")){
                if (userID.equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",msgPosition))) {
                    // Exactly three parts after the split mark an attachment; any other count is
                    // plain text.
                    String[] add_ = getDataFromTempPosition("Remarks",msgPosition).split("\\$#12\\$\\$");
                    if (add_.length != 3) {
                        return TYPE_Right_CHATHEAD;
                    } else {
                        // GPS extension first, then a caption starting with <VN> for voice, then
                        // image extensions (a caption of -1 picks the layout without a caption),
                        // and anything else is a document.
                        if (add_[0].equalsIgnoreCase("GPS")) {
                            return TYPE_RIGHT_GPS;
                        }  else if (add_[2].startsWith("<VN>")) {
                            return TYPE_RIGHT_VOICE;
                        } else if (add_[0].equalsIgnoreCase(".JPEG") || add_[0].equalsIgnoreCase(".PNG") || add_[0].equalsIgnoreCase(".JPG")) {
                            if(add_[2].equalsIgnoreCase("-1"))return TYPE_RIGHT_IMAGE;
                            else return TYPE_RIGHT_IMAGE_CAP;
                        } else {
                            return TYPE_RIGHT_DOC;
                        }
                    }
                } else {
                    // Same decision for other senders' messages, producing the left-side types.
                    String[] add_ = getDataFromTempPosition("Remarks", msgPosition).split("\\$#12\\$\\$");
                    if (add_.length != 3)
                        return TYPE_LEFT_CHATHEAD;
                    else {
                        if (add_[0].equalsIgnoreCase("GPS")) {
                            return TYPE_LEFT_GPS;
                        }else if (add_[2].startsWith("<VN>")) {
                            return TYPE_LEFT_VOICE;
                        } else if (add_[0].equalsIgnoreCase(".JPEG") || add_[0].equalsIgnoreCase(".PNG") || add_[0].equalsIgnoreCase(".JPG")) {
                            if(add_[2].equalsIgnoreCase("-1"))return TYPE_LEFT_IMAGE;
                            else return TYPE_LEFT_IMAGE_CAP;
                        } else {
                            return TYPE_LEFT_DOC;
                        }
                    }
                }
            }else {
                return TYPE_STAGECHANGE;
            }
        }
    }


    /**
     * The current user's text message. It shows the reply preview, ticks, strike or edit styling,
     * the long-press menu, the time and the date tile.
     */
    public class RightViewHolder extends RecyclerView.ViewHolder {
        TextView msg, time;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        int ViewType;
        CardView replyView;
        TextView replySenderName,replyMsg;
        ImageView replyImg;

        public RightViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            replyView = itemView.findViewById(R.id.replyView);
            replySenderName = itemView.findViewById(R.id.replySenderName);
            replyMsg = itemView.findViewById(R.id.replyMsg);
            replyImg = itemView.findViewById(R.id.replyImg);
            this.ViewType = ViewType;
        }

        /**
         * pos is the message index, not the adapter position, and getData reads every column
         * through it.
         */
        public void populate(int pos) {
            this.position = pos;
            populateReplyView(getData("ReplyOfMessageID"),replyView,replyMsg,replySenderName,replyImg);
            // Ticks come from the header's LS and LR lists; status -2 then overrides the tick mode
            // with -2 and strikes the text through.
            tickView.setMode(getModeV2(context, getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else {
                msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            // Old listeners are removed first, because holders are reused across different
            // messages.
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            msglayout.setBackgroundTintList(null);
            // Status -3 tints the bubble and shows the remark grey, bold and italic through HTML.
            // The tint was reset just above, so other statuses get the default bubble.
            if(getData("Status").equalsIgnoreCase("-3")){
                msglayout.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.TicketEditBGColor)));
                msg.setText(Html.fromHtml("<font color=\"#9B9B9B\"><b><i>" + getData("Remarks") + "</i></b></font>"));
            }else msg.setText(getData("Remarks"));
            // View.setForeground needs API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            // The result is not needed here; the call only places or removes the date tile on this
            // row.
            checkDayChange(position, itemView);
            // Time is hidden when the message at index-1 (the next higher RecID) has the same
            // sender and the same TimeID. Within such a run only the highest RecID, or index 0,
            // shows it. Example: indices 3 and 4 by the same sender in the same TimeID hide the
            // time on index 4.
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else {
                    time.setVisibility(View.VISIBLE);
                }
            } else
                time.setVisibility(View.VISIBLE);
            setTime(pos, time);
        }

        /**
         * Reads a column for this holder's message index through getDataFromTempPosition.
         */
        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * Another sender's text message. On top of the right-side behaviour it adds a sender name and
     * an avatar that are grouped across consecutive messages.
     */
    public class LeftViewHolder extends RecyclerView.ViewHolder {
        TextView name, msg, time;
        ImageView actionEmpImage;
        TickView tickView;
        int position;
        LinearLayout msglayout,imgll;
        View view;
        int ViewType;
        CardView replyView;
        TextView replySenderName,replyMsg;
        ImageView replyImg;

        public LeftViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.name);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            actionEmpImage = itemView.findViewById(R.id.actionEmpImage);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            imgll = itemView.findViewById(R.id.imgll);
            replyView = itemView.findViewById(R.id.replyView);
            replySenderName = itemView.findViewById(R.id.replySenderName);
            replyMsg = itemView.findViewById(R.id.replyMsg);
            replyImg = itemView.findViewById(R.id.replyImg);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            populateReplyView(getData("ReplyOfMessageID"),replyView,replyMsg,replySenderName,replyImg);
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            msglayout.setBackgroundTintList(null);
            if(getData("Status").equalsIgnoreCase("-3")){
                msglayout.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.TicketEditBGColor)));
                msg.setText(Html.fromHtml("<font color=\"#9B9B9B\"><b><i>" + getData("Remarks") + "</i></b></font>"));
            }else msg.setText(getData("Remarks"));
            // change is true when this message is the oldest or falls on a different day than the
            // message at index+1. It also feeds the name and avatar rules below.
            boolean change = checkDayChange(position, itemView);
                // The name is hidden when the message at index+1 has the same sender, no date tile
                // separates them and both rows share a view type; the oldest message always shows
                // it. Example: indices 4 and 5 both from B, same day, both text: index 4 hides the
                // name, and index 5 shows it if index 6 is from someone else.
                if (position != msgPosns.size() - 1) {
                    if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))
                            &&!change && TicketChatListAdapterV4.this.getItemViewType(position + 1 + dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())) {
                        name.setVisibility(View.GONE);
                    } else {
                        name.setVisibility(View.VISIBLE);
                        name.setText(getData("ActionByEmpName"));
                    }
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            // Time shows unless the message at index-1 has the same sender and TimeID; here
            // setTime runs only when the time is visible.
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else{ time.setVisibility(View.VISIBLE);setTime(pos, time);
                }
            } else{
                time.setVisibility(View.VISIBLE);setTime(pos, time);}

            // The avatar shows when the message at index-1 is from someone else or is a stage
            // tile, and the method returns at that point.
            if (position != 0) {
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        || TicketChatListAdapterV4.this.getItemViewType(position - 1 + dummyPosns.size()) == TYPE_STAGECHANGE
                ) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
            }
            // Otherwise index 0 always shows the avatar, and so does a row with a date tile. Any
            // other row has its image cleared while its visibility is left as it was.
            if(!change) {
                if(position == 0) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
                    return;
                }
                actionEmpImage.setImageDrawable(null);
                return;
            }
            actionEmpImage.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }


    /**
     * Another sender's location message. Remarks part 1 holds latitude and longitude separated by
     * a comma.
     */
    public class LeftGpsViewHolder extends RecyclerView.ViewHolder {
        TextView name, msg, time;
        ImageView actionEmpImage;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;

        public LeftGpsViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.name);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            actionEmpImage = itemView.findViewById(R.id.actionEmpImage);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");
            // Example: part 1 of 10.0,20.0 gives LatLng(10.0, 20.0). A value without a comma or
            // with non-numbers throws out of populate.
            LatLng latLng = new LatLng(Double.parseDouble(add_[1].split(",")[0]), Double.parseDouble(add_[1].split(",")[1]));
            // The visible text is the address resolved from the coordinates, not the stored
            // remark.
            LocationService.setAddressToTextview((Activity) context, latLng, msg);
            // A static map picture is loaded through Glide into the bubble.
            Glide.with(context).load(R.drawable.map_img).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    img.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
            // A tap opens maps with the raw coordinate string.
            msglayout.setOnClickListener(v -> openGpsIntent(add_[1]));
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            boolean change = checkDayChange(position, itemView);

                // Name, time and avatar follow the same grouping rules as LeftViewHolder.
                if (position != msgPosns.size() - 1) {
                    if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))
                            &&!change && TicketChatListAdapterV4.this.getItemViewType(position + 1 + dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())) {
                        name.setVisibility(View.GONE);
                    } else {
                        name.setVisibility(View.VISIBLE);
                        name.setText(getData("ActionByEmpName"));
                    }
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else {time.setVisibility(View.VISIBLE);setTime(pos, time);}
            } else
            {time.setVisibility(View.VISIBLE);setTime(pos, time);}

            if (position != 0) {
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        || TicketChatListAdapterV4.this.getItemViewType(position - 1 + dummyPosns.size()) == TYPE_STAGECHANGE
                ) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
            }
            if(!change){
                if(position == 0) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
                    return;
                }
                actionEmpImage.setImageDrawable(null);
                return;
            }
            actionEmpImage.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }


    /**
     * The current user's location message. It uses the same parsing and tap handling as
     * LeftGpsViewHolder, without a name or avatar.
     */
    public class RightGpsViewHolder extends RecyclerView.ViewHolder {
        TextView  msg, time;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;

        public RightGpsViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");
            LatLng latLng = new LatLng(Double.parseDouble(add_[1].split(",")[0]), Double.parseDouble(add_[1].split(",")[1]));
            LocationService.setAddressToTextview((Activity) context, latLng, msg);
            Glide.with(context).load(R.drawable.map_img).into(new CustomTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    img.setImageDrawable(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
            msglayout.setOnClickListener(v -> openGpsIntent(add_[1]));
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else time.setVisibility(View.VISIBLE);
            } else time.setVisibility(View.VISIBLE);
            // The time text is set whether or not the time view is visible.
            setTime(pos, time);
            checkDayChange(position, itemView);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }


    /**
     * Another sender's image, bound with either the captioned or the uncaptioned layout. msg is
     * null-checked, so a layout without a msg view is tolerated.
     */
    public class LeftImageViewHolder extends RecyclerView.ViewHolder {
        TextView name, msg, time;
        ImageView actionEmpImage;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;

        public LeftImageViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.name);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            actionEmpImage = itemView.findViewById(R.id.actionEmpImage);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");
            // The image stays hidden until a drawable arrives, so a recycled row does not show its
            // earlier picture in the meantime.
            img.setVisibility(View.INVISIBLE);
            // Square bubble of imageSize; for example 720 x 720 on a 1080 px wide screen.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize,imageSize);
            img.setLayoutParams(params);
            if(msg!=null)
            if(add_[2].equalsIgnoreCase("-1")){
                msg.setVisibility(View.INVISIBLE);
            }
            else {
                msg.setText(add_[2]);
                msg.setVisibility(View.VISIBLE);
            }

            // Three attachment states: stored with a usable Uri, stored but without a Uri, or not
            // stored yet.
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null){
                    // A tap opens the full-screen viewer with the Uri and the attachment id.
                    msglayout.setOnClickListener(v ->openImageViewer(uri,add_[1]));
                    Glide.with(context).load(uri).override(imageSize,imageSize).centerCrop().into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            img.setVisibility(View.VISIBLE);
                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            img.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                }else {
                    msglayout.setOnClickListener(null);
                    // errorAttachments holds a value per attachment id. -1 shows an error icon
                    // with tap-to-retry; any other value shows the unavailable icon and no retry.
                    if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                        Glide.with(context).load(R.drawable.error).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                img.setImageDrawable(resource);
                                img.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                        msglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry swaps in the loading icon, then asks the activity to fetch
                                // the attachment for this message's RecID.
                                Glide.with(context).load(R.drawable.loading_icon).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                        img.setImageDrawable(resource);
                                        img.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                            }
                        });

                    }else {
                        Glide.with(context).load(R.drawable.unavailable).override(250, 250).fitCenter().into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                img.setImageDrawable(resource);
                                img.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                    }

                }

            }else {
                // Not stored yet: the loading icon is shown and the download is requested from
                // inside the bind, so each bind while the file is missing asks again.
                msglayout.setOnClickListener(null);
                Glide.with(context).load(R.drawable.loading_icon).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        img.setImageDrawable(resource);
                        img.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
            }
            // Computed after the attachment handling; it feeds the name and avatar rules below.
            boolean change = checkDayChange(position, itemView);
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                if(msg!=null)
                    msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                if(msg!=null)
                    msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
                // Name grouping is the same as in LeftViewHolder.
                if (position != msgPosns.size() - 1) {
                    if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))
                            &&!change && TicketChatListAdapterV4.this.getItemViewType(position + 1 + dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())) {
                        name.setVisibility(View.GONE);
                    } else {
                        name.setVisibility(View.VISIBLE);
                        name.setText(getData("ActionByEmpName"));
                    }
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            // Time and avatar rules match LeftViewHolder.
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else{time.setVisibility(View.VISIBLE);setTime(pos, time);}
            } else
            {time.setVisibility(View.VISIBLE);setTime(pos, time);}
            if (position != 0) {
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        || TicketChatListAdapterV4.this.getItemViewType(position - 1 + dummyPosns.size()) == TYPE_STAGECHANGE
                ) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
            }
            if(!change){
                if(position == 0) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
                    return;
                }
                actionEmpImage.setImageDrawable(null);
                return;
            }
            actionEmpImage.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context,getData("ActionByEmpID"),actionEmpImage,50);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * The current user's image. It has the same attachment states as LeftImageViewHolder without a
     * name or avatar, and the caption step is wrapped so a missing caption part only logs.
     */
    public class RightImageViewHolder extends RecyclerView.ViewHolder {
        TextView  msg, time;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;

        public RightImageViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");

            // Square of imageSize, like the left image holder.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize,imageSize);
            img.setLayoutParams(params);
            try {
                if (msg != null) {
                    if (add_[2].equalsIgnoreCase("-1")) {
                        msg.setVisibility(View.INVISIBLE);
                    } else {
                        msg.setText(add_[2]);
                        msg.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
                if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                    Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                    if(uri!=null){
                        msglayout.setOnClickListener(v ->openImageViewer(uri,add_[1]));
                        Glide.with(context).load(uri).override(imageSize,imageSize).centerCrop().into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                img.setVisibility(View.VISIBLE);
                                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                img.setImageDrawable(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
                    }else {
                        msglayout.setOnClickListener(null);
                        if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                            Glide.with(context).load(R.drawable.error).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    img.setImageDrawable(resource);
                                    img.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                            msglayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Glide.with(context).load(R.drawable.loading_icon).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            img.setImageDrawable(resource);
                                            img.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onLoadCleared(@Nullable Drawable placeholder) {

                                        }
                                    });
                                    ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                                }
                            });
                        }else {
                            Glide.with(context).load(R.drawable.unavailable).override(250, 250).fitCenter().into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    img.setImageDrawable(resource);
                                    img.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });
                        }

                    }

                }else {
                    // Missing file: loading icon plus a fetch request on every bind.
                    Glide.with(context).load(R.drawable.loading_icon).override(100, 100).fitCenter().into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            img.setImageDrawable(resource);
                            img.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
                    ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                }
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                if(msg!=null) {
                    msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }else{
                if(msg!=null) {
                    msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
            }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            if (position != 0) {
                if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        && getData("TimeID").equalsIgnoreCase(getDataFromTempPosition("TimeID",position-1))
                ) {
                    time.setVisibility(View.GONE);
                } else time.setVisibility(View.VISIBLE);
            } else time.setVisibility(View.VISIBLE);
            setTime(pos, time);
            checkDayChange(position, itemView);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }


    /**
     * Another sender's document. Remarks give extension, attachment id and caption. The preview is
     * 2/3 of imageSize wide and 1/2 tall; for example 480 x 360 when imageSize is 720.
     */
    public class LeftDocViewHolder extends RecyclerView.ViewHolder {
        TextView name, msg, time;
        ImageView actionEmpImage;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        TextView size,pages,extension;
        int ViewType;

        public LeftDocViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.name);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            actionEmpImage = itemView.findViewById(R.id.actionEmpImage);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            size = itemView.findViewById(R.id.size);
            pages = itemView.findViewById(R.id.pages);
            extension = itemView.findViewById(R.id.extension);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");
            // A caption of -1 hides the text; otherwise the caption is shown.
            if(msg!=null)
            if(add_[2].equalsIgnoreCase("-1")){
                msg.setVisibility(View.INVISIBLE);
            }
            else {
                msg.setText(add_[2]);
                msg.setVisibility(View.VISIBLE);
            }
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(imageSize*2/3,imageSize/2);
            img.setLayoutParams(params);
            try {
                // The caption is first written into name too, but the grouping block further down
                // then sets name to the sender's name or hides it.
                if (name != null) {
                    if (add_[2].equalsIgnoreCase("-1")) {
                        name.setVisibility(View.INVISIBLE);
                    } else {
                        name.setText(add_[2]);
                        name.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Size stays hidden until the background thread has worked it out.
            size.setVisibility(View.GONE);
            extension.setText(add_[0]);
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null){
                    try {
                        size.setText("");
                        pages.setText("");
                        // A tap opens the document, with the displayed caption text as the
                        // viewer's header.
                        msglayout.setOnClickListener(v ->openDocViewer(msg.getText().toString(),uri,add_[1],add_[0]));
                        // Page count and size are read off the UI thread; only the results are
                        // posted back.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(uri.getPath());
                                // Only files with a .pdf extension, in any letter case, are opened
                                // with PDFBox to count pages.
                                if(add_[0].equalsIgnoreCase(".pdf")){
                                    try {
                                        // The document is closed right after counting. Both
                                        // Exception and Error are caught, so a file that cannot be
                                        // parsed only blanks the page text.
                                        PDDocument pdfDocument = PDDocument.load(file);
                                        final int np = pdfDocument.getNumberOfPages();
                                        pdfDocument.close();
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pages.setText(np + " Pages");
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pages.setText("");
                                            }
                                        });
                                    }catch (Error e) {
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pages.setText("");
                                            }
                                        });
                                    }
                                }
                                // The size label is computed inside the UI runnable, so the file
                                // length is read on the main thread here.
                                try {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            size.setVisibility(View.VISIBLE);
                                            size.setText(getFolderSizeLabel(file));
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    msglayout.setOnClickListener(null);
                    // Same -1 rule as images: -1 offers a retry link, any other value shows a
                    // not-available note.
                    if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                        pages.setText("Click to retry download");
                        msglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                                pages.setText("Downloading...");
                            }
                        });
                    }else {
                        pages.setText("File not available");
                    }
                }

            }else {
                // Not stored: the download is requested from the bind.
                pages.setText("Downloading...");
                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
            }
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            boolean change = checkDayChange(position, itemView);

                if (position != msgPosns.size() - 1) {
                    if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))
                            &&!change && TicketChatListAdapterV4.this.getItemViewType(position + 1 + dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())) {
                        name.setVisibility(View.GONE);
                    } else {
                        name.setVisibility(View.VISIBLE);
                        name.setText(getData("ActionByEmpName"));
                    }
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            // Document rows always show their time.
            time.setVisibility(View.VISIBLE);setTime(pos, time);
            if (position != 0) {
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                    || TicketChatListAdapterV4.this.getItemViewType(position - 1 + dummyPosns.size()) == TYPE_STAGECHANGE ) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
            }
            // Avatar rules follow LeftViewHolder, except that a row without a date tile also needs
            // the same view type as the row at index+1 before its image is cleared.
            if(!change && TicketChatListAdapterV4.this.getItemViewType(position+1+dummyPosns.size())==TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())){
                if(position == 0) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
                actionEmpImage.setImageDrawable(null);
                return;
            }
            actionEmpImage.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * The current user's document. The caption goes to the view with id msg, held here as name,
     * and the rest mirrors the left document holder without avatar grouping.
     */
    public class RightDocViewHolder extends RecyclerView.ViewHolder {
        TextView  name, time;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;
        TextView size,pages,extension;

        public RightDocViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            extension = itemView.findViewById(R.id.extension);
            name = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            size = itemView.findViewById(R.id.size);
            pages = itemView.findViewById(R.id.pages);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");

            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(imageSize*2/3,imageSize/2);
            img.setLayoutParams(params);
            try {
                if (name != null) {
                    if (add_[2].equalsIgnoreCase("-1")) {
                        name.setVisibility(View.INVISIBLE);
                    } else {
                        name.setText(add_[2]);
                        name.setVisibility(View.VISIBLE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            size.setVisibility(View.GONE);
            extension.setText(add_[0]);
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null){
                    try {
                        size.setText("");
                        pages.setText("");
                        msglayout.setOnClickListener(v ->openDocViewer(name.getText().toString(),uri,add_[1],add_[0]));
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(uri.getPath());
                                if(add_[0].equalsIgnoreCase(".pdf")){
                                    // try-with-resources closes the document after the page count,
                                    // even when counting throws.
                                    try (PDDocument pdfDocument = PDDocument.load(file)) {
                                        final int np = pdfDocument.getNumberOfPages();
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pages.setText(np + " Pages");
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ((Activity)context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pages.setText("");
                                            }
                                        });
                                    }
                                }
                                try {
                                    // The size label is computed on the background thread; only
                                    // the finished string is posted.
                                    String s = getFolderSizeLabel(file);
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            size.setVisibility(View.VISIBLE);
                                            size.setText(s);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    msglayout.setOnClickListener(null);
                    if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                        pages.setText("Click to retry download");
                        msglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                                pages.setText("Downloading...");
                            }
                        });
                    }else {
                        pages.setText("File not available");
                    }
                }

            }else {
                pages.setText("Downloading...");
                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
            }
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            // This holder has no strikethrough; status -2 only changes the tick mode.
            if(getData("Status").equalsIgnoreCase("-2"))tickView.setMode(-2);
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            setTime(pos, time);
            checkDayChange(position, itemView);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * Another sender's voice note. Remarks part 2 is the <VN> marker followed by the length. The
     * stored file is handed to chatMediaPlayer together with the seek bar, the play button and the
     * elapsed-time label.
     */
    public class LeftVoiceViewHolder extends RecyclerView.ViewHolder {
        TextView name, msg, time;
        ImageView actionEmpImage;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        SeekBar waveView;
        ImageButton playbtn;
        TextView duration,totlDur;
        TextView size;
        int ViewType;

        public LeftVoiceViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            name = itemView.findViewById(R.id.name);
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            actionEmpImage = itemView.findViewById(R.id.actionEmpImage);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            waveView = itemView.findViewById(R.id.wave);
            playbtn = itemView.findViewById(R.id.playbtn);
            duration = itemView.findViewById(R.id.duration);
            totlDur = itemView.findViewById(R.id.totalDur);
            size = itemView.findViewById(R.id.size);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");
            // The bubble width is imageSize. The params are cast to LinearLayout's type here and
            // to RelativeLayout's in the right voice holder, matching each layout's parent.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) msglayout.getLayoutParams();
            params.width = imageSize;
            msglayout.setLayoutParams(params);
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null){
                    try {
                        // Voice note caption holds its length in seconds after the <VN> marker
                        long millionSeconds = Long.parseLong(add_[2].replaceAll("<VN>", ""));
                        // Example: <VN>75 gives 75, so 1 minute and 15 seconds, shown as 01:15. A
                        // value that is not a number falls back to 00:00.
                        int min = (int) (millionSeconds / 60);
                        int sec = (int) (millionSeconds % 60);
                        totlDur.setText(String.format("%02d:%02d",min,sec));
                        // The same text is also stored as the view's tag.
                        totlDur.setTag(String.format("%02d:%02d",min,sec));
                    }catch (Exception e){
                        totlDur.setText("00:00");
                    }
                    chatMediaPlayer.VC(Integer.parseInt(getData("RecID")),uri,waveView,playbtn,duration);
                    // msg carries only status text on voice rows; it is emptied once the file can
                    // be played.
                    msg.setText("");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String s = getFolderSizeLabel(new File(uri.getPath()));
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        size.setVisibility(View.VISIBLE);
                                        size.setText(s);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else {
                    msglayout.setOnClickListener(null);
                    // The seek bar is disabled until the file is available.
                    waveView.setEnabled(false);
                    if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                        msg.setText("Click to retry");
                        msglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                msg.setText("Downloading...");
                                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                            }
                        });
                    }else {
                        msg.setText("Not Available");
                    }
                }

            }else {
                msg.setText("Downloading...");
                waveView.setEnabled(false);
                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
            }
            boolean change = checkDayChange(position, itemView);
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            if(getData("Status").equalsIgnoreCase("-2")){
                tickView.setMode(-2);
                msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                    msg.setPaintFlags(msg.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
                if (position != msgPosns.size() - 1) {
                    if (getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position+1))
                            &&!change && TicketChatListAdapterV4.this.getItemViewType(position + 1 + dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())) {
                        name.setVisibility(View.GONE);
                    } else {
                        name.setVisibility(View.VISIBLE);
                        name.setText(getData("ActionByEmpName"));
                    }
                } else {
                    name.setVisibility(View.VISIBLE);
                    name.setText(getData("ActionByEmpName"));
                }
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            time.setVisibility(View.VISIBLE);setTime(pos, time);
            if (position != 0) {
                if (!getData("ActionByEmpID").equalsIgnoreCase(getDataFromTempPosition("ActionByEmpID",position-1))
                        || TicketChatListAdapterV4.this.getItemViewType(position - 1 + dummyPosns.size()) == TYPE_STAGECHANGE) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
            }
            // Avatar rule with the same view-type condition as the left document holder.
            if(!change && TicketChatListAdapterV4.this.getItemViewType(position+1+dummyPosns.size()) == TicketChatListAdapterV4.this.getItemViewType(position + dummyPosns.size())){
                if(position == 0) {
                    actionEmpImage.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
                    return;
                }
                actionEmpImage.setImageDrawable(null);
                return;
            }
            actionEmpImage.setVisibility(View.VISIBLE);
            UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionEmpImage, 50);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * The current user's voice note. It has the same parsing, player hookup and download states as
     * the left voice holder, with ticks but no name or avatar.
     */
    public class RightVoiceViewHolder extends RecyclerView.ViewHolder {
        TextView  msg, time;
        TickView tickView;
        int position;
        LinearLayout msglayout;
        View view;
        ImageView img;
        int ViewType;
        SeekBar waveView;
        ImageButton playbtn;
        TextView duration,totlDur;
        TextView size;

        public RightVoiceViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            waveView = itemView.findViewById(R.id.wave);
            playbtn = itemView.findViewById(R.id.playbtn);
            duration = itemView.findViewById(R.id.duration);
            totlDur = itemView.findViewById(R.id.totalDur);
            size = itemView.findViewById(R.id.size);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            String[] add_ = getData("Remarks").split("\\$#12\\$\\$");

            // The params are cast to RelativeLayout's type, unlike the left voice layout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msglayout.getLayoutParams();
            params.width = imageSize;
            msglayout.setLayoutParams(params);
            if(TicketAttachment.doesAttachmenttExist(context,add_[1],add_[0])) {
                Uri uri = TicketAttachment.getAttachmentUri(context,add_[1],add_[0]);
                if(uri!=null){
                    try {
                        long millionSeconds = Long.parseLong(add_[2].replaceAll("<VN>", ""));
                        int min = (int) (millionSeconds / 60);
                        int sec = (int) (millionSeconds % 60);
                        totlDur.setText(String.format("%02d:%02d",min,sec));
                        totlDur.setTag(String.format("%02d:%02d",min,sec));
                    }catch (Exception e){
                        totlDur.setText("00:00");
                    }
                    chatMediaPlayer.VC(Integer.parseInt(getData("RecID")),uri,waveView,playbtn,duration);
                    msg.setText("");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String s = getFolderSizeLabel(new File(uri.getPath()));
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        size.setVisibility(View.VISIBLE);
                                        size.setText(s);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }else {
                    msglayout.setOnClickListener(null);
                    waveView.setEnabled(false);
                    if(TicketAttachment.errorAttachments.get(add_[1]).equalsIgnoreCase("-1")) {
                        msg.setText("Click to retry");
                        msglayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                msg.setText("Downloading...");
                                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
                            }
                        });
                    }else {
                        msg.setText("Not Available");
                    }
                }

            }else {
                msg.setText("Downloading...");
                waveView.setEnabled(false);
                ((TicketView_Main)context).getAttachment(add_[1],getData("RecID"));
            }
            tickView.setMode(getModeV2(context,getData("RecID"),details));
            // No strikethrough here either; status -2 only switches the tick mode.
            if(getData("Status").equalsIgnoreCase("-2"))tickView.setMode(-2);
            msglayout.setOnLongClickListener(null);
            itemView.setOnLongClickListener(null);
            msglayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                itemView.setForeground(context.getResources().getDrawable(R.drawable.genral_btn_ripple_nocorner));
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showSeenDialogV2(context,getData("RecID"));
                    return false;
                }
            });
            time.setVisibility(View.VISIBLE);setTime(pos, time);
            checkDayChange(position, itemView);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

    }

    /**
     * Hands the raw lat,lng string to LocationService, which opens the map.
     */
    public void openGpsIntent(String gps) {
        LocationService.openMaps(context,gps);
    }

    /**
     * Launches the image viewer with the Uri as a string and the attachment id.
     */
    public void openImageViewer(Uri uri,String attID) {
        Intent intent = new Intent(context,ImageViewer.class);
        intent.putExtra("data",uri.toString());
        intent.putExtra("attachmentID",attID);
        context.startActivity(intent);
    }

    /**
     * PDFs open in the in-app viewer by file path. Other documents open from a public copy, which
     * is made on first open from the private file and named after header. The copy's location is
     * recorded per attachment id, so later opens reuse it.
     */
    public void openDocViewer(String header,Uri uri,String attID,String extension) {
        if(extension.equalsIgnoreCase(".pdf")) {
            Intent intent = new Intent(context, PDFViewer.class);
            // PDFViewer receives a file path rather than the Uri string.
            intent.putExtra("data", uri.getPath());
            intent.putExtra("header", header);
            intent.putExtra("attachmentID", attID);
            context.startActivity(intent);
        }else {
            String path = TicketAttachment.getPublicAttachmentFileName(context,attID);
            File f = TicketAttachment.getPublicAttachmentFile(context,attID);
            // On API 23 to 32, reading shared storage needs the runtime permission. When it is
            // missing, the permission is requested and this open is dropped, so the user has to
            // tap again.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU &&(context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    !=PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    !=PackageManager.PERMISSION_GRANTED)){
                ((TicketView_Main)context).requestStoragePermission(((TicketView_Main)context).REQUEST_DOWNLOAD_FILE_STORAGE_PERMISSION);
                return;
            }
            // A public copy is created when none is recorded (-1), or when the recorded file is
            // null or missing.
            if(path.equalsIgnoreCase("-1") || f == null || !f.exists()){
                String publicPath = TicketAttachment.moveDocToPublic(context,uri.getPath(),header);
                // -1 from moveDocToPublic means the copy failed; a toast is shown and nothing
                // opens.
                if(publicPath.equalsIgnoreCase("-1")){
                    Toast.makeText(context,"Could not open the file",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new public path is recorded so later opens skip the copy.
                TicketAttachment.setPublicAttachmentLink(context,attID,publicPath);
            }
            // The file is looked up again, so a copy recorded just now is the one opened.
            TicketAttachment.openFile(context,TicketAttachment.getPublicAttachmentFile(context,attID));

        }
    }


    /**
     * Size label built with integer division. 500,000 bytes gives 488 KB; 2,500,000 bytes gives
     * 2441 KB, which is at least 1024 and becomes 2 MB. Anything under 1024 bytes reads 0 KB.
     */
    public static String getFolderSizeLabel(File f) {
        long size = getFolderSize(f) / 1024;
        if (size >= 1024)
            return (size / 1024) + " MB";
        else
            return size + " KB";
    }
    /**
     * Recursive byte total: a directory sums its children, and a plain file returns its length.
     */
    public static long getFolderSize(File f) {
        long size = 0;
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size = f.length();
        }
        return size;
    }

    /**
     * Opens the ticket with ID s in a new TicketView_Main, passing a one-column map holding
     * TicketID. If this screen was started with action FromTicket and its LinkTicket extra equals
     * the current ticket ID, the screen finishes instead.
     */
    public void openTicket(String s) {
        Intent intent = ((Activity)context).getIntent();
        if(intent.getAction()!=null && intent.getAction().equalsIgnoreCase("FromTicket")&&details.getColumnValue("TicketID",0).equalsIgnoreCase(intent.getStringExtra("LinkTicket"))){
            ((Activity)context).finish();
        }else {
            ColumnWiseResultHashMap dta = new ColumnWiseResultHashMap().addResultColumn(new ResultColumn().setColumnID("TicketID").addValueToArray(s));
            Intent intent1 = new Intent((TicketView_Main)context, TicketView_Main.class);
            intent1.putExtra("data", dta);
            context.startActivity(intent1);
        }
    }



    /**
     * Variant of checkDayChange keyed on a DayID column in yyMMdd form. It places or removes the
     * date tile the same way but returns nothing.
     */
    public void checkDayChange2(int position, View view) {
        LinearLayout ll = view.findViewById(R.id.ll);
        boolean change = position == msgPosns.size()-1;
        if(!change){
            try {
                SimpleDateFormat ddmmm = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                SimpleDateFormat ddmm = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                try {
                    // A new day starts when this DayID differs from the one at index+1; the block
                    // only sets change.
                    change = !getDataFromTempPosition("DayID",position).equalsIgnoreCase(getDataFromTempPosition("DayID",position+1));
                    if(change){
                        ddmm.format(ddmmm.parse(getDataFromTempPosition("DayID",position)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        if(change){
            String fullDateStr = "";
            SimpleDateFormat ddmmm = new SimpleDateFormat("yyMMdd", Locale.getDefault());
            SimpleDateFormat ddmm = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                DateFormat getdd = new SimpleDateFormat("dd");
                int todayDay = Integer.parseInt(getdd.format(new Date()));
              Date date;
            try {
                date = ddmmm.parse(getDataFromTempPosition("DayID",position));
                fullDateStr = ddmm.format(date);
                // Today and Yesterday come from subtracting day-of-month numbers. Example: today
                // the 15th and a DayID ending in 14 gives 1, Yesterday.
                int diff = todayDay - Integer.parseInt(getdd.format(date));
                if(diff==0){
                    fullDateStr = "Today";
                }else if(diff==1)fullDateStr = "Yesterday";
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String finalFullDateStr = fullDateStr;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View v = null;
                    // The tile is the first child of ll; it is reused when present and inflated
                    // otherwise.
                    if(ll.getChildCount()==0){
                        v = LayoutInflater.from(context).inflate(R.layout.ticket_date_tile,null);
                        ll.addView(v,0);
                    }else {
                        v = ll.getChildAt(0);
                    }
                    TextView date = v.findViewById(R.id.date);
                    date.setText(finalFullDateStr);
                }
            });

        }else {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(ll.getChildCount()>0)
                        ll.removeAllViews();
                }
            });
        }
    }

    /**
     * Compares the calendar years of both dates in the default time zone.
     */
    public static boolean areDatesInSameYear(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(date1);
        calendar2.setTime(date2);

        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);

        return year1 == year2;
    }

    /**
     * Formats the message's Logtime as 24-hour HH:mm; a timestamp at 14:05 shows 14:05.
     */
    public void setTime(int position, TextView time) {
        String oldLogTime = getDataFromTempPosition("Logtime", position);
        Date oldlogDate = UserInformation.getDateFromDateTime(oldLogTime);
        SimpleDateFormat hh_mm = new SimpleDateFormat("HH:mm");
        time.setText(hh_mm.format(oldlogDate));
    }

    /**
     * Shows a date tile on this row and returns true when the message is the oldest or its day
     * differs from the message at index+1. Otherwise it removes any tile and returns false. Any
     * exception returns false without touching the tile.
     */
    public boolean checkDayChange(int position,View view) {
        try {
            LinearLayout ll = view.findViewById(R.id.ll);
            // The oldest message always starts a day group.
            boolean change = position == msgPosns.size()-1;
            if(!change){
                if(!UserInformation.getDateIDFromDate(UserInformation.getDateFromDateTime(getDataFromTempPosition("Logtime", position))).equalsIgnoreCase(UserInformation.getDateIDFromDate(UserInformation.getDateFromDateTime(getDataFromTempPosition("Logtime", position + 1)))))
                    change = true;
            }
            if (change) {
                String fullDateStr = "";
                Date currentDate = UserInformation.getDateFromDateTime(getDataFromTempPosition("Logtime", position));
                Date todayDate = new Date(System.currentTimeMillis());
                SimpleDateFormat ddmm = new SimpleDateFormat("dd MMMM", Locale.getDefault());
                SimpleDateFormat ddmmyyyy = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                // Example: a message from the day before gives 1, Yesterday. One from earlier in
                // the same year shows like 05 March, and one from another year adds the year.
                int diff = UserInformation.getDaysBetween(currentDate, todayDate);
                if (diff == 0) {
                    fullDateStr = "Today";
                } else if (diff == 1) {
                    fullDateStr = "Yesterday";
                } else if (areDatesInSameYear(currentDate, todayDate))
                    fullDateStr = ddmm.format(currentDate);
                else
                    fullDateStr = ddmmyyyy.format(currentDate);
                // runOnUiThread runs the block at once when called on the UI thread, as during
                // binding, and posts it otherwise.
                String finalFullDateStr = fullDateStr;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View v = null;
                        if (ll.getChildCount() == 0) {
                            v = LayoutInflater.from(context).inflate(R.layout.ticket_date_tile, null);
                            ll.addView(v, 0);
                        } else {
                            v = ll.getChildAt(0);
                        }
                        TextView date = v.findViewById(R.id.date);
                        date.setText(finalFullDateStr);
                    }
                });
                return true;
            } else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ll.getChildCount() > 0)
                            ll.removeAllViews();
                    }
                });
            }
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Tile for a stage transition: the sentence and avatars come from getStageMessage, followed by
     * the remark and an optional location.
     */
    public class StageChangeViewHolder extends RecyclerView.ViewHolder {
        TextView stagemsg, date, time,location;
        int position;
        TextView remarks;
        ImageView fromImg, toImg, icon;
        View view;
        int ViewType;

        public StageChangeViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            stagemsg = itemView.findViewById(R.id.stagemsg);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
            remarks = itemView.findViewById(R.id.remarksTxt);
            fromImg = itemView.findViewById(R.id.fromImg);
            toImg = itemView.findViewById(R.id.toImg);
            icon = itemView.findViewById(R.id.icon);
            location = itemView.findViewById(R.id.location);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            // getStageMessage both returns the sentence and sets the visibility and images of the
            // three image views.
            stagemsg.setText(getStageMessage(fromImg, toImg, icon, getDataI("Stage"),getDataI("PrevStage"), getData("ActionByEmpID"),getData("ActionByEmpName")));
                if (getData("Remarks") != null) {
                    // Part 0 is the remark as HTML; when exactly two parts exist, the second is
                    // location HTML.
                    String[] var = getData("Remarks").split("\\$#12\\$\\$");
                    String remarks_ = var[0];
                    Spanned text = Html.fromHtml(remarks_);
                    URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
                    SpannableString buffer = new SpannableString(text);
                    // Linkify.addLinks drops the URLSpans already on the buffer, so the spans from
                    // the HTML are collected first and put back at their original ranges.
                    Linkify.addLinks(buffer, Linkify.ALL);
                    for (URLSpan span : currentSpans) {
                        int end = text.getSpanEnd(span);
                        int start = text.getSpanStart(span);
                        buffer.setSpan(span, start, end, 0);
                    }
                    remarks.setText(buffer);
                    remarks.setMovementMethod(LinkMovementMethod.getInstance());
                    // An empty remark hides the text view.
                    if (remarks_.length() == 0)
                        remarks.setVisibility(View.GONE);
                    else remarks.setVisibility(View.VISIBLE);
                    // Only a split giving exactly two parts shows the location line; any other
                    // count hides it.
                    if(var.length==2) {
                        location.setText(Html.fromHtml(var[1]));
                        location.setVisibility(View.VISIBLE);
                        location.setMovementMethod(LinkMovementMethod.getInstance());
                    }else{
                        location.setVisibility(View.GONE);
                    }
                }
            setTime(pos, time);
            checkDayChange(position, itemView);
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }

        /**
         * Stage columns must be integers; a non-number throws out of populate.
         */
        public int getDataI(String colID) {
            return Integer.parseInt(getDataFromTempPosition(colID, position));
        }
    }

    /**
     * Binds pending outgoing messages from dummyPosns. position is the raw adapter position, which
     * equals the index into the dummyPosns values.
     */
    public class DummyViewHolder extends RecyclerView.ViewHolder {
        int position;
        View view;
        TextView msg,time;
        TickView tickView;
        LinearLayout msglayout;
        ImageView img;
        int ViewType;
        TextView size,pages,extension;
        CardView replyView;
        TextView replySenderName,replyMsg;
        ImageView replyImg;
        SeekBar wave;

        public DummyViewHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
            img = itemView.findViewById(R.id.img);
            size = itemView.findViewById(R.id.size);
            pages = itemView.findViewById(R.id.pages);
            extension = itemView.findViewById(R.id.extension);
            wave = itemView.findViewById(R.id.wave);
            replyView = itemView.findViewById(R.id.replyView);
            replySenderName = itemView.findViewById(R.id.replySenderName);
            replyMsg = itemView.findViewById(R.id.replyMsg);
            replyImg = itemView.findViewById(R.id.replyImg);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            // The values come in descending key order, matching the positions used by
            // getItemViewType.
            TicketView_Main.Message s = new ArrayList<>(dummyPosns.values()).get(position);
            if (ViewType == TYPE_DUMMY_MSG) {
                populateReplyView(s.replyOfMsgID,replyView,replyMsg,replySenderName,replyImg);
                msg.setText(s.msg);
                msg.setVisibility(View.VISIBLE);
            } else if (ViewType == TYPE_DUMMY_GPS) {
                // A pending location carries its coordinates as a lat,lng string in attachment.
                LatLng latLng = new LatLng(Double.parseDouble(((String) s.attachment).split(",")[0]), Double.parseDouble(((String) s.attachment).split(",")[1]));
                LocationService.setAddressToTextview((Activity) context, latLng, msg);
                Glide.with(context).load(R.drawable.map_img).into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        img.setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
                msg.setVisibility(View.VISIBLE);
            }

            else if (ViewType == TYPE_DUMMY_DOC) {
                msg.setText(s.msg);
                extension.setText(s.extension);
                msg.setVisibility(View.VISIBLE);
                // Same 2/3 by 1/2 preview size as confirmed documents.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(imageSize*2/3,imageSize/2);
                img.setLayoutParams(params);
                pages.setText("Uploading...");
                size.setText("");


            } else if (ViewType == TYPE_DUMMY_VOICE) {
                msg.setText("Uploading...");
                msg.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) msglayout.getLayoutParams();
                params.width = imageSize;
                msglayout.setLayoutParams(params);
                wave.setEnabled(false);
                size.setText("");

            } else {
                // Image types: a text of -1 hides the caption. The picture is loaded from the
                // temporary copy written in addDummyMessage.
                if (msg != null) {
                    if (s.msg.equalsIgnoreCase("-1")) {
                        msg.setVisibility(View.INVISIBLE);
                    } else {
                        msg.setText(s.msg);
                        msg.setVisibility(View.VISIBLE);
                    }
                }
                    Glide.with(context).load(TicketAttachment.getTempAttachemntUri(context,s)).override(imageSize,imageSize).centerCrop().into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            img.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });

            }
            msglayout.setVisibility(View.VISIBLE);
            // Pending rows have no time yet, so the time view is emptied and hidden.
            time.setText("");
            time.setVisibility(View.INVISIBLE);
            // errorcode doubles as the tick mode, so it must parse as an integer.
            tickView.setMode(Integer.parseInt(s.errorcode));

            // An errorcode of -1 offers a retry: the tap sets errorcode back to 0, redraws the row
            // and sends the message again.
            if (s.errorcode.equalsIgnoreCase("-1")){
                if(pages!=null)
                pages.setText("Click to retry");
                msglayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row is located by the message's id at tap time.
                        s.errorcode = "0";
                        notifyItemChangedCustom(new ArrayList<>(dummyPosns.keySet()).indexOf(Integer.parseInt(s.id)));
                        ((TicketView_Main)context).sendMessage(s);
                    }
                });
            }

        }

    }

    /**
     * Date tile holder; it shows the StageMessage column of the message at its index.
     */
    public class DateVieHolder extends RecyclerView.ViewHolder {
        int position;
        TextView date;
        View view;
        int ViewType;

        public DateVieHolder(View itemView, int ViewType) {
            super(itemView);
            this.view = itemView;
            date = itemView.findViewById(R.id.date);
            this.ViewType = ViewType;
        }

        public void populate(int pos) {
            this.position = pos;
            date.setText(getData("StageMessage"));
        }

        public String getData(String colID) {
            return getDataFromTempPosition(colID, position);
        }
    }
}
