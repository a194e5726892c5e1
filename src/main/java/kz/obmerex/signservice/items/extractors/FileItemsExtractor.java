/*
 * Builds a new JSON object that maps each file id under "data" to that entry's "hash" value. A
 * missing "data" key gives an empty object.
 */
package kz.obmerex.signservice.items.extractors;

import java.util.Iterator;

import kz.obmerex.signservice.exception.ServiceException;

import org.json.simple.JSONObject;

/**
 * класс извлекает хеши файлов из JSONObject
 */
public class FileItemsExtractor implements Extractor {
	@SuppressWarnings("unchecked")
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {

		JSONObject dataToSign = new JSONObject();

		JSONObject data = (JSONObject) jsonObject.get("data");
		String fileId;
		if (data != null) {

			// Each entry must itself be a JSONObject; for example {"f1":{"hash":"ab"}} yields
			// {"f1":"ab"}, and an entry without "hash" yields a key with a null value.
			for (Iterator<String> it = data.keySet().iterator(); it.hasNext();) {
				fileId = it.next();
				JSONObject file = (JSONObject) data.get(fileId);
				dataToSign.put(fileId, file.get("hash"));
			}
		}
		return dataToSign;
	}
}
