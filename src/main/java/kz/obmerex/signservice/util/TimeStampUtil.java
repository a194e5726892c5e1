/*
 * Obtains a signed timestamp from a TSP server over HTTP for a digest the caller computes, and
 * checks it before returning it. generateTimeStamp builds a request with a time-based nonce and
 * posts it over a connection from ConnectionUtil. It then rejects failed statuses, matches the
 * reply to the request, finds the signer certificate inside the token and verifies the token
 * signature with it. Any failure surfaces as TimeStampException.
 */
package kz.obmerex.signservice.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import kz.obmerex.signservice.exception.TimeStampException;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;
import kz.gov.pki.kalkan.tsp.TimeStampRequest;
import kz.gov.pki.kalkan.tsp.TimeStampRequestGenerator;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger("TimeStampUtil");
	private static final String TS_QUERY_MIME_TYPE = "application/timestamp-query";

	public static TimeStampResponse generateTimeStamp(URL tspUrl, byte[] digest, String tspAlgorithm) throws TimeStampException {
		LOGGER.info("Start generating timeStamp");

		try {

			TimeStampRequestGenerator tstGenerator = new TimeStampRequestGenerator();
			// Asks the server to include its certificate, because the signer certificate is later
			// looked up only in the token's own store.
			tstGenerator.setCertReq(true);
			tstGenerator.setReqPolicy(KNCAObjectIdentifiers.tsa_gost_policy.getId());

			// The millisecond clock serves as the nonce, and validate(request) checks that the
			// reply echoes it; two requests in the same millisecond share a nonce.
			BigInteger nonce = BigInteger.valueOf(System.currentTimeMillis());
			LOGGER.info("TimeStamp nonce (request): " + nonce);

			TimeStampRequest request = tstGenerator.generate(tspAlgorithm, digest, nonce);
			byte[] requestData = request.getEncoded();

			// The cast assumes an http or https URL.
			HttpURLConnection connection = (HttpURLConnection) ConnectionUtil.getUrlConnection(tspUrl);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", TS_QUERY_MIME_TYPE);
			connection.connect();

			OutputStream requestStream = connection.getOutputStream();
			requestStream.write(requestData);
			// The request body must be written and closed before getInputStream is called for the
			// reply.
			requestStream.close();

			InputStream responseStream = connection.getInputStream();
			TimeStampResponse timeStampResponse = new TimeStampResponse(responseStream);

			LOGGER.info("STATUS = " + timeStampResponse.getStatus());
			// Statuses 0 (granted) and 1 (granted with modifications) are accepted; 2 and above
			// are rejections.
			if (timeStampResponse.getStatus() > 1) {
				LOGGER.error("INFO : " + timeStampResponse.getStatusString());
				LOGGER.error(" " + timeStampResponse.getFailInfo());
				throw new TimeStampException(timeStampResponse.getStatusString());
			}
			// Throws if the reply does not match the request, for example a different nonce or
			// message imprint.
			timeStampResponse.validate(request);

			X509CertSelector signerConstraints = timeStampResponse.getTimeStampToken().getSID();
			LOGGER.info("constraints: " + signerConstraints);

			CMSSignedData cmsData = timeStampResponse.getTimeStampToken().toCMSSignedData();
			CertStore certs = cmsData.getCertificatesAndCRLs("Collection", "KALKAN");

			// Selects certificates matching the signer identifier, and the first match is used for
			// verification.
			Collection<?> certCollection = certs.getCertificates(signerConstraints);
			Iterator<?> certIt = certCollection.iterator();
			if (!certIt.hasNext()) {
				throw new TimeStampException("Validating certificate not found");
			}

			LOGGER.info("Validating...");
			X509Certificate cert = (X509Certificate) certIt.next();

			// Needs the KALKAN provider to be registered, as main does with Security.addProvider.
			timeStampResponse.getTimeStampToken().validate(cert, "KALKAN");
			LOGGER.info("Timestamp response signature validating successfully");
			LOGGER.info("Timestamp : " + timeStampResponse.getTimeStampToken().getTimeStampInfo().getGenTime().toString());

			return timeStampResponse;

		} catch (Exception e) {
			// The TimeStampExceptions thrown above are also caught here and wrapped again.
			throw new TimeStampException(e);
		}
	}

	public static void main(String[] args) {
		try {
			Security.addProvider(new KalkanProvider());
			ConnectionUtil.init(false, null, null, null, null, false);
			byte[] data = "test".getBytes();
			// The digest uses the same algorithm as the request, so the imprint's algorithm
			// matches the hashed bytes.
			byte[] hash = SignUtil.getDigest(data, TSPAlgorithms.GOST34311GT);
			TimeStampResponse response = generateTimeStamp(new URL("http://tsp.pki.kz"), hash, TSPAlgorithms.GOST34311GT);
			System.out.println(response.getStatus());
			System.out.println(response.getTimeStampToken().getTimeStampInfo().getGenTime());
			System.out.println(response.getTimeStampToken().getTimeStampInfo().getSerialNumber());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
