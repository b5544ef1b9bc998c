/*
 * Shows placeholder right-hand chat bubbles, one per message text in dummyPosns, each keyed by an
 * increasing number with the newest at the top. addDummy and removeDummy each start a thread that
 * waits to take the updating flag. The thread then makes its change and notify call on the UI
 * thread of the TicketView_Main context and clears the flag afterwards, so changes apply one at a
 * time. removeDummy also hands the given data to that activity's ticketChatListAdapter.
 */
package tickets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;

import custom_widgets.TickView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import pelrevia.ColumnWiseResultHashMap;

public class TicketDummyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;

    public TicketDummyListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Set by tryBeginUpdate and cleared on the UI thread after each change; it is volatile so the
     * polling threads see the reset.
     */
    volatile boolean updating = false;
    /**
     * Reverse order puts the largest key first, so adapter position 0 is the newest dummy.
     */
    Map<Integer,String> dummyPosns= new TreeMap<>(Collections.reverseOrder());

    /**
     * Synchronized so only one waiting thread can take the flag at a time; the others retry every
     * 10 ms.
     */
    private synchronized boolean tryBeginUpdate(){
        if(updating) return false;
        updating = true;
        return true;
    }

    public void addDummy(String message){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!tryBeginUpdate()){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((TicketView_Main)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(dummyPosns.size() == 0) dummyPosns.put(0,message);
                        else dummyPosns.put(new ArrayList<>(dummyPosns.keySet()).get(0)+1,message);
                        notifyItemInserted(0);
                        updating = false;
                    }
                });

            }
        }).start();

    }

    public void removeDummy(String id, ColumnWiseResultHashMap data){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!tryBeginUpdate()){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                ((TicketView_Main)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // id must be a key added earlier; its index in the descending key list is
                        // the adapter position, so removing 1 from keys {2, 1, 0} notifies
                        // position 1.
                        int index = new ArrayList<>(dummyPosns.keySet()).indexOf(Integer.parseInt(id));
                        dummyPosns.remove(Integer.parseInt(id));
                        notifyItemRemoved(index);
                        updating=false;
                        ((TicketView_Main)context).ticketChatListAdapter.addMessage(data,false);
                    }
                });

            }
        }).start();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ticket_right_chathead,parent,false);
        return new DummyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DummyViewHolder dummyViewHolder = (DummyViewHolder) holder;
        dummyViewHolder.populate(position);

    }

    @Override
    public int getItemCount() {
        return dummyPosns.size();
    }

    public class DummyViewHolder extends RecyclerView.ViewHolder{
        int position;
        TextView msg,time;
        TickView tickView;
        View view;
        ConstraintLayout msglayout;

        public DummyViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            msg = itemView.findViewById(R.id.msg);
            time = itemView.findViewById(R.id.time);
            tickView = itemView.findViewById(R.id.tickView);
            msglayout = itemView.findViewById(R.id.msglayout);
        }

        public void populate(int position){
            this.position = position;
            // Texts are read in descending key order, matching the positions given in the insert
            // and remove notifications.
            msg.setText(new ArrayList<>(TicketDummyListAdapter.this.dummyPosns.values()).get(position));
            msg.setVisibility(View.VISIBLE);
            msglayout.setVisibility(View.VISIBLE);
            time.setVisibility(View.GONE);
            // Every placeholder uses tick mode 0 and shows no time.
            tickView.setMode(0);
        }
    }
}
