/*
 * Routes signing requests by the second path segment. For signUserData (JSON body) and
 * signFormData (form body) it builds a RequestItem and registers it in ServiceHelper under its
 * uid. It answers at once with the item's status and then signs on the same handler thread,
 * recording STOP_PROCESS or the error type as the final status. Clients poll checkSignStatus with
 * the uid, which reports the status, adds sign_data once signing succeeded, and removes the item
 * after a terminal state has been reported. The ServiceHelper registry keyed by uid is the state
 * shared between the signing call and later polls.
 */
package kz.obmerex.signservice.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.stream.Collectors;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.fabric.SignServiceFabric;
import kz.obmerex.signservice.items.RequestItem;
import kz.obmerex.signservice.util.HttpUtil;
import kz.obmerex.signservice.util.KeyStorePathHelper;
import kz.obmerex.signservice.util.ServiceHelper;
import kz.obmerex.signservice.util.SignUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignHandler implements HttpHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("kz.obmerex.signservice.handlers.SignHandler");

    @SuppressWarnings("unchecked")
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {

        LOGGER.info("REQUEST : " + httpExchange.getRequestURI().getPath());

        String pathArg;
        RequestItem requestItem = null;
        try {
            HttpUtil.checkHeader(httpExchange);
        } catch (ServiceException e) {
            LOGGER.error("Ошибка ", e);
            JSONObject result = SignServiceFabric.createJSONResponse(e.getErrorType().getCode());
            HttpUtil.sendBadResponse(httpExchange, result.toString());
            return;
        }

        // формируем параметры из данных запроса
        try {
            // For a path such as "/sign/signUserData", split gives ["", "sign", "signUserData"],
            // so index 2 is the action; a shorter path yields "" and matches nothing.
            String[] pathParts = httpExchange.getRequestURI().getPath().split("/");
            pathArg = pathParts.length > 2 ? pathParts[2] : "";
            LOGGER.info("pathArg = " + pathArg);
            // Status checks write their own reply, so the handler returns right after.
            if (pathArg.equals("checkSignStatus")) {
                LOGGER.info("Запрос на проверку статуса");
                checkSignStatus(httpExchange);
                return;
            }
            // An action with no case leaves requestItem null and falls through to the
            // PARSE_FORM_DATA_ERR reply below.
            switch (pathArg) {

                case "signUserData":
                    LOGGER.info("Запрос на подписание данных");
                    requestItem = getItemFromUserData(httpExchange);
                    break;
                case "signFormData":
                    LOGGER.info("Запрос на подисание формы");
                    requestItem = getItemFromFormData(httpExchange);
                    break;
            }
        } catch (ServiceException e) {
            JSONObject result = SignServiceFabric.createJSONResponse(e.getErrorType().getCode());
            HttpUtil.sendResponse(httpExchange, result.toString());
            LOGGER.error("Ошибка ", e);
            return;
        }
        if (requestItem == null) {
            JSONObject result = SignServiceFabric.createJSONResponse();
            result.put("action", ServiceHelper.ProcessState.PARSE_FORM_DATA_ERR.getCode());
            HttpUtil.sendResponse(httpExchange, result.toString());
            return;
        }

        String uidKey = (String) requestItem.getSignData().get("uid");
        LOGGER.info("UID запроса :" + uidKey);
        // The item is registered before the first reply, so a status poll that arrives right after
        // the reply can find it by uid.
        ServiceHelper.addRequestItem(uidKey, requestItem);
        // The reply is sent before signing starts, and sign blocks this handler until it finishes;
        // progress is visible only through the status kept on the registered item.
        HttpUtil.sendResponse(httpExchange, requestItem.getStatusCode());
        try {
            sign(requestItem);
            ServiceHelper.updateRequestItemStatus(uidKey, ServiceHelper.ProcessState.STOP_PROCESS);
        } catch (ServiceException e) {
            LOGGER.error("Ошибка при подписании", e);
            // A failed signing stores the exception's error type as the status, which the next
            // poll reports and which then gets the item deleted.
            ServiceHelper.updateRequestItemStatus(uidKey, e.getErrorType());
        }

    }

    /**
     * Reads the whole body as UTF-8 and joins its lines with "\n" before parsing; the top-level
     * JSON value must be an object because of the cast. Closing the reader also closes the request
     * body stream.
     */
    private JSONObject getRequestParams(HttpExchange request) throws ParseException, IOException {
        @SuppressWarnings("CharsetObjectCanBeUsed") InputStreamReader isr = new InputStreamReader(request.getRequestBody(), "utf-8");
        BufferedReader br = new BufferedReader(isr);
        String inputPostString = null;
        try {
            inputPostString = br.lines().collect(Collectors.joining("\n"));
        } finally {
            br.close();
        }

        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(inputPostString);
    }

    private void checkSignStatus(HttpExchange exchange) throws ServiceException {
        try {
            boolean deleteItem = false;
            JSONObject params = getRequestParams(exchange);
            String uid = (String) params.get("uid");
            LOGGER.info("Проверка статуса по uid " + uid);
            RequestItem item = ServiceHelper.getRequestItem(uid);
            ServiceHelper.ProcessState status = item.getStatusCode();
            JSONObject response = SignServiceFabric.createJSONResponse(status.getCode());
            // sign_data is sent only for a finished request that actually has a result; the item
            // is then removed, so later polls for this uid no longer find it.
            if (status == ServiceHelper.ProcessState.STOP_PROCESS && !item.getSignResult().isEmpty()) {
                response.put("sign_data", item.getSignResult());
                deleteItem = true;
            }
            HttpUtil.sendResponse(exchange, response.toString());
            // Codes above STOP_PROCESS are treated as terminal error states. The item is deleted
            // only after the reply is sent, so the client sees the final state once.
            if (status.getCode() > ServiceHelper.ProcessState.STOP_PROCESS.getCode()) {
                deleteItem = true;
            }
            if (deleteItem) {
                ServiceHelper.deleteItem(uid);
            }
        } catch (ParseException | IOException e) {
            // Body read and parse failures are reported to the caller as PARSE_ERR.
            throw new ServiceException(e, ServiceHelper.ProcessState.PARSE_ERR);
        }
    }

    private RequestItem getItemFromUserData(HttpExchange httpExchange) throws ServiceException {
        try {
            JSONObject params = getRequestParams(httpExchange);
            return RequestItem.createRequestItem(params);
        } catch (ParseException | IOException e) {
            throw new ServiceException(e, ServiceHelper.ProcessState.PARSE_ERR);
        }
    }

    private RequestItem getItemFromFormData(HttpExchange httpExchange) throws ServiceException {
        JSONObject params = HttpUtil.getRequestParamsFromForm(httpExchange);
        return RequestItem.createRequestItem(params);
    }

    private void sign(RequestItem requestItem) throws ServiceException {
        // Each status is set before the matching KeyStorePathHelper call, so a poll during that
        // call shows which step is waiting: container choice, then password.
        requestItem.setStatusCode(ServiceHelper.ProcessState.USER_CHOOSE_CONTAINER);
        KeyStorePathHelper keyStorePathHelper = new KeyStorePathHelper();
        requestItem.getSignData().put("keyStorePath", keyStorePathHelper.getKeyStorePath());
        requestItem.setStatusCode(ServiceHelper.ProcessState.USER_ENTER_PASSWORD);
        requestItem.getSignData().put("keyStorePass", keyStorePathHelper.getKeyStorePass());
        X509Certificate certificate = keyStorePathHelper.getCertificate();
        // The key store path, password, certificate and key store all go into the same signData
        // map that holds the request parameters.
        JSONObject signData = requestItem.getSignData();
        signData.put("cert", certificate);
        signData.put("keyStore", keyStorePathHelper.getKeyStore());
        String certTypeParam = (String) signData.get("certtype");
        // The certificate is checked against the request's "certtype" parameter. A mismatch raises
        // CHECK_KEY_USAGE_ERR, which handle stores as the item's final status.
        if (SignUtil.checkCertificate(certificate, certTypeParam)) {
            requestItem.setSignature();
        } else {
            throw new ServiceException(ServiceHelper.ProcessState.CHECK_KEY_USAGE_ERR);
        }

    }
}
