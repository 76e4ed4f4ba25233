/*
 * Counts requests reaching the xlightweb server without reading the exchange or the parsed
 * parameters. The counters are static, so the load tester and the standalone server read totals
 * shared by every handler instance.
 */
package uk.co.talsatra.comm.test.http;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlightweb.IHttpExchange;

import uk.co.talsatra.comm.httpserver.xlight.ParameterValue;
import uk.co.talsatra.comm.httpserver.xlight.XHttpServerRequestHandler;
import uk.co.talsatra.util.ThroughputCalculator;

public class DummyRequestHandler extends XHttpServerRequestHandler {
	public int i=0;
	public Long starttime=null;
    private static Logger log = LoggerFactory.getLogger(DummyRequestHandler.class);
	public static final ThroughputCalculator TPS=new ThroughputCalculator();
	public static final AtomicInteger processed=new AtomicInteger(0);
	@Override
	public boolean handleRequest(IHttpExchange t,
			HashMap<String, ParameterValue> parameters) {
		
		// The calculator gives a per-second rate and the atomic a running total.
		TPS.incrementThroughputPerSec();
		processed.incrementAndGet();
		return true;
	}

}
