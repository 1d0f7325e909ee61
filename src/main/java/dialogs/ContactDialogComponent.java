package dialogs;

import app.dialogs.ContactDialog;

/**
 * Implemented by the fragment component; InjectableContactDialog calls inject from onAttach.
 */
public interface ContactDialogComponent {

    void inject(ContactDialog dialog);
}
