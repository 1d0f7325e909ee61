package app.dialogs;

/**
 * Implemented by the generated component. InjectableInvoiceDialogFragment calls inject from
 * onAttach.
 */
public interface InvoiceDialogComponent {

    void inject(InvoiceDialogFragment dialogFragment);

}
