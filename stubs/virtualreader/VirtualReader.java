/*
 * STAND-IN for the PC/SC service and the ACR1552U reader device, for machines that have neither.
 * It is a security provider with a TerminalFactory of type "VirtualReader" (see
 * stubs/virtualreader.security). Its readers are one device seen through a PICC and a SAM name; the
 * system property virtualreader.readers (names split by commas) replaces that list, and
 * virtualreader.picc (a PICC type code in hex, such as 10) puts a card in the field. The device
 * keeps the settings it is sent and answers the escape commands of shared/protocol.md. Only the
 * javax.smartcardio members that Acr1552U calls do real work.
 */
package virtualreader;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class VirtualReader extends Provider {

	private static final long serialVersionUID = 1L;

	private static final String FIRMWARE_VERSION = "VR1552U 1.00";
	private static final String SERIAL_NUMBER = "VR0000000001";
	private static final int IOCTL_CCID_ESCAPE = System.getProperty("os.name").startsWith("Windows") ? 0x313520
			: 0x42000000 + 3500;

	// The device's settings, kept between commands
	private static byte ledState;
	private static byte uiBehaviour;
	private static byte[] pollingType = new byte[2];
	private static byte autoPPSMaxSpeed;
	private static byte rfControl = 1;
	private static byte pollingOption;
	private static VirtualCard exclusiveOwner;

	public VirtualReader() {
		super("VirtualReader", "1.0", "Stand-in for the PC/SC service and an ACR1552U reader");
		put("TerminalFactory.VirtualReader", Factory.class.getName());
	}

	private static List<String> readerNames() {
		return Arrays.asList(System.getProperty("virtualreader.readers",
				"ACS ACR1552 1S CL Reader PICC 00 00,ACS ACR1552 1S CL Reader SAM 01 00").split(","));
	}

	/**
	 * Fails as the PC/SC service does: the cause's message is the PC/SC code.
	 */
	private static CardException failure(String call, String scardCode) {
		return new CardException(call + " failed", new Exception(scardCode));
	}

	private static void checkPresent(String reader, String call) throws CardException {
		if (!readerNames().contains(reader))
			throw failure(call, "SCARD_E_READER_UNAVAILABLE");
	}

	private static boolean cardInField() {
		return rfControl != 0 && System.getProperty("virtualreader.picc") != null;
	}

	// 0 RF off, 1 no PICC, 2 PICC ready, 3 PICC selected
	private static byte status() {
		if (rfControl == 0)
			return 0;
		if (!cardInField())
			return 1;
		return (byte) (rfControl == 1 ? 3 : 2);
	}

	private static byte[] frame(byte... data) {
		byte[] response = new byte[5 + data.length];
		response[0] = (byte) 0xE1;
		response[4] = (byte) data.length;
		System.arraycopy(data, 0, response, 5, data.length);
		return response;
	}

	/**
	 * The device's answer to one escape command E0 00 00 code Lc data.
	 */
	private static synchronized byte[] answer(byte[] command) throws CardException {
		if (command.length < 5 || command[0] != (byte) 0xE0 || command[1] != 0 || command[2] != 0
				|| (command[4] & 0xFF) != command.length - 5)
			throw failure("transmitControlCommand()", "SCARD_E_NOT_TRANSACTED");
		byte[] data = Arrays.copyOfRange(command, 5, command.length);

		// Case 0xCCLL is code CC with LL data bytes; a Set falls through to answer the setting back
		switch ((command[3] & 0xFF) << 8 | data.length) {
		case 0x1800:
			return frame(FIRMWARE_VERSION.getBytes());
		case 0x3300:
			return frame(SERIAL_NUMBER.getBytes());
		case 0x2801:
		case 0x2803:
			return frame((byte) 0);
		case 0x2901:
			ledState = data[0];
		case 0x2900:
			return frame(ledState);
		case 0x2101:
			uiBehaviour = data[0];
		case 0x2100:
			return frame(uiBehaviour);
		case 0x2002:
			pollingType = data;
		case 0x2000:
			return frame(pollingType);
		case 0x2401:
			autoPPSMaxSpeed = data[0];
		case 0x2400:
			return frame(autoPPSMaxSpeed, cardInField() ? autoPPSMaxSpeed : 0);
		case 0x2501:
			rfControl = data[0];
			return frame(rfControl);
		case 0x2600:
			return frame(status());
		case 0x3500:
			return frame(status(),
					cardInField() ? (byte) Integer.parseInt(System.getProperty("virtualreader.picc"), 16) : (byte) 0xCC);
		case 0x2301:
			pollingOption = data[0];
		case 0x2300:
			return frame(pollingOption);
		default:
			throw failure("transmitControlCommand()", "SCARD_E_NOT_TRANSACTED");
		}
	}

	public static class Factory extends TerminalFactorySpi {
		public Factory(Object parameter) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new Terminals();
		}
	}

	private static class Terminals extends CardTerminals {
		@Override
		public List<CardTerminal> list(State state) {
			if (state != State.ALL)
				throw new UnsupportedOperationException("The virtual reader lists all readers only");
			List<CardTerminal> terminals = new ArrayList<>();
			for (String name : readerNames())
				terminals.add(new Terminal(name));
			return terminals;
		}

		@Override
		public boolean waitForChange(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	private static class Terminal extends CardTerminal {
		private final String name;

		Terminal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Card connect(String protocol) throws CardException {
			if (!protocol.equals("DIRECT"))
				throw new UnsupportedOperationException("The virtual reader connects DIRECT only");
			checkPresent(name, "connect()");
			return new VirtualCard(name);
		}

		@Override
		public boolean isCardPresent() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			throw new UnsupportedOperationException();
		}
	}

	private static class VirtualCard extends Card {
		private final String reader;
		private boolean connected = true;

		VirtualCard(String reader) {
			this.reader = reader;
		}

		private void checkAccess(String call) throws CardException {
			if (!connected)
				throw new IllegalStateException("Card has been disconnected");
			synchronized (VirtualReader.class) {
				if (exclusiveOwner != null && exclusiveOwner != this)
					throw failure(call, "SCARD_E_SHARING_VIOLATION");
			}
		}

		@Override
		public void beginExclusive() throws CardException {
			checkAccess("beginExclusive()");
			synchronized (VirtualReader.class) {
				exclusiveOwner = this;
			}
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			checkAccess("transmitControlCommand()");
			checkPresent(reader, "transmitControlCommand()");
			if (controlCode != IOCTL_CCID_ESCAPE)
				throw failure("transmitControlCommand()", "SCARD_E_UNSUPPORTED_FEATURE");
			return answer(command);
		}

		@Override
		public void disconnect(boolean reset) {
			connected = false;
			synchronized (VirtualReader.class) {
				if (exclusiveOwner == this)
					exclusiveOwner = null;
			}
		}

		@Override
		public ATR getATR() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProtocol() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CardChannel getBasicChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException();
		}
	}
}
