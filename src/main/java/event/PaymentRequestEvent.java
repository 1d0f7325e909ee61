package event;

import org.json.JSONObject;

/**
 * Posted when a payment request changes: bill is the bill to add to the list, or null when the
 * whole list must be reloaded.
 */
public class PaymentRequestEvent {

    public final JSONObject bill;

    public PaymentRequestEvent(JSONObject bill) {
        this.bill = bill;
    }
}
