/*
 * Downloads the bytes named by "upload_url" so they can be signed, and returns null when the key
 * is absent or empty. A failed download becomes NOTHING_TO_SIGN, and a file at or above the
 * configured size limit becomes MAX_FILE_SIZE_EXCEEDED.
 */
package kz.obmerex.signservice.items.extractors;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.PropertyUtil;
import kz.obmerex.signservice.util.ServiceHelper;

import org.json.simple.JSONObject;

/**
 * Класс извлекает из JSONObject бинарные данные.
 */
public class BinaryExtractor implements Extractor {
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {

		byte[] dataToSign = null;

		String url = (String) jsonObject.get("upload_url");

		// Without a URL nothing is fetched and null is returned, so callers must handle a null
		// result.
		if (url != null && !url.isEmpty()) {
			try {
				dataToSign = HttpUtil.downloadRemoteFile(url);
			} catch (Exception e) {
				throw new ServiceException(e, ServiceHelper.ProcessState.NOTHING_TO_SIGN);
			}
			// если размер файла больше N - значит ругаемся.
			if (dataToSign.length >= PropertyUtil.getMaxFileSize()) {
				throw new ServiceException(ServiceHelper.ProcessState.MAX_FILE_SIZE_EXCEEDED);
			}
		}

		return dataToSign;
	}
}
