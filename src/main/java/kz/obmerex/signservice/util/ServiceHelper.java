/*
 * Tracks signing requests in progress in a static concurrent map keyed by uid, where each
 * RequestItem carries its current ProcessState. addRequestItem registers an item as START_PROCESS,
 * updateRequestItemStatus moves it to later states, getRequestItem reads it and deleteItem drops
 * it.
 */
package kz.obmerex.signservice.util;

import java.util.concurrent.ConcurrentHashMap;

import kz.obmerex.signservice.exception.ServiceException;
import kz.obmerex.signservice.items.RequestItem;

public class ServiceHelper {

	private static ConcurrentHashMap<String, RequestItem> REQUEST_ITEMS = new ConcurrentHashMap<String, RequestItem>();

	/**
	 * Signature processing states
	 */
	public enum ProcessState {
		/**
		 * Codes are set explicitly and 7 and 21 have no constant, so callers should use getCode
		 * and not ordinal() as the numeric state.
		 */
		START_PROCESS(1), USER_CHOOSE_CONTAINER(2), USER_ENTER_PASSWORD(3), STOP_PROCESS(4), CONTAINER_DENY(
				5), PASSWORD_DENY(6),   GET_CERT_ERR(8), HASH_ERR(9), CHECK_KEY_USAGE_ERR(
						10), UNKNOWN_DATATYPE(11), PARSE_FORM_DATA_ERR(12), WRONG_PASSWORD(13), USER_NOTIFY_ERR(
								14), PARSE_ERR(15), UNKNOWN_UID(16), DOWNLOAD_ERR(17), PK_TYPE_INCORRECT(
										18), ENCODE_CERT_ERR(19), NOTHING_TO_SIGN(20), WRONG_ORIGIN(22), GET_SIGNATURE_FAILED(23), CERT_EXPIRED(
												24), CERT_YET_TO_COME(25), IIN_BIN_VALIDATION_FAILED(26), MAX_FILE_SIZE_EXCEEDED(27), FILE_IS_EMPTY(28);

		private int code;

		ProcessState(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

	}

	public static void updateRequestItemStatus(String uid, ProcessState state) {
		// Has no null check: an unknown uid raises NullPointerException here, whereas
		// getRequestItem raises ServiceException.
		REQUEST_ITEMS.get(uid).setStatusCode(state);
	}

	public static void addRequestItem(String uid, RequestItem item) {
		// The state is set before put, so the item enters the map already at START_PROCESS; an
		// existing entry for the same uid is replaced.
		item.setStatusCode(ProcessState.START_PROCESS);
		REQUEST_ITEMS.put(uid, item);
	}

	public static RequestItem getRequestItem(String uid) throws ServiceException {
		RequestItem item = REQUEST_ITEMS.get(uid);
		if (item == null) {
			// Reports a missing uid as a ServiceException carrying UNKNOWN_UID.
			throw new ServiceException(ProcessState.UNKNOWN_UID);
		}
		return item;
	}

	public static int getItemCount() {
		return REQUEST_ITEMS.size();
	}

	public static void deleteItem(String uid) {
		REQUEST_ITEMS.remove(uid);
	}

}
