/*
 * Checks the raw uploaded bytes from a multipart form, which getRequestParamsFromForm stores under
 * "data", against size limits and returns them unchanged.
 */
package kz.obmerex.signservice.items.extractors;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.util.PropertyUtil;
import kz.obmerex.signservice.util.ServiceHelper;

import org.json.simple.JSONObject;

/**
 * класс извлекает бинарные данные из JSONObject, которые пришли формы.
 */
public class FormDataExtractor implements Extractor {
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {

		// The value must be a byte array, which is what the form parser puts under "data".
		byte[] dataToSign = (byte[]) jsonObject.get("data");
		// если размер файла больше N - (значение прописывается в конфиге)
		// значит ругаемся.
		if (dataToSign.length >= PropertyUtil.getMaxFileSize()) {
			throw new ServiceException(ServiceHelper.ProcessState.MAX_FILE_SIZE_EXCEEDED);
		}
		// The empty check runs after the size check, so a zero-length upload reports FILE_IS_EMPTY
		// only when it is under the limit.
		if (dataToSign.length == 0) {
			throw new ServiceException(ServiceHelper.ProcessState.FILE_IS_EMPTY);
		}

		return dataToSign;
	}

}
