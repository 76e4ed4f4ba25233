/*
 * Runnable that processes one incoming message: it logs the message, asks the MoRegistrar
 * singleton for a handler and passes the message to that handler.
 */
package uk.co.talsatra.cpaclient.mo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.cpaserver.mo.CpaMessage;

public class MoExecutor implements Runnable {

    private CpaMessage moMessage;
    private static Logger log = LoggerFactory.getLogger(MoExecutor.class);

    public MoExecutor(CpaMessage moMessage) {
        this.moMessage = moMessage;
    }

    @Override
    public void run() {
        try {            
            log.info("INCOMING|serviceId={}|msisdn={}|shortcode={}|correlationId={}|text={}", moMessage.getServiceId(), moMessage.getMsisdn(), moMessage.getShortcode(), moMessage.getCorrelationId(), moMessage.getText());
            MoHandler handler = MoRegistrar.getInstance().getHandlerForService(moMessage.getServiceId(), moMessage.getMsisdn(), moMessage.getShortcode(), moMessage.getText());
            if (handler != null) {
                handler.processMoRequest(moMessage);
            } else {
                log.error("No handler registered for MO message for serviceId: " + moMessage);
            }
        } catch (Throwable e) {
            // Catching Throwable means a failing lookup or handler, including the registrar's
            // IllegalStateException for a missing session database, is logged and does not escape
            // run().
            log.error(e.toString(), e);
        }
    }
}
