package uk.co.talsatra.session;

import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.EnvironmentFailureException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.StoreConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.talsatra.session.domain.EnvExceptionListener;
import uk.co.talsatra.util.StringUtil;
import uk.co.talsatra.util.SystemUtil;
import uk.co.talsatra.util.ThreadUtil;
import uk.co.talsatra.util.TimeCalculator;

/**
 * Implementation of Berkeley database. This implementation uses JE's Direct
 * Persistence Layer (DPL).
 */
public class BerkeleyDatabaseDPL<T> implements Runnable, BerkeleyDatabaseDPLMBean<T> 
{

	

	

	/**
	 * Flush after every add, update and delete.
	 */
	public static final int SYNC_REALTIME = 1;
	
	/**
	 * Flush from the background thread once every autoSyncIntervalInSecs.
	 */
	public static final int SYNC_AUTO = 2;
	
	/**
	 * Never flush automatically. Data reaches disk only through explicit syncRecords calls.
	 */
	public static final int SYNC_DISABLED = 3;
	
	
	private EntityStore mainDB;
	
	private Environment environment;
	
	private boolean trackExpiredRecords;
	
	private boolean autoRemoveExpiredRecords;
	
	private int syncType;

	/**
	 * Also serves as the delay between automatic expired-record removals.
	 */
	private int autoSyncIntervalInSecs;
	
	private String dbPath;
	
	private String dbName;
	
	private Thread internalThread = null;

	private boolean isShutdown = false;
	
	/**
	 * Filled in by shutdown so that later calls can report who shut the database down and when.
	 */
	private String shutdownStackTrace = "";
	
	private DateTime shutdownTime;
	
	private boolean readOnly = false;
	
	private String objectName;
	
	/**
	* Maximum number of expired entries to fetch in single attempt.
	*/
	private int defaultMaxExpiredEntriesToProcess = 3000;
	
	/**
	 * Starts with a count of 0, so await returns at once until a purge installs a latch with a
	 * count of 1.
	 */
	private CountDownLatch purgeLatch = new CountDownLatch(0);
	
	private AtomicLong addCount = new AtomicLong();
	
	private AtomicLong fetchCount = new AtomicLong();
	
	private AtomicLong deleteCount = new AtomicLong();
	
	private AtomicLong updateCount = new AtomicLong();
	
	private AtomicLong expiredRecordsCount = new AtomicLong();
	
	private AtomicLong syncCount = new AtomicLong();
	
	/**
	 * Each calculator times one kind of operation, and its average is exposed through the MBean
	 * getters.
	 */
	private TimeCalculator addTime = new TimeCalculator();
	
	private TimeCalculator fetchTime = new TimeCalculator();
	
	private TimeCalculator deleteTime = new TimeCalculator();
	
	private TimeCalculator updateTime = new TimeCalculator();
	
	private TimeCalculator expiredRecordsTime = new TimeCalculator();
	
	private TimeCalculator syncTime = new TimeCalculator();
	
	/**
	* Primary index: stores all session objects by primary key.
	*/
	PrimaryIndex<String, BerkeleyDatabaseEntryDPL> objectByKey;
	
	/**
	* Secondary index: stores all session objects by expiry time.
	*/
	SecondaryIndex<Date, String, BerkeleyDatabaseEntryDPL> objectByTime;

	private static Logger log = LoggerFactory.getLogger(BerkeleyDatabaseDPL.class);
	
	
	
	/**
	* Creates an instance without opening any environment.
	*/
	public BerkeleyDatabaseDPL() {
	}

	/**
	* Constructor.
	* <p>
	* This will initialize BDB environment required for
	* data retrieval.
	*
	* @param	dbPath					BDB folder exists at this location
	* @param	dbName					Name of the BDB. This is the relative
	*									path, similar to table. Multiple BDB can
	* 									exists under same environment.
	*									For example, /home/user/temp/test/ 
	*									or test.
	* @param	trackExpiredRecords		Expired records are not be deleted, 
	*									user can track them programmatically.
	* @param	autoRemoveExpiredRecords	Expired records should be
	*										automatically deleted. If this is
	*										True, ie, expired records will be
	*										deleted by internal thread.&nbsp;
	*										<strong>trackExpiredRecords
	*										property must be set to
	*										True</strong>.
	* @param	syncType			Synchronization type: Real-Time / Buffered /
	*								No-Sync
	* @param	autoSyncIntervalInSecs	How often data should be flushed to 
	*									disk. In case of buffered sync or 
	*									autoRemoveExpiredRecords mode, this 
	*									defined the delay between data flush.
	*/
	public BerkeleyDatabaseDPL(String dbPath, 
						String dbName, 
						boolean trackExpiredRecords, 
						boolean autoRemoveExpiredRecords,
						int syncType,
						int autoSyncIntervalInSecs) {

		// set instance variables
		this.trackExpiredRecords = trackExpiredRecords;
		this.autoRemoveExpiredRecords = autoRemoveExpiredRecords;
		this.syncType = syncType;
		this.autoSyncIntervalInSecs = autoSyncIntervalInSecs;
		// The environment directory is the base path followed by dbName, so every name gets its
		// own directory.
		this.dbPath = StringUtil.normalizePath(dbPath) + dbName;
		this.dbName = dbName;

		// log
		log.info("Going to open DPL database '" + getMainDatabaseName() + "' with location '" + this.dbPath + "'");
		
		// open environment and database
		openEnvironmentAndDatabase();
		
		// create thread
		if(syncType == SYNC_AUTO || autoRemoveExpiredRecords){
			// The background thread exists only in auto-sync or auto-remove mode. Otherwise run
			// never executes and getInternalThread returns null.
			internalThread = new Thread(this, dbName + "-BDB-Internal");
			internalThread.start();
			log.info("Auto synchronization thread started for '" + this.dbPath + "' with name: " + dbName +"-AutoSync");
		}

	}

