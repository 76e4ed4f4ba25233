package uk.co.talsatra.cpaclient.mo;

import uk.co.talsatra.cpaserver.mo.CpaMessage;

/**
 * Handles the MO messages of the services, keywords or sessions it is registered for with
 * MoRegistrar.
 */
public interface MoHandler {
    public void processMoRequest(CpaMessage moMessage) throws Exception;
}
