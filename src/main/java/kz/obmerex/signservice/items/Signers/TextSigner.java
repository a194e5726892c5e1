/*
 * Signs a single string payload with SignUtil.signText, using the request's certificate, key store
 * and password. The signature is stored under "sign_value" and the Base64-encoded certificate
 * under "cert64".
 */
package kz.obmerex.signservice.items.Signers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;

public class TextSigner implements Signer {

    @Override
    public void sign(RequestItem requestItem) throws Exception {

        Map<String,Object> signResult = requestItem.getSignResult();

        JSONObject signData = requestItem.getSignData();
        X509Certificate certificate = (X509Certificate)signData.get("cert");
        String keyStorePass = (String)signData.get("keyStorePass");
        KeyStore keyStore = (KeyStore)signData.get("keyStore");

        String encodedCert = SignUtil.encodeCert(certificate);

        String text =  (String)requestItem.getDataToSign();

        // signText returns bytes, which are decoded with the platform default charset before being
        // stored.
        String signValue = new String(SignUtil.signText(text, certificate , keyStore, keyStorePass));

        signResult.put("sign_value", signValue);
        signResult.put("cert64", encodedCert);
    }
}
