/*
 * Signs a batch of precomputed file hashes. The extracted payload is a JSONObject that maps each
 * file id to a hash string. Each hash is turned into a CMS signature by
 * SignUtil.createCMSFromHash, using the request's certificate, key store and password. The results
 * are collected under the same ids in a new JSONObject stored as "items", with the encoded
 * certificate stored as "usercert" rather than "cert64".
 */
package kz.obmerex.signservice.items.Signers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileItemsSigner implements Signer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileItemsSigner.class);

    @Override
    public void sign(RequestItem requestItem) throws Exception {

        LOGGER.info("Подписывание файлов");

        JSONObject signData = requestItem.getSignData();

        Map<String, Object> signResult = requestItem.getSignResult();
        String keyStorePass = (String) signData.get("keyStorePass");
        X509Certificate certificate = (X509Certificate) signData.get("cert");
        KeyStore keyStore = (KeyStore) signData.get("keyStore");

        // The certificate is encoded once, before the loop, and shared by all items.
        String encodedCert = SignUtil.encodeCert(certificate);
       
        JSONObject sign = new JSONObject();
        JSONObject dataToSign = (JSONObject) requestItem.getDataToSign();
        
        // Every id gets its own signature, and an empty payload produces an empty "items" object
        // rather than an error.
        for (Iterator<String> it = dataToSign.keySet().iterator(); it.hasNext();) {
            String fileId = it.next();
            String hash=(String)dataToSign.get(fileId);
            String signature = SignUtil.createCMSFromHash(hash,certificate,keyStore,keyStorePass);
            sign.put(fileId, signature);
           
        }
        
        signResult.put("items", sign);
        signResult.put("usercert", encodedCert);
    }
}
