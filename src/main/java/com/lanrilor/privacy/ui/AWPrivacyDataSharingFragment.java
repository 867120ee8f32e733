/*
 * Shows the data-sharing question and turns its buttons into answers for the host activity.
 * onCreateView reads the config from the arguments before building the view, and every handler
 * below relies on it. Accept reports consent at once. The later button opens a confirm dialog,
 * whose yes answer returns through onYesClick and reports refusal. With no description configured,
 * a tappable link asks the activity to open a web page instead.
 */
package com.lanrilor.privacy.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanrilor.privacy.AWPrivacyConfig;
import com.lanrilor.privacy.R;

public class AWPrivacyDataSharingFragment extends Fragment  implements AWPrivacyDialogFragment.DialogYesNoCLickListener {

    private View mView;
    private Button mDSLaterBtn;

    private AppCompatButton mDSAcceptButton;

    private static final String DIALOG_FRAGMENT_TAG = "datasharingdialog";

    private DialogFragment mDialog;

    private AWPrivacyFragmentCallback fragmentCallback;
    private AWPrivacyConfig privacyConfig=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.gdpr_datasharing_fragment, container, false);

        Bundle bundle = getArguments();
        // The arguments must exist and hold the config under this key, as the activity puts it
        // there; initializeUI reads it right away.
        privacyConfig=bundle.getParcelable("privacyconfigdata");
        initializeUI();
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host activity must implement the callback, or this cast throws. Every user answer
        // goes through it.
        fragmentCallback=(AWPrivacyFragmentCallback)getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through the activity's own back handling, so its record of the current
        // screen stays in step with the fragment stack.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeUI() {
        // Without a description, the fixed link is made tappable. With one, the description fills
        // the text view and the link view keeps what the layout gives it.
        if(privacyConfig.getDataSharingDescription()==null || TextUtils.isEmpty(privacyConfig.getDataSharingDescription()))
        {

            final TextView web_link=mView.findViewById(R.id.gdpr_datasharing_privacy_link);
            String link = "http://www.privacyvendor.example/help/privacy.html";
            Spannable linkText = Spannable.Factory.getInstance().newSpannable(link);
            // Tapping the link asks the activity for the web page. The activity ignores the
            // consent flag for that screen type.
            linkText.setSpan(new ClickableSpan() {
                 @Override
                   public void onClick(View view) {
                      fragmentCallback.onUserAction(false,AWPrivacyFragmentsType.WEBVIEW_FRAGMENT);
                   }
              },0, link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            web_link.setText(linkText);
            // LinkMovementMethod passes touches to the ClickableSpan; without it the text shows
            // but does not react.
            web_link.setMovementMethod(LinkMovementMethod.getInstance());
        }else{

            final TextView datasharingText=mView.findViewById(R.id.gdpr_datasharing_text);
            datasharingText.setText(privacyConfig.getDataSharingDescription());

        }

        // An empty title keeps the layout's own title.
        if(privacyConfig.getDataSharingTitle()!=null && !TextUtils.isEmpty(privacyConfig.getDataSharingTitle())) {
            final TextView textTitle = mView.findViewById(R.id.gdpr_datasharing_text_title);
            textTitle.setText(privacyConfig.getDataSharingTitle());
        }


        mDSAcceptButton=mView.findViewById(R.id.gdpr_datasharing_accept_button);
        mDSAcceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragmentCallback.onUserAction(true,AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT);
            }
        });

        String dialogmessage;

        // With a navigation path, the message says where the setting lives. For a path of
        // Settings, the argument is Settings-> followed by the data-sharing title.
        if(privacyConfig.getDataSharingNavigation()==null || TextUtils.isEmpty(privacyConfig.getDataSharingNavigation()))
        {
             dialogmessage = getString(R.string.gdpr_sure_txt);
        }
        else
        {
              dialogmessage = getString(R.string.gdpr_sure_txt_dynamic, privacyConfig.getDataSharingNavigation() + "->" + getString(R.string.gdpr_data_sharing));
        }

         // The dialog is built once per view, and its positive button is the one that declines
         // sending.
         mDialog = AWPrivacyDialogFragment.getInstance(getString(R.string.gdpr_sure),
                dialogmessage,
                getString(R.string.gdpr_datasharing_dialog_dontsend),
                getString(R.string.gdpr_datasharing_dialog_cancel));
         // With this fragment as target, the yes answer reaches onYesClick here. Without it, the
         // dialog would fall back to the activity, whose onYesClick cancels the whole flow and
         // finishes.
         mDialog.setTargetFragment(this,0);
        mDSLaterBtn=mView.findViewById(R.id.gdpr_datasharing_later_button);
        mDSLaterBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Guards against showing the same dialog instance twice on repeated taps. showNow
                // adds it at once, so a second quick tap already sees it added.
                if(!mDialog.isAdded()){

                    mDialog.showNow(getFragmentManager(), DIALOG_FRAGMENT_TAG);
                }
            }
        });

        Toolbar toolbar = mView.findViewById(R.id.gdpr_privacy_toolbar);
        // The host must be an AppCompatActivity for these casts. The toolbar becomes its action
        // bar, with an up arrow.
        toolbar.setTitle(getString(R.string.gdpr_data_sharing));

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onYesClick() {
        // Confirming the dialog records refusal through the same path as accept, with consent
        // false.
        fragmentCallback.onUserAction(false,AWPrivacyFragmentsType.DATA_SHARING_FRAGMENT);
    }

    @Override
    public void onNoClick() {

    }
}
