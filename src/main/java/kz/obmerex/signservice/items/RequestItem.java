/*
 * Pairs the request JSON with an Extractor and a Signer chosen by its "type" field, and holds the
 * extracted payload and a result map for that request. createRequestItem builds the item and
 * immediately extracts the data, so an item it returns always has a non-null dataToSign.
 * setSignature then hands the item to its Signer, which reads getSignData and getDataToSign and
 * writes into getSignResult. Failures reach callers as ServiceException with a ProcessState code.
 */
package kz.obmerex.signservice.items;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.Map;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.items.Signers.BinarySigner;
import kz.obmerex.signservice.items.Signers.FileItemsSigner;
import kz.obmerex.signservice.items.Signers.MultiTextSigner;
import kz.obmerex.signservice.items.Signers.Signer;
import kz.obmerex.signservice.items.Signers.TextSigner;
import kz.obmerex.signservice.items.Signers.XmlSigner;
import kz.obmerex.signservice.items.extractors.BinaryExtractor;
import kz.obmerex.signservice.items.extractors.Extractor;
import kz.obmerex.signservice.items.extractors.FileItemsExtractor;
import kz.obmerex.signservice.items.extractors.FormDataExtractor;
import kz.obmerex.signservice.items.extractors.JsonExtractor;
import kz.obmerex.signservice.items.extractors.TextExtractor;
import kz.obmerex.signservice.items.extractors.XmlExtractor;
import kz.obmerex.signservice.util.ServiceHelper;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;

public class RequestItem {

    /**
     * The Extractor turns the raw request JSON into the payload the paired Signer expects, which
     * can be a String, byte[] or JSONObject depending on the type.
     */
    private Extractor extractor;

    private Object dataToSign;
    private Signer signer;
    private ServiceHelper.ProcessState statusCode;
    private JSONObject signData;
    private Map<String, Object> signResult;
    public ServiceHelper.ProcessState getStatusCode() {
        return statusCode;
    }

    public RequestItem(Extractor extractor, Signer signer) {
        this.extractor = extractor;
        this.signer = signer;
    }

    public void setStatusCode(ServiceHelper.ProcessState statusCode) {
        this.statusCode = statusCode;
    }

    public JSONObject getSignData() {
        return signData;
    }

    /**
     * Stores the JSON and extracts from it in one step. A null extraction is rejected with
     * NOTHING_TO_SIGN, so the signers never see a null payload.
     */
    public void setSignData(JSONObject signData) throws ServiceException {
        this.signData = signData;
        dataToSign = extractor.extractData(this.signData);
        if (dataToSign == null) {
            throw new ServiceException(ServiceHelper.ProcessState.NOTHING_TO_SIGN);
        }
    }

    public static RequestItem createRequestItem(JSONObject jsonObject) throws ServiceException {
        RequestItem item;

        // A switch on a String needs a non-null value, so a request without "type" throws
        // NullPointerException here rather than UNKNOWN_DATATYPE.
        String dataType = (String) jsonObject.get("type");
        switch (dataType) {
            case "xml":
                item = new RequestItem(new XmlExtractor(), new XmlSigner());
                break;
            case "text":
                item = new RequestItem(new TextExtractor(), new TextSigner());
                break;
            case "multitext":
                item = new RequestItem(new JsonExtractor(), new MultiTextSigner());
                break;
            case "binary":
                item = new RequestItem(new BinaryExtractor(), new BinarySigner());
                break;
            case "file_items":
                item = new RequestItem(new FileItemsExtractor(), new FileItemsSigner());
                break;
            // form_data uses its own extractor but reuses BinarySigner, so its result has the same
            // keys as binary: sign_value, cert64, sha256 and md5.
            case "form_data":
                item = new RequestItem(new FormDataExtractor(), new BinarySigner());
                break;
            default:
                throw new ServiceException(ServiceHelper.ProcessState.UNKNOWN_DATATYPE);
        }
        // Extraction happens inside the factory, so an empty payload fails here, before any
        // signing is attempted.
        item.setSignData(jsonObject);

        return item;
    }

    public Object getDataToSign() {
        return dataToSign;
    }

    /**
     * The map is created once and handed out by reference, so the signers fill it in place through
     * this getter.
     */
    public Map<String, Object> getSignResult() {
        if (signResult == null) {
            signResult = new HashMap<>();
        }
        return signResult;
    }

    /**
     * The catch clauses run from specific to general. A NullPointerException, such as one caused
     * by a missing cert or keyStore entry, maps to GET_SIGNATURE_FAILED, the same code used for
     * any other unexpected exception.
     */
    public void setSignature() throws ServiceException {
        try {
            signer.sign(this);
        } catch (CertificateEncodingException certEx) {
            throw new ServiceException(certEx, ServiceHelper.ProcessState.ENCODE_CERT_ERR);
        } catch (NullPointerException npEx) {
            throw new ServiceException(npEx, ServiceHelper.ProcessState.GET_SIGNATURE_FAILED);
        } catch (NoSuchAlgorithmException nsaeEx) {
            throw new ServiceException(nsaeEx, ServiceHelper.ProcessState.HASH_ERR);
        } catch (Exception ex) {
            throw new ServiceException(ex, ServiceHelper.ProcessState.GET_SIGNATURE_FAILED);
        }
    }

    /**
     * Adds the same sha256 and md5 entries that BinarySigner writes. The byte[] cast sits outside
     * the try, so a payload of another type throws ClassCastException rather than a
     * ServiceException.
     */
    public void setHashValue() throws ServiceException {
        Map<String,Object> signResult = getSignResult();
        byte[] data = (byte[]) getDataToSign();
        try {
            signResult.put("sha256",SignUtil.getHash(data,"SHA-256"));
            signResult.put("md5", SignUtil.getHash(data,"MD5"));
        } catch (Exception e) {
            throw new ServiceException(e, ServiceHelper.ProcessState.HASH_ERR);
        }
    }
}
