/*
 * Thrown by CommunicationWorker when the reply lacks the init acknowledgement; the worker then
 * stops.
 */
package de.belmeza.yellowtimemanager.service;

public class NoAuthorizationException extends Exception {
	private static final long serialVersionUID = -3933667224620241544L;
}
