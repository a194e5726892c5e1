/*
 * Gets the XML text to sign. When "source" is "local" it is taken straight from "data"; otherwise
 * it is downloaded from "upload_url" and decoded as UTF-8. A failed download becomes
 * NOTHING_TO_SIGN, and a missing URL gives null.
 */
package kz.obmerex.signservice.items.extractors;

import java.nio.charset.StandardCharsets;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.ServiceHelper;

import org.json.simple.JSONObject;

/**
 * класс извлекает необходимую информацию из XML теги, если она приходит по ссылке
 * есть и отдельный случай - "local" - то эти данные типа первично пришли сразу в поле data.
 */
public class XmlExtractor implements Extractor {
	@Override
	public Object extractData(JSONObject jsonObject) throws ServiceException {

		String source = (String) jsonObject.get("source");
		Object dataToSign = null;
		// Calling equals on the constant also handles a missing "source", which falls into the
		// download branch.
		if ("local".equals(source)) {
			dataToSign = (String) jsonObject.get("data");
		} else {
			String url = (String) jsonObject.get("upload_url");

			if (url != null && !url.isEmpty()) {
				try {
					byte[] data = HttpUtil.downloadRemoteFile(url);
					// The bytes are always decoded as UTF-8, whatever encoding the XML declaration
					// names.
					dataToSign = new String(data, StandardCharsets.UTF_8);

				} catch (Exception e) {
					throw new ServiceException(e, ServiceHelper.ProcessState.NOTHING_TO_SIGN);
				}

			}
		}

		return dataToSign;
	}
}
