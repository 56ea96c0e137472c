package unnamed;

/** Billing state of the store (CGame state 24). */
public final class ChargeData {
    /** Address prefix ImageLoader.openPurchase puts before the product code; blank like the codes. */
    public static String config = "";
}
