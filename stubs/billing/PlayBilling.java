/*
 * Stand-in for the Google Play purchase flow: every purchase answers unpaid, unless a test
 * itself calls setPaid(true).
 */
package billing;

public class PlayBilling {
    static boolean paid = false;

    public static boolean purchase(String sku) {
        return paid;
    }

    public static void setPaid(boolean paid) {
        PlayBilling.paid = paid;
    }
}
