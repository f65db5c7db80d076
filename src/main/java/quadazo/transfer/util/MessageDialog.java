package quadazo.transfer.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

/**
 * Modal message dialog with a row of option buttons.
 */
public final class MessageDialog extends Frame implements ActionListener,
		WindowListener {

	private static final long serialVersionUID = 1L;

	private String okLabel, cancelLabel, yesLabel, noLabel;
	private Integer instanceId;
	private Component defaultFocus;

	private transient Image icon;
	private transient String message;
	private transient String[] options;
	private transient Object result;
	private transient int defaultOption;
	
	private int messageType;
	private int optionType;
	private boolean hasInput;
	private boolean focusRequested = false;

	private TextField input;
	private ImageButton[] buttons;

	/*
	 * Constructor
	 */
	private MessageDialog(String title, String message, int messageType,
			int optionType, Image icon, String[] options, int defaultOption,
			boolean showInputBox, Integer instanceId) {
		super(title);

		//Initialize Instance Members
		this.instanceId = instanceId;
		this.message = message;
		this.options = options;
		this.defaultOption = defaultOption;
		this.icon = icon;
		this.hasInput = false;

		//Check message type parameter: 0 error, 1 information, 2 warning, 3 question, -1 plain
		if ((messageType != 0)
				&& (messageType != 1)
				&& (messageType != 2)
				&& (messageType != 3)
				&& (messageType != -1)) {
			throw new RuntimeException(
					"GisDialogFrame: type must be one of GisDialogFrame.ERROR_MESSAGE, GisDialogFrame.INFORMATION_MESSAGE, GisDialogFrame.WARNING_MESSAGE, GisDialogFrame.QUESTION_MESSAGE or GisDialogFrame.PLAIN_MESSAGE");
		}

		//Set Message Type
		this.messageType = messageType;
		// A non-Integer sentinel, so runDialog returns -1 unless a button sets an index.
		result = "uninitializedValue"; //Default return if dialog is destroyed
		
		if (this.messageType == 0) {
			// A standard message type replaces any icon passed in.
			this.icon = AppResources.getInstance(this.instanceId).getImage(
					"MessageDialog.ErrorImage", this);
		}

		if (this.messageType == 1) {
			this.icon = AppResources.getInstance(this.instanceId).getImage(
					"MessageDialog.InformationImage", this);
		}

		if (this.messageType == 2) {
			this.icon = AppResources.getInstance(this.instanceId).getImage(
					"MessageDialog.WarningImage", this);
		}

		if (this.messageType == 3) {
			this.icon = AppResources.getInstance(this.instanceId).getImage(
					"MessageDialog.QuestionImage", this);
		}

		//Preload Button Images
		AppResources.getInstance(this.instanceId).getImage(
				"General.OkImage", this);
		// Loads the button images now; the buttons themselves are created without images.
		AppResources.getInstance(this.instanceId).getImage(
				"General.CancelImage", this);
		AppResources.getInstance(this.instanceId).getImage(
				"General.YesImage", this);
		AppResources.getInstance(this.instanceId).getImage(
				"General.NoImage", this);

		//Cache Current Button Labels
		this.cancelLabel = AppResources.getInstance(this.instanceId).getString(
				"General.CancelLabel");
		this.okLabel = AppResources.getInstance(this.instanceId).getString(
				"General.OkLabel");
		this.noLabel = AppResources.getInstance(this.instanceId).getString(
				"General.NoLabel");
		this.yesLabel = AppResources.getInstance(this.instanceId).getString(
				"General.YesLabel");

		//Check optionType parameter: -1 default, 0 yes/no, 1 yes/no/cancel, 2 ok/cancel
		if ((optionType != -1) && (optionType != 0)
				&& (optionType != 1)
				&& (optionType != 2)) {
			throw new RuntimeException(
					"GisDialogFrame: option type must be one of GisDialogFrame.DEFAULT_OPTION, GisDialogFrame.YES_NO_OPTION, GisDialogFrame.YES_NO_CANCEL_OPTION or GisDialogFrame.OK_CANCEL_OPTION");
		}

		//Set and validate Option Type
		this.optionType = optionType;

		//Default Option Type - 1 Button Label
		if ((this.optionType == -1) && (this.options == null)) {
			this.options = new String[1];
			this.options[0] = this.okLabel;
		}

		//Yes/No Option Type - 2 Button Labels
		if (this.optionType == 0) {
			this.options = new String[2];
			this.options[0] = this.yesLabel;
			this.options[1] = this.noLabel;
		}

		//Yes/No/Cancel Option Type - 3 Button Labels
		if (this.optionType == 1) {
			this.options = new String[3];
			this.options[0] = this.yesLabel;
			this.options[1] = this.noLabel;
			this.options[2] = this.cancelLabel;
		}

		//OK/Cancel Option Type - 2 Button Labels
		if (this.optionType == 2) {
			this.options = new String[2];
			this.options[0] = this.okLabel;
			this.options[1] = this.cancelLabel;
		}

		//Build the Dialog
		buildLayout();
	}

	/*
	 * public methods
	 */
	public final void actionPerformed(ActionEvent a) {
		if (a.getSource() instanceof ImageButton) {
			ImageButton b = (ImageButton) a.getSource();
			String l = b.getLabel();

			for (int i = 0; i < options.length; ++i) {
				// Duplicate labels resolve to the last matching index.
				if (options[i].equals(l)) {
					result = new Integer(i);
				}
			}

			close(); //Set Finished
		}
	}

	/**
	 * Wakes the thread blocked in setVisible(true), which holds this monitor while it waits.
	 */
	private synchronized void close() {
		dispose();
		notifyAll();
	}

	private void buildLayout() {
		setBackground(Color.lightGray);
		setForeground(Color.black);

		//Declare Display Panels
		Panel messagePanel = new Panel();
		Panel iconPanel = new Panel();
		Panel buttonPanel = new Panel();

		//Initialize textPanel to have BorderLayout
		Panel textPanel = new Panel();
		textPanel.setLayout(new BorderLayout());

		//Layout Text Box - Count Lines
		int i = 0;
		// Blank lines vanish because consecutive newlines count as one delimiter; an empty message
		// gives zero rows.
		StringTokenizer t = new StringTokenizer(message, "\n");
		int c = t.countTokens();

		//Initialize messagePanel to GridLayout containing c lines
		messagePanel.setLayout(new GridLayout(c, 1));

		//Add message componenets to messagePanel
		while (t.hasMoreTokens()) {
			messagePanel.add(new Label(t.nextToken()));
		}

		//Determine Maximum Button Width
		//Add buttons to buttonPanel
		int maxButtonWidth = 0;
		buttons = new ImageButton[options.length];

		for (i = 0; i < options.length; ++i) {
			ImageButton b = new ImageButton(null, options[i]);
			buttons[i] = b;

			// defaultOption counts from 1, so 0 means no button gets focus.
			if ((i + 1) == defaultOption) {
				defaultFocus = b;
			}

			b.addActionListener(this);
			buttonPanel.add(b);

			if (b.getMinimumSize().width > maxButtonWidth) {
				maxButtonWidth = b.getMinimumSize().width;
			}
		}

		//Set Maximum Button Size
		for (i = 0; i < buttons.length; ++i) {
			// Gives every button the widest button's width so the row is uniform.
			buttons[i].setSize(new Dimension(maxButtonWidth, buttons[i]
					.getMinimumSize().height));
		}

		//Border Layout iconPanel at West of dialog if icon != null
		if (icon != null) {
			iconPanel.add(new ImageCanvas(icon));
			add("West", iconPanel);
		}

		//Add optional input field below the message
		if (hasInput == true) {
			textPanel.add("Center", messagePanel);
			input = new TextField(20);
			input.setBackground(Color.white);
			textPanel.add("South", input);
		} else {
			textPanel.add("Center", messagePanel);
		}

		//Border Layout textPanel at Center of dialog
		add("Center", textPanel);
		//Layout buttonPanel at South of dialog
		add("South", buttonPanel);

		setResizable(false);
		pack();

		// pack can give a smaller size than this frame's fixed 200x50 minimum, so take the larger
		// of each dimension.
		int w = getPreferredSize().width < getMinimumSize().width ? getMinimumSize().width
				: getPreferredSize().width;
		int h = getPreferredSize().height < getMinimumSize().height ? getMinimumSize().height
				: getPreferredSize().height;

		setSize(new Dimension(w, h));
		addWindowListener(this);
	}

	public final void dispose() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; ++i) {
				buttons[i].removeActionListener(this);
			}

			buttons = null;
		}

		super.dispose();
	}

	public final Dimension getMinimumSize() {
		return new Dimension(200, 50);
	}

	private void requestDefaultFocus() {
		if (defaultFocus != null) {
			defaultFocus.requestFocus();
		}
	}

	/**
	 * With true, blocks the caller until close() disposes the dialog, also when that happens during
	 * the short timed wait that first gives the window time to appear.
	 */
	public final synchronized void setVisible(boolean b) {
		Toolkit.getDefaultToolkit().beep();

		if (b == true) {
			Dimension screenSize = getToolkit().getScreenSize();
			setLocation(
					(screenSize.width - getSize().width) / 2, 
					(screenSize.height - getSize().height) / 2);
		}

		super.setVisible(b);

		//Give the window time to appear
		try {
			// wait releases the monitor, so close() can run on the event thread meanwhile.
			wait(200);
		} catch (Exception e) {
			//Do Nothing
		}

		if (b == false) {
			return;
		}

		toFront();

		//Wait for modal dialog response
		try {
			while (isDisplayable()) {
				wait();
			}
		} catch (InterruptedException e) {
			//Do Nothing
		}
	}

	/*
	 * public class methods
	 */
	public static int showOptionDialog(String title, String message,
			int optionType, int messageType, Image icon, Integer instanceId) {
		//Always a yes/no question dialog
		return MessageDialog.runDialog(title, message, 0, 3, null, null, 0, instanceId);
	}
	
	public static void showMessage(String title, String message,
			Integer instanceId) {
		//Default option, information message
		MessageDialog.runDialog(title, message, -1, 1, null, null,
				0, instanceId);
	}

	private static int runDialog(String title, String message, int optionType,
			int messageType, Image icon, String[] options, int defaultOption, Integer instanceId) {
		// Returns the index of the clicked button, or -1 if the window is closed.
		MessageDialog d = new MessageDialog(title, message, messageType,
				optionType, icon, null, 0, false, instanceId);
		d.defaultOption = 0;
		d.requestDefaultFocus();
		d.setVisible(true);

		if (d.result == null) {
			return -1;
		}

		if (d.result instanceof Integer) {
			return ((Integer) d.result).intValue();
		}

		return -1;
	}

	/*
	 * Window Listener Method Implementions
	 */
	public final void windowActivated(WindowEvent w) {
		if (focusRequested == false) {
			requestDefaultFocus();
			focusRequested = true;
		}
	}

	public final void windowClosed(WindowEvent w) {
	}

	public final void windowClosing(WindowEvent w) {
		// Closing the window yields null, which runDialog maps to -1.
		result = null;
		close();
	}

	public final void windowDeactivated(WindowEvent w) {
		// Keeps the dialog above other windows until it is answered.
		toFront();
	}

	public final void windowDeiconified(WindowEvent w) {
	}

	public final void windowIconified(WindowEvent w) {
	}

	public final void windowOpened(WindowEvent w) {
	}
}
