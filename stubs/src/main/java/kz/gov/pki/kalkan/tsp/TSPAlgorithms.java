/*
 * Stand-in for the KalkanCrypt library, which no registry here serves: only what the sign
 * service calls. See README, "stubs/".
 */
package kz.gov.pki.kalkan.tsp;

/**
 * Digest algorithms of time-stamp requests, as OID strings.
 */
public interface TSPAlgorithms {

	/** GOST R 34.11-94. */
	String GOST34311GT = "1.2.643.2.2.9";
}
