/*
 * Keeps the app's pending ticket list in SharedPreferences, stored as a Gson-serialised TicketMap
 * under the key "PendingTicketList" in the file named by UserInformation.locationString. Each
 * static operation reads the stored map, changes it through TicketMap, and writes it back through
 * saveTicketMap, which compacts it first. TicketMap pairs a column-wise table of ticket rows with
 * two indexes: RecID to row index, and TicketID to RecID. Alongside each change it starts a thread
 * that mirrors the change into the pending or closed list adapter of the static mainActivity.
 */
package tickets;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class TicketDataV2 {
    static String TAG = "TicketData";
    /**
     * Must be set from outside for TicketMap's adapter updates to run; while it is null, those
     * updates are skipped.
     */
    public static MainActivity mainActivity;

    /**
     * Overwrites the stored list with a map built from every row of data, without the compaction
     * that saveTicketMap applies.
     */
    public static void setTicketList(Context context, ColumnWiseResultHashMap data) {
        SharedPreferences sp = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("PendingTicketList", new Gson().toJson(
                new TicketMap(data)));
        edit.commit();
    }

    public static void saveTicketMap(Context context, TicketMap ticketMap) {
        // Compacting drops rows whose RecID was removed from the index, so only live tickets are
        // serialised.
        ticketMap = ticketMap != null ? ticketMap.checkTicketMap() : null;
        SharedPreferences sp = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // A null map is stored as an empty string, which getTicketList reads back as null, so
        // later add, remove and count updates do nothing until setTicketList stores a fresh list.
        edit.putString("PendingTicketList", ticketMap != null ? new Gson().toJson(
                ticketMap) : "");
        edit.commit();
    }

    public static void updateUpdateCount(Context context, String ticketid) {
        TicketMap ticketMap = getTicketList(context);
        if(ticketMap != null){
            // ticketid must be numeric; a non-numeric value throws here before either adapter is
            // reached.
            ticketMap.updateUpdateCount(Integer.parseInt(ticketid));
            saveTicketMap(context, ticketMap);
        }
        // Each adapter call sits in its own try, so a missing activity, fragment or adapter in one
        // path does not stop the other.
        try {
            NotificationService.mainActivity.ticketsListFragment.pendingListAdapter.updateUpdateCountTo0(ticketid);
        } catch (Exception e) {}
        try {
            NotificationService.mainActivity.ticketsListFragment.closedListAdapter.updateUpdateCountTo0(ticketid);
        } catch (Exception e) {}
    }

    public static void onTicketListUpdateFired(Context context, ColumnWiseResultHashMap data){
        HexLog.e(TAG,"On Update Fired");
        TicketMap ticketMap = getTicketList(context);
        if(data != null) {
            boolean isAdded = true;
            for (int i = 0; i < data.getRowCount(); i++) {
                // Stage "3" or "-1" marks a ticket as gone: it leaves the stored map and the
                // notification service's previous-ticket list, and is not added.
                if (data.getColumnValue("Stage", i).equalsIgnoreCase("3") || data.getColumnValue("Stage", i).equalsIgnoreCase("-1")) {
                    HexLog.e(TAG,"ticket "+data.getColumnValue("TicketID", i) +"removed");
                    if (ticketMap != null)
                        ticketMap.removeTicket(data.copyRowToBlank(i));
                    NotificationService.removeTicketFromPrevTickets(context, data.getColumnValue("TicketID", i));
                    continue;
                }
                else{
                    HexLog.e(TAG,"ticket "+data.getColumnValue("TicketID", i) +"added");
                }
                if (ticketMap != null) {
                    // After the first failed add, isAdded stays false and later rows are not
                    // added; the final save then writes null, which clears the stored list.
                    if (isAdded) isAdded = ticketMap.addTicket(context, data.copyRowToBlank(i));
                }
            }
            if (ticketMap != null)
                saveTicketMap(context,isAdded ? ticketMap : null);
        }
    }

    public static void addTicket(Context context, ColumnWiseResultHashMap ticket) {
        TicketMap ticketMap = getTicketList(context);
        if(ticketMap != null){
            ticketMap.addTicket(context, ticket);
            saveTicketMap(context, ticketMap);
        }
    }

    public static void removeTicket(Context context, ColumnWiseResultHashMap ticket) {
        TicketMap ticketMap = getTicketList(context);
        if(ticketMap != null){
            ticketMap.removeTicket(ticket);
            saveTicketMap(context, ticketMap);
        }
    }

    public static TicketMap getTicketList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(UserInformation.locationString, Context.MODE_PRIVATE);
        // Gson returns null for the empty default, so callers get null when nothing has been
        // stored.
        return new Gson().fromJson(sp.getString("PendingTicketList", ""),
                TicketMap.class);
    }

    /**
     * data holds one row per ticket; ticketMap maps RecID to a row index in data, sorted by RecID,
     * and ticketIDlink maps TicketID to the ticket's current RecID. Removals only touch the two
     * indexes and leave stale rows in data until checkTicketMap rebuilds it.
     */
    public static class TicketMap {
        Map<Integer, Integer> ticketMap = new TreeMap<>();
        HashMap<Integer, Integer> ticketIDlink = new HashMap<>();
        ColumnWiseResultHashMap data;

        /**
         * Returns true only when both indexes exist and the row was applied; a missing index or
         * any exception, such as a non-numeric RecID or TicketID in row 0, returns false.
         */
        public boolean addTicket(Context context, ColumnWiseResultHashMap ticket) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(mainActivity != null && mainActivity.ticketsListFragment != null && mainActivity.ticketsListFragment.pendingListAdapter != null) {
                            // With the indexes present, the adapter takes just this ticket;
                            // otherwise the fragment is asked to refill its data on the UI thread.
                            if (ticketMap != null && ticketIDlink != null) {
                                mainActivity.ticketsListFragment.pendingListAdapter.addTicket(ticket,false,true);
                            } else {
                                try {
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mainActivity.ticketsListFragment.fillData(false,true);
                                            } catch (Exception e){}
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }).start();
                //only if the ticket list has been loaded into the data object
                if (ticketMap != null && ticketIDlink != null) {
                    int recid = Integer.parseInt(ticket.getColumnValue("RecID", 0));
                    int ticketid = Integer.parseInt(ticket.getColumnValue("TicketID", 0));
                    //if ticket not in data object/list
                    if ((ticketIDlink.get(ticketid)) == null) {
                        for (ResultColumn rc : data.getValues()) {
                            rc.addValueToArray(ticket.getColumnValue(rc.getColumnID(), 0));
                        }
                        ticketIDlink.put(ticketid, recid);
                        ticketMap.put(recid, data.getRowCount() - 1);
                    } else {
                        //if the ticket is in data object/list, update the correct values in the data object
                        int rectoupdate = ticketIDlink.get(ticketid);
                        int locationoflastseen = ticketMap.get(rectoupdate);
                        for (ResultColumn rc : data.getValues()) {
                            if (ticket.getColumn(rc.getColumnID()) != null) {
                                // Only columns present in the incoming ticket overwrite the stored
                                // row; the others keep their old values.
                                rc.update(locationoflastseen,ticket.getColumnValue(rc.getColumnID(), 0));
                            }
                        }
                        // Re-keys the same row under the new RecID: if TicketID 42 returns with
                        // RecID 9, ticketMap 7→5 becomes 9→5 and ticketIDlink 42→9.
                        ticketMap.remove(rectoupdate);
                        ticketMap.put(recid, locationoflastseen);
                        ticketIDlink.put(ticketid, recid);
                    }
                    return true;
                }
            } catch (Exception e) {}
            return false;
        }

        public void removeTicket(ColumnWiseResultHashMap ticket) {
            // In the UI, the ticket moves from the pending adapter to the closed adapter.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(mainActivity != null && mainActivity.ticketsListFragment != null && mainActivity.ticketsListFragment.pendingListAdapter != null) {
                        mainActivity.ticketsListFragment.pendingListAdapter.removeTicket(ticket);
                    }
                    if(mainActivity != null && mainActivity.ticketsListFragment != null && mainActivity.ticketsListFragment.closedListAdapter != null) {
                        mainActivity.ticketsListFragment.closedListAdapter.addTicket(ticket,false,true);
                    }
                }
            }).start();
            try {
                int ticketID = Integer.parseInt(ticket.getColumnValue("TicketID",0));
                // An unknown TicketID gives null here, and unboxing it throws; the exception is
                // caught and printed, and the indexes stay unchanged.
                int rectoRemove = ticketIDlink.get(ticketID);
                if (ticketMap.get(rectoRemove) != null) {
                    data.refreshRowCount();
                    ticketMap.remove(rectoRemove);
                    ticketIDlink.remove(ticketID);
                }

            } catch (Exception e) {e.printStackTrace();}
        }

        public void updateUpdateCount(int ticketID) {
            try{
                // Finds the row through TicketID→RecID→row index; an unknown ID throws on unboxing
                // and is ignored.
                int rectoKeep = ticketIDlink.get(ticketID);
                int locationofTicket = ticketMap.get(rectoKeep);
                if (data.getColumn("NotSeenCount")!=null) {
                    data.getColumn("NotSeenCount").update(locationofTicket, "0");
                }
            } catch (Exception e){}
        }

        /**
         * Row i is indexed as RecID→i and TicketID→RecID; when IDs repeat, the later row wins.
         */
        public TicketMap(ColumnWiseResultHashMap data) {
            this.data = data;
            for (int i = 0; i < data.getRowCount(); i++) {
                ticketMap.put(Integer.parseInt(this.data.getColumnValue("RecID", i)), i);
                ticketIDlink.put(Integer.parseInt(data.getColumnValue("TicketID", i)), Integer.valueOf(data.getColumnValue("RecID", i)));
            }
        }

        /**
         * Copies the rows still referenced by ticketMap into a blank table in ascending RecID
         * order and reindexes them from 0. Example: if only RecIDs 3 and 8 remain, at rows 5 and
         * 2, they become rows 0 and 1.
         */
        public TicketMap checkTicketMap() {
            ColumnWiseResultHashMap cwr = data.getBlankCopy();
            for (int i : ticketMap.values()) {
                for (ResultColumn rc : data.getValues()) {
                    cwr.getColumn(rc.getColumnID()).addValueToArray(rc.getValues().get(i));
                }
            }
            return new TicketMap(cwr);
        }
    }
}
