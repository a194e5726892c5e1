/*
 * Produces a XAdES signature over an XML string payload with SignUtil.signXades. The signature is
 * stored under "sign_value" and the encoded certificate under "cert64", the same keys TextSigner
 * uses.
 */
package kz.obmerex.signservice.items.Signers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;

public class XmlSigner implements Signer {

    @Override
    public void sign(RequestItem requestItem) throws Exception {

            JSONObject signData = requestItem.getSignData();
            Map<String, Object> signResult = requestItem.getSignResult();
            X509Certificate certificate = (X509Certificate) signData.get("cert");
            KeyStore keyStore = (KeyStore) signData.get("keyStore");
            String keyStorePass = (String) signData.get("keyStorePass");

            String data = (String) requestItem.getDataToSign();
            // signXades takes the certificate first and the document last, unlike the other
            // SignUtil calls, and it returns a String that is stored unchanged.
            String sign = SignUtil.signXades(certificate, keyStore, keyStorePass, data);

            String encodedCert = SignUtil.encodeCert(certificate);

            signResult.put("sign_value", sign);
            signResult.put("cert64", encodedCert);
    }
}
