/*
 * Turns an X509 certificate and its file path into a ShowCertificate display entry. Subject fields
 * are copied by attribute key from SignUtil's token map, and the validity bounds are formatted as
 * yyyy.MM.dd.
 */
package kz.obmerex.signservice.gui.utilities;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

import kz.obmerex.signservice.items.ShowCertificate;
import kz.obmerex.signservice.util.SignUtil;

public class KeyUtilities {
    private static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");

    
    public static ShowCertificate createShowCertificate(X509Certificate certificate, String path) {
        ShowCertificate showCertificate = new ShowCertificate();
        showCertificate.setPath(path);

        Map<String, String> subjectTokens = SignUtil.getCertificateSubjectTokens(certificate);

        StringBuilder userName = new StringBuilder();
        // The name is CN, then a space, then GIVENNAME when that token exists, so a CN of "A" with
        // no given name yields "A " with the space kept.
        userName.append(subjectTokens.get("CN")).append(" ");
        if (subjectTokens.get("GIVENNAME") != null)
            userName.append(subjectTokens.get("GIVENNAME"));
        showCertificate.setUserName(userName.toString());
        showCertificate.setIin(subjectTokens.get("SERIALNUMBER"));
        showCertificate.setBin(subjectTokens.get("OU"));
        // getNotAfter becomes the end date and getNotBefore the start date, both in the shared
        // yyyy.MM.dd pattern.
        showCertificate.setDateTo(formatter.format(certificate.getNotAfter()));
        showCertificate.setDateFrom(formatter.format(certificate.getNotBefore()));
        showCertificate.setOrgName(subjectTokens.get("O"));
        showCertificate.setEmail(subjectTokens.get("EMAILADDRESS"));
        showCertificate.setSerialNumber(certificate.getSerialNumber());
        showCertificate.setType(SignUtil.getRegUsage(certificate));
        return showCertificate;
    }
}