	/**
	* Initialize read-only storage
	*
	* @param	dbPath					BDB folder exists at this location
	* @param	dbName					Name of the BDB. This is the relative
	*									path, similar to table. Multiple BDB can
	* 									exists under same environment.
	*									For example, /home/user/temp/test/ 
	*									or test.
	*/
	public BerkeleyDatabaseDPL(String dbPath, 
						String dbName) {

		// set instance variables
		this.trackExpiredRecords = false;
		this.autoRemoveExpiredRecords = false;
		this.syncType = SYNC_DISABLED;
		// A read-only instance never starts the background thread, so this interval is never used.
		this.autoSyncIntervalInSecs = 1;
		this.dbPath = StringUtil.normalizePath(dbPath) + dbName;
		this.dbName = dbName;
		this.readOnly = true;

		// log
		log.info("Going to open READ-ONLY DPL database '" + getMainDatabaseName() + "' with location '" + this.dbPath + "'");
		
		// open environment and database
		openEnvironmentAndDatabase();

	}

	/**
	* Opens/creates environment and database.
	*/
	private void openEnvironmentAndDatabase(){

		// open database
		initDatabase();
		log.info("Primary database opened '" + getMainDatabaseName() + "' with location '" + dbPath + "'");
		
		// count entries
		try{
			// A failed count is only logged, so opening still completes.
			log.info("{} entries found in {} BDB...", countAll(), getMainDatabaseName());
		}catch(Exception e){
			log.error(e.toString(), e);
		}

		// register JMX bean
		objectName = "uk.co.talsatra.session:type=BerkeleyDatabaseDPL-" + dbName;
		// The name is kept so that shutdown unregisters the same bean.
		SystemUtil.registerJmxBean(objectName, this);
		
	}

	/**
	* Creates or opens existing BDB with given name.
	*/
	private void initDatabase(){

		// create directory... if needed
		File file = new File(dbPath);
		createDatabaseDirectory(file);
		
		EnvironmentConfig environmentConfig;
		environmentConfig = new EnvironmentConfig();

		// set read only
		environmentConfig.setReadOnly(readOnly);
		
		// open environment
		if(!readOnly){
			// Only writable environments share the cache, create files and use transactions. The
			// store settings below follow the same split, since a transactional store needs a
			// transactional environment.
			environmentConfig.setSharedCache(true);
			environmentConfig.setAllowCreate(true);
			environmentConfig.setTransactional(true);
		}
		
		// set exception handler
		environmentConfig.setExceptionListener(new EnvExceptionListener());

		// create or open	environment
		environment = new Environment(file, environmentConfig);
		
		// open main db and indexes
		initMainDbAndIndexes();

	}
	
	/**
	* Initializes main database and related indexes.
	*/
	private void initMainDbAndIndexes(){
		
		// create main store config
		StoreConfig storeConfig = new StoreConfig();
		storeConfig.setReadOnly(readOnly);

		// not need when db is read only
		if(!readOnly){
			storeConfig.setAllowCreate(true);
			storeConfig.setTransactional(true);
		}

		// open main database
		mainDB = new EntityStore(environment, getMainDatabaseName(), storeConfig);

		// create object index
		objectByKey = mainDB.getPrimaryIndex(String.class, BerkeleyDatabaseEntryDPL.class);

		// create time indexes
		objectByTime = 	mainDB.getSecondaryIndex(
							objectByKey, 	// Primary index
							Date.class, 			// Key class
							"expiryTimestamp" 	// Entity field name
				);
		
	}
	
	/**
	* Returns name of the main database.
	*/
	private String getMainDatabaseName(){
		return dbName + "_main";
	}
	
