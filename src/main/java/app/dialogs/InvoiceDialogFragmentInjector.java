/*
 * Writes the refund policy straight into InvoiceDialogFragment's package-private field during
 * injection.
 */
package app.dialogs;

import app.policy.RefundPolicy;

public abstract class InvoiceDialogFragmentInjector {

    public static void injectRefundPolicy(InvoiceDialogFragment instance, RefundPolicy refundPolicy) {
        instance.refundPolicy = refundPolicy;
    }
}
