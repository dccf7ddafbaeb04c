/*
 * Builds a fixed AWT window for choosing a source and a target serial port, linking them through
 * Main, and sending or watching text. Button clicks go to actionPerformed, which sets the status
 * field and calls Main.connect or Main.disconnect; that field sets both the Connect/Disconnect
 * label and whether connect() goes ahead. itemStateChanged keeps the from and to selections on
 * different indexes and sets the line ending and direct-send mode. dispatchKeyEvent sees every key
 * release. Main.writetoport calls setReadText for each message it writes, so the text area shows
 * typed and forwarded data alike.
 */
package com.dalrinor;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

public class Ui extends Frame implements ActionListener, ItemListener, KeyEventDispatcher{
	private static final long serialVersionUID = -9055211542821479096L;
	private static final int NOTCONNECTED = 1;
	private static final int CONNECTED = 2;
	private static final int ERROR = 0;
	/**
	 * Indexed by status, so the order must match ERROR 0, NOTCONNECTED 1 and CONNECTED 2; status 1
	 * reads "Not Connected".
	 */
	private static final String[] statusText = {"ERROR","Not Connected", "Connected"};
	/**
	 * Appended after every text shown in readText; the endline choice sets it to empty or a
	 * newline.
	 */
	private String lineEnding = "";

	private Closer Handler;

	// GUI Elements
	private Button refreshButton;
	private Button connectButton;
	private Button sendButton;
	private TextField sendText;
	private Button clearButton;
	private TextArea readText;
	private Checkbox onlyOneLine;
	private Checkbox directSend;
	private Choice endline;

	// From <-> To
	private Choice from = new Choice();
	private Choice to = new Choice();

	// Ports to Choices from and to
	private Vector<String> ports = new Vector<String>();

	// Status Label
	private Label labelStatus = new Label();

	// Status
	private int status = NOTCONNECTED;
	/**
	 * The start values put from on the second entry and to on the first, so the two differ.
	 */
	private int fromSelected = 1;
	private int toSelected = 0;

	// KeyNotifierthingy
	KeyboardFocusManager keyManager;

