/*
 * Shows a non-cancelable spinner progress dialog with a fixed title and message.
 * dismissAllowingStateLoss is ignored once the fragment has no activity.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.com.selrenor.android.merchant.R;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot dismiss it.
        setCancelable(false);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.progress_popup_title);
        progressDialog.setMessage(getString(R.string.progress_popup_content));

        return progressDialog;
    }
}
