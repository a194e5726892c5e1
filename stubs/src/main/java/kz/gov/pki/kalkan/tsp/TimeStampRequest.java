/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.tsp;

import java.io.IOException;

/**
 * An RFC 3161 time-stamp request, over BouncyCastle's.
 */
public class TimeStampRequest {

	final org.bouncycastle.tsp.TimeStampRequest request;

	TimeStampRequest(org.bouncycastle.tsp.TimeStampRequest request) {
		this.request = request;
	}

	public byte[] getEncoded() throws IOException {
		return request.getEncoded();
	}
}
