/*
 * Signs several independent strings in one request. The extracted payload is a JSONObject that
 * maps each text id to its text. Each text is signed on its own with SignUtil.signText, and the
 * signature is stored under the same id in "items". The encoded signer certificate is stored once,
 * under "cert64".
 */
package kz.obmerex.signservice.items.Signers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;

public class MultiTextSigner implements Signer {

    @Override
    public void sign(RequestItem requestItem) throws Exception {

        System.out.println("Подписываем несколько строк");

        Map<String, Object> signResult = requestItem.getSignResult();
        JSONObject signData = requestItem.getSignData();
        X509Certificate certificate = (X509Certificate) signData.get("cert");
        String keyStorePass = (String) signData.get("keyStorePass");
        KeyStore keyStore = (KeyStore) signData.get("keyStore");

        String encodedCert = SignUtil.encodeCert(certificate);
        
        JSONObject multitext = (JSONObject) requestItem.getDataToSign();
        String textId;
        String textData;
        JSONObject sign = new JSONObject();
        for (Iterator<String> it = multitext.keySet().iterator(); it.hasNext();) {
            textId = it.next();
            textData = (String) multitext.get(textId);
            // The returned bytes are turned into a String with the platform default charset, as in
            // TextSigner.
            String signItem = new String(SignUtil.signText(textData, certificate, keyStore, keyStorePass));
            sign.put(textId, signItem);
        }

        signResult.put("cert64", encodedCert);
        // The output keeps the input ids, so for input {"a": ..., "b": ...} the "items" object
        // also holds keys "a" and "b".
        signResult.put("items", sign);
    }
}
