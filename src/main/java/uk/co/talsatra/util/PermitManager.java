/*
 * Counts permits taken against a fixed total; the methods that check and change the count are
 * synchronized, so each check and change happens as one step.
 */
package uk.co.talsatra.util;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.talsatra.util.exception.PermitExceedException;

public class PermitManager implements PermitManagerMBean, Serializable{
	private static final long serialVersionUID = -539801721551516824L;
	AtomicInteger permitCounter = new AtomicInteger();
	int totalPermits;
	Object lock = new Object();
	
	public PermitManager(int totalPermits){
		this.totalPermits = totalPermits;
	}
	
	/**
	 * Returns the count after taking one: with a total of 2, calls give 1, then 2, then throw.
	 */
	public synchronized int acquirePermit() throws PermitExceedException{
		if( permitCounter.get() < totalPermits ){
			return permitCounter.incrementAndGet();
		}else{
			throw new PermitExceedException(totalPermits);
		}
	}
	
	/**
	 * At zero the count stays zero, and zero is returned.
	 */
	public synchronized int releasePermit(){
		if( permitCounter.get() > 0 ){
			return permitCounter.decrementAndGet();
		}else{
			return permitCounter.get();
		}
	}
	
	public synchronized int getAvailablePermits(){
		return totalPermits - permitCounter.get();
	}
	
	public int getTotalPermits(){
		return this.totalPermits;
	}
}
