/*
 * Wraps one PC/SC reader opened in DIRECT mode and turns each reader setting into a getter or
 * setter. Each setter packs its arguments into escape-command data and each getter unpacks the
 * answer's data, both through transmit. transmit raises the send and receive events and passes
 * every answer through checkResponse, which strips the five-byte header. The calls must come in
 * order: listTerminals fills terminals, connectDirect picks one of them by index and sets card,
 * commands follow, and disconnect clears card.
 */
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import Pcsc.ReaderEvent;

/**
 * Drives an ACR1552U reader through PC/SC escape commands: E0 00 00 code Lc data, answered by E1
 * 00 00 00 Le data.
 */
public class Acr1552U {

	/**
	 * The two data bytes of the Auto PPS answer, in answer order.
	 */
	public static class AUTO_PPS_SETTING {
		public int maxSpeed;
		public int currentSpeed;
	}

	/**
	 * The bit fields of the one-byte polling option; pollInterval holds a two-bit value from 0 to
	 * 3.
	 */
	public static class PICC_POLLING_OPTION {
		public boolean enablePolling;
		public boolean enableRFOff;
		public boolean enablePart3;
		public boolean enablePart4;
		public int pollInterval;
	}

	// SCARD_CTL_CODE(3500)
	private static final int IOCTL_CCID_ESCAPE = System.getProperty("os.name").startsWith("Windows") ? 0x313520
			: 0x42000000 + 3500;

	/**
	 * transmit raises events on this handler for every command, so it must be set before the first
	 * command.
	 */
	private ReaderEvent eventHandler;
	/**
	 * Filled by listTerminals; connectDirect indexes into it, so listTerminals must be called
	 * first.
	 */
	private List<CardTerminal> terminals;
	/**
	 * Null while no connection is open; isConnectionActive reports on this field.
	 */
	private Card card;

	public ReaderEvent getEventHandler() {
		return eventHandler;
	}

	public void setEventHandler(ReaderEvent eventHandler) {
		this.eventHandler = eventHandler;
	}

