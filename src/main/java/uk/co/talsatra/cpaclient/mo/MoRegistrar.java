/*
 * Chooses which MoHandler processes an incoming message and holds the registrations that drive
 * that choice. Lookup runs in a fixed order: custom handlers found by classpath scanning, then
 * handlers registered per keyword and service ID, then session-based handlers, and finally the
 * global handler, which may be null. Keyword registrations live in a map keyed by the lowercased
 * keyword, a pipe and the service ID. Session matching needs setSessionDatabase to be called
 * before registerHandlerForSession, and reads the sender's session record from the Berkeley
 * database keyed by MSISDN.
 */
package uk.co.talsatra.cpaclient.mo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.BerkeleyDatabaseDPL;
import uk.co.talsatra.session.BerkeleyDatabaseEntryDPL;
import uk.co.talsatra.util.SmsUtil;

public class MoRegistrar {

    /**
     * Must stay above the instance field: static initialisers run in textual order and the
     * constructor logs through this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(MoRegistrar.class.getSimpleName());
    private static MoRegistrar instance = new MoRegistrar();
    private MoHandler globalMoHandler;
    private HashMap<String, MoHandler> moHandlers;
    private BerkeleyDatabaseDPL<HashMap<String, Object>> sessionDatabase;
    /**
     * Null until setSessionDatabase runs; conditions are checked in registration order and the
     * first equal value wins.
     */
    private ArrayList<SessionCondition> sessionConditions;
    private List<CustomSessionHandlerInterface> customSessionHandlers;
    private List<CustomHandlerInterface> customHandlers;

    private MoRegistrar() {
    	moHandlers = new HashMap<String, MoHandler>();
    	customHandlers = new ArrayList<CustomHandlerInterface>();
    	customSessionHandlers = new ArrayList<CustomSessionHandlerInterface>();
    	// Runs during static initialisation of the singleton, so scanning happens once, when the
    	// class is first used.
    	registerCustomHandlers();
    }

    public static MoRegistrar getInstance() {
        return instance;
    }

    public void registerGlobalMoHandler(MoHandler handler) {
        globalMoHandler = handler;
    }
    
    @SuppressWarnings("unchecked")
    private void registerCustomHandlers() {
    	// Scans the uk.co.talsatra package for implementations of both plug-in interfaces; each is
    	// created with its no-argument constructor, and any class whose creation throws is logged
    	// and skipped rather than failing startup.
    	Reflections ref = new Reflections("uk.co.talsatra", new Scanner[0]);
    	Set<Class<? extends CustomHandlerInterface>> set = ref.getSubTypesOf(CustomHandlerInterface.class);
    	for (Class<? extends CustomHandlerInterface> cls : set) {
    		try {
    			log.info("Registering custom handler: {}", cls.getName());
				customHandlers.add(cls.newInstance());
			} catch (Exception e) {
				log.error("Unable to register custom handler: " + cls.getName(), e);
			}
    	}
    	Set<Class<? extends CustomSessionHandlerInterface>> set1 = ref.getSubTypesOf(CustomSessionHandlerInterface.class);
    	for (Class<? extends CustomSessionHandlerInterface> cls : set1) {
    		try {
    			log.info("Registering custom session handler: {}", cls.getName());
				customSessionHandlers.add(cls.newInstance());
			} catch (Exception e) {
				log.error("Unable to register custom session handler: " + cls.getName(), e);
			}
    	}
    }

    public void registerMoHandlerForService(Integer serviceId, MoHandler handler) {
        registerMoHandlerForService(null, serviceId, handler);
    }

    public void registerMoHandlerForServices(List<Integer> serviceIds, MoHandler handler) {
        for (Integer serviceId : serviceIds) {
            registerMoHandlerForService(serviceId, handler);
        }
    }

    /**
     * A later registration with the same keyword and service ID replaces the earlier handler; a
     * null keyword registers the service-wide fallback.
     */
    public void registerMoHandlerForService(String keyword, Integer serviceId, MoHandler handler) {
        String moHandlerKey = getMoHandlerKey(keyword, serviceId);
        moHandlers.put(moHandlerKey, handler);
        log.info("Handler registered | Keyword: {} | Service ID: {} | MoHandler Key: {} | Handler: {}", keyword, serviceId, moHandlerKey, handler.getClass());
    }
    
    public void registerMoHandlerForService(String keywordCsv, List<Integer> serviceIds, MoHandler handler) {
    	// split drops trailing empty strings, so "," yields no elements and registers
    	// service-wide, while "" yields one empty keyword, which maps to the same "|5" key as
    	// null. Entries are not trimmed: "win, play" on service 5 registers "win|5" and " play|5".
    	if (keywordCsv == null || keywordCsv.split(",").length < 1) {
    		registerMoHandlerForServices(serviceIds, handler);
    		return;
    	}
    	List<String> keywords = Arrays.asList(keywordCsv.split(","));
    	registerHandlerForKeywordsAndServicesCombinations(keywords, serviceIds, handler);
    }

    public void registerHandlerForKeywordsAndServicesCombinations(List<String> keywords, List<Integer> serviceIds, MoHandler handler) {
        for (String keyword : keywords) {
            for (Integer serviceId : serviceIds) {
                registerMoHandlerForService(keyword, serviceId, handler);
            }
        }
    }
    
