/*
 * Turns a CardException into text for the user. It searches the exception and then each of its
 * causes for a PC/SC code name and pairs the first match with a sentence from a fixed table. An
 * unlisted code keeps the outer message as its text. With no code anywhere, the outer message is
 * returned unchanged.
 */
package Pcsc;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.smartcardio.CardException;

/**
 * Words PC/SC errors for the user.
 */
public class PcscProvider {

	/**
	 * find() lets the code sit anywhere in a message, as in SCARD_E_NO_SERVICE inside a longer
	 * text.
	 */
	private static final Pattern SCARD_CODE = Pattern.compile("SCARD_[EWFP]_[A-Z_]+");

	/**
	 * The map is immutable; any code not in it falls back to the outer message in
	 * getScardErrorMessage.
	 */
	private static final Map<String, String> SCARD_MESSAGES = Map.ofEntries(
			Map.entry("SCARD_E_NO_SERVICE", "The Smart Card Resource Manager is not running."),
			Map.entry("SCARD_E_SERVICE_STOPPED", "The Smart Card Resource Manager has shut down."),
			Map.entry("SCARD_E_NO_READERS_AVAILABLE", "Cannot find a smart card reader."),
			Map.entry("SCARD_E_UNKNOWN_READER", "The specified reader name is not recognized."),
			Map.entry("SCARD_E_READER_UNAVAILABLE", "The specified reader is not currently available for use."),
			Map.entry("SCARD_E_SHARING_VIOLATION", "The smart card cannot be accessed because of other connections outstanding."),
			Map.entry("SCARD_E_NOT_TRANSACTED", "An attempt was made to end a non-existent transaction."),
			Map.entry("SCARD_E_UNSUPPORTED_FEATURE", "This smart card does not support the requested feature."),
			Map.entry("SCARD_E_NO_SMARTCARD", "The operation requires a smart card, but no smart card is currently in the device."),
			Map.entry("SCARD_E_TIMEOUT", "The user-specified timeout value has expired."),
			Map.entry("SCARD_E_INVALID_HANDLE", "The supplied handle was invalid."),
			Map.entry("SCARD_E_INVALID_PARAMETER", "One or more of the supplied parameters could not be properly interpreted."),
			Map.entry("SCARD_W_REMOVED_CARD", "The smart card has been removed, so that further communication is not possible."),
			Map.entry("SCARD_W_RESET_CARD", "The smart card has been reset, so any shared state information is invalid."),
			Map.entry("SCARD_F_INTERNAL_ERROR", "An internal consistency check failed."));

	/**
	 * The PC/SC code that the exception or one of its causes names, with a sentence for it; else
	 * the exception's own message.
	 */
	public static String getScardErrorMessage(CardException ex) {
		// The walk starts at ex itself, so a code in the outer message wins over one in a cause.
		for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
			// String.valueOf turns a null message into the text "null", so the matcher never
			// receives null.
			Matcher matcher = SCARD_CODE.matcher(String.valueOf(cause.getMessage()));
			if (matcher.find()) {
				String code = matcher.group();
				// An unlisted code still leads the text, as in "SCARD_E_SOMETHING_NEW: connect()
				// failed".
				return code + ": " + SCARD_MESSAGES.getOrDefault(code, ex.getMessage());
			}
		}
		// No code anywhere: the outer message, such as "no reader", is returned alone.
		return ex.getMessage();
	}
}
