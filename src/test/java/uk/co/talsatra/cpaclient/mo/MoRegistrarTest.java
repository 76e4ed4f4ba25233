/*
 * Checks the order in which the MoRegistrar singleton picks a handler, using handlers registered
 * here and a custom handler class found on the classpath. Keyword matching ignores case, as "QUIZ
 * a" matching "Quiz" shows. Session handlers are found through a temporary Berkeley DB store keyed
 * by msisdn, and they apply only when no keyword or service handler answers. The global handler
 * comes last. The finally block resets the singleton's global handler and session database so that
 * later tests see neither.
 */
package uk.co.talsatra.cpaclient.mo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;

/**
 * The lookup order of getHandlerForService: custom handler, keyword and service, service alone,
 * session condition, global handler.
 */
public class MoRegistrarTest {

	/**
	 * The custom handler is a shared instance so that the assertions can check identity with
	 * assertSame.
	 */
	static final MoHandler customHandler = message -> { };

	/**
	 * Found by MoRegistrar's classpath scan; answers only for the msisdn "custom".
	 */
	public static class TestCustomHandler implements CustomHandlerInterface {
		@Override
		public MoHandler getMoHandler(String msisdn, String shortcode, String messageText, String keyword) {
			// Any other msisdn gets null, which lets the lookup fall through to the registered
			// handlers.
			return "custom".equals(msisdn) ? customHandler : null;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void handlersAreLookedUpInOrder() throws Exception {
		MoRegistrar registrar = MoRegistrar.getInstance();
		MoHandler keywordHandler = message -> { };
		MoHandler serviceHandler = message -> { };
		MoHandler sessionHandler = message -> { };
		MoHandler globalHandler = message -> { };
		registrar.registerMoHandlerForService("Quiz", 50, keywordHandler);
		registrar.registerMoHandlerForService(50, serviceHandler);

		assertSame(customHandler, registrar.getHandlerForService(50, "custom", "8001", "quiz a"));
		assertSame(keywordHandler, registrar.getHandlerForService(50, "923000000001", "8001", "QUIZ a"));
		assertSame(serviceHandler, registrar.getHandlerForService(50, "923000000001", "8001", "other a"));
		// Service 51 has no handler and no session database is set yet, so the lookup ends in
		// null.
		assertNull(registrar.getHandlerForService(51, "923000000001", "8001", "quiz a"));

		BerkeleyDatabaseDPL<HashMap<String, Object>> sessions = new BerkeleyDatabaseDPL<HashMap<String, Object>>(
				folder.getRoot().getPath(), "sessions", true, false, BerkeleyDatabaseDPL.SYNC_DISABLED, 1);
		try {
			HashMap<String, Object> session = new HashMap<String, Object>();
			session.put("state", "quiz");
			// The session for 923000000001 holds state "quiz". Of the two handlers registered on
			// "state" below, only the one for "quiz" should match.
			sessions.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, Object>>("923000000001", session, new Date()));
			registrar.setSessionDatabase(sessions);
			registrar.registerHandlerForSession("state", "other", serviceHandler);
			registrar.registerHandlerForSession("state", "quiz", sessionHandler);

			// Service 51 has no handler of its own, so the session decides. A second msisdn with
			// no session record gets null until a global handler is registered.
			assertSame(sessionHandler, registrar.getHandlerForService(51, "923000000001", "8001", "a"));
			// A keyword handler still wins over a matching session handler.
			assertSame(keywordHandler, registrar.getHandlerForService(50, "923000000001", "8001", "quiz a"));
			assertNull(registrar.getHandlerForService(51, "923000000002", "8001", "a"));

			registrar.registerGlobalMoHandler(globalHandler);
			assertSame(globalHandler, registrar.getHandlerForService(51, "923000000002", "8001", "a"));
		} finally {
			registrar.registerGlobalMoHandler(null);
			registrar.setSessionDatabase(null);
			sessions.shutdown();
		}
	}
}