    public void setSessionDatabase(BerkeleyDatabaseDPL<HashMap<String, Object>> sessionDatabase) {
        this.sessionDatabase = sessionDatabase;
        // Resets the condition list, so conditions registered before a repeated call are dropped.
        sessionConditions = new ArrayList<SessionCondition>();
    }

    public void registerHandlerForSession(String key, Object value, MoHandler handler) {
        if (key == null || key.equals("")) {
            throw new IllegalArgumentException("Key cannot be NULL or EMPTY");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be NULL");
        }
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be NULL");
        }
        if (sessionConditions == null) {
            throw new IllegalStateException("Session database has not been set. Please set the session database first.");
        }
        sessionConditions.add(new SessionCondition(key, value, handler));
        log.info("Handler registered for session. Key: {}, Value: {}, Handler: {}", key, value, handler.getClass());
    }

    /**
     * Uses the database given to setSessionDatabase, which may be null.
     */
    public MoHandler getHandlerForService(Integer serviceId, String msisdn, String shortcode, String messageText) throws Exception {
        return getHandlerForService(serviceId, msisdn, shortcode, messageText, sessionDatabase);
    }

    /**
     * Overload taking an explicit database; session conditions still come from the list created by
     * setSessionDatabase.
     */
    public MoHandler getHandlerForService(Integer serviceId, String msisdn, String shortcode, String messageText, BerkeleyDatabaseDPL<HashMap<String, Object>> sessionDatabase) throws Exception {
    	MoHandler moHandler = getMoHandlerFromCustomHandlerInterface(msisdn, shortcode, messageText);
    	if (moHandler != null) {
    		return moHandler;
    	}
        moHandler = getHandlerForServiceIdAndKeyword(serviceId, messageText);
        if (moHandler != null) {
            return moHandler;
        }
        moHandler = getMoHandlerForSession(msisdn, shortcode, sessionDatabase);
        if (moHandler != null) {
            return moHandler;
        }
        return globalMoHandler;
    }

    /**
     * Throws IllegalStateException only when there is no database but custom session handlers were
     * found, since they could never be consulted; with neither, session lookup is simply skipped.
     */
    private MoHandler getMoHandlerForSession(String msisdn, String shortcode, BerkeleyDatabaseDPL<HashMap<String, Object>> sessionDatabase) throws Exception {
        if (sessionDatabase == null) {
        	if (customSessionHandlers != null && !customSessionHandlers.isEmpty()) {
        		throw new IllegalStateException("Session database is not set. While there are some CustomSessionHandlers("
        				+ customSessionHandlers + ") present in your code. CustomSessionHandler cannot work without setting session database. Please set it by calling this method: MoRegistrar.getInstance().setSessionDatabase()");
        	}
            return null;
        }
        BerkeleyDatabaseEntryDPL<HashMap<String, Object>> session = sessionDatabase.getRecord(msisdn);
        if (session == null) {
            return null;
        }
        HashMap<String, Object> map = session.getObject();
        // Custom session handlers see the stored map before registered conditions do, and may
        // receive a null map.
        if (customSessionHandlers != null) {
        	for (CustomSessionHandlerInterface customSessionHandler : customSessionHandlers) {
        		MoHandler temp = customSessionHandler.getSessionMoHandler(msisdn, shortcode, map);
        		if (temp != null) {
        			return temp;
        		}
        	}
        }
        // Without setSessionDatabase no condition has been registered
        if (map == null || sessionConditions == null) {
            return null;
        }
        for (SessionCondition condition : sessionConditions) {
            Object sessionVal = map.get(condition.getKey());
            // Keys missing from the session are skipped; a stored value matches only if its
            // equals() accepts the condition value, e.g. a stored Integer 3 does not match a Long
            // 3.
            if (sessionVal == null) {
                continue;
            }
            if (sessionVal.equals(condition.getValue())) {
                return condition.getHandler();
            }
        }
        return null;
    }

    private MoHandler getHandlerForServiceIdAndKeyword(Integer serviceId, String messageText) {
    	// Both lookups go through getMoHandlerKey, so matching ignores case: on service 5, an
    	// extracted keyword "WIN" finds a handler registered as "win" (key "win|5"); failing that,
    	// the service-wide key "|5" is tried.
    	String keyword = SmsUtil.extractKeywordFromSms(messageText);
        if (moHandlers.get(getMoHandlerKey(keyword, serviceId)) != null) {
            return moHandlers.get(getMoHandlerKey(keyword, serviceId));
        }
        if (moHandlers.get(getMoHandlerKey(null, serviceId)) != null) {
            return moHandlers.get(getMoHandlerKey(null, serviceId));
        }
        return null;
    }
    
    private MoHandler getMoHandlerFromCustomHandlerInterface(String msisdn, String shortcode, String messageText) {
    	// The keyword is extracted once and passed alongside the full text; the first non-null
    	// answer wins.
    	String keyword = SmsUtil.extractKeywordFromSms(messageText);
    	if (customHandlers != null) {
    		for (CustomHandlerInterface customHandler : customHandlers) {
    			MoHandler tmp = customHandler.getMoHandler(msisdn, shortcode, messageText, keyword);
    			if (tmp != null) {
    				return tmp;
    			}
    		}
    	}
    	return null;
    }

    /**
     * A null serviceId throws NullPointerException here; a null keyword and "" produce the same
     * key.
     */
    private String getMoHandlerKey(String keyword, Integer serviceId) {
        if (keyword == null) {
            keyword = "";
        }
        return keyword.toLowerCase() + "|" + serviceId.toString();
    }
}