	/**
	* Creates BDB folder if it doesn't exists.
	* <p>
	* Utility method to create folder for each BDB.
	*/
	private void createDatabaseDirectory(File file){
		
			// create folder if required
			if(!file.exists()){

				// create directory
				log.debug("Directory does not exist: " + dbPath + ". Going to create directory...");
				
				// create directory
				boolean success = file.mkdirs();
				
				// log success
				if(success)
					log.debug("Directory created: " + dbPath);
				else
					log.debug("Unable to create directory: " + dbPath);
				
			}
		
	}
	
	
	/**
	* Add entry into BDB.
	* <p>
	* Inserts a new entry into BDB with given key and value.
	* @param	session		Object to be saved
	* @throws Exception Error while saving data
	*/
	public synchronized void addRecord(BerkeleyDatabaseEntryDPL<T> session) throws Exception{

		// validate object
		validateEnvironment();
		// Validation runs before any transaction or statistics, so invalid input leaves no trace.
		validateObject(session);
		
		// add record
		addRecord(session, null);

		// log
		log.debug("Record added to BDB: " + session + " at location: " + dbPath);

		// commit immediately, if needed
		if(this.syncType == SYNC_REALTIME)
			syncRecords();
		
	}
	
	
	/**
	* Delete entry with given key from DPL database.
	* <p>
	* Deletes session with given key from DPL, if exists.
	* @param	key					Key to delete session for
	* @throws Exception Error while deleting data
	*/
	public synchronized void removeRecord(String key) throws Exception{
	
		// validate environment
		validateEnvironment();
		
		// check key
		if(key != null){
		
			// delete entry
			removeRecord(key, null);

			// log
			log.debug("Record deleted from BDB: '" + key + "' at location: " + dbPath);

			// commit immediately, if needed
			if(this.syncType == SYNC_REALTIME)
				syncRecords();
			
		}
		
	}
	
	/**
	* Returns a count of the number of records/entries in this database.
	* @return	Total number of entries
	* @throws Exception Error while quering data
	*/
	public synchronized long countAll() throws Exception{
	
		// validate environment
		validateEnvironment();

		// total count
		return objectByKey.count();
		
	}

	/**
	* Fetches requested object from BDB.
	* 
	* @param	sessionKey	Unique name of the session object
	* @return						Requested session in BDB or null if none exists
	* @throws Exception Error while rertieving the record
	*/
	public synchronized BerkeleyDatabaseEntryDPL<T> getRecord(String sessionKey) throws Exception{

		// validate environment
		validateEnvironment();
		
		// record statistics
		fetchCount.incrementAndGet();
		fetchTime.startCounter();
		
		// fetch from database
		try{
			// When the environment fails, it is reopened before the exception is rethrown. The
			// caller still sees the failure, but a retry can use the fresh environment.
			return objectByKey.get(sessionKey);
		}catch(EnvironmentFailureException e){

			// log stack trace
			log.error(e.toString(), e);

			// re-open environment
			reopenEnvironment();
			
			// re-throw
			throw e;
			
		}finally{

			// stop counting
			fetchTime.stopCounter();
			
		}

	}
	
	/**
	* Saves changes to an existing entry. Entry will not be synced until
	* sync is triggered manually, or as per sync settings.
	* ie, it is up to caller to sync collection, this may be used for
	* performance reasons.
	* 
	* @param	session	Object to be updated
	* @param	timeoutInMins	Absolute timeout in minutes,
	* 								ie, new expiry timestamp will be 
	* 								set to NOW + "timeoutInMins"
	* @throws Exception Error while updating the record
	*/
	public void updateRecord(BerkeleyDatabaseEntryDPL<T> session, int timeoutInMins) throws Exception{
		GregorianCalendar sessionExpiryTime = new GregorianCalendar();
		// The expiry is set to now plus the given number of minutes. For example, 30 at 10:00
		// gives 10:30. Zero or a negative value makes the record eligible at the next expired
		// scan.
		sessionExpiryTime.add(Calendar.MINUTE, timeoutInMins);
		session.setExpiryTimestamp(sessionExpiryTime.getTime());

		// update record
		updateRecord(session);

	}
	
