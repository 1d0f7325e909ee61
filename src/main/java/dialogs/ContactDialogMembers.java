package dialogs;

import app.dialogs.ContactDialog;

import config.FlagRepository;

public abstract class ContactDialogMembers {

    /**
     * Sets ContactDialog's public flagRepository field; runs from onAttach, before the dialog
     * reads the flags.
     */
    public static void injectRepository(ContactDialog instance, FlagRepository repository) {
        instance.flagRepository = repository;
    }
}
