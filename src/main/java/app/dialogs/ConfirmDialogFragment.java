package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import au.com.selrenor.android.merchant.R;

public class ConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private boolean cancelable = false;
    private Dialog dialog = null;

    /**
     * Must run before the fragment is shown. onCreateDialog returns the dialog built here; a
     * fragment recreated after a restore builds it again from the message kept in its arguments.
     */
    public ConfirmDialogFragment configure(CharSequence message, Context context, boolean cancelable) {
        this.cancelable = cancelable;
        Bundle args = new Bundle();
        args.putCharSequence("message", message);
        setArguments(args);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // The OK button dismisses the AlertDialog itself. The onClick below adds nothing.
        builder.setPositiveButton(R.string.ok, this);
        dialog = builder.create();
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            configure(getArguments().getCharSequence("message"), getActivity(), cancelable);
        }
        return dialog;
    }
}
