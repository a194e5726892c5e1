/*
 * Stand-in for the time-stamp authority that tsa_URL names, which can't be reached from here: an
 * RFC 3161 server on 127.0.0.1 over BouncyCastle. See README, "stubs/".
 */
package stub.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers POSTed time-stamp queries with granted responses signed by a self-signed TSA certificate
 * made at start; a request it can't accept gets a rejection response.
 */
public class TimeStampServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeStampServer.class);

	/** The digest algorithms it stamps: GOST R 34.11-94 and SHA-256. */
	private static final Set<ASN1ObjectIdentifier> ACCEPTED_ALGORITHMS = Set.of(TSPAlgorithms.GOST3411, TSPAlgorithms.SHA256);

	/** The policy of tokens whose request names none. */
	private static final ASN1ObjectIdentifier DEFAULT_POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");

	private final HttpServer server;
	private final TimeStampResponseGenerator generator;
	private final AtomicLong serialNumber = new AtomicLong();

	public TimeStampServer(int port) throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		// The key pair and self-signed certificate are made anew at each start, so unlike a
		// time-stamp authority whose certificate is issued under a CA, these tokens chain to no
		// root, and a certificate kept from an earlier run won't verify them.
		X509Certificate certificate = createCertificate(keyPair);

		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
				new JcaDigestCalculatorProviderBuilder().build().get(new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
				DEFAULT_POLICY);
		// the token carries the certificate only when the request asks for it
		tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
		generator = new TimeStampResponseGenerator(tokenGenerator, ACCEPTED_ALGORITHMS);

		// Unlike the service that tsa_URL names, this binds to the loopback address only, so only
		// this machine can reach it; a port of 0 takes a free port, which getPort then reports.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		LOGGER.info("TSA stand-in listens on http://127.0.0.1:" + getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A self-signed certificate with the critical extended key usage timeStamping that RFC 3161
	 * asks of a TSA.
	 */
	private static X509Certificate createCertificate(KeyPair keyPair) throws Exception {
		X500Name name = new X500Name("CN=TSA stand-in");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 365L * 86400000L), name, keyPair.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply = answer(exchange.getRequestBody());
		exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream os = exchange.getResponseBody();
		os.write(reply);
		os.close();
	}

	private byte[] answer(InputStream body) throws IOException {
		try {
			TimeStampRequest request;
			try {
				request = new TimeStampRequest(body);
			} catch (IOException e) {
				LOGGER.error("Unreadable time-stamp request", e);
				return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "unreadable request").getEncoded();
			}
			// checks the algorithm and the digest length; a failed check gives a rejection response
			return generator.generate(request, BigInteger.valueOf(serialNumber.incrementAndGet()), new Date()).getEncoded();
		} catch (TSPException e) {
			throw new IOException(e);
		}
	}

	/**
	 * @param args the port to listen on
	 */
	public static void main(String[] args) throws Exception {
		new TimeStampServer(Integer.parseInt(args[0]));
	}
}
