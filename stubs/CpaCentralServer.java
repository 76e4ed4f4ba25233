/*
 * Stand-in for the CPA central server: the SMS gateway's server that the CPA client sends MT to
 * and receives MO from. The real one is another program that cannot be had here; this one only
 * lets the client run against something real on this machine.
 *
 * Built on the project's own XJsonServer and XJsonClient and the settings of cpa_client.properties:
 * - it listens on CPA_CENTRAL_SERVER_PORT_FOR_MT and prints each MtRequest it receives;
 * - each line typed on its standard input, "serviceId msisdn shortcode text...", goes to the
 *   client's MO listener as a CpaMessage with a new correlation id: to the client address and port
 *   of the last MT, or else localhost:SERVER_LISTENER_PORT.
 *
 * Run from the project's root, after mvn -B verify:
 *   java -cp target/backend.jar stubs/CpaCentralServer.java
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.talsatra.comm.jsonclient.xsocket.XJsonClient;
import uk.co.talsatra.comm.jsonserver.xsocket.XJsonServer;
import uk.co.talsatra.cpaclient.constants.CpaClientConstants;
import uk.co.talsatra.cpaserver.mo.CpaMessage;
import uk.co.talsatra.cpaserver.mt.MtRequest;

public class CpaCentralServer {

    private static volatile String clientAddress = "localhost";
    private static volatile int clientPort = CpaClientConstants.get().SERVER_LISTENER_PORT;

    public static void main(String[] args) throws Exception {
        int mtPort = CpaClientConstants.get().CPA_CENTRAL_SERVER_PORT_FOR_MT;
        new XJsonServer<MtRequest>(mtPort, 5, mt -> {
            if (mt.getClientIp() != null) {
                clientAddress = mt.getClientIp();
                clientPort = mt.getClientPort();
            }
            String to = mt.getCorrelationId() != null ? "reply to correlationId " + mt.getCorrelationId()
                    : "to msisdn " + mt.getMsisdn() + " service " + mt.getServiceId();
            System.out.println("MT " + to + " | shortcode " + mt.getShortcode() + " | text: " + mt.getText()
                    + " | from client " + mt.getClientIp() + ":" + mt.getClientPort());
        });
        System.out.println("CPA central server stand-in: MT on port " + mtPort
                + ". Type 'serviceId msisdn shortcode text' to send an MO.");

        XJsonClient client = new XJsonClient(false, 0, false);
        AtomicInteger correlationIds = new AtomicInteger();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split(" +", 4);
            if (parts.length < 4 || !parts[0].matches("[0-9]+")) {
                System.out.println("Usage: serviceId msisdn shortcode text...");
                continue;
            }
            CpaMessage mo = new CpaMessage();
            mo.setServiceId(Integer.valueOf(parts[0]));
            mo.setMsisdn(parts[1]);
            mo.setShortcode(parts[2]);
            mo.setText(parts[3]);
            mo.setCorrelationId(correlationIds.incrementAndGet());
            boolean sent = client.sendObject(clientAddress, clientPort, mo);
            System.out.println((sent ? "MO sent to " : "MO NOT sent to ") + clientAddress + ":" + clientPort
                    + " | correlationId " + mo.getCorrelationId() + " | text: " + mo.getText());
        }
    }
}
