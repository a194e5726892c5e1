package kz.obmerex.signservice.gui.utilities;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

import kz.obmerex.signservice.items.ShowCertificate;
import kz.obmerex.signservice.util.SignUtil;

public class KeyUtilities {
    /**
     * A single SimpleDateFormat instance is shared, and SimpleDateFormat is not thread-safe. Calls
     * to createShowCertificate must not run concurrently.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");

    
    public static ShowCertificate createShowCertificate(X509Certificate certificate, String path) {
        ShowCertificate showCertificate = new ShowCertificate();
        showCertificate.setPath(path);

        Map<String, String> certUids = SignUtil.getCertificateSubjectTokens(certificate);

        StringBuilder userName = new StringBuilder();
        // A missing CN appends the text "null". The space is always added, so without GIVENNAME
        // the name ends in a trailing space, e.g. CN "A B" gives "A B ".
        userName.append(certUids.get("CN")).append(" ");
        if (certUids.get("GIVENNAME") != null)
            userName.append(certUids.get("GIVENNAME"));
        showCertificate.setUserName(userName.toString());
        // The subject's SERIALNUMBER is stored as iin and OU as bin. Any token missing from the
        // subject is stored as null.
        showCertificate.setIin(certUids.get("SERIALNUMBER"));
        showCertificate.setBin(certUids.get("OU"));
        // Validity dates are stored as text in yyyy.MM.dd form.
        showCertificate.setDateTo(formatter.format(certificate.getNotAfter()));
        showCertificate.setDateFrom(formatter.format(certificate.getNotBefore()));
        showCertificate.setOrgName(certUids.get("O"));
        showCertificate.setEmail(certUids.get("EMAILADDRESS"));
        showCertificate.setSerialNumber(certificate.getSerialNumber());
        showCertificate.setType(SignUtil.getRegUsage(certificate));
        return showCertificate;
    }
}
