/*
 * Builds a Swing window that configures an ACR1552U reader through one Acr1552U object and logs
 * every APDU exchanged with it. The constructor registers this window as the transmit listener of
 * a new ReaderEvent, builds every control in initialize and then puts them into their idle state
 * with resetControls. The user must press Initialize to fill the reader list and then Connect,
 * which opens a direct connection and enables the two tabs. After that, each button or checkbox
 * handler makes one Acr1552U getter or setter call, packs or unpacks the bit fields the device
 * uses and logs the outcome. Every handler reports failures through displayErrorMessage, and all
 * of them share the one connection held by the acr1552u field.
 */
import Pcsc.PcscProvider;
import Pcsc.ReaderEvent;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Acts as both controller and APDU listener: onSendCommand and onReceiveCommand receive the
 * traffic that acr1552u reports through its ReaderEvent. The window the user sees is the separate
 * frame field, not this object.
 */
public class ACR1552UAdvancedDeviceProgramming extends JFrame implements ReaderEvent.TransmitApduHandler, KeyListener {

	private static final long serialVersionUID = 1L;
	/**
	 * The single device object that every handler calls; its connection state decides whether
	 * Connect, Reset and Quit must disconnect first.
	 */
	private Acr1552U acr1552u = new Acr1552U();

	/**
	 * The window that is actually shown; initialize places all components on its content pane.
	 */
	private JFrame frame;
	/**
	 * Shared log: displayMessage appends to it, while Clear and resetControls empty it.
	 */
	private JTextArea textArea;
	private JScrollPane scrollPane;
	/**
	 * Kept as a field so Connect, resetControls and the recursive setEnabled can switch both tabs
	 * on or off at once.
	 */
	private JTabbedPane tabbedPane;
	private JPanel panelPeripheralControl;
	/**
	 * Kept as a field so Connect can disable only this tab after enabling the whole tab area for
	 * SAM readers.
	 */
	private JPanel panelNFC;
	/**
	 * These eight labels are fields because setUSBText rewrites their text after initialize. The
	 * four D0 labels form the USB Active column and the four D2 labels form the USB Suspend column
	 * of the polling interval table.
	 */
	private JLabel lblActiveD000Option;
	private JLabel lblActiveD001Option;
	private JLabel lblActiveD010Option;
	private JLabel lblActiveD011Option;
	private JLabel lblSuspendD200Option;
	private JLabel lblSuspendD201Option;
	private JLabel lblSuspendD210Option;
	private JLabel lblSuspendD211Option;
	/**
	 * These buttons are fields because resetControls and the other handlers switch them on and off
	 * to enforce the Initialize, Connect, Reset order.
	 */
	private JButton btnInitialize;
	private JButton btnConnect;
	private JButton ButtonReset;
	/**
	 * A field rather than a local because the single-buzzer handler is created before the spinner
	 * is assigned. An anonymous class could not capture a local declared after it.
	 */
	private JSpinner spinnerDuration;

	/**
	 * Created at declaration, so it exists before initialize runs. Only the Initialize handler
	 * ever fills it with items.
	 */
	private JComboBox<String> comboBoxReader = new JComboBox<>();

	/**
	 * Each group allows at most one selected radio button in its panel. Nothing is selected until
	 * the user or a Get handler picks one, and several handlers rely on that empty state.
	 */
	private final ButtonGroup buttonGroupPICCType = new ButtonGroup();
	private final ButtonGroup buttonGroupRFControl = new ButtonGroup();
	private final ButtonGroup buttonGroupPICCStatus = new ButtonGroup();
	private final ButtonGroup buttonGroupPollingOption = new ButtonGroup();

	/**
	 * Creates the window on the Swing event thread, where Swing components must be built and used.
	 * A failure during construction is only printed, and no window appears.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// Start the app
					ACR1552UAdvancedDeviceProgramming window = new ACR1552UAdvancedDeviceProgramming();
					// The visible window is frame. This object is itself a JFrame but is never
					// shown, so window settings belong on frame.
					window.frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The order matters here. resetControls must run after initialize because it uses textArea and
	 * the buttons that initialize creates. The listener is registered before any connection can
	 * exist, so no APDU traffic can be missed.
	 */
	public ACR1552UAdvancedDeviceProgramming() {
		acr1552u.setEventHandler(new ReaderEvent());
		acr1552u.getEventHandler().addEventListener(this);
		initialize();
		resetControls();
	}

