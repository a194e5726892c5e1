/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.tsp;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.tsp.TSPException;

/**
 * An RFC 3161 time-stamp response, over BouncyCastle's.
 */
public class TimeStampResponse {

	private final org.bouncycastle.tsp.TimeStampResponse response;

	public TimeStampResponse(InputStream in) throws TSPException, IOException {
		response = new org.bouncycastle.tsp.TimeStampResponse(in);
	}

	public int getStatus() {
		return response.getStatus();
	}

	public String getStatusString() {
		return response.getStatusString();
	}

	public PKIFailureInfo getFailInfo() {
		return response.getFailInfo();
	}

	/**
	 * Checks that the response answers this request: status, message imprint, nonce, policy and the
	 * certificate asked for.
	 */
	public void validate(TimeStampRequest request) throws TSPException {
		response.validate(request.request);
	}

	/**
	 * @return the token, or null when the response carries none
	 */
	public TimeStampToken getTimeStampToken() {
		org.bouncycastle.tsp.TimeStampToken token = response.getTimeStampToken();
		return token == null ? null : new TimeStampToken(token);
	}
}