	/**
	* Saves changes to an existing entry. Entry will not be synced until
	* sync is triggered manually, or as per sync settings.
	* ie, it is up to caller to sync collection, this may be used for
	* performance reasons.
	* 
	* @param session Object to be updated
	* @throws Exception Error while updating the recrd
	*/
	public synchronized void updateRecord(BerkeleyDatabaseEntryDPL<T> session) throws Exception{

		// validate environment
		validateEnvironment();

		// record statistics
		updateCount.incrementAndGet();
		updateTime.startCounter();
		
		// start transaction
		Transaction tx = environment.beginTransaction(null, null);

		// put both inserts and overwrites by primary key, so an update of a missing key creates
		// the record. In the same way, addRecord silently replaces an existing record that has the
		// same key.
		try{

			// save object
			objectByKey.put(tx, session);

			// commit without sync
			tx.commitNoSync();
			
		}
		catch (Exception e) {
		
			// abort transaction
			log.error(e.toString(), e);
			if (tx != null) {
				tx.abort();
				tx = null;
			}
			
			// rethrow exception
			throw e;
			
		}finally{
			
			// stop counting
			updateTime.stopCounter();
			
		}

		// commit immediately, if needed
		if(syncType == SYNC_REALTIME)
			syncRecords();

		// log
		log.debug("Record updated in BDB: " + session + " at location: " + dbPath);

	}
	
	/**
	* Triggers the flush of DPL data to physical storage.
	* <p>
	* Unnecessary flush may cause some performance degradation, this method used
	* internally and is open to public for advanced usage.
	*/
	@Override
	public void syncRecords(){

		try{
			
			// log
			log.trace("Sync: {}", this.dbName);
			
			// count sync calls
			syncCount.incrementAndGet();
			syncTime.startCounter();
			
			// sync data
			environment.sync();
			
		}catch(EnvironmentFailureException e){

			// log stack trace
			log.error(e.toString(), e);

			// re-open environment
			reopenEnvironment();
			
			// re-throw
			throw e;
			
		}finally{
			
			// stop counting
			syncTime.stopCounter();
			
		}
		
	}
	
	/**
	* Method to perform actual delete operation.
	* 
	* @param	keyData					Unique name of the session object
	* @param	transaction				Transaction handle
	*/
	private void removeRecord(String keyData, Transaction transaction) throws Exception{

		// record statistics
		deleteCount.incrementAndGet();
		deleteTime.startCounter();
		
		// start transaction
		Transaction tx = environment.beginTransaction(null, null);
		
		// Deleting a key that does not exist is not an error. The transaction simply commits with
		// no change.
		try{
			
			// delete from database
			objectByKey.delete(tx, keyData);

			// commit data
			tx.commitNoSync();
			
		}catch(Exception e){

			// abort transaction
			log.error(e.toString(), e);
			if (tx != null) {
				tx.abort();
				tx = null;
			}

			// rethrow exception
			throw e;
			
		}finally{
			
			// stop counting
			deleteTime.stopCounter();
			
		}

	}
	
	/**
	* Method to perform actual create operation.
	* 
	* @param	session		Object to be saved
	* @param	transaction         Transaction handle
	*/
	private void addRecord(BerkeleyDatabaseEntryDPL<T> session, Transaction transaction) throws Exception{

		// record statistics
		addCount.incrementAndGet();
		addTime.startCounter();
		
		// create transaction
		Transaction tx = environment.beginTransaction(null, null);
		
		try{
			
			// save object
			objectByKey.put(tx, session);

			// commit without sync
			tx.commitNoSync();

			
		}catch(Exception e){

			// abort transaction
			log.error(e.toString(), e);
			if (tx != null) {
				tx.abort();
				tx = null;
			}
			
			// rethrow exception
			throw e;
			
		}finally{
			
			// stop counting
			addTime.stopCounter();
			
		}

	}
	
	/**
	* Checks all parameters of session object
	*/
	private void validateObject(BerkeleyDatabaseEntryDPL<T> session) throws IllegalArgumentException{
		
		// entry must exists
		if(session == null)
			throw new IllegalArgumentException("BerkeleyDatabaseEntryDPL cannot be null.");
		
		// key must exists
		if(session.getKey() == null)
			throw new IllegalArgumentException("Key parameter cannot be null.");
		
		// there must be some object
		if(session.getObject() == null)
			throw new IllegalArgumentException("Object parameter cannot be null.");

		// expiry time is required when expired records are tracked
		if(trackExpiredRecords){
			if(session.getExpiryTimestamp() == null){
				throw new IllegalArgumentException("Expiry timestamp parameter cannot be null.");
			}
		}
		
	}
	
	/**
	* Checks if environment is ready to receive
	* any new operation. This method must be called by 
	* every method to prevent request being processed
	* when environment is in non-working condition.
	*/
	private void validateEnvironment() throws IllegalStateException{
		
		try {
			
			// wait while a purge is in progress
			getPurgeLatch(false).await();
			
		} catch (InterruptedException e) {
			log.error(e.toString(), e);
		}
		
		if(isShutdown){
			String shutdownTimestamp = shutdownTime == null ? "Unknown" : shutdownTime.toString("yyyy-MM-dd hh:mm:ss");
			String errorMessage = "Database shutdown process started. Shutdown was called at " + shutdownTimestamp + " by:\n" + shutdownStackTrace; 
			throw new IllegalStateException(errorMessage);
		}

	}
	

