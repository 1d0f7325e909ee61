package app.dialogs;

/**
 * Implemented by the generated component. HiltBaseFragmentAlt calls inject from onAttach.
 */
public interface InvoiceDialogComponent {

    void inject(InvoiceDialogFragment dialogFragment);

}
