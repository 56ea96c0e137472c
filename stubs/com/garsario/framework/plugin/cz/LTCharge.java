// Stand-in for com.garsario.framework.plugin.cz.LTCharge, the maker's billing plug-in (not served):
// the two calls ChargePrompt makes. It charges nothing, so every purchase stays unpaid.
package com.garsario.framework.plugin.cz;

public final class LTCharge {

    private static LTCharge instance;

    private LTCharge() {
    }

    public static synchronized LTCharge getInstance() {
        if (instance == null) {
            instance = new LTCharge();
        }
        return instance;
    }

    /** Sets the price of the next purchase; the stand-in has nothing to charge. */
    public void setPrice(float price, String productType) {
    }
}
