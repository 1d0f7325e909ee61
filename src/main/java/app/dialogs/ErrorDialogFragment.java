/*
 * Shows an alert with a fixed profile-update failure message and one try-again button. Pressing
 * the button calls the RetryListener supplied through setRetryListener.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.com.selrenor.android.merchant.R;

public class ErrorDialogFragment extends DialogFragment {

    private RetryListener retryListener;

    public interface RetryListener {
        void onRetry();
    }

    public void setRetryListener(RetryListener listener) {
        this.retryListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns no dialog at all when there is no activity to build one in.
        if (getActivity() == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_update_profile_failed);
        builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // setRetryListener must have been called by the time the button is pressed,
                // because the listener is invoked directly.
                retryListener.onRetry();
            }
        });

        return builder.create();
    }

}
