/*
 * Shows a password prompt whose confirm button compares the entered text with a fixed string
 * constant. On a match, and only when a listener is set, it calls onPasswordConfirmed and
 * dismisses. Otherwise it shows an incorrect-password toast and stays open. A show/hide button
 * toggles masking of the field, and the soft keyboard is requested visible once the activity is
 * created. passwordField is assigned in onCreateDialog, so togglePasswordVisibility relies on the
 * dialog having been built.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import au.com.selrenor.android.merchant.R;

public class PasswordDialogFragment extends DialogFragment {

    private PasswordDialogListener listener;
    private EditText passwordField;
    /**
     * False means the field is masked. It starts false, matching the first button press, which
     * reveals the text.
     */
    private boolean passwordVisible;

    public interface PasswordDialogListener {
        void onPasswordConfirmed();
    }

    public void setListener(PasswordDialogListener listener) {
        this.listener = listener;
    }

    public void togglePasswordVisibility(TextView button) {
        // Label and transformation are picked from the state before the flip. When currently
        // visible, the button reads show and the text is masked again; when masked, the reverse.
        button.setText(passwordVisible ? R.string.promo_login_show : R.string.promo_login_hide);
        passwordField.setTransformationMethod(passwordVisible ? PasswordTransformationMethod.getInstance() : HideReturnsTransformationMethod.getInstance());

        passwordVisible = !passwordVisible;

        // After the transformation changes, the cursor is moved to the end of any entered text.
        // This is skipped for an empty field.
        if (!TextUtils.isEmpty(passwordField.getText())) {
            passwordField.setSelection(passwordField.getText().length());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window can be null, so the soft input mode is set only when one exists.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getActivity() == null) {
            // With no activity, no dialog is returned.
            return null;
        }

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);

        passwordField = dialogView.findViewById(R.id.unlock_password);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.staff_check_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString();
                // A correct password with no listener set still falls into the toast branch, so
                // the dialog stays open.
                if (!TextUtils.isEmpty(password) && password.equals("STAFF_PASSWORD_PLACEHOLDER") && listener != null) {
                    listener.onPasswordConfirmed();
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), getString(R.string.tip_incorrect_password), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialogView.findViewById(R.id.show_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility((TextView) v);
            }
        });

        return dialog;
    }

}
