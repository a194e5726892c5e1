/*
 * Common contract for pulling the payload out of a request JSON; each implementation picks its own
 * key and result type.
 */
package kz.obmerex.signservice.items.extractors;

import kz.obmerex.signservice.exception.ServiceException;

import org.json.simple.JSONObject;

/**
 * интерфейс производит извлечение данных из JSONObject.
 */
public interface Extractor {
	Object extractData(JSONObject jsonObject) throws ServiceException;
}
