/*
 * Example: a CPA client program. It answers every MO of service 1 with a reply.
 *
 * Run from the project's root, after mvn -B verify, beside the central server (or its stand-in,
 * stubs/CpaCentralServer.java):
 *   java -cp target/backend.jar examples/CpaClientExample.java
 */
import uk.co.talsatra.cpaclient.mo.MoRegistrar;
import uk.co.talsatra.cpaclient.mt.MtSender;

public class CpaClientExample {

    private static MtSender sender;

    public static void main(String[] args) {
        // Register first: creating the MtSender starts the MO listener.
        MoRegistrar.getInstance().registerMoHandlerForService(1, message -> {
            System.out.println("MO from " + message.getMsisdn() + ": " + message.getText());
            sender.sendReply("You said: " + message.getText(), message.getShortcode(), message.getCorrelationId());
        });
        sender = new MtSender();
        System.out.println("Waiting for MO messages of service 1...");
    }
}
