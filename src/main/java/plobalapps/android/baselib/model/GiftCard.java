package plobalapps.android.baselib.model;

/**
 * A gift card used on an order.
 */
public class GiftCard {
    private final String amount_used;
    private final String id;

    public GiftCard(String amountUsed, String id) {
        this.amount_used = amountUsed;
        this.id = id;
    }

    public String getAmount_used() {
        return amount_used;
    }
}