	/**
	* Handler to check expired records and then delete them.
	*/
	@Override
	public void run() {

		// repeat until database is shutdown
		while(!isShutdown){

			try{

				// repeat every n time
				try {
					// The interval is read again on every pass, so a change made with
					// setAutoSyncIntervalInSecs takes effect from the next sleep.
					Thread.sleep(autoSyncIntervalInSecs * 1000);
				} catch (InterruptedException e) {
					// An interrupt is how shutdown stops this thread. The flag is cleared, pending
					// commits are flushed once, and then the thread exits.
					Thread.interrupted();
					syncRecords();
					return;
				}

				// JE invalidates the environment when a thread is interrupted inside its I/O, so
				// this work holds the lock that shutdown takes to interrupt the thread
				synchronized(this){

					// remove expired entries
					if(this.autoRemoveExpiredRecords)
						removeExpiredRecords();

					// trigger sync, if required
					if(this.syncType == SYNC_AUTO){
						syncRecords();
					}

				}
				
			}catch(Exception e){

				// just log exception and continue
				log.error(e.toString(), e);

				// sleep for desired time, even if job is still running
				try {
					// After a failed pass the thread sleeps here and then again at the top of the
					// loop, so the retry comes about two intervals later. For example, with a 20 s
					// interval the retry comes after about 40 s.
					Thread.sleep(autoSyncIntervalInSecs * 1000);
				} catch (InterruptedException e1) {
					Thread.interrupted();
					syncRecords();
					return;
				}
				
			}
			
		}

	}
	
	/**
	* Re-opens bdb environment.
	* <p>
	* Shuts down and opens BDB environment. This method is called internally
	* when environment fails. Typical example: Disk goes down.
	* <p>
	* Applications will typically shutdown. This method is provided so that 
	* application can try to recover from this situation.
	*/
	public void reopenEnvironment(){
		
		// log
		log.warn("Reopening BDB environment at: " + dbPath);
		// The store is closed before its environment, and initDatabase then replaces the
		// environment, the store and both indexes. The JMX bean stays registered under the same
		// name.
		log.debug("Closing database and environment at: {}", dbPath);
		
		// close environment
		if(mainDB != null)
			mainDB.close();
		
		// close environment
		if(environment != null)
			environment.close();
		
		// re-init database
		initDatabase();

		// log
		log.debug("Successfully reopened BDB environment at: " + dbPath);
		
	}
	
	/**
	* @return the mainDB
	*/
	public EntityStore getMainDB() {
		return mainDB;
	}
	
	/**
	* @return the environment
	*/
	public Environment getEnvironment() {
		return environment;
	}
	
	
	
	/**
	* Deletes all expired records.
	* <p>
	* <strong>Note: </strong>Records must be tracked via trackExpiredRecords
	* setting.
	* @throws Exception Exception while removing expired records
	*/
	private void removeExpiredRecords() throws Exception{
		// A limit of -1 removes every expired record in one pass and builds no list.
		queryExpiredRecords(true, false, -1);
	}

	
	/**
	* Return expired records.
	* <p>
	* <strong>Note: </strong>Records must be tracked via trackExpiredRecords
	* setting.
	* @return Expired session list
	* @throws Exception Exception while querying expired records
	*/
	public ArrayList<BerkeleyDatabaseEntryDPL<T>> getExpiredRecords() throws Exception{
		// Returns expired records without deleting them, capped at
		// defaultMaxExpiredEntriesToProcess, which is 3000 unless changed.
		return queryExpiredRecords(false, true);
	}
	
	/**
	 * Deletes all records from the database. Other operations wait until
	 * the purge has finished.
	 */
	@Override
	public synchronized void purge(){
		// before the latch is replaced, so this call does not wait on its own latch
		validateEnvironment();
		try{
			
			// log
			log.warn("Going to purge BDB '{}' at '{}' ", dbName, dbPath);
			
				// get latch
				getPurgeLatch(true);
				
				// truncate database
				try{
					// Truncating replaces the contents, then the store is closed and reopened.
					// This means objectByKey and objectByTime are new objects afterwards, and any
					// index reference taken before the purge belongs to the closed store.
					mainDB.truncateClass(BerkeleyDatabaseEntryDPL.class);
					mainDB.close();
					this.initMainDbAndIndexes();
					
				}catch(Exception e){
					// A truncate failure is only logged, and the latch is still released, so
					// callers continue against whatever state the store was left in.
					log.warn("Exception while truncating BDB: " + dbName + "", e);
				}
			
			// log
			log.warn("Purge process for '{}' completed at '{}' ", dbName, dbPath);
			
		}finally{
			
			// release latch
			this.purgeLatch.countDown();
			
		}
	}
	
