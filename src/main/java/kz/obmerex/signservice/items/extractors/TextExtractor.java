/*
 * Returns the string under "data" as is, or null when the key is absent.
 */
package kz.obmerex.signservice.items.extractors;

import kz.obmerex.signservice.exception.ServiceException;

import org.json.simple.JSONObject;

/**
 * класс извлекает текстовые данные из JSONObject
 */
public class TextExtractor implements Extractor {
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {
		return (String) jsonObject.get("data");
	}
}