	/**
	 * Creates every component and handler in one pass. Handlers capture the local checkboxes,
	 * radio buttons and choices they read, so most controls exist only as locals here. The content
	 * pane gets its layout only at the end, after both tabs are built.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setResizable(false);
		frame.getContentPane().setEnabled(false);
		frame.setTitle("ACR1552U Advanced Device Programming");
		// The fixed 1100 by 750 size, with resizing disabled, keeps the absolute bounds used
		// inside the tabs valid.
		frame.setBounds(100, 100, 1100, 750);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// APDU Event Log box
		JPanel panel = new JPanel();
		// BorderLayout lets the scroll pane fill the whole log panel.
		panel.setLayout(new BorderLayout());

		textArea = new JTextArea();
		textArea.setEditable(false);
		// Word wrapping, together with the scroll pane that never shows a horizontal bar, keeps
		// long APDU hex strings within the visible width.
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setFont(new Font("Verdana", Font.PLAIN, 11));
		textArea.setBorder(BorderFactory.createLineBorder(Color.gray));

		scrollPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		panel.add(scrollPane);

		JLabel label = new JLabel("Select Reader");
		label.setFont(new Font("Verdana", Font.PLAIN, 12));

		comboBoxReader.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Initialize Button
		btnInitialize = new JButton("Initialize");
		// Rebuilds the reader list from PC/SC. The list is cleared first, so pressing Initialize
		// twice gives no duplicates. Connect is enabled even when listing fails or finds no
		// reader; in that case Connect sees index -1 and shows its own error.
		btnInitialize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				comboBoxReader.setEnabled(true);
				comboBoxReader.removeAllItems();

				try {
					String[] readerNames = acr1552u.listTerminals();
					for (int i = 0; i < readerNames.length; i++) {
						comboBoxReader.addItem(readerNames[i]);
					}
				} catch (CardException ex) {
					// A CardException is turned into PC/SC error text by PcscProvider; any other
					// exception shows its own message.
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}

				btnConnect.setEnabled(true);
			}
		});
		btnInitialize.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Connect Button
		btnConnect = new JButton("Connect");
		// Requires a selected reader whose name contains ACR1552. The index, not the name, is
		// passed to connectDirect, so this relies on the combo order matching the array
		// listTerminals returned.
		btnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String selectedReader = (String) comboBoxReader.getSelectedItem();
				// Index -1 means the list is empty or nothing is chosen. Only past this check is
				// selectedReader known to be non-null.
				if (comboBoxReader.getSelectedIndex() < 0) {
					displayErrorMessage("Please select smartcard reader.");
					return;
				}

				try {
					// Disconnect previous connection first (if any).
					if (acr1552u.isConnectionActive()) {
						acr1552u.disconnect();
					}

					if (!selectedReader.contains("ACR1552")) {
						displayErrorMessage("Reader not supported. Please connect to an ACR1552U Reader.");
						return;
					}

					// Connect to smart card reader.
					acr1552u.connectDirect(comboBoxReader.getSelectedIndex(), true);
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
					// Returning here keeps the tabs disabled and the buttons unchanged when the
					// connection fails.
					return;
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
					return;
				}

				// Enable tabbed panel and disable others.
				setEnabled(tabbedPane, true);
				btnInitialize.setEnabled(false);
				btnConnect.setEnabled(false);
				// From here on, Reset is the only way back to Initialize and Connect, because both
				// are now disabled.
				ButtonReset.setEnabled(true);

				// Check GUI control depending on reader capability.
				// NFC functions are disabled for SAM
				if (selectedReader.contains(" SAM"))
					setEnabled(panelNFC, false);

				displayMessage("\nSuccessful connection to " + comboBoxReader.getSelectedItem() + "\n");
			}
		});
		btnConnect.setFont(new Font("Verdana", Font.PLAIN, 12));

		JLabel label_1 = new JLabel("APDU Logs");
		label_1.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Quit button
		JButton btnQuit = new JButton("Quit");
		// Closes any open connection before disposing the window. If disconnect throws, the catch
		// runs instead, so the window stays open and shows the error.
		btnQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (acr1552u.isConnectionActive())
						acr1552u.disconnect();
					System.gc();
					frame.dispose();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		btnQuit.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Reset Button
		ButtonReset = new JButton("Reset");
		// Returns the window to its idle state, where Initialize is the only enabled button, so
		// the reader list must be rebuilt before connecting again. If disconnect throws, the
		// controls are not reset.
		ButtonReset.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					if (acr1552u.isConnectionActive())
						acr1552u.disconnect();

					btnConnect.setEnabled(false);
					resetControls();
				} catch (CardException ex) {
					displayErrorMessage(PcscProvider.getScardErrorMessage(ex));
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		ButtonReset.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Clear Button
		JButton btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the log text is cleared; device and connection state are left as they are.
				textArea.setText("");
			}
		});
		btnClear.setFont(new Font("Verdana", Font.PLAIN, 12));

		// Holds the Peripheral Control and NFC tabs. Connect and resetControls switch everything
		// inside it through the recursive setEnabled.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);

		/*
		 * Layout
		 */
		GroupLayout groupLayout = new GroupLayout(frame.getContentPane());
		// Lays the window out in two columns. The left column stacks reader selection, Initialize,
		// Connect, the log and the Clear, Reset, Quit row; the right column is the tab area at a
		// fixed width of 693. GroupLayout needs each component in both the horizontal and the
		// vertical group, so a control added to one must also be added to the other.
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap()
								.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(panel, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
										.addComponent(btnInitialize, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
										.addGroup(groupLayout.createSequentialGroup().addComponent(label)
												.addPreferredGap(ComponentPlacement.UNRELATED)
												.addComponent(comboBoxReader, GroupLayout.PREFERRED_SIZE, 252,
														GroupLayout.PREFERRED_SIZE))
										.addComponent(btnConnect, GroupLayout.DEFAULT_SIZE, 353, Short.MAX_VALUE)
										.addComponent(label_1, GroupLayout.PREFERRED_SIZE, 87,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(groupLayout.createSequentialGroup()
												.addComponent(btnClear, GroupLayout.PREFERRED_SIZE, 106,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED)
												.addComponent(ButtonReset, GroupLayout.PREFERRED_SIZE, 110,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.RELATED).addComponent(btnQuit,
														GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)))
								.addGap(18)
								.addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 693, GroupLayout.PREFERRED_SIZE)
								.addContainerGap()));
		// Vertically the tab area spans the full height beside the left column. The left column
		// sits at the top, with the log panel fixed at 543 pixels and the three buttons in one row
		// below it.
		groupLayout
				.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(
								groupLayout.createSequentialGroup().addContainerGap()
										.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
												.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 689,
														Short.MAX_VALUE)
												.addGroup(groupLayout.createSequentialGroup()
														.addGroup(groupLayout
																.createParallelGroup(Alignment.BASELINE)
																.addComponent(label)
																.addComponent(comboBoxReader,
																		GroupLayout.PREFERRED_SIZE,
																		20, GroupLayout.PREFERRED_SIZE))
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(btnInitialize)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(btnConnect, GroupLayout.PREFERRED_SIZE,
																25, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.UNRELATED)
														.addComponent(label_1, GroupLayout.PREFERRED_SIZE,
																16, GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(panel, GroupLayout.PREFERRED_SIZE, 543,
																GroupLayout.PREFERRED_SIZE)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
																.addComponent(btnClear, GroupLayout.PREFERRED_SIZE, 25,
																		GroupLayout.PREFERRED_SIZE)
																.addComponent(btnQuit, GroupLayout.PREFERRED_SIZE, 25,
																		GroupLayout.PREFERRED_SIZE)
																.addComponent(ButtonReset, GroupLayout.PREFERRED_SIZE,
																		25, GroupLayout.PREFERRED_SIZE))))
										.addContainerGap()));

		/*
		 * 1st Tab -- Peripheral Control
		 */
		panelPeripheralControl = new JPanel();
		tabbedPane.addTab("Peripheral Control", null, panelPeripheralControl, null);
		// Null layout: every child needs its own setBounds call, or it has zero size and stays
		// invisible.
		panelPeripheralControl.setLayout(null);

		JPanel panelGetFirmVer = new JPanel();
		panelGetFirmVer.setBorder(new TitledBorder(null, "Get Firmware Version", TitledBorder.LEFT, TitledBorder.TOP, null, null));
		panelGetFirmVer.setBounds(10, 11, 154, 63);
		panelPeripheralControl.add(panelGetFirmVer);
		panelGetFirmVer.setLayout(null);

		JButton btnGetVersion = new JButton("Get Version");
		// Logs the request, then the version string the device object returns. Any exception is
		// shown and logged, and the window stays usable.
		btnGetVersion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Get Firmware Version");

				try {
					String response = acr1552u.getFirmwareVersion();
					displayMessage("Firmware Version:\n" + response);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		btnGetVersion.setBounds(10, 17, 134, 35);
		panelGetFirmVer.add(btnGetVersion);

		JPanel panelGetSerialNum = new JPanel();
		panelGetSerialNum.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
				new Color(160, 160, 160)), "Get Serial Number", TitledBorder.LEFT, TitledBorder.TOP, null,
				new Color(0, 0, 0)));
		panelGetSerialNum.setBounds(174, 11, 185, 63);
		panelPeripheralControl.add(panelGetSerialNum);
		panelGetSerialNum.setLayout(null);

		JButton btnGetSerialNum = new JButton("Get Serial Number");
		// Same pattern as Get Version: log the request, call the device once, and log the returned
		// text or the error.
		btnGetSerialNum.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Get Serial Number");

				try {
					String response = acr1552u.getSerialNumber();
					displayMessage("Serial No.:\n" + response);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		btnGetSerialNum.setBounds(10, 17, 165, 35);
		panelGetSerialNum.add(btnGetSerialNum);

		JPanel panelBuzzerSingle = new JPanel();
		panelBuzzerSingle.setLayout(null);
		panelBuzzerSingle.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
						"Buzzer Control - Single Time", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelBuzzerSingle.setBounds(10, 85, 349, 78);
		panelPeripheralControl.add(panelBuzzerSingle);

		JLabel lblDuration = new JLabel("Duration:");
		lblDuration.setBounds(10, 21, 90, 14);
		panelBuzzerSingle.add(lblDuration);

		JButton btnBuzzerSingle = new JButton("Set Status");
		// Sends the spinner value as one byte. The spinner is bounded to 0-100, so the cast never
		// changes it. The label beside it gives the unit as 10 ms, so a value of 25 means 250 ms.
		btnBuzzerSingle.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set Buzzer State - Single Time");

				try {
					int duration = (Integer) spinnerDuration.getValue();
					acr1552u.setBuzzerState((byte) duration);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});
		btnBuzzerSingle.setBounds(10, 46, 329, 23);
		panelBuzzerSingle.add(btnBuzzerSingle);

		// Assigned after the handler above is built. That handler reads the field only when
		// clicked, and by then it has been set.
		spinnerDuration = new JSpinner();
		// The initial value is 0, with a lower bound of 0, an upper bound of 100 and a step of 1.
		spinnerDuration.setModel(new SpinnerNumberModel(0, 0, 100, 1));
		spinnerDuration.setBounds(110, 18, 85, 20);
		panelBuzzerSingle.add(spinnerDuration);

		JLabel lblx = new JLabel("x 10ms");
		lblx.setBounds(205, 21, 46, 14);
		panelBuzzerSingle.add(lblx);

		JPanel panelBuzzerRepeat = new JPanel();
		panelBuzzerRepeat.setLayout(null);
		panelBuzzerRepeat
				.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
						"Buzzer Control - Repeatable", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelBuzzerRepeat.setBounds(10, 174, 349, 133);
		panelPeripheralControl.add(panelBuzzerRepeat);

		JLabel lblOnTimePeriod = new JLabel("On Time Period:");
		lblOnTimePeriod.setBounds(10, 21, 90, 14);
		panelBuzzerRepeat.add(lblOnTimePeriod);

		JButton btnBuzzerRepeat = new JButton("Set Status");
		btnBuzzerRepeat.setBounds(10, 102, 329, 23);
		panelBuzzerRepeat.add(btnBuzzerRepeat);

		JSpinner spinnerOnTime = new JSpinner();
		spinnerOnTime.setModel(new SpinnerNumberModel(0, 0, 255, 1));
		spinnerOnTime.setBounds(110, 18, 85, 20);
		panelBuzzerRepeat.add(spinnerOnTime);

		JLabel lblx_1 = new JLabel("x 10ms");
		lblx_1.setBounds(205, 21, 46, 14);
		panelBuzzerRepeat.add(lblx_1);

		JLabel lblOffTimePeriod = new JLabel("Off Time Period:");
		lblOffTimePeriod.setBounds(10, 49, 97, 14);
		panelBuzzerRepeat.add(lblOffTimePeriod);

		JSpinner spinnerOffTime = new JSpinner();
		spinnerOffTime.setModel(new SpinnerNumberModel(0, 0, 255, 1));
		spinnerOffTime.setBounds(110, 46, 85, 20);
		panelBuzzerRepeat.add(spinnerOffTime);

		JLabel label_2 = new JLabel("x 10ms");
		label_2.setBounds(205, 49, 46, 14);
		panelBuzzerRepeat.add(label_2);

		JLabel lblNoOfRepeat = new JLabel("No. Of Repeat:");
		lblNoOfRepeat.setBounds(10, 77, 90, 14);
		panelBuzzerRepeat.add(lblNoOfRepeat);

		JSpinner spinnerRepeat = new JSpinner();
		spinnerRepeat.setModel(new SpinnerNumberModel(0, 0, 255, 1));
		spinnerRepeat.setBounds(110, 74, 85, 20);
		panelBuzzerRepeat.add(spinnerRepeat);

		// Attached only after all three spinners exist, because the handler captures them as
		// locals.
		btnBuzzerRepeat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set Buzzer State - Repeatable");

				try {
					int onTime, offTime, repeat;
					// These spinners are bounded to 0-255, so the byte casts below send each value
					// as one unsigned byte: 200 is sent as C8.
					onTime = (Integer) spinnerOnTime.getValue();
					offTime = (Integer) spinnerOffTime.getValue();
					repeat = (Integer) spinnerRepeat.getValue();
					acr1552u.setBuzzerState((byte) onTime, (byte) offTime, (byte) repeat);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		JPanel panelLED = new JPanel();
		panelLED.setLayout(null);
		panelLED.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
				new Color(160, 160, 160)), "LED Control", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelLED.setBounds(10, 318, 349, 78);
		panelPeripheralControl.add(panelLED);

		JButton btnGetLEDStatus = new JButton("Get LED Status");
		btnGetLEDStatus.setBounds(10, 46, 329, 23);
		panelLED.add(btnGetLEDStatus);

		JCheckBox chckbxGreenLED = new JCheckBox("Green LED");
		chckbxGreenLED.setBounds(10, 16, 97, 23);
		panelLED.add(chckbxGreenLED);

		JCheckBox chckbxBlueLED = new JCheckBox("Blue LED");
		chckbxBlueLED.setHorizontalAlignment(SwingConstants.CENTER);
		chckbxBlueLED.setBounds(144, 16, 97, 23);
		panelLED.add(chckbxBlueLED);

		// LED Checkboxes
		chckbxGreenLED.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set LED State");

				try {
					acr1552u.setLEDState(chckbxBlueLED.isSelected(), chckbxGreenLED.isSelected());
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// Same call as the green checkbox, so either box always sends the combined state of both.
		chckbxBlueLED.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayMessage("Set LED State");

				try {
					acr1552u.setLEDState(chckbxBlueLED.isSelected(), chckbxGreenLED.isSelected());
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// Bit 0 of the returned state sets Blue and bit 1 sets Green: 3 checks both, 2 checks only
		// Green and 0 checks neither. setSelected fires no action event, so refreshing the boxes
		// sends no new command.
		btnGetLEDStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				displayMessage("Refresh LED");

				try {
					byte ledState = acr1552u.getLEDState();
					chckbxBlueLED.setSelected((ledState & 1) == 1);
					chckbxGreenLED.setSelected((ledState & 2) == 2);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		JPanel panelUI = new JPanel();
		panelUI.setLayout(null);
		panelUI.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
				new Color(160, 160, 160)), "UI Behaviour", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelUI.setBounds(10, 407, 349, 215);
		panelPeripheralControl.add(panelUI);

		// Set and Get UI Behaviour share the five checkboxes below, so both handlers must keep the
		// same bit for each box.
		JButton btnSetUIBehaviour = new JButton("Set UI Behaviour");
		btnSetUIBehaviour.setBounds(10, 150, 329, 23);
		panelUI.add(btnSetUIBehaviour);

		JCheckBox chckbxReadWriteActivity = new JCheckBox("Read/Write Activity     (LED Fast Blinking)");
		chckbxReadWriteActivity.setBounds(10, 16, 329, 23);
		panelUI.add(chckbxReadWriteActivity);

		JButton btnGetUIBehaviour = new JButton("Get UI Behaviour");
		btnGetUIBehaviour.setBounds(10, 184, 329, 23);
		panelUI.add(btnGetUIBehaviour);

		JCheckBox chckbxWaitingforPCCPresence = new JCheckBox("Waiting for PCC/Presence     (LED Slow Blinking)");
		chckbxWaitingforPCCPresence.setBounds(10, 42, 329, 23);
		panelUI.add(chckbxWaitingforPCCPresence);

		JCheckBox chckbxPICCPresenceActivated = new JCheckBox("PICC Presence/Activated     (LED On)");
		chckbxPICCPresenceActivated.setBounds(10, 68, 329, 23);
		panelUI.add(chckbxPICCPresenceActivated);

		JCheckBox chckbxPICCPresenceEvent = new JCheckBox("PICC Presence Event     (Short Buzzer Beep)");
		chckbxPICCPresenceEvent.setBounds(10, 94, 329, 23);
		panelUI.add(chckbxPICCPresenceEvent);

		JCheckBox chckbxPICCRemovalEvent = new JCheckBox("PICC Removal Event     (Short Buzzer Beep)");
		chckbxPICCRemovalEvent.setBounds(10, 120, 329, 23);
		panelUI.add(chckbxPICCRemovalEvent);

		// Builds a bit mask with one bit per checkbox, from 1 up to 16. The bits are distinct, so
		// adding them equals OR-ing them. For example, Read/Write Activity plus PICC Removal Event
		// gives 1 + 16 = 17. The largest sum, 31, fits in the byte.
		btnSetUIBehaviour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set UI Behaviour");

				try {
					byte uiBehaviour = 0;
					if (chckbxReadWriteActivity.isSelected())
						uiBehaviour += 1;
					if (chckbxWaitingforPCCPresence.isSelected())
						uiBehaviour += 2;
					if (chckbxPICCPresenceActivated.isSelected())
						uiBehaviour += 4;
					if (chckbxPICCPresenceEvent.isSelected())
						uiBehaviour += 8;
					if (chckbxPICCRemovalEvent.isSelected())
						uiBehaviour += 16;
					acr1552u.setUIBehaviour(uiBehaviour);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// The reverse of the setter: each bit of the returned byte checks one box. For example, 6
		// checks Waiting for PCC/Presence and PICC Presence/Activated and clears the other three.
		btnGetUIBehaviour.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh UI Behaviour");

				try {
					byte uiBehaviour = acr1552u.getUIBehaviour();
					chckbxReadWriteActivity.setSelected((uiBehaviour & 1) == 1);
					chckbxWaitingforPCCPresence.setSelected((uiBehaviour & 2) == 2);
					chckbxPICCPresenceActivated.setSelected((uiBehaviour & 4) == 4);
					chckbxPICCPresenceEvent.setSelected((uiBehaviour & 8) == 8);
					chckbxPICCRemovalEvent.setSelected((uiBehaviour & 16) == 16);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		/*
		 * 2nd Tab -- NFC
		 */
		panelNFC = new JPanel();
		tabbedPane.addTab("NFC", null, panelNFC, null);
		// Null layout again: every NFC panel below is placed by its own setBounds.
		panelNFC.setLayout(null);

		JPanel panelPollingType = new JPanel();
		panelPollingType.setLayout(null);
		panelPollingType.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
						"PICC Polling Type", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelPollingType.setBounds(424, 11, 254, 344);
		panelNFC.add(panelPollingType);

		JButton btnSetPollingType = new JButton("Set Polling Type");
		btnSetPollingType.setBounds(10, 280, 234, 23);
		panelPollingType.add(btnSetPollingType);

		JCheckBox chckbxISO14443A = new JCheckBox("ISO14443A-3");
		chckbxISO14443A.setBounds(10, 16, 234, 23);
		panelPollingType.add(chckbxISO14443A);

		JButton btnGetPollingType = new JButton("Get Polling Type");
		btnGetPollingType.setBounds(10, 314, 234, 23);
		panelPollingType.add(btnGetPollingType);

		JCheckBox chckbxISO14443B = new JCheckBox("ISO14443B-3");
		chckbxISO14443B.setBounds(10, 42, 234, 23);
		panelPollingType.add(chckbxISO14443B);

		JCheckBox chckbxApple = new JCheckBox("Apple ECP/VAS");
		chckbxApple.setBounds(10, 68, 234, 23);
		panelPollingType.add(chckbxApple);

		JCheckBox chckbxFelica = new JCheckBox("Felica");
		chckbxFelica.setBounds(10, 94, 234, 23);
		panelPollingType.add(chckbxFelica);

		JCheckBox chckbxSRI = new JCheckBox("SRI (ISO14443B-2)");
		chckbxSRI.setBounds(10, 120, 234, 23);
		panelPollingType.add(chckbxSRI);

		JCheckBox chckbxcts = new JCheckBox("CTS");
		chckbxcts.setBounds(10, 250, 234, 23);
		panelPollingType.add(chckbxcts);

		JCheckBox chckbxInnovatron = new JCheckBox("Innovatron");
		chckbxInnovatron.setBounds(10, 224, 234, 23);
		panelPollingType.add(chckbxInnovatron);

		JCheckBox chckbxPicopassISO15693 = new JCheckBox("PicoPass (ISO15693-2)");
		chckbxPicopassISO15693.setBounds(10, 198, 234, 23);
		panelPollingType.add(chckbxPicopassISO15693);

		JCheckBox chckbxISO15693 = new JCheckBox("ISO15693");
		chckbxISO15693.setBounds(10, 172, 234, 23);
		panelPollingType.add(chckbxISO15693);

		JCheckBox chckbxPicopassISO14443B = new JCheckBox("PicoPass (ISO14443B-2)");
		chckbxPicopassISO14443B.setBounds(10, 146, 234, 23);
		panelPollingType.add(chckbxPicopassISO14443B);

		// Packs the ten checkboxes into an int mask, one bit each, so adding equals OR. The values
		// used are 1, 2, 4, 32, 64, 0x80, 256, 512, 1024 and 2048; 8 and 16 are never added. For
		// example, ISO14443A, Felica and ISO15693 give 1 + 4 + 1024 = 1029, which is hex 405.
		btnSetPollingType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set Polling Type");

				try {
					int pollingType = 0;
					if (chckbxISO14443A.isSelected())
						pollingType += 1;
					if (chckbxISO14443B.isSelected())
						pollingType += 2;
					if (chckbxApple.isSelected())
						pollingType += 0x80;
					if (chckbxFelica.isSelected())
						pollingType += 4;
					if (chckbxSRI.isSelected())
						pollingType += 64;
					if (chckbxPicopassISO14443B.isSelected())
						pollingType += 256;
					if (chckbxISO15693.isSelected())
						pollingType += 1024;
					if (chckbxPicopassISO15693.isSelected())
						pollingType += 512;
					if (chckbxInnovatron.isSelected())
						pollingType += 32;
					if (chckbxcts.isSelected())
						pollingType += 2048;
					acr1552u.setPollingType(pollingType);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// Decodes the same bit values back into the checkboxes. Any bit this code does not test,
		// such as 8 or 16, is ignored.
		btnGetPollingType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh Polling Type");

				try {
					int pollingType = acr1552u.getPollingType();
					chckbxISO14443A.setSelected((pollingType & 1) == 1);
					chckbxISO14443B.setSelected((pollingType & 2) == 2);
					chckbxApple.setSelected((pollingType & 0x80) == 0x80);
					chckbxFelica.setSelected((pollingType & 4) == 4);
					chckbxSRI.setSelected((pollingType & 64) == 64);
					chckbxPicopassISO14443B.setSelected((pollingType & 256) == 256);
					chckbxISO15693.setSelected((pollingType & 1024) == 1024);
					chckbxPicopassISO15693.setSelected((pollingType & 512) == 512);
					chckbxInnovatron.setSelected((pollingType & 32) == 32);
					chckbxcts.setSelected((pollingType & 2048) == 2048);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// These type radio buttons are only set by the Get PICC Type handler further down; the
		// user choosing one sends nothing.
		JPanel panelPICCType = new JPanel();
		panelPICCType.setLayout(null);
		panelPICCType.setBorder(
				new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
						"PICC Type", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelPICCType.setBounds(424, 366, 254, 179);
		panelNFC.add(panelPICCType);

		JButton btnGetPICCType = new JButton("Get PICC Type");
		btnGetPICCType.setBounds(10, 150, 229, 23);
		panelPICCType.add(btnGetPICCType);

		JRadioButton rdbtnTypeA = new JRadioButton("Type A, Part4");
		buttonGroupPICCType.add(rdbtnTypeA);
		rdbtnTypeA.setBounds(10, 120, 116, 23);
		panelPICCType.add(rdbtnTypeA);

		JRadioButton rdbtnFelica = new JRadioButton("Felica");
		buttonGroupPICCType.add(rdbtnFelica);
		rdbtnFelica.setBounds(10, 94, 116, 23);
		panelPICCType.add(rdbtnFelica);

		JRadioButton rdbtnMifare = new JRadioButton("Mifare");
		buttonGroupPICCType.add(rdbtnMifare);
		rdbtnMifare.setBounds(10, 68, 116, 23);
		panelPICCType.add(rdbtnMifare);

		JRadioButton rdbtnTopaz = new JRadioButton("Topaz");
		buttonGroupPICCType.add(rdbtnTopaz);
		rdbtnTopaz.setBounds(10, 42, 116, 23);
		panelPICCType.add(rdbtnTopaz);

		JRadioButton rdbtnNoPICC = new JRadioButton("No  PICC");
		buttonGroupPICCType.add(rdbtnNoPICC);
		rdbtnNoPICC.setBounds(10, 16, 116, 23);
		panelPICCType.add(rdbtnNoPICC);

		JRadioButton rdbtnInnovation = new JRadioButton("Innovation");
		buttonGroupPICCType.add(rdbtnInnovation);
		rdbtnInnovation.setBounds(123, 16, 116, 23);
		panelPICCType.add(rdbtnInnovation);

		JRadioButton rdbtnAppleecpvas = new JRadioButton("Apple ECP/VAS");
		buttonGroupPICCType.add(rdbtnAppleecpvas);
		rdbtnAppleecpvas.setBounds(123, 42, 116, 23);
		panelPICCType.add(rdbtnAppleecpvas);

		JRadioButton rdbtnSrix = new JRadioButton("SRIX");
		buttonGroupPICCType.add(rdbtnSrix);
		rdbtnSrix.setBounds(123, 68, 116, 23);
		panelPICCType.add(rdbtnSrix);

		JRadioButton rdbtnPicopass = new JRadioButton("PicoPass");
		buttonGroupPICCType.add(rdbtnPicopass);
		rdbtnPicopass.setBounds(123, 94, 116, 23);
		panelPICCType.add(rdbtnPicopass);

		JRadioButton rdbtnTypeB = new JRadioButton("Type B, Part4");
		buttonGroupPICCType.add(rdbtnTypeB);
		rdbtnTypeB.setBounds(123, 120, 116, 23);
		panelPICCType.add(rdbtnTypeB);

		JPanel panelAutoPPS = new JPanel();
		panelAutoPPS.setLayout(null);
		panelAutoPPS.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255), new Color(160, 160, 160)),
				"Auto Parameter Protocol Selection (PPS) Setting", TitledBorder.LEFT, TitledBorder.TOP, null,
				new Color(0, 0, 0)));
		panelAutoPPS.setBounds(10, 11, 404, 83);
		panelNFC.add(panelAutoPPS);

		JButton btnSetAutoPPS = new JButton("Set Auto PPS");
		btnSetAutoPPS.setBounds(264, 16, 130, 23);
		panelAutoPPS.add(btnSetAutoPPS);

		JButton btnGetAutoPPS = new JButton("Get Auto PPS");
		btnGetAutoPPS.setBounds(264, 50, 130, 23);
		panelAutoPPS.add(btnGetAutoPPS);

		// The item order defines the speed code: index 0 is 106 kbps and index 3 is 848 kbps,
		// matching the codes that setAutoPPS receives and getAutoPPS returns.
		Choice choiceMax = new Choice();
		choiceMax.setBounds(145, 19, 113, 20);
		choiceMax.addItem("106 kbps");
		choiceMax.addItem("212 kbps");
		choiceMax.addItem("424 kbps");
		choiceMax.addItem("848 kbps");
		panelAutoPPS.add(choiceMax);

		// Uses the same item order as the maximum speed. Only Get Auto PPS changes it; Set Auto
		// PPS does not read it.
		Choice choiceCurrent = new Choice();
		choiceCurrent.setBounds(145, 53, 113, 20);
		choiceCurrent.addItem("106 kbps");
		choiceCurrent.addItem("212 kbps");
		choiceCurrent.addItem("424 kbps");
		choiceCurrent.addItem("848 kbps");
		panelAutoPPS.add(choiceCurrent);

		btnSetAutoPPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set Auto PPS");

				try {
					// Speed code: 0 = 106K, 1 = 212K, 2 = 424K, 3 = 848K
					int maxSpeed;
					// Each listed index maps to the same code. Any other index, including -1 for
					// no selection, falls to the default and sends 0.
					switch (choiceMax.getSelectedIndex()) {
					case 1:
						maxSpeed = 1;
						break;
					case 2:
						maxSpeed = 2;
						break;
					case 3:
						maxSpeed = 3;
						break;
					default:
						maxSpeed = 0;
					}
					acr1552u.setAutoPPS((byte) maxSpeed);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		btnGetAutoPPS.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh Auto PPS");

				try {
					Acr1552U.AUTO_PPS_SETTING speed = acr1552u.getAutoPPS();
					// Choice.select throws IllegalArgumentException for an index outside 0-3, and
					// the catch below then reports it. If only currentSpeed is out of range,
					// choiceMax has already been updated.
					choiceMax.select(speed.maxSpeed);
					choiceCurrent.select(speed.currentSpeed);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		JLabel lblMaxSpeed = new JLabel("Max Speed:");
		lblMaxSpeed.setBounds(10, 20, 90, 14);
		panelAutoPPS.add(lblMaxSpeed);

		JLabel lblCurrentSpeed = new JLabel("Current Speed:");
		lblCurrentSpeed.setBounds(10, 54, 90, 14);
		panelAutoPPS.add(lblCurrentSpeed);

		JPanel panelRFControl = new JPanel();
		panelRFControl.setLayout(null);
		panelRFControl
				.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
						new Color(160, 160, 160)), "RF Control", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelRFControl.setBounds(10, 105, 404, 76);
		panelNFC.add(panelRFControl);

		JButton btnSetRFControl = new JButton("Set RF Control");
		btnSetRFControl.setBounds(10, 46, 384, 23);
		panelRFControl.add(btnSetRFControl);

		JRadioButton rdbtnRFOff = new JRadioButton("RF Off");
		buttonGroupRFControl.add(rdbtnRFOff);
		rdbtnRFOff.setBounds(10, 16, 75, 23);
		panelRFControl.add(rdbtnRFOff);

		JRadioButton rdbtnRFOnWithPolling = new JRadioButton("RF On with Polling");
		buttonGroupRFControl.add(rdbtnRFOnWithPolling);
		rdbtnRFOnWithPolling.setBounds(87, 16, 145, 23);
		panelRFControl.add(rdbtnRFOnWithPolling);

		JRadioButton rdbtnRFOnWithoutPolling = new JRadioButton("RF On without Polling");
		buttonGroupRFControl.add(rdbtnRFOnWithoutPolling);
		rdbtnRFOnWithoutPolling.setBounds(234, 16, 160, 23);
		panelRFControl.add(rdbtnRFOnWithoutPolling);

		// The three radio buttons map in order to codes 0, 1 and 2. If none is selected yet,
		// rfControl stays 0, so RF Off is sent.
		btnSetRFControl.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set RF Control");

				try {
					int rfControl = 0;
					if (rdbtnRFOff.isSelected())
						rfControl = 0;
					else if (rdbtnRFOnWithPolling.isSelected())
						rfControl = 1;
					else if (rdbtnRFOnWithoutPolling.isSelected())
						rfControl = 2;
					acr1552u.setRFControl((byte) rfControl);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		JPanel panelStatus = new JPanel();
		panelStatus.setLayout(null);
		panelStatus
				.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
						new Color(160, 160, 160)), "PCD/PICC Status", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelStatus.setBounds(10, 424, 404, 102);
		panelNFC.add(panelStatus);

		JButton btnGetPCDPICCStatus = new JButton("Get PCD/PICC Status");
		btnGetPCDPICCStatus.setBounds(10, 72, 384, 23);
		panelStatus.add(btnGetPCDPICCStatus);

		JRadioButton rdbtnStatusRFOff = new JRadioButton("RF Off");
		buttonGroupPICCStatus.add(rdbtnStatusRFOff);
		rdbtnStatusRFOff.setBounds(10, 16, 75, 23);
		panelStatus.add(rdbtnStatusRFOff);

		JRadioButton rdbtnStatusNoPICC = new JRadioButton("No PICC");
		buttonGroupPICCStatus.add(rdbtnStatusNoPICC);
		rdbtnStatusNoPICC.setBounds(150, 16, 145, 23);
		panelStatus.add(rdbtnStatusNoPICC);

		JRadioButton rdbtnPICCReady = new JRadioButton("PICC Ready");
		buttonGroupPICCStatus.add(rdbtnPICCReady);
		rdbtnPICCReady.setBounds(10, 42, 121, 23);
		panelStatus.add(rdbtnPICCReady);

		JRadioButton rdbtnPICCSelected = new JRadioButton("PICC Selected/Activated");
		buttonGroupPICCStatus.add(rdbtnPICCSelected);
		rdbtnPICCSelected.setBounds(150, 42, 211, 23);
		panelStatus.add(rdbtnPICCSelected);

		btnGetPCDPICCStatus.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh PCD/PICC Status");

				try {
					// Each status from 0 to 3 selects one radio button. Any other value matches no
					// case and leaves the current selection unchanged.
					int status = acr1552u.getPCDPICCStatus();

					// 0 = RF off, 1 = no PICC, 2 = PICC ready, 3 = PICC selected
					switch (status) {
					case 0:
						rdbtnStatusRFOff.setSelected(true);
						break;
					case 1:
						rdbtnStatusNoPICC.setSelected(true);
						break;
					case 2:
						rdbtnPICCReady.setSelected(true);
						break;
					case 3:
						rdbtnPICCSelected.setSelected(true);
						break;
					}
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// One int carries two results. Bits 8-15 hold the PCD/PICC status, which also updates the
		// status panel; bits 0-7 hold the PICC type. For example, 0x0310 selects PICC
		// Selected/Activated and Mifare.
		btnGetPICCType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh PICC Type and PCD/PICC Status");

				try {
					int piccType = acr1552u.getPICCType();
					// High byte holds the PCD/PICC status
					switch ((piccType >> 8) & 0xFF) {
					case 0:
						rdbtnStatusRFOff.setSelected(true);
						break;
					case 1:
						rdbtnStatusNoPICC.setSelected(true);
						break;
					case 2:
						rdbtnPICCReady.setSelected(true);
						break;
					case 3:
						rdbtnPICCSelected.setSelected(true);
						break;
					}

					// Low byte holds the PICC type
					switch ((byte) piccType) {
					case -52:
						rdbtnNoPICC.setSelected(true);
						break;
					case 16:
						rdbtnMifare.setSelected(true);
						break;
					case 17:
						rdbtnFelica.setSelected(true);
						break;
					case 37:
						rdbtnInnovation.setSelected(true);
						break;
					case 4:
						rdbtnTopaz.setSelected(true);
						break;
					case 32:
						rdbtnTypeA.setSelected(true);
						break;
					case 35:
						rdbtnTypeB.setSelected(true);
						break;
					case 40:
						rdbtnSrix.setSelected(true);
						break;
					case 48:
						rdbtnPicopass.setSelected(true);
						break;
					case 39:
						rdbtnAppleecpvas.setSelected(true);
						break;
					}
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		JPanel panelPollingOption = new JPanel();
		panelPollingOption.setLayout(null);
		panelPollingOption
				.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, new Color(255, 255, 255),
						new Color(160, 160, 160)), "Polling Option", TitledBorder.LEFT, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelPollingOption.setBounds(10, 192, 404, 221);
		panelNFC.add(panelPollingOption);

		JButton btnSetPolling = new JButton("Set Polling");
		btnSetPolling.setBounds(247, 152, 147, 23);
		panelPollingOption.add(btnSetPolling);

		JCheckBox chckbxEnablePolling = new JCheckBox("Enable Polling");
		chckbxEnablePolling.setBounds(10, 16, 163, 23);
		panelPollingOption.add(chckbxEnablePolling);

		JButton btnGetPolling = new JButton("Get Polling");
		btnGetPolling.setBounds(247, 186, 147, 23);
		panelPollingOption.add(btnGetPolling);

		JCheckBox chckbxEnableExtraMifare = new JCheckBox("Enable extra Mifare type identification for Part 3 card  in ATR");
		chckbxEnableExtraMifare.setBounds(10, 42, 384, 23);
		panelPollingOption.add(chckbxEnableExtraMifare);

		JCheckBox chckbxEnablePart = new JCheckBox("Enable ATR for SmartMX/JCOS card with Mifare emulation");
		chckbxEnablePart.setBounds(10, 68, 384, 23);
		panelPollingOption.add(chckbxEnablePart);

		JCheckBox chckbxEnableRfOff = new JCheckBox("Enable RF Off");
		chckbxEnableRfOff.setBounds(196, 16, 163, 23);
		panelPollingOption.add(chckbxEnableRfOff);

		// These small bordered panels form a table with one row per polling interval: the left
		// column for USB active and the right column for USB suspend. setUSBText rewrites their
		// texts.
		JPanel panelD2 = new JPanel();
		panelD2.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD2.setBounds(116, 98, 121, 23);
		panelPollingOption.add(panelD2);

		JLabel lblUSBSuspendD2 = new JLabel("USB Suspend (D2)");
		panelD2.add(lblUSBSuspendD2);

		JPanel panelActive = new JPanel();
		panelActive.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelActive.setBounds(37, 98, 81, 23);
		panelPollingOption.add(panelActive);

		JLabel lblUSBActive = new JLabel("USB Active");
		panelActive.add(lblUSBActive);

		JPanel panelOption250ms = new JPanel();
		panelOption250ms.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelOption250ms.setBounds(116, 120, 121, 23);
		panelPollingOption.add(panelOption250ms);

		lblSuspendD200Option = new JLabel("250 ms");
		panelOption250ms.add(lblSuspendD200Option);

		JPanel panelD20 = new JPanel();
		panelD20.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD20.setBounds(37, 120, 81, 23);
		panelPollingOption.add(panelD20);

		lblActiveD000Option = new JLabel("No RF Off");
		panelD20.add(lblActiveD000Option);

		JPanel panelD21 = new JPanel();
		panelD21.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD21.setBounds(116, 142, 121, 23);
		panelPollingOption.add(panelD21);

		lblSuspendD201Option = new JLabel("500 ms");
		panelD21.add(lblSuspendD201Option);

		JPanel panelD21_1 = new JPanel();
		panelD21_1.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD21_1.setBounds(37, 142, 81, 23);
		panelPollingOption.add(panelD21_1);

		lblActiveD001Option = new JLabel("No RF Off");
		panelD21_1.add(lblActiveD001Option);

		JPanel panelD = new JPanel();
		panelD.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD.setBounds(116, 164, 121, 23);
		panelPollingOption.add(panelD);

		lblSuspendD210Option = new JLabel("1000 ms");
		panelD.add(lblSuspendD210Option);

		JPanel panelD7 = new JPanel();
		panelD7.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD7.setBounds(37, 164, 81, 23);
		panelPollingOption.add(panelD7);

		lblActiveD010Option = new JLabel("No RF Off");
		panelD7.add(lblActiveD010Option);

		JPanel panelD4 = new JPanel();
		panelD4.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD4.setBounds(116, 186, 121, 23);
		panelPollingOption.add(panelD4);

		lblSuspendD211Option = new JLabel("2500 ms");
		panelD4.add(lblSuspendD211Option);

		JPanel panelD5 = new JPanel();
		panelD5.setBorder(new LineBorder(new Color(0, 0, 0)));
		panelD5.setBounds(37, 186, 81, 23);
		panelPollingOption.add(panelD5);

		lblActiveD011Option = new JLabel("No RF Off");
		panelD5.add(lblActiveD011Option);

		// The unlabelled radio buttons each pick one row of the table. Their top-to-bottom order
		// gives interval codes 0 to 3, used by both Set Polling and Get Polling.
		JRadioButton rdbtn250ms = new JRadioButton("");
		buttonGroupPollingOption.add(rdbtn250ms);
		rdbtn250ms.setBounds(10, 120, 21, 23);
		panelPollingOption.add(rdbtn250ms);

		JRadioButton rdbtn500ms = new JRadioButton("");
		buttonGroupPollingOption.add(rdbtn500ms);
		rdbtn500ms.setBounds(10, 142, 21, 23);
		panelPollingOption.add(rdbtn500ms);

		JRadioButton rdbtn1000ms = new JRadioButton("");
		buttonGroupPollingOption.add(rdbtn1000ms);
		rdbtn1000ms.setBounds(10, 164, 21, 23);
		panelPollingOption.add(rdbtn1000ms);

		JRadioButton rdbtn2500ms = new JRadioButton("");
		buttonGroupPollingOption.add(rdbtn2500ms);
		rdbtn2500ms.setBounds(10, 186, 21, 23);
		panelPollingOption.add(rdbtn2500ms);

		// Checkbox to change USB text according to RFOff check
		chckbxEnableRfOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				setUSBText(chckbxEnableRfOff.isSelected());
			}
		});

		// Copies the four checkboxes and the chosen interval into a new PICC_POLLING_OPTION and
		// sends it in one call. If no interval button is selected, no branch assigns pollInterval,
		// so it keeps the value the new object starts with.
		btnSetPolling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Set Polling Option");

				try {
					Acr1552U.PICC_POLLING_OPTION settings = new Acr1552U.PICC_POLLING_OPTION();
					settings.enablePolling = chckbxEnablePolling.isSelected();
					settings.enableRFOff = chckbxEnableRfOff.isSelected();
					settings.enablePart3 = chckbxEnableExtraMifare.isSelected();
					settings.enablePart4 = chckbxEnablePart.isSelected();

					if (rdbtn250ms.isSelected())
						settings.pollInterval = 0;
					else if (rdbtn500ms.isSelected())
						settings.pollInterval = 1;
					else if (rdbtn1000ms.isSelected())
						settings.pollInterval = 2;
					else if (rdbtn2500ms.isSelected())
						settings.pollInterval = 3;

					acr1552u.setPollingOption(settings);
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		btnGetPolling.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				displayMessage("Refresh Polling Option");

				try {
					// Applies every field of the returned option to the form. An interval outside
					// 0-3 leaves the radio selection unchanged.
					Acr1552U.PICC_POLLING_OPTION option = acr1552u.getPollingOption();
					chckbxEnablePolling.setSelected(option.enablePolling);
					chckbxEnableRfOff.setSelected(option.enableRFOff);
					chckbxEnableExtraMifare.setSelected(option.enablePart3);
					chckbxEnablePart.setSelected(option.enablePart4);
					// setSelected fires no action event on the RF Off checkbox, so setUSBText is
					// called directly to keep the table in step with the new state.
					setUSBText(option.enableRFOff);

					// 0 = 250 ms, 1 = 500 ms, 2 = 1000 ms, 3 = 2500 ms
					switch (option.pollInterval) {
					case 0:
						rdbtn250ms.setSelected(true);
						break;
					case 1:
						rdbtn500ms.setSelected(true);
						break;
					case 2:
						rdbtn1000ms.setSelected(true);
						break;
					case 3:
						rdbtn2500ms.setSelected(true);
						break;
					}
				} catch (Exception ex) {
					displayErrorMessage(ex.getMessage() + "\r\n");
				}
			}
		});

		// Set only after every component has been placed in both layout groups above.
		frame.getContentPane().setLayout(groupLayout);
	}

	/**
	 * Swing does not pass setEnabled on to child components, so this walks the container tree
	 * itself. The given component, each nested panel and every control inside it are all switched,
	 * including AWT Choice controls.
	 */
	void setEnabled(Component component, boolean b) {
		component.setEnabled(b);

		if (component instanceof Container) {
			Component[] components = ((Container) component).getComponents();
			for (int i = 0; i < components.length; i++) {
				if (components[i] != null)
					setEnabled(components[i], b);
			}
		}
	}

	/**
	 * Restores the idle state: only Initialize is enabled, the reader list is empty and disabled,
	 * and the tabs are disabled. The log is cleared first, so the Program Ready line is the only
	 * one left.
	 */
	void resetControls() {
		textArea.setText("");
		btnInitialize.setEnabled(true);
		btnConnect.setEnabled(false);
		ButtonReset.setEnabled(false);
		comboBoxReader.removeAllItems();
		comboBoxReader.setEnabled(false);
		setEnabled(tabbedPane, false);
		displayMessage("Program Ready");
	}

	/**
	 * Every log line passes through here, and each one ends with CRLF.
	 */
	void displayMessage(String msg) {
		textArea.append(msg + "\r\n");
	}

	/**
	 * Shows a modal dialog with no parent, which blocks the handler until it is dismissed. It then
	 * writes the same text to the log.
	 */
	void displayErrorMessage(String msg) {
		JOptionPane.showMessageDialog(null, msg, "Failed", JOptionPane.ERROR_MESSAGE);
		displayMessage(msg);
	}

	@Override
	public void onSendCommand(ReaderEvent.TransmitApduEventArg arg) {
		displayMessage("<< " + arg.getAsString(true));
	}

	@Override
	public void onReceiveCommand(ReaderEvent.TransmitApduEventArg arg) {
		displayMessage(">> " + arg.getAsString(true));
	}

	@Override
	public void keyPressed(KeyEvent arg0) {
	}

	@Override
	public void keyReleased(KeyEvent arg0) {
	}

	@Override
	public void keyTyped(KeyEvent arg0) {
	}

	/**
	 * With RF Off enabled, each row's Active cell shows its interval and its Suspend cell shows a
	 * longer one (500, 1000, 2500, 2500 ms). Without RF Off, the Active cells read No RF Off and
	 * each Suspend cell shows its row's own interval. For example, the second row reads 500 ms and
	 * 1000 ms with RF Off on, and No RF Off and 500 ms with it off.
	 */
	public void setUSBText(boolean isRFOffChecked) {
		if (isRFOffChecked) {
			lblActiveD000Option.setText("250 ms");
			lblActiveD001Option.setText("500 ms");
			lblActiveD010Option.setText("1000 ms");
			lblActiveD011Option.setText("2500 ms");
			lblSuspendD200Option.setText("500 ms");
			lblSuspendD201Option.setText("1000 ms");
			lblSuspendD210Option.setText("2500 ms");
			lblSuspendD211Option.setText("2500 ms");
		} else {
			lblActiveD000Option.setText("No RF Off");
			lblActiveD001Option.setText("No RF Off");
			lblActiveD010Option.setText("No RF Off");
			lblActiveD011Option.setText("No RF Off");
			lblSuspendD200Option.setText("250 ms");
			lblSuspendD201Option.setText("500 ms");
			lblSuspendD210Option.setText("1000 ms");
			lblSuspendD211Option.setText("2500 ms");
		}
	}
}