	/**
	* Returns the current purge latch, replacing it with a new
	* one first when requested.
	*/
	private CountDownLatch getPurgeLatch(boolean update){
		synchronized(this){
			if(update){
				// Replacing the latch lets a new purge block callers without touching waiters that
				// are still on an earlier, already released latch.
				this.purgeLatch = new CountDownLatch(1);
			}
			
			// just set some value
			if(this.purgeLatch == null)
				this.purgeLatch = new CountDownLatch(0);
			
			return this.purgeLatch;
		}
	}
	
	/**
	* Returns expired entries list from BDB.
	* 
	* @param	deleteExpiredRecords	If expired records needs to be deleted
	* @param	returnExpiredRecords	If expired records needs to be returned
	* @param	maxEntriesToProcess		Maximum number of entries to process,
	* 									-1 for no limit
	* 
	* @return	Expired records
	* 
	* @throws Exception Error while querying records
	*/
	public synchronized ArrayList<BerkeleyDatabaseEntryDPL<T>> queryExpiredRecords(boolean deleteExpiredRecords, 
															boolean returnExpiredRecords,
															int maxEntriesToProcess) throws Exception{

		
		// create entity cursor to point to current location in database
		EntityCursor<BerkeleyDatabaseEntryDPL> cursor = null;

		// total expired entries fetched
		int entriesProcessed = 0;
		
		// transaction
		Transaction tx = null;
		
		// new collection for expired entries
		ArrayList<BerkeleyDatabaseEntryDPL<T>> expiredRecords = new ArrayList<BerkeleyDatabaseEntryDPL<T>>();
		
		try{
		
			// log
			log.info("Deleting expired records from '{}' located at '{}'...", dbName, dbPath);
			
			// record statistics
			expiredRecordsCount.incrementAndGet();
			expiredRecordsTime.startCounter();
			
			// create transaction
			tx = environment.beginTransaction(null, null);

			
			// This check runs after the transaction has begun, so the catch block is what aborts
			// it.
			if(!trackExpiredRecords)
				throw new IllegalStateException("trackExpiredRecord has been set to false");
			
			// The range has no lower bound and runs up to the current time, excluding it, so only
			// entries whose expiry is strictly before now are visited, oldest first. An entry
			// expiring at exactly this instant is left for the next run.
			cursor = objectByTime.entities(
									tx,
									null,
									false,
									new Date(), 
									false,
									null);
			
			// process all expired entries
			for (Iterator<BerkeleyDatabaseEntryDPL> iterator = cursor.iterator(); iterator.hasNext();){
				BerkeleyDatabaseEntryDPL<T> entry = (BerkeleyDatabaseEntryDPL<T>) iterator.next();

				// return as well
				if(returnExpiredRecords)
					expiredRecords.add(entry);

				// delete
				if(deleteExpiredRecords){
					// Deletes the entity the cursor is on, inside the same transaction, so the
					// delete only lands when the finally block commits.
					if(cursor.delete())
						log.debug("Deleted expired record from BDB: {}", entry);
				}
				
				// increment total entries processed
				entriesProcessed++;
				
				// only return max number of records
				if(maxEntriesToProcess != -1){

					// break out when we have fetched max entries
					if(entriesProcessed >= maxEntriesToProcess)
						break;
					
				}
				
			}
		
			// log
			log.info("Deleted {} expired records from '{}' located at '{}'...", new Object[]{entriesProcessed, dbName, dbPath});
			
			return expiredRecords;
		
		}catch(Exception e){

			// abort transaction
			log.error(e.toString(), e);
			// The transaction is set to null here so the finally block does not also try to commit
			// a transaction that was aborted.
			if (tx != null) {
				tx.abort();
				tx = null;
			}
			
			// re-throw
			throw e;
			
		}finally{
			
			try {
				
				// close cursor
				if(cursor != null)
					cursor.close();
				
				// commit transaction is sync set
				if (tx != null && deleteExpiredRecords && this.syncType == SYNC_REALTIME) {
					tx.commitSync();
				}else if (tx != null) {
					tx.commitNoSync();
				}				
				
			} catch (Exception e) {
				
				// log exception
				log.error(e.toString(), e);
				
			}
			
			// stop counting
			expiredRecordsTime.stopCounter();
			
			// log when too many expired entries remains in bdb
			if(maxEntriesToProcess > 0){
			
				if(expiredRecords.size() >= maxEntriesToProcess)
					log.warn("Too many expired records in BDB '{}' with location '{}'. Expired entries fetched in currect bactch: {}. Total size of  BDB: {}", dbName, dbPath, expiredRecords.size(), countAll());
				
			}
			
		}
		
	}

