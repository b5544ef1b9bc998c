/*
 * Shows a payroll screen whose login button opens the web login screen as a separate activity. The
 * view is inflated once and reused on later onCreateView calls.
 */
package payroll;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import web_client.WebLogin_Screen;

public class PayrollFragment extends Fragment implements MainActivity.MainActivityListener {

    View Fragview;
    int ScreenID = R.id.payroll;
    Context context;
    MainActivity mainActivity;
    Button login;

    public PayrollFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        mainActivity = (MainActivity) context;

        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.payroll_fragment, container, false);
            login = Fragview.findViewById(R.id.login);
        }

        // Set on every call, on the button kept from the first inflation.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), WebLogin_Screen.class);
                startActivity(i);
            }
        });

        return Fragview;
    }

    /**
     * Left empty because this screen has nothing to retry.
     */
    @Override
    public void onRetryClicked() {

    }
}
