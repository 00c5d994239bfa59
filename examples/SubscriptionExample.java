// Example caller: confirms a subscription, then pays it, and prints both result codes.
// Run: java -cp target/classes examples/SubscriptionExample.java SMARTCARD REFERENCE AMOUNT

import com.velsalin.mobileutilities.WebIntegrator;

/**
 * Passes args[0] to both calls, args[1] only to the payment and args[2], parsed as a double, to
 * both; fewer than three arguments or a non-numeric amount throws before any request.
 */
public class SubscriptionExample {

    public static void main(String[] args) {
        WebIntegrator integrator = new WebIntegrator();
        double amount = Double.parseDouble(args[2]);
        System.out.println("Confirmation code: " + integrator.confirmSubscription(args[0], amount));
        System.out.println("Payment code: " + integrator.doSubscription(args[0], args[1], amount));
    }
}