	/**
	* Returns expired entries list from BDB.
	* 
	* @param	deleteExpiredRecords	If expired records needs to be deleted
	* @param	returnExpiredRecords	If expired records needs to be returned 
	* 
	* @return	Expired records
	* 
	* @throws Exception Error reading records
	*/
	public ArrayList<BerkeleyDatabaseEntryDPL<T>> queryExpiredRecords(boolean deleteExpiredRecords, boolean returnExpiredRecords) throws Exception{
		// Uses the limit as it stands at the moment of the call, so a change through the setter
		// affects later calls only.
		return queryExpiredRecords(deleteExpiredRecords, returnExpiredRecords, defaultMaxExpiredEntriesToProcess);
	}
	
	/**
	 * @return the defaultMaxExpiredEntriesToProcess
	 */
	public int getDefaultMaxExpiredEntriesToProcess() {
		return defaultMaxExpiredEntriesToProcess;
	}

	/**
	 * @param defaultMaxExpiredEntriesToProcess the defaultMaxExpiredEntriesToProcess to set
	 */
	public void setDefaultMaxExpiredEntriesToProcess(
			int defaultMaxExpiredEntriesToProcess) {
		this.defaultMaxExpiredEntriesToProcess = defaultMaxExpiredEntriesToProcess;
	}
	
	/** 
	 * @return the dbPath
	 */
	@Override
	public String getDbPath() {
		return dbPath;
	}
	
	/**
	 * @return the dbName
	 */
	@Override
	public String getDbName() {
		return dbName;
	}

	/** 
	 * @return the internalThread
	 */
	public Thread getInternalThread() {
		return internalThread;
	}
	
	/**
	* @return autoSyncIntervalInSecs
	*/
	@Override
	public int getAutoSyncIntervalInSecs() {
		return autoSyncIntervalInSecs;
	}
	
	/**
	* Sets the autoSyncIntervalInSecs.
	* <p>It is used for two purpose:
	* <ol>
	* <li>Auto sync interval. How many seconds data should be flushed to disk.</li>
	* <li>Auto remove expired records. After how many seconds expired records should be removed from memory and disk.</li>
	* </ol>
	* <p>
	* @param autoSyncIntervalInSecs the autoSyncIntervalInSecs to set
	*/
	public void setAutoSyncIntervalInSecs(int autoSyncIntervalInSecs) {
		// Takes effect after the sleep that is currently in progress ends.
		this.autoSyncIntervalInSecs = autoSyncIntervalInSecs;
	}
	
	/**
	* @return trackExpiredRecords
	*/
	public boolean isTrackExpiredRecords() {
		return trackExpiredRecords;
	}
	
	/**
	* @return autoRemoveExpiredRecords
	*/
	public boolean isAutoRemoveExpiredRecords() {
		return autoRemoveExpiredRecords;
	}
	
	/**
	* Returns predefined type of sync.
	* Possible values are:
	* <ul>
	* <li>SYNC_REALTIME (1)</li>
	* <li>SYNC_AUTO (2)</li>
	* <li>SYNC_DISABLED (3)</li>
	* </ul>
	* <p>
	* Sync refers to writing data to disk by BDB.
	* @return syncType
	*/
	public int getSyncType() {
		return syncType;
	}
	
	/** 
	 * @return the readOnly
	 */
	public boolean isReadOnly() {
		return readOnly;
	}
	
	
	/**
	 * @return the addCount
	 */
	@Override
	public long getAddCount() {
		return addCount.get();
	}

	/**
	 * @return the fetchCount
	 */
	@Override
	public long getFetchCount() {
		return fetchCount.get();
	}

	/**
	 * @return the deleteCount
	 */
	@Override
	public long getDeleteCount() {
		return deleteCount.get();
	}

	/**
	 * @return the updateCount
	 */
	@Override
	public long getUpdateCount() {
		return updateCount.get();
	}

	/**
	 * @return the expiredRecordsCount
	 */
	@Override
	public long getExpiredRecordsCount() {
		return expiredRecordsCount.get();
	}

	/**
	 * @return the syncCount
	 */
	@Override
	public long getSyncCount() {
		return syncCount.get();
	}

	/**
	 * @return the addTime
	 */
	@Override
	public float getAddTime() {
		return addTime.getAverageTimeTaken();
	}

	/**
	 * @return the fetchTime
	 */
	@Override
	public float getFetchTime() {
		return fetchTime.getAverageTimeTaken();
	}

	/**
	 * @return the deleteTime
	 */
	@Override
	public float getDeleteTime() {
		return deleteTime.getAverageTimeTaken();
	}

	/**
	 * @return the updateTime
	 */
	@Override
	public float getUpdateTime() {
		return updateTime.getAverageTimeTaken();
	}

	/**
	 * @return the expiredRecordsTime
	 */
	@Override
	public float getExpiredRecordsTime() {
		return expiredRecordsTime.getAverageTimeTaken();
	}

