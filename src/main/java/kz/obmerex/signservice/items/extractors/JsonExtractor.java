/*
 * Returns the nested JSON object stored under "data", or null when the key is absent; no other
 * validation is done.
 */
package kz.obmerex.signservice.items.extractors;

import kz.obmerex.signservice.exception.ServiceException;

import org.json.simple.JSONObject;

/**
 * класс извлекает данные с тегом JSON ключ из JSONObject
 */
public class JsonExtractor implements Extractor {
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {

		return (JSONObject) jsonObject.get("data");
	}
}
