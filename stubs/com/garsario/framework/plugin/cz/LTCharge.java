// Stand-in for com.garsario.framework.plugin.cz.LTCharge, the maker's billing plug-in (not served):
// it keeps the price ChargePrompt sets and answers every purchase unpaid; only a test's own
// call to setPaid makes it answer paid.
package com.garsario.framework.plugin.cz;

public final class LTCharge {

    private static LTCharge instance;
    private float price;
    private boolean paid;

    private LTCharge() {
    }

    public static synchronized LTCharge getInstance() {
        if (instance == null) {
            instance = new LTCharge();
        }
        return instance;
    }

    /** Sets the price of the next purchase. */
    public void setPrice(float price, String productType) {
        this.price = price;
    }

    public float getPrice() {
        return price;
    }

    /** Whether the purchase at the set price went through. */
    public boolean pay() {
        return paid;
    }

    /** For tests only: the answer pay gives. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