	/**
	 * @return the syncTime
	 */
	@Override
	public float getSyncTime() {
		return syncTime.getAverageTimeTaken();
	}
	
	/*
	 *  @see uk.co.talsatra.session.BerkeleyDatabaseDPLMBean#getSize()
	*/
	@Override
	public long getSize(){
		try{
			return countAll();
		}catch(Exception e){
			log.error(e.toString(), e);
			// -1 marks a failed count, so a caller can tell it apart from an empty database.
			return -1;
		}
	}
	
	/**
	* Shuts down backgroun thread and close BDB environment.
	*/
	public void shutdown(){

		try{
			log.warn("Shutting down BDB environment at: " + dbPath);

			// shutdown state now
			shutdownStackTrace = SystemUtil.parseStackTrace(Thread.currentThread().getStackTrace());
			shutdownTime = new DateTime();
			// shutdown thread, under the lock that run holds while it works inside JE
			synchronized(this){
				// Set before the interrupt, so the loop in run stops. From now on every call to
				// validateEnvironment throws with the time and caller recorded above.
				isShutdown = true;
				if(this.internalThread != null)
					this.internalThread.interrupt();
			}
			if(this.internalThread != null){
				// Waits for the thread to finish before anything is closed, so its final
				// syncRecords runs against an open environment. syncRecords does not call
				// validateEnvironment, so the shutdown flag does not block it.
				ThreadUtil.waitForThreadToDie(internalThread);
			}

			// close environment
			if(mainDB != null)
				mainDB.close();

			// close environment
			if(environment != null)
				environment.close();

			// unregister JMX Bean
			SystemUtil.unregisterJmxBean(this.objectName);
			
			// log
			log.warn("BDB environment shutdown completed at: " + dbPath);

		}catch(Exception e){
			log.error(e.toString(), e);
		}

	}
	
	public static void main(String[] args){
		
		try{
			
			// create database object
			BerkeleyDatabaseDPL<HashMap<String, String>> session = 
				new BerkeleyDatabaseDPL<HashMap<String, String>>("/home/sampleuser/temp/", 
						"test4",
						true, 
						true, 
						BerkeleyDatabaseDPL.SYNC_REALTIME,
						20);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("test1", "test3");
			map.put("test2", "test4");
			
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR, cal.get(Calendar.HOUR) - 1);

			GregorianCalendar cal2 = new GregorianCalendar();
			// Two minutes ahead, so the records added below are not yet expired when the expired
			// list is printed.
			cal2.add(Calendar.MINUTE, 2);
			
			// declare all variable
			BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj1 = null;
			BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj2 = null;
			BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj3 = null;
			BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj4 = null;
			
			// total entries
			System.out.println("Total Entries: " + session.countAll());
	
			// print entries again
			BerkeleyDatabaseEntryDPL<HashMap<String, String>> obj = session.getRecord("1");
			if(obj == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj);
			
			obj2 = session.getRecord("2");
			if(obj2 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj2);
			
			obj3 = session.getRecord("3");
			if(obj3 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj3);
			
			obj4 = session.getRecord("4");
			if(obj4 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj4);
			
			obj1 = new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("1", map, cal2.getTime());
			obj2 = new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("2", map, cal2.getTime());
			obj3 = new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("3", map, cal2.getTime());
			obj4 = new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("4", map, cal2.getTime());
			
			session.addRecord(obj1);
			session.addRecord(obj2);
			session.addRecord(obj3);
			session.addRecord(obj4);
			
			// set expiry timestamp to now
			obj3.setExpiryTimestamp(new Date());
			session.updateRecord(obj3);
			
			
			// total entries
			System.out.println("Total Entries: " + session.countAll());
			
			// get expired records
			System.out.println("Printing expired records: " + session.getExpiredRecords());
			
			// print entries again
			obj = session.getRecord("1");
			if(obj == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj);
			
			obj2 = session.getRecord("2");
			if(obj2 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj2);
			
			obj3 = session.getRecord("3");
			if(obj3 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj3);
			
			obj4 = session.getRecord("4");
			if(obj4 == null)
				System.out.println("Entry has been deleted from BDB");
			else
				System.out.println("Entry found: " + obj4);

			// add more records
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("5", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("6", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("7", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("8", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("9", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("10", map, cal2.getTime()));
			session.addRecord(new BerkeleyDatabaseEntryDPL<HashMap<String, String>>("11", map, cal2.getTime()));
			
			// sync data
			session.syncRecords();

			// total entries
			System.out.println("Total Entries: " + session.countAll());
			
			// After purge the count printed next is 0, and calls made during the purge wait on the
			// latch.
			session.purge();
			
			System.out.println("After truncate: Total Entries=" + session.countAll());

			
			// sleep
			Thread.sleep(Long.MAX_VALUE);	
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
}
