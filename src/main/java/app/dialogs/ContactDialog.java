/*
 * Builds the support dialog: email and phone come from AccountStore, which prefers the contacts
 * the last user came with over the app's own. A live-chat row is shown or hidden by
 * FlagRepository, and tapping it opens Intercom's messenger and closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import account.AccountStore;
import au.com.selrenor.android.merchant.R;
import config.FlagRepository;
import io.intercom.android.sdk.Intercom;

/**
 * Support contacts of the account, and live chat when the remote flag enables it.
 * flagRepository is injected in onAttach, before onCreateDialog reads it.
 */
public class ContactDialog extends InjectableContactDialog {

    public FlagRepository flagRepository;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is fine here because the AlertDialog hosts the view through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_contact, null);
        ((TextView) view.findViewById(R.id.contact_email)).setText(AccountStore.getInstance().getSupportEmail());
        ((TextView) view.findViewById(R.id.contact_phone)).setText(AccountStore.getInstance().getSupportPhone());

        View liveChat = view.findViewById(R.id.contact_live_chat);
        // Read once per dialog creation, so a flag change while the dialog is open leaves the row
        // as it is.
        if (flagRepository.isLiveChatEnabled()) {
            liveChat.setVisibility(View.VISIBLE);
            liveChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intercom.client().displayMessenger();
                    dismiss();
                }
            });
        } else {
            // GONE rather than INVISIBLE, so no blank space is left where the row would be.
            liveChat.setVisibility(View.GONE);
        }

        // OK has no listener; the AlertDialog dismisses itself when it is pressed.
        return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_title)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
