/*
 * Starts an activity for a result and hands the result to a callback once the owning activity
 * forwards its onActivityResult here.
 */
package pelrevia;

import android.app.Activity;
import android.content.Intent;

public class AsynchronousResultHandler {
    public interface Listener{
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }


    public Activity activity;
    public AsynchronousResultHandler(Activity activity)
    {
        this.activity=activity;
    }

    public Listener listener;

    public void addIntentListener(Intent intent, int requestCode, Listener listener)
    {
        // Holds one listener only; each call replaces it, and results reach it whatever their
        // request code.
        this.listener=listener;
        activity.startActivityForResult(intent,requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(listener!=null)
        {
            listener.onActivityResult(requestCode,resultCode,data);
        }
    }
}
