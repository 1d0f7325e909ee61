package app.refund;

/**
 * A refund the merchant asked for from the receipt of a paid bill.
 */
public class RefundRequest {

    public final String tabNumber;
    public final double maxRefundAmount;
    public final String customer;
    public final String paymentRequestIdentifier;

    public RefundRequest(String tabNumber, double maxRefundAmount, String customer, String paymentRequestIdentifier) {
        this.tabNumber = tabNumber;
        this.maxRefundAmount = maxRefundAmount;
        this.customer = customer;
        this.paymentRequestIdentifier = paymentRequestIdentifier;
    }
}
