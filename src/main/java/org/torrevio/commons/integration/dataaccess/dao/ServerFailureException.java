package org.torrevio.commons.integration.dataaccess.dao;

/**
 * Carries a server's {@link ServerFailure} to receivers that take a Throwable.
 */
public class ServerFailureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ServerFailure serverFailure;

	public ServerFailureException(ServerFailure serverFailure) {
		super(serverFailure.getMessage());
		this.serverFailure = serverFailure;
	}

	public ServerFailure getServerFailure() {
		return serverFailure;
	}
}
