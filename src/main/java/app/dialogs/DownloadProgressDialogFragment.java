/*
 * Shows a non-cancelable horizontal progress dialog with a download title and message. Callers
 * close it through dismissAllowingStateLoss, which does nothing once the fragment has lost its
 * activity.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.com.selrenor.android.merchant.R;

public class DownloadProgressDialogFragment extends DialogFragment {

    @Override
    public void dismissAllowingStateLoss() {
        // Without an activity the dismissal is dropped, so dismissing an already detached fragment
        // is a no-op.
        if (getActivity() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside taps cannot close the dialog.
        setCancelable(false);

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(R.string.progress_popup_title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.progress_downloading));

        return progressDialog;
    }
}
