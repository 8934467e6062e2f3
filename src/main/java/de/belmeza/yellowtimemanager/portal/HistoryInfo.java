/*
 * Plain field holder; PortalMessage.enqueue stores Description, Key and Username in the queue row.
 */
package de.belmeza.yellowtimemanager.portal;

/**
 * What the booking history shows for a queued message: the booking title and the person who
 * booked it.
 */
public class HistoryInfo {
	public String Key;
	public String Username;
	public String Description;
}
