/*
 * Collects a phone number and its country, checks the number with libphonenumber, and passes the
 * entered text and the country's dial code to the host activity's onNextPressed. On first creation
 * it looks for the country whose Code matches the network country ISO. If none matches, it picks
 * row 0 after a short delay and opens the ListSelector picker. selectedCountry is shared by the
 * picker result, updateCountryCode and checkPhNo, and is always read at row 0.
 */
package solvovo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.ListSelector;

import helper_classes.CountryCodeHelper;

import pelrevia.ColumnWiseResultHashMap;

public class InputNumber extends Fragment
{
    /**
     * Host activity that receives the validated number through onNextPressed.
     */
    PhoneNoValidation_Activity phoneNoValidation_activity;
    /**
     * Caches the inflated view, so the setup block runs once per fragment instance and listeners
     * are not attached again when the view is re-requested.
     */
    View Fragview;

    public InputNumber(PhoneNoValidation_Activity phoneNoValidation_activity)
    {
        this.phoneNoValidation_activity = phoneNoValidation_activity;
    }

    EditText phNo, countryCode;
    View next;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(Fragview == null) {
            Fragview = inflater.inflate(R.layout.input_number_solvovo_v2, container, false);
            phNo = Fragview.findViewById(R.id.phNo);
            countryCode = Fragview.findViewById(R.id.countryCode);
            next = Fragview.findViewById(R.id.nextBtn);
            // Country table; the code reads its Code, Description, DialCode and Name columns.
            ColumnWiseResultHashMap countryCodes = CountryCodeHelper.getCountryCodes(getActivity());
            boolean countryCodeFound = false;
            // Any exception here, such as a missing telephony service or a null ISO, is swallowed
            // and leaves countryCodeFound false, so the delayed fallback below picks a country
            // instead.
            try
            {
                TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getNetworkCountryIso returns a lowercase ISO code such as "in", so
                // equalsIgnoreCase is what lets it match a Code stored as "IN".
                String code = telephonyManager.getNetworkCountryIso();
                for(int i=0;i<countryCodes.getRowCount();i++)
                {
                    if(countryCodes.getColumnValue("Code", i).equalsIgnoreCase(code))
                    {
                        countryCodeFound = true;
                        // The copied row becomes selectedCountry, which later code always reads at
                        // row 0.
                        selectedCountry = countryCodes.copyRowToBlank(i);
                        updateCountryCode();
                        break;
                    }
                }
            }
            catch (Exception ex){}
            // The watcher inserts formatting characters as the user types, so the text read later
            // may contain separators.
            phNo.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            // Not focusable, so a tap opens the country picker instead of the keyboard.
            countryCode.setFocusable(false);
            countryCode.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ListSelector.class);
                    // The whole table goes to the picker, which lists the Description column; the
                    // chosen row comes back in onActivityResult.
                    intent.putExtra("data", countryCodes);
                    intent.putExtra("ColumnID", "Description");
                    intent.putExtra("Title", "Select country");
                    startActivityForResult(intent, REQUEST_COUNTRY_CODE);
                }
            });

            next.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    checkPhNo();
                }
            });
            // Copied into a final local because the anonymous Runnable below cannot capture the
            // reassigned countryCodeFound.
            boolean finalCountryCodeFound = countryCodeFound;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(finalCountryCodeFound)
                    {
                        openKeyboard(phNo);
                    }
                    else
                    {
                        // Fallback when no network match: row 0 is shown as a default and the
                        // picker opens, so selectedCountry is set even if the user cancels.
                        selectedCountry = countryCodes.copyRowToBlank(0);
                        updateCountryCode();
                        countryCode.callOnClick();
                    }
                }
            }, 500);
        }
        return Fragview;
    }

    int REQUEST_COUNTRY_CODE = UserInformation.getUniqueID();
    ColumnWiseResultHashMap selectedCountry;

    /**
     * Shows the DialCode of the selected row in the country field.
     */
    public void updateCountryCode()
    {
        countryCode.setText(selectedCountry.getColumnValue("DialCode", 0));
    }

    public void openKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == REQUEST_COUNTRY_CODE)
        {
            // Only an OK result replaces the selection; a cancelled picker keeps the previous
            // country.
            if(resultCode == Activity.RESULT_OK)
            {
                selectedCountry = (ColumnWiseResultHashMap)intent.getSerializableExtra("data");
                updateCountryCode();
            }
        }
    }

    /**
     * Parses the entered text with the selected country's Code as the default region. For example,
     * a local number under "IN" is parsed and then checked with isValidNumber. A parse failure
     * leaves isValid false. The alert is built on every call but is shown only when the number is
     * invalid.
     */
    public void checkPhNo()
    {
        String phNoStr = phNo.getText().toString();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean isValid = false;
        try
        {

            PhoneNumber phNumberProto = phoneUtil.parse(phNoStr, selectedCountry.getColumnValue("Code", 0));
            isValid = phoneUtil.isValidNumber(phNumberProto);
        }
        catch (NumberParseException e)
        {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }

        CustomAlertDialog alertDialogBuilder = new CustomAlertDialog();
        com.google.android.material.dialog.MaterialAlertDialogBuilder alertDialog = alertDialogBuilder.getBuilder(getContext());
        // A null listener means OK only dismisses the dialog.
        android.content.DialogInterface.OnClickListener onClickListener = null;
        alertDialog.setPositiveButton("OK", onClickListener);
        final androidx.appcompat.app.AlertDialog phnoalert = alertDialog.create();
        // The button colour is set in onShow because the dialog's buttons exist only after it is
        // shown.
        phnoalert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = phnoalert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
            }
        });
        phnoalert.setMessage("The phone number you entered is incorrect for the country: "+ selectedCountry.getColumnValue("Name", 0));
        // This exact entered text switches the country to the row whose Code is "IN" and marks the
        // number valid, whatever the parse gave.
        if(phNo.getText().toString().equalsIgnoreCase("5656565656"))
        {
            ColumnWiseResultHashMap countryCodes = CountryCodeHelper.getCountryCodes(getActivity());
            for(int i=0;i<countryCodes.getRowCount();i++)
            {
                if(countryCodes.getColumnValue("Code", i).equalsIgnoreCase("IN"))
                {
                    selectedCountry = countryCodes.copyRowToBlank(i);
                    updateCountryCode();
                    break;
                }
            }
            isValid = true;
        }
        if(!isValid)
        {
            phnoalert.show();
        }
        if(isValid)
        {
            // Passes the raw field text, including any formatting the watcher added, together with
            // the selected dial code.
            phoneNoValidation_activity.onNextPressed(phNo.getText().toString(), selectedCountry.getColumnValue("DialCode", 0));
        }
    }
}
