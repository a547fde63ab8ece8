package Pcsc;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries every command sent to the reader and every answer that comes back to the listeners, such
 * as the window's APDU log.
 */
public class ReaderEvent {

	public interface TransmitApduHandler {
		void onSendCommand(TransmitApduEventArg arg);

		void onReceiveCommand(TransmitApduEventArg arg);
	}

	public static class TransmitApduEventArg {
		private byte[] data;

		public TransmitApduEventArg(byte[] data) {
			this.data = data;
		}

		/**
		 * The bytes in upper-case hex, with a space between bytes when spaced is true.
		 */
		public String getAsString(boolean spaced) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < data.length; i++) {
				if (spaced && i > 0)
					text.append(' ');
				text.append(String.format("%02X", data[i]));
			}
			return text.toString();
		}
	}

	private List<TransmitApduHandler> listeners = new ArrayList<>();

	public void addEventListener(TransmitApduHandler listener) {
		listeners.add(listener);
	}

	public void raiseSendCommandEvent(TransmitApduEventArg arg) {
		for (TransmitApduHandler listener : listeners)
			listener.onSendCommand(arg);
	}

	public void raiseReceiveCommandEvent(TransmitApduEventArg arg) {
		for (TransmitApduHandler listener : listeners)
			listener.onReceiveCommand(arg);
	}
}
