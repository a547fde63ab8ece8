/*
 * Opens the window through main before each test and finds it by its title. Tests drive widgets on
 * the event thread and then read the log text area, widget states and any error dialog. The
 * virtual reader takes its reader list and the card in its field from two system properties that
 * start clears. Its device settings are static and persist from test to test, so tests that depend
 * on the RF state set it first. Most tests follow Initialize, pick a reader, Connect, send a
 * command and then assert. The last tests call checkResponse and PcscProvider directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Pcsc.PcscProvider;

/**
 * One test a job of the window, as main starts it, on the virtual reader (stubs/), then the error
 * paths that the jobs rest on.
 */
public class ACR1552UAdvancedDeviceProgrammingTest {

	/**
	 * These match the virtual reader's default list, in that order, so combo index 0 is PICC and
	 * index 1 is SAM.
	 */
	private static final String PICC_READER = "ACS ACR1552 1S CL Reader PICC 00 00";
	private static final String SAM_READER = "ACS ACR1552 1S CL Reader SAM 01 00";

	private JFrame frame;

	@Before
	public void start() throws Exception {
		// Clears what an earlier test set, so the default two readers return and no card is in the
		// field.
		System.clearProperty("virtualreader.readers");
		System.clearProperty("virtualreader.picc");
		ACR1552UAdvancedDeviceProgramming.main(new String[0]);
		// The empty task waits until every event queued so far has run, including anything main
		// posted, so the window is showing before the frames are searched.
		EventQueue.invokeAndWait(() -> {
		});
		// Frames from earlier tests remain in getFrames after disposal, so only a showing frame
		// with this title is taken.
		for (Frame shown : Frame.getFrames())
			if (shown.isShowing() && shown.getTitle().equals("ACR1552U Advanced Device Programming"))
				frame = (JFrame) shown;
	}

	@After
	public void quit() throws Exception {
		// The Quit test has already closed the window; quitting here disconnects, which frees the
		// exclusive hold for the next test.
		if (frame.isDisplayable())
			click(button("Quit"));
	}

	/**
	 * Depth-first in component order; indices such as get(0) or subList(2, 7) rely on this order.
	 */
	private <T extends Component> List<T> all(Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(frame.getContentPane(), type, found);
		return found;
	}

