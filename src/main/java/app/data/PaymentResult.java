package app.data;

/**
 * State of a QR payment request as the server reports it in "result". The two AWAIT states mean
 * the customer has not finished; the others are final.
 */
public enum PaymentResult {
    AWAIT_BILL_AMOUNT(0),
    AWAIT_CHARGE(1),
    SUCCESS(2),
    FAILED(3),
    CANCELLED(4);

    public final int value;

    PaymentResult(int value) {
        this.value = value;
    }
}
