package app.policy;

/**
 * Whether the receipt may offer a refund.
 */
public interface RefundPolicy {

    boolean allowsRefund();
}
