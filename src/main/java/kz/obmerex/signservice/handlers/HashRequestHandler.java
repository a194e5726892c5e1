/*
 * Computes a hash for form-posted data and returns it in one synchronous reply. The request
 * headers are checked first. The form parameters are then turned into a RequestItem, which
 * computes its hash, and its sign result is sent back with the STOP_PROCESS action code. Each
 * failure path sends a JSON reply built by SignServiceFabric with an error or state code and
 * returns, so exactly one response is written per exchange.
 */
package kz.obmerex.signservice.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.fabric.SignServiceFabric;
import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.ServiceHelper;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashRequestHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice.handlers.HashRequestHandler");

    @SuppressWarnings("unchecked")
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {

        LOGGER.info("Проверяем заголовок");
        JSONObject result;
        try {
            // A header failure is answered through sendBadResponse and the method returns before
            // the request body is touched.
            HttpUtil.checkHeader(httpExchange);
        } catch (ServiceException e) {
            LOGGER.error("HEADER CHECK ERROR", e);
            result = SignServiceFabric.createJSONResponse(e.getErrorType().getCode());
            HttpUtil.sendBadResponse(httpExchange, result.toString());
            return;
        }

        // формируем параметры из данных запроса
        RequestItem requestItem;
        try {
            requestItem = getItemFromFormData(httpExchange);
            // A null item means the form parameters could not be turned into a request, so the
            // client gets the PARSE_FORM_DATA_ERR code under "action" instead of a result.
            if (requestItem == null) {
                result = SignServiceFabric.createJSONResponse();
                result.put("action", ServiceHelper.ProcessState.PARSE_FORM_DATA_ERR.getCode());
                HttpUtil.sendResponse(httpExchange, result.toString());
                return;
            }

            // The hash has to be set before getSignResult is read, because the reply is built from
            // that result.
            requestItem.setHashValue();
            JSONObject response = new JSONObject(requestItem.getSignResult());
            response.put("action", ServiceHelper.ProcessState.STOP_PROCESS.getCode());
            HttpUtil.sendResponse(httpExchange, response.toString());
        } catch (ServiceException e) {
            // Errors after the header check go out through sendResponse, not sendBadResponse,
            // carrying the error type's code.
            result = SignServiceFabric.createJSONResponse(e.getErrorType().getCode());
            HttpUtil.sendResponse(httpExchange, result.toString());
            LOGGER.error("Ошибка ", e);
        }
    }

    /**
     * Failures from reading the form or building the item propagate as ServiceException to handle,
     * which turns them into an error reply.
     */
    private RequestItem getItemFromFormData(HttpExchange httpExchange) throws ServiceException {
        JSONObject params = HttpUtil.getRequestParamsFromForm(httpExchange);
        return RequestItem.createRequestItem(params);
    }
}