	public String[] listTerminals() throws CardException {
		terminals = TerminalFactory.getDefault().terminals().list();
		String[] names = new String[terminals.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = terminals.get(i).getName();
		return names;
	}

	public void connectDirect(int readerIndex, boolean exclusive) throws CardException {
		// DIRECT opens the reader itself, so escape commands can reach it whether or not a card is
		// in the field.
		card = terminals.get(readerIndex).connect("DIRECT");
		if (exclusive)
			card.beginExclusive();
	}

	public void disconnect() throws CardException {
		// false asks for no card reset; clearing card afterwards makes isConnectionActive return
		// false.
		card.disconnect(false);
		card = null;
	}

	public boolean isConnectionActive() {
		return card != null;
	}

	public String getFirmwareVersion() throws Exception {
		return new String(transmit(0x18));
	}

	public String getSerialNumber() throws Exception {
		return new String(transmit(0x33));
	}

	public void setBuzzerState(byte duration) throws Exception {
		transmit(0x28, duration);
	}

	public void setBuzzerState(byte onTime, byte offTime, byte repeat) throws Exception {
		transmit(0x28, onTime, offTime, repeat);
	}

	public void setLEDState(boolean blue, boolean green) throws Exception {
		// Blue is bit 0 and green is bit 1, so green alone sends data byte 02.
		transmit(0x29, (byte) ((blue ? 1 : 0) | (green ? 2 : 0)));
	}

	public byte getLEDState() throws Exception {
		return transmit(0x29)[0];
	}

	public void setUIBehaviour(byte uiBehaviour) throws Exception {
		transmit(0x21, uiBehaviour);
	}

	public byte getUIBehaviour() throws Exception {
		return transmit(0x21)[0];
	}

	public void setPollingType(int pollingType) throws Exception {
		// High byte first, so 0x0980 goes out as 09 80.
		transmit(0x20, (byte) (pollingType >> 8), (byte) pollingType);
	}

	public int getPollingType() throws Exception {
		byte[] data = transmit(0x20);
		// Masking with 0xFF stops sign extension, so 09 80 gives 0x0980.
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	public void setAutoPPS(byte maxSpeed) throws Exception {
		transmit(0x24, maxSpeed);
	}

	public AUTO_PPS_SETTING getAutoPPS() throws Exception {
		byte[] data = transmit(0x24);
		AUTO_PPS_SETTING setting = new AUTO_PPS_SETTING();
		// The bytes are widened without masking, so a value of 0x80 or more comes out negative.
		setting.maxSpeed = data[0];
		setting.currentSpeed = data[1];
		return setting;
	}

	public void setRFControl(byte rfControl) throws Exception {
		transmit(0x25, rfControl);
	}

	public int getPCDPICCStatus() throws Exception {
		return transmit(0x26)[0] & 0xFF;
	}

	public int getPICCType() throws Exception {
		byte[] data = transmit(0x35);
		return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
	}

	public void setPollingOption(PICC_POLLING_OPTION option) throws Exception {
		// Bit 0 is polling, bit 1 RF off, bits 4-5 the interval, bit 6 Part 3 and bit 7 Part 4;
		// polling, RF off, Part 4 and interval 2 give 1|2|0x20|0x80 = 0xA3. The interval is masked
		// to two bits, so 5 would be sent as 1.
		int value = (option.enablePolling ? 1 : 0) | (option.enableRFOff ? 2 : 0) | ((option.pollInterval & 3) << 4)
				| (option.enablePart3 ? 0x40 : 0) | (option.enablePart4 ? 0x80 : 0);
		transmit(0x23, (byte) value);
	}

	public PICC_POLLING_OPTION getPollingOption() throws Exception {
		byte value = transmit(0x23)[0];
		PICC_POLLING_OPTION option = new PICC_POLLING_OPTION();
		option.enablePolling = (value & 1) != 0;
		option.enableRFOff = (value & 2) != 0;
		// The byte is signed, so the shift can bring in sign bits, but & 3 keeps only bits 4-5;
		// 0xA3 gives interval 2.
		option.pollInterval = (value >> 4) & 3;
		option.enablePart3 = (value & 0x40) != 0;
		option.enablePart4 = (value & 0x80) != 0;
		return option;
	}

	/**
	 * Sends one escape command, raising the send and receive events around it, and returns the
	 * answer's data.
	 */
	private byte[] transmit(int code, byte... data) throws Exception {
		// Bytes 1 and 2 stay zero from array initialisation; byte 4 is Lc, the data length.
		byte[] command = new byte[5 + data.length];
		command[0] = (byte) 0xE0;
		command[3] = (byte) code;
		command[4] = (byte) data.length;
		System.arraycopy(data, 0, command, 5, data.length);

		// The send event fires before the transfer, so a failing transfer still logs the command
		// but no answer.
		eventHandler.raiseSendCommandEvent(new ReaderEvent.TransmitApduEventArg(command));
		byte[] response = card.transmitControlCommand(IOCTL_CCID_ESCAPE, command);
		eventHandler.raiseReceiveCommandEvent(new ReaderEvent.TransmitApduEventArg(response));
		// The answer is checked only after the receive event, so a malformed answer is logged
		// before the exception is thrown.
		return checkResponse(response);
	}

	/**
	 * Returns the data of an answer framed E1 00 00 00 Le data; any other answer is an error.
	 */
	static byte[] checkResponse(byte[] response) throws Exception {
		// Le is compared unsigned with the count of bytes after the header, so E1 00 00 00 02 07
		// is refused because it has one data byte, not two.
		if (response.length < 5 || response[0] != (byte) 0xE1 || response[1] != 0 || response[2] != 0
				|| response[3] != 0 || (response[4] & 0xFF) != response.length - 5)
			throw new Exception("Invalid response: "
					+ new ReaderEvent.TransmitApduEventArg(response).getAsString(true));
		// A fresh array holding only the data; it is empty when Le is 0.
		return Arrays.copyOfRange(response, 5, response.length);
	}
}
