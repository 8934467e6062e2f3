/*
 * Checked marker exception that CommunicationWorker throws when isGprsAvailable reports no
 * connection.
 */
package de.belmeza.yellowtimemanager.service;

public class GsmFailException extends Exception {
	private static final long serialVersionUID = 7010723284992758116L;
}