	Main main;
	// Constructor
	public Ui(Main main) {
		super();

		this.main = main;

		Handler = new Closer();

		keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Registered with the current focus manager, so dispatchKeyEvent sees key events from
		// every component, not only the focused one.
		keyManager.addKeyEventDispatcher(this);//we want to get the keystrokes

		setTitle("Port Forward");
		setSize(600, 400);
		setResizable(false);
		setLayout(null);

		addWindowListener(this.Handler);//"close" actionListener
		///////////////////////////////////////////
		// refresh button
		refreshButton = new Button("Refresh");
		refreshButton.setBounds(30, 50, 70, 50);
		this.add(refreshButton);
		refreshButton.addActionListener(this);
		// connect button
		connectButton = new Button("Connect");
		connectButton.setBounds(120, 50, 70, 50);
		this.add(connectButton);
		connectButton.addActionListener(this);

		///////////////////////////////////////////
		//from dropdown list
		this.setPorts();
		// Fewer than two ports leave no distinct pair. The status is set before the label below is
		// created, so the label reads ERROR from the start, while the Connect button stays
		// enabled.
		if(ports.size()<2){//check if there is a port to "add"
			status = ERROR;
		}

		///////////////////////////////////////////
		// from
		Label fromLabel = new Label("from: ");
		fromLabel.setBounds(10, 120, 30, 20);
		add(fromLabel);

		from.setBounds(50, 120, 80, 20);
		from.addItemListener(this);

		from.select(this.fromSelected);
		this.add(from);
		// to
		Label toLabel = new Label("to: ");
		toLabel.setBounds(10, 170, 30, 20);
		add(toLabel);

		to.setBounds(50, 170, 80, 20);
		to.addItemListener(this);

		// Choice.select throws IllegalArgumentException for an out-of-range index, so to is only
		// selected when it has that many entries.
		if(to.getItemCount()-1 >= this.toSelected){
			to.select(this.toSelected);
		}
		this.add(to);
		///////////////////////////////////////////

		///////////////////////////////////////////
		// Status Label
		Label statusLabel = new Label("Status: ");
		statusLabel.setBounds(10, 210, 40, 20);
		this.add(statusLabel);

		labelStatus.setText(getStatus());
		labelStatus.setBounds(50, 210, 100, 20);
		this.add(labelStatus);

		///////////////////////////////////////////
		// Sendtext
		sendText = new TextField();
		sendText.setEnabled(false);
		sendText.setBounds(280, 120, 300, 20);
		this.add(sendText);

		// Sendbutton
		sendButton = new Button("Send");
		sendButton.setBounds(280, 50, 70, 50);
		sendButton.setEnabled(false);
		sendButton.addActionListener(this);
		this.add(sendButton);

		// Clearbutton
		clearButton = new Button("Clear");
		clearButton.setBounds(370, 50, 70, 50);
		clearButton.addActionListener(this);
		this.add(clearButton);

		// Shows what has been sent or typed
		readText = new TextArea();
		readText.setBounds(280, 160, 300, 200);
		readText.setEditable(false);
		this.add(readText);

		///////////////////////////////////////////
		// Checkbox for only Showing One Line
		onlyOneLine = new Checkbox("Only one Line");
		onlyOneLine.setEnabled(false);
		onlyOneLine.addItemListener(this);
		onlyOneLine.setBounds(10, 250, 100, 20);
		this.add(onlyOneLine);

		// Send direct to port
		directSend = new Checkbox("Send keycodes directly into the port");
		directSend.setBounds(10, 290, 250, 20);
		directSend.setEnabled(false);
		directSend.addItemListener(this);
		this.add(directSend);

		///////////////////////////////////////////
		// Line ending appended after each message
		// drop down list with options
		endline = new Choice();
		endline.addItemListener(this);
		endline.addItem("No new line");
		endline.addItem("New Line");

		endline.setBounds(10, 330, 90, 20);
		endline.setEnabled(false);
		this.add(endline);

		///////////////////////////////////////////
		this.setVisible(true);
	}
	@Override
	public void actionPerformed(ActionEvent event) {//button handler
		Object source = event.getSource();
		if (source == this.refreshButton)
			setPorts();
		else if (source == this.connectButton) {
			// Clearing direct send first makes setClickable take its normal branch.
			this.directSend.setState(false);
			// Status is set before connect() because connect() only proceeds while isConnected()
			// is true; from ERROR or Not Connected a click takes the connect branch.
			if (this.isConnected()) {
				this.setStatus(this.NOTCONNECTED);
				this.disconnect();
			} else {
				this.setStatus(this.CONNECTED);
				this.connect();
			}
		} else if (source == this.sendButton) {
			// writetoport sends the text through Main's output stream and echoes it into readText.
			main.writetoport(this.sendText.getText());
			sendText.setText("");
		}else if(source == this.clearButton){
			this.sendText.setText("");
			this.readText.setText("");
		}
	}
	private String getStatus(){
		return this.statusText[this.status];
	}
	private void setPorts(){
		if(this.to == null || this.from == null || this.ports == null){
			return;
		}
		// The indexes are saved before the lists are cleared, so a refresh keeps the same
		// positions when enough ports remain.
		if(from.getItemCount()>0 || to.getItemCount()>0){
			this.fromSelected = from.getSelectedIndex();
			this.toSelected = to.getSelectedIndex();
			from.removeAll();
			to.removeAll();
		}
		if(ports.size()!=0){ ports.removeAllElements();}//remove elemets if the size is not 0 => has elements
		ports = this.main.getPorts();
		if(ports.size() > 0){
			for(int i=0; i < ports.size(); i++){//fill the choice with ports from Vector ports
				to.addItem(ports.get(i));
				from.addItem(ports.get(i));

			}
		}
		//reselect default values
		if(from.getItemCount()-1 >= this.fromSelected+1){
			from.select(this.fromSelected);
		}else{
			from.add("none");
			this.fromSelected = Math.min(this.fromSelected, from.getItemCount()-1);
			from.select(this.fromSelected);
		}
		// A saved index of -1 or one beyond the new list leaves the to selection unchanged.
		if(this.toSelected >= 0 && to.getItemCount()-1 >= this.toSelected){
			to.select(this.toSelected);
		}
	}
	/**
	 * Only acts when "to" holds a port and the two selections differ. When no "to" port is
	 * opened, the status goes back to Not Connected.
	 */
	private void connect(){
		// Main.connect returns true when its to port is set and to is not "none".
		if(to.getSelectedItem() != null && to.getSelectedItem()!= this.from.getSelectedItem() && this.isConnected()){
			if(this.main.connect(from.getSelectedItem(), to.getSelectedItem())){
				setClickable(false);
				return;
			}
		}
		this.setStatus(this.NOTCONNECTED);
	}
	private void disconnect(){
		this.main.disconnect();
		setClickable(true);
	}
	/**
	 * The connect button is never touched here, so it stays usable for disconnecting. With direct
	 * send off, false disables the port choices and refresh and enables the send controls and
	 * direct send, and true reverses this. With direct send on, every listed control follows the
	 * flag.
	 */
	private void setClickable(boolean clickable){
		if(this.directSend.getState()){
			to.setEnabled(clickable);
			from.setEnabled(clickable);
			this.refreshButton.setEnabled(clickable);
			sendText.setEnabled(clickable);
			sendButton.setEnabled(clickable);
			onlyOneLine.setEnabled(clickable);
			endline.setEnabled(clickable);
			this.clearButton.setEnabled(clickable);
		}else{
			to.setEnabled(clickable);
			from.setEnabled(clickable);
			this.refreshButton.setEnabled(clickable);
			this.directSend.setEnabled(!clickable);
			sendText.setEnabled(!clickable);
			sendButton.setEnabled(!clickable);
			onlyOneLine.setEnabled(!clickable);
			endline.setEnabled(!clickable);
			this.clearButton.setEnabled(!clickable);
		}
	}
	private boolean isConnected(){
		if(this.status == this.CONNECTED){
			return true;
		}
		return false;
	}
	/**
	 * With only one line checked, the area is cleared first, so only the latest message shows.
	 */
	public void setReadText(String s){
		if(this.onlyOneLine.getState()){
			this.readText.setText("");
		}
		readText.append(s);
		readText.append(lineEnding);//end of line
	}
	/**
	 * Any value other than NOTCONNECTED or CONNECTED disables the connect button, and nothing in
	 * this class enables it again.
	 */
	private void setStatus(int s){
		if(this.NOTCONNECTED == s){
			this.connectButton.setLabel("Connect");
			this.status = this.NOTCONNECTED;
		}else if(this.CONNECTED == s){
			this.connectButton.setLabel("Disconnect");
			this.status = this.CONNECTED;
		}else{
			this.connectButton.setEnabled(false);//ERROR
			this.status = this.ERROR;
		}
		this.labelStatus.setText(this.getStatus());
	}
	@Override
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();
		// Indexes are compared because both lists start with the same ports in the same order. A
		// clash moves to forward and wraps to 0 past the end; with three entries and both at 2, to
		// becomes 0. Fewer than two entries leave nowhere to move.
		if(source == this.from && from.getItemCount() >= 2){
			fromSelected = from.getSelectedIndex();
			toSelected = to.getSelectedIndex();
			if(fromSelected == toSelected){
				toSelected += 1;
				if(toSelected >= to.getItemCount()){
					to.select(0);
				}else{
					to.select(toSelected);
				}
			}
		}else if(source == this.to && to.getItemCount() >= 2){
			toSelected = to.getSelectedIndex();
			fromSelected = from.getSelectedIndex();
			if(toSelected == fromSelected){
				fromSelected += 1;
				if(fromSelected >= from.getItemCount()){
					from.select(0);
				}else{
					from.select(fromSelected);
				}
			}
		}else if(source == this.onlyOneLine){
			// state is read in setReadText
		}else if(source == endline){
			if(endline.getSelectedIndex()==0){
				this.lineEnding = "";
			}else if(endline.getSelectedIndex()==1){
				this.lineEnding = "\n";
			}
		}else if(source == this.directSend){
			// Turning direct send on clears both text areas, forces no line ending and only one
			// line, so each key code replaces the last, then disables every control but connect
			// and this box.
			if(this.directSend.getState()){
				this.directSend.setFocusable(false);
				this.readText.setFocusable(true);
				this.sendText.setText("");
				this.readText.setText("");
				this.endline.select(0);//no new line
				this.lineEnding = "";
				this.onlyOneLine.setState(true);
				this.setClickable(false);
			}
			// Also runs when the box is unchecked, where the normal branch brings the send
			// controls back.
			this.setClickable(false);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ke) {//for the checkbox
		// One string per key release, in decimal; the A key gives "65".
		if(ke.getID() == KeyEvent.KEY_RELEASED){
			if(this.directSend.getState()){
				this.main.writetoport(Integer.toString(ke.getKeyCode(), 10));
			}
		}
		// Returning false lets the event continue to the focused component.
		return false;
	}
}