	/**
	 * Every Swing component is a Container, so the recursion reaches all nested children.
	 */
	private <T extends Component> void collect(Container container, Class<T> type, List<T> found) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}

	private <T extends AbstractButton> T find(Class<T> type, String text, int index) {
		// The index picks among buttons with equal text; get() throws when none matches, which
		// fails the test.
		return all(type).stream().filter(b -> b.getText().equals(text)).skip(index).findFirst().get();
	}

	private JButton button(String text) {
		return find(JButton.class, text, 0);
	}

	private String log() {
		// The first text area in component order is the log.
		return all(JTextArea.class).get(0).getText();
	}

	private static void onEdt(Runnable action) throws Exception {
		// Blocks the test thread until the action has run on the event thread.
		EventQueue.invokeAndWait(action);
	}

	/**
	 * Clicks on the event thread and returns the message of the error dialog that the click raised,
	 * closing it, or null when none was raised.
	 */
	private static String click(AbstractButton button) throws Exception {
		// invokeLater, because a modal dialog opened by the click would keep an invokeAndWait
		// blocked until the dialog closes, and only this thread closes it.
		EventQueue.invokeLater(button::doClick);
		// This task runs once the click has finished or, if the click opened a modal dialog, once
		// that dialog is pumping events.
		onEdt(() -> {
		});
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing()) {
				// The option pane sits first in the dialog's content pane.
				JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
				// Disposing the dialog lets the blocked click return; the next empty task waits
				// for that.
				onEdt(window::dispose);
				onEdt(() -> {
				});
				return (String) pane.getMessage();
			}
		return null;
	}

	private static void ok(AbstractButton button) throws Exception {
		// A click that raised no error dialog.
		assertNull(click(button));
	}

	private void connect(int readerIndex) throws Exception {
		ok(button("Initialize"));
		// Initialize has filled the combo; the index chooses a reader from it.
		onEdt(() -> all(JComboBox.class).get(0).setSelectedIndex(readerIndex));
		ok(button("Connect"));
	}

	private void setRF(String radio, String picc) throws Exception {
		// The property is set before the click, so the card is in the field when the setting
		// reaches the device; null keeps the card already set.
		if (picc != null)
			System.setProperty("virtualreader.picc", picc);
		onEdt(() -> find(JRadioButton.class, radio, 0).setSelected(true));
		ok(button("Set RF Control"));
	}

	private JRadioButton selectedStatus() {
		// The status radios are those in the panel that also holds this button; null when none is
		// selected.
		Container statusPanel = button("Get PCD/PICC Status").getParent();
		return all(JRadioButton.class).stream().filter(r -> r.getParent() == statusPanel)
				.filter(JRadioButton::isSelected).findFirst().orElse(null);
	}

	// The device is free again: another connection can hold it exclusively.
	private static void assertReaderReleased() throws CardException {
		// No event handler is set here; that is fine because only list, connect and disconnect are
		// called, not transmit. connectDirect fails with a sharing violation if the window still
		// holds the reader exclusively.
		Acr1552U other = new Acr1552U();
		other.listTerminals();
		other.connectDirect(0, true);
		other.disconnect();
	}

	@Test
	public void startShowsProgramReadyWithOnlyInitializeClearAndQuitActive() {
		// The log ends each line with \r\n.
		assertEquals("Program Ready\r\n", log());
		List<String> active = new ArrayList<>();
		for (AbstractButton b : all(AbstractButton.class))
			if (b.isEnabled() && !b.getText().isEmpty()) // the log's scroll arrows have no text
				active.add(b.getText());
		// The order follows component order in the content pane.
		assertEquals(List.of("Initialize", "Clear", "Quit"), active);
		assertFalse(all(JComboBox.class).get(0).isEnabled());
	}

	@Test
	public void initializeListsTheReaders() throws Exception {
		ok(button("Initialize"));
		JComboBox<?> readers = all(JComboBox.class).get(0);
		assertEquals(2, readers.getItemCount());
		assertEquals(PICC_READER, readers.getItemAt(0));
		assertEquals(SAM_READER, readers.getItemAt(1));
		assertTrue(button("Connect").isEnabled());
	}

	@Test
	public void connectToThePICCReaderEnablesBothTabs() throws Exception {
		connect(0);
		assertTrue(log().contains("Successful connection to " + PICC_READER));
		assertTrue(button("Get Version").isEnabled());
		assertTrue(button("Set Polling").isEnabled());
		assertFalse(button("Connect").isEnabled());
		assertTrue(button("Reset").isEnabled());
	}

	@Test
	public void connectToTheSAMReaderLeavesTheNFCTabDisabled() throws Exception {
		connect(1);
		assertTrue(button("Get Version").isEnabled());
		// On the SAM reader the NFC tab stays disabled.
		assertFalse(button("Set Polling").isEnabled());
		assertFalse(button("Get PICC Type").isEnabled());
	}

	@Test
	public void connectRefusesNoChoiceAndReadersOtherThanACR1552() throws Exception {
		// The first name is a reader the window must refuse.
		System.setProperty("virtualreader.readers", "Other Reader 00 00," + PICC_READER);
		ok(button("Initialize"));
		// Index -1 leaves the combo with no selection.
		onEdt(() -> all(JComboBox.class).get(0).setSelectedIndex(-1));
		assertEquals("Please select smartcard reader.", click(button("Connect")));
		onEdt(() -> all(JComboBox.class).get(0).setSelectedIndex(0));
		assertEquals("Reader not supported. Please connect to an ACR1552U Reader.", click(button("Connect")));
		assertFalse(button("Get Version").isEnabled());
	}

	@Test
	public void failedConnectionShowsThePCSCErrorAndLeavesTheTabsDisabled() throws Exception {
		ok(button("Initialize"));
		// The combo, filled before this change, still lists the PICC reader, but the virtual
		// reader rejects the connection with SCARD_E_READER_UNAVAILABLE, which is shown worded.
		System.setProperty("virtualreader.readers", SAM_READER); // the PICC reader is unplugged
		assertEquals("SCARD_E_READER_UNAVAILABLE: The specified reader is not currently available for use.",
				click(button("Connect")));
		assertFalse(button("Get Version").isEnabled());
		assertFalse(log().contains("Successful connection"));
	}

	@Test
	public void resetDisconnectsAndReturnsToTheStartState() throws Exception {
		connect(0);
		ok(button("Reset"));
		// Reset must have released the exclusive hold.
		assertReaderReleased();
		assertEquals("Program Ready\r\n", log());
		assertTrue(button("Initialize").isEnabled());
		assertFalse(button("Connect").isEnabled());
		assertFalse(button("Reset").isEnabled());
		assertFalse(button("Get Version").isEnabled());
		assertEquals(0, all(JComboBox.class).get(0).getItemCount());
	}

	@Test
	public void clearEmptiesTheLog() throws Exception {
		ok(button("Clear"));
		assertEquals("", log());
	}

	@Test
	public void quitDisconnectsAndClosesTheWindow() throws Exception {
		connect(0);
		ok(button("Quit"));
		assertFalse(frame.isDisplayable());
		assertReaderReleased();
	}

	@Test
	public void everyCommandAndAnswerIsLogged() throws Exception {
		connect(0);
		ok(find(JCheckBox.class, "Green LED", 0));
		// The click ticks Green LED, so data byte 02 is sent and the device answers its new state
		// back.
		assertTrue(log().contains("Set LED State\r\n<< E0 00 00 29 01 02\r\n>> E1 00 00 00 01 02\r\n"));
	}

	@Test
	public void getFirmwareVersion() throws Exception {
		connect(0);
		ok(button("Get Version"));
		assertTrue(log().contains("Firmware Version:\nVR1552U 1.00\r\n"));
	}

	@Test
	public void getSerialNumber() throws Exception {
		connect(0);
		ok(button("Get Serial Number"));
		assertTrue(log().contains("Serial No.:\nVR0000000001\r\n"));
	}

	@Test
	public void buzzerSingleTimeSendsTheDuration() throws Exception {
		connect(0);
		// The first spinner is the single-time duration; 50 is sent as 32.
		onEdt(() -> all(JSpinner.class).get(0).setValue(50));
		ok(find(JButton.class, "Set Status", 0));
		assertTrue(log().contains("Set Buzzer State - Single Time\r\n<< E0 00 00 28 01 32\r\n>> E1 00 00 00 01 00"));
	}

	@Test
	public void buzzerRepeatableSendsOnOffAndRepeat() throws Exception {
		connect(0);
		onEdt(() -> {
			// On time 10, off time 20 and repeat 3 go out as 0A 14 03.
			all(JSpinner.class).get(1).setValue(10);
			all(JSpinner.class).get(2).setValue(20);
			all(JSpinner.class).get(3).setValue(3);
		});
		ok(find(JButton.class, "Set Status", 1));
		assertTrue(log().contains("Set Buzzer State - Repeatable\r\n<< E0 00 00 28 03 0A 14 03\r\n>> E1 00 00 00 01 00"));
	}

	@Test
	public void ledStateSetThenGet() throws Exception {
		connect(0);
		JCheckBox blue = find(JCheckBox.class, "Blue LED", 0);
		JCheckBox green = find(JCheckBox.class, "Green LED", 0);
		// Green is unticked first so that the blue click sends blue alone; blue is then unticked
		// locally, so only Get can tick it again.
		onEdt(() -> green.setSelected(false));
		ok(blue);
		onEdt(() -> blue.setSelected(false));
		ok(button("Get LED Status"));
		assertTrue(blue.isSelected());
		assertFalse(green.isSelected());
	}

	@Test
	public void uiBehaviourSetThenGet() throws Exception {
		connect(0);
		// After the two LED boxes come the five UI behaviour boxes; ticking the second and fifth
		// gives data byte 12.
		List<JCheckBox> boxes = all(JCheckBox.class).subList(2, 7);
		boolean[] chosen = { false, true, false, false, true };
		onEdt(() -> {
			for (int i = 0; i < 5; i++)
				boxes.get(i).setSelected(chosen[i]);
		});
		ok(button("Set UI Behaviour"));
		assertTrue(log().contains("<< E0 00 00 21 01 12"));
		// Every box is inverted, so Get must rewrite each one from the device.
		onEdt(() -> boxes.forEach(b -> b.setSelected(!b.isSelected())));
		ok(button("Get UI Behaviour"));
		for (int i = 0; i < 5; i++)
			assertEquals(chosen[i], boxes.get(i).isSelected());
	}

	@Test
	public void pollingTypeSetThenGet() throws Exception {
		connect(0);
		List<String> chosen = List.of("Apple ECP/VAS", "PicoPass (ISO14443B-2)", "CTS");
		// The ten polling-type boxes follow the UI behaviour boxes.
		List<JCheckBox> boxes = all(JCheckBox.class).subList(7, 17);
		onEdt(() -> boxes.forEach(b -> b.setSelected(chosen.contains(b.getText()))));
		ok(button("Set Polling Type"));
		assertTrue(log().contains("<< E0 00 00 20 02 09 80"));
		onEdt(() -> boxes.forEach(b -> b.setSelected(!b.isSelected())));
		ok(button("Get Polling Type"));
		for (JCheckBox box : boxes)
			assertEquals(box.getText(), chosen.contains(box.getText()), box.isSelected());
	}

	@Test
	public void autoPPSSetThenGetShowsTheMaxAndCurrentSpeed() throws Exception {
		connect(0);
		// With a card in the field, the device reports the current speed equal to the max speed,
		// so both choices read index 2 after Get.
		setRF("RF On with Polling", "10");
		Choice max = all(Choice.class).get(0);
		Choice current = all(Choice.class).get(1);
		onEdt(() -> max.select(2));
		ok(button("Set Auto PPS"));
		// Moved away, so only Get can restore index 2.
		onEdt(() -> max.select(0));
		ok(button("Get Auto PPS"));
		assertEquals(2, max.getSelectedIndex());
		assertEquals(2, current.getSelectedIndex());
		assertTrue(log().contains("Set Auto PPS\r\n<< E0 00 00 24 01 02"));
		assertTrue(log().contains("Refresh Auto PPS\r\n<< E0 00 00 24 00"));
	}

	@Test
	public void rfControlReachesTheReader() throws Exception {
		connect(0);
		setRF("RF Off", "10");
		assertTrue(log().contains("<< E0 00 00 25 01 00"));
		ok(button("Get PCD/PICC Status"));
		assertEquals("RF Off", selectedStatus().getText());
		// The card set in the RF Off step stays, so the status changes only with the RF mode:
		// selected with polling, ready without.
		setRF("RF On with Polling", null);
		ok(button("Get PCD/PICC Status"));
		assertEquals("PICC Selected/Activated", selectedStatus().getText());
		setRF("RF On without Polling", null);
		assertTrue(log().contains("<< E0 00 00 25 01 02"));
		ok(button("Get PCD/PICC Status"));
		assertEquals("PICC Ready", selectedStatus().getText());
	}

	@Test
	public void pcdPiccStatusWithNoCard() throws Exception {
		connect(0);
		// Set explicitly because RF Off from another test would otherwise persist; with RF on and
		// no card the status is No PICC.
		setRF("RF On with Polling", null);
		ok(button("Get PCD/PICC Status"));
		assertEquals("No PICC", selectedStatus().getText());
	}

	@Test
	public void piccTypeSelectsStatusAndType() throws Exception {
		connect(0);
		setRF("RF On with Polling", "27");
		ok(button("Get PICC Type"));
		assertEquals("PICC Selected/Activated", selectedStatus().getText());
		assertTrue(find(JRadioButton.class, "Apple ECP/VAS", 0).isSelected());
	}

	@Test
	public void pollingOptionSetThenGet() throws Exception {
		connect(0);
		JCheckBox polling = find(JCheckBox.class, "Enable Polling", 0);
		JCheckBox rfOff = find(JCheckBox.class, "Enable RF Off", 0);
		JCheckBox part4 = find(JCheckBox.class, "Enable ATR for SmartMX/JCOS card with Mifare emulation", 0);
		// The third radio with empty text is interval 2, which puts 0x20 into the option byte.
		JRadioButton interval1000 = find(JRadioButton.class, "", 2);
		onEdt(() -> {
			polling.setSelected(true);
			rfOff.setSelected(true);
			part4.setSelected(true);
			interval1000.setSelected(true);
		});
		ok(button("Set Polling"));
		// 0x01|0x02|0x20|0x80 = 0xA3.
		assertTrue(log().contains("<< E0 00 00 23 01 A3"));
		ok(rfOff); // unticked by a click, which puts back the texts without RF Off
		// Local widgets are reset so that Get must restore them from the device byte A3.
		onEdt(() -> {
			polling.setSelected(false);
			part4.setSelected(false);
			find(JRadioButton.class, "", 0).setSelected(true);
		});
		ok(button("Get Polling"));
		assertTrue(polling.isSelected() && rfOff.isSelected() && part4.isSelected());
		assertFalse(find(JCheckBox.class, "Enable extra Mifare type identification for Part 3 card  in ATR", 0).isSelected());
		assertTrue(interval1000.isSelected());
		List<String> labels = new ArrayList<>();
		for (JLabel label : all(JLabel.class))
			labels.add(label.getText());
		assertTrue(String.join("|", labels).contains(
				"500 ms|250 ms|1000 ms|500 ms|2500 ms|1000 ms|2500 ms|2500 ms"));
	}

	@Test
	public void failedCommandShowsTheErrorAndLogsNoAnswer() throws Exception {
		connect(0);
		System.setProperty("virtualreader.readers", SAM_READER); // the PICC reader is unplugged
		// The connection is still open, but the virtual reader now fails the transfer; the dialog
		// shows the exception's own message, not the worded PC/SC text used for Connect.
		assertEquals("transmitControlCommand() failed\r\n", click(button("Get Version")));
		// The command appears with no >> answer line, because the send event fired before the
		// transfer threw.
		assertTrue(log().endsWith("<< E0 00 00 18 00\r\ntransmitControlCommand() failed\r\n\r\n"));
	}

	@Test
	public void answersWithAnotherHeaderOrLengthAreRefused() throws Exception {
		// A well-formed answer with one data byte returns that byte.
		assertArrayEquals(new byte[] { 7 }, Acr1552U.checkResponse(new byte[] { (byte) 0xE1, 0, 0, 0, 1, 7 }));
		// A wrong first byte, an Le of 2 with one data byte, and an answer shorter than the
		// five-byte header.
		byte[][] bad = { { (byte) 0xE0, 0, 0, 0, 1, 7 }, { (byte) 0xE1, 0, 0, 0, 2, 7 }, { (byte) 0xE1, 0, 0 } };
		for (byte[] response : bad)
			try {
				Acr1552U.checkResponse(response);
				// AssertionError is not an Exception, so the catch below does not swallow it.
				throw new AssertionError("accepted " + new Pcsc.ReaderEvent.TransmitApduEventArg(response).getAsString(true));
			} catch (Exception ex) {
				// The refused answer's spaced hex must appear in the message.
				assertTrue(ex.getMessage(), ex.getMessage().contains(
						new Pcsc.ReaderEvent.TransmitApduEventArg(response).getAsString(true)));
			}
	}

	@Test
	public void pcscErrorsAreWordedByTheirCode() {
		// The code sits in the cause, and the outer message names the call.
		assertEquals("SCARD_E_NO_SERVICE: The Smart Card Resource Manager is not running.", PcscProvider
				.getScardErrorMessage(new CardException("list() failed", new Exception("SCARD_E_NO_SERVICE"))));
		assertEquals("SCARD_E_SOMETHING_NEW: connect() failed", PcscProvider
				.getScardErrorMessage(new CardException("connect() failed", new Exception("SCARD_E_SOMETHING_NEW"))));
		assertEquals("no reader", PcscProvider.getScardErrorMessage(new CardException("no reader")));
	}
}
