/*
 * Mutable holder for one GPS fix, offering two text forms: a pipe-separated one for the portal and
 * a labelled one for logs.
 */
package de.belmeza.yellowtimemanager.portal;

/**
 * A GPS position as it is sent to the portal. FixState is 1 for a valid fix, 0 otherwise; Time is
 * the moment of the fix in epoch milliseconds.
 */
public class GpsPosition {
	public double Latitude;
	public double Longitude;
	public int Satellites;
	public float Speed;
	public float Bearing;
	public int FixState;
	public long Time;
	
	/**
	 * The six fields as the portal and the booking history read them:
	 * Longitude|Latitude|Satellites|Speed|Bearing|FixState.
	 */
	public String toGpsString() {
		// Longitude comes before Latitude here, unlike the field order. Numbers use Java's default
		// formatting, for example "8.5|50.1|5|0.0|0.0|1".
		return Longitude + "|" + Latitude + "|" + Satellites + "|" + Speed + "|" + Bearing + "|" + FixState;
	}
	
	@Override
	public String toString() {
		return "[Latitude=" + Latitude
				+ ",Longitude=" + Longitude
				+ ",Satellites=" + Satellites
				+ ",Speed=" + Speed
				+ ",Bearing=" + Bearing
				+ ",FixState=" + FixState
				+ ",Time=" + Time
				+ "]";
	}
}
