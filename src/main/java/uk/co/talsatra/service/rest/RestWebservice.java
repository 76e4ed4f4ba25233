/*
 * Serves GET /unsubscribe as JSON. It returns response code 1 with "Success" when the msisdn query
 * parameter equals one fixed number, and code 0 with "Failure" for any other value.
 */
package uk.co.talsatra.service.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class RestWebservice {

	public static Logger log = LoggerFactory.getLogger(RestWebservice.class);

	@GET
	@Path("/unsubscribe")
	@Produces(MediaType.APPLICATION_JSON)
	public ResponseBean unsubscribe(@QueryParam("msisdn") String msisdn) throws Exception {
		
		// Calling equals on the literal means a missing parameter, which arrives as null, takes
		// the failure path instead of throwing.
		if(!"920000000001".equals(msisdn)) {
			return getFailureResponse();
		}
		
		return getSuccessResponse();
	}
	
	public static ResponseBean getSuccessResponse() {
		ResponseBean responseBean = new ResponseBean();
		responseBean.setResponseCode(1);
		responseBean.setDescription("Success");
		return responseBean;
	}

	public static ResponseBean getFailureResponse() {
		ResponseBean responseBean = new ResponseBean();
		responseBean.setResponseCode(0);
		responseBean.setDescription("Failure");
		return responseBean;
	}
}
