// Stand-in for the app store's billing service: not the real library. It charges nobody and
// answers unpaid; only a test's own call to setAnswerPaidForTest makes it answer paid.
package billing;

public final class BillingService {

    public interface PurchaseListener {
        void onPurchaseFinished(boolean paid);
    }

    private static boolean answerPaid = false;

    private BillingService() {
    }

    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(answerPaid);
    }
}
