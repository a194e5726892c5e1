/*
 * Signs a byte[] payload with the certificate, key store and password taken from the request JSON.
 * The signature, the encoded certificate, and the SHA-256 and MD5 hashes of the same bytes are all
 * written into the item's shared result map.
 */
package kz.obmerex.signservice.items.Signers;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;

public class BinarySigner implements Signer {

    @Override
    public void sign(RequestItem requestItem) throws Exception {

        System.out.println("ПОДПИСЫВАЕМ..............................");

        JSONObject signData = requestItem.getSignData();
        Map<String, Object> signResult = requestItem.getSignResult();
        String keyStorePass = (String) signData.get("keyStorePass");
        X509Certificate certificate = (X509Certificate) signData.get("cert");
        String encodedCert = SignUtil.encodeCert(certificate);
        KeyStore keyStore = (KeyStore) signData.get("keyStore");
               
        byte[] data = (byte[]) requestItem.getDataToSign();
        
        // SignUtil.signData returns bytes, which are decoded as ASCII into the string stored under
        // sign_value.
        String sign = new String( SignUtil.signData(data, certificate, keyStore, keyStorePass), "ASCII" );
 
        signResult.put("sign_value", sign);
        signResult.put("cert64", encodedCert);
        
        // The hashes are taken over the unsigned input bytes, so a caller can check them against
        // its own copy of the data.
        signResult.put("sha256",SignUtil.getHash(data,"SHA-256"));
        signResult.put("md5", SignUtil.getHash(data,"MD5"));
    }
}
