/*
 * Read-only permit figures that PermitManager exposes through this interface.
 */
package uk.co.talsatra.util;

public interface PermitManagerMBean {
	public int getAvailablePermits();
	public int getTotalPermits();
}
