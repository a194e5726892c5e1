/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.tsp;

import java.math.BigInteger;

/**
 * Builds RFC 3161 time-stamp requests, over BouncyCastle's generator.
 */
public class TimeStampRequestGenerator {

	private final org.bouncycastle.tsp.TimeStampRequestGenerator generator = new org.bouncycastle.tsp.TimeStampRequestGenerator();

	public void setCertReq(boolean certReq) {
		generator.setCertReq(certReq);
	}

	public void setReqPolicy(String reqPolicy) {
		generator.setReqPolicy(reqPolicy);
	}

	public TimeStampRequest generate(String digestAlgorithmOid, byte[] digest, BigInteger nonce) {
		return new TimeStampRequest(generator.generate(digestAlgorithmOid, digest, nonce));
	}
}
