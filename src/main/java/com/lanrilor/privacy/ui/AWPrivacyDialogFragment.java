/*
 * Builds a yes/no alert from four strings and reports only the yes answer to a listener. It tries
 * the target fragment first and the host activity second, so one dialog class can answer to
 * either.
 */
package com.lanrilor.privacy.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AWPrivacyDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON_TEXT = "positive_button_text";
    private static final String NEGATIVE_BUTTON_TEXT = "negative_button_text";



    /**
     * The strings go into arguments rather than fields, so onCreateDialog can read them again when
     * the fragment is recreated.
     */
    public static AWPrivacyDialogFragment getInstance(String title, String message, String positiveButtonText, String negativeButtonText) {
        AWPrivacyDialogFragment frag = new AWPrivacyDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putString(NEGATIVE_BUTTON_TEXT, negativeButtonText);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString(TITLE);
        String message = args.getString(MESSAGE);
        String positive_button_text = args.getString(POSITIVE_BUTTON_TEXT);
        String negative_button_text = args.getString(NEGATIVE_BUTTON_TEXT);
        // The negative button gets no listener, so tapping it only closes the dialog and reports
        // nothing.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
                .setPositiveButton(positive_button_text, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog is dismissed first and the listener notified after. If
                        // neither the target nor the activity implements the listener, the tap
                        // only closes the dialog.
                        dismiss();
                        if(getTargetFragment() instanceof DialogYesNoCLickListener){
                            ((DialogYesNoCLickListener)getTargetFragment()).onYesClick();
                        }
                        else if(getActivity() instanceof DialogYesNoCLickListener){
                            ((DialogYesNoCLickListener)getActivity()).onYesClick();
                        }
                    }

                }).setNegativeButton(negative_button_text, null).create();
    }
    /**
     * The interface is package-private, so only types in this package can implement it. The dialog
     * calls only onYesClick.
     */
    interface DialogYesNoCLickListener{

        void onYesClick();

        void onNoClick();
    }
}
