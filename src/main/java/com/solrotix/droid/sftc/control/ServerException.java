package com.solrotix.droid.sftc.control;

/**
 * An error the server reported in its response; the message is the server's error code.
 */
public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}
}
