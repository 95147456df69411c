/*
 * Stand-in for the billing service, which lies outside the project: it charges the player for the
 * full game (state 50) and for badges (state 51). It takes no payment, so every purchase is
 * answered unpaid; only a test's own call to setPaid makes it answer paid.
 */
package billing;

public final class BillingService {
    private static boolean paid;

    /**
     * For tests only: whether the purchases that follow are answered paid.
     */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    /**
     * Asks for a purchase; true once it is paid.
     */
    public static boolean purchase() {
        return paid;
    }
}
