/*
 * Sends time-stamp requests through TimeStampUtil to a local time-stamp server started once for
 * the class, and checks a granted response and a refused one.
 */
package kz.obmerex.signservice.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.tsp.TSPAlgorithms;
import kz.gov.pki.kalkan.tsp.TimeStampResponse;
import kz.obmerex.signservice.exception.TimeStampException;

import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.tsa.TimeStampServer;

/**
 * Time-stamps from the TSA stand-in, granted and rejected.
 */
class TimeStampUtilTest {

    private static URL tsa;

    @BeforeAll
    static void startTsa() throws Exception {
        tsa = new URL("http://127.0.0.1:" + new TimeStampServer(0).getPort());
        // ConnectionUtil is set up once, before any request goes out.
        ConnectionUtil.init(false, null, null, null, null, false);
    }

    @Test
    void grantedTimeStampPassesEveryCheck() throws Exception {
        // The digest and the algorithm OID passed with it must agree, since the token's imprint is
        // compared with these bytes.
        byte[] digest = SignUtil.getDigest("data".getBytes(StandardCharsets.UTF_8), TSPAlgorithms.GOST34311GT);

        TimeStampResponse response = TimeStampUtil.generateTimeStamp(tsa, digest, TSPAlgorithms.GOST34311GT);

        // Status 0 is granted in RFC 3161.
        assertEquals(0, response.getStatus());
        TimeStampTokenInfo info = response.getTimeStampToken().getTimeStampInfo();
        assertArrayEquals(digest, info.getMessageImprintDigest());
        // The token must carry the GOST policy the service asks for.
        assertEquals(KNCAObjectIdentifiers.tsa_gost_policy, info.getPolicy());
    }

    @Test
    void rejectedRequestEndsInTimeStampException() throws Exception {
        // SHA-1 is outside the stand-in's list
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("data".getBytes(StandardCharsets.UTF_8));

        // 1.3.14.3.2.26 is the SHA-1 OID, matching the digest bytes; assertThrows hands back the
        // exception so its cause can be checked.
        TimeStampException e = assertThrows(TimeStampException.class,
                () -> TimeStampUtil.generateTimeStamp(tsa, digest, "1.3.14.3.2.26"));
        // thrown on the rejection status, not on a failed connection
        assertInstanceOf(TimeStampException.class, e.getCause());
    }
}
