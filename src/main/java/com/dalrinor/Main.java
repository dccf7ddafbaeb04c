package com.dalrinor;

import gnu.io.CommPortIdentifier;
import gnu.io.CommPortOwnershipListener;
import gnu.io.PortInUseException;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Forwards text read from the "from" port to the "to" port, and receives data events from the
 * opened ports.
 */
public class Main implements SerialPortEventListener, CommPortOwnershipListener  {
	static CommPortIdentifier fromPortId;
	static CommPortIdentifier toPortId;
	static Vector<CommPortIdentifier> portList;

	InputStream inputStream;

	static RXTXPort fromSerialPort;
	static RXTXPort toSerialPort;

	public String messageString = "";

	static OutputStream outputStream;
	static boolean outputBufferEmptyFlag = false;
	static Ui ui;

	public static void main(String[] args) {//start
		String osname = System.getProperty("os.name","").toLowerCase();
		// On Windows the native library is loaded from the working directory before initPorts
		// first reads the port list.
		if (osname.startsWith("windows")) {
			File lib = new File("rxtxSerial.dll");
			String path = lib.getAbsolutePath();
			System.out.println(path);
			Runtime.getRuntime().load(path);
		}else if(osname.startsWith("linux")) {
		}

		portList = initPorts();

		Main main = new Main();
		ui = new Ui(main);
	}


	/**
	 * Returns only serial port names, in enumeration order, for the drop-down lists.
	 */
	public Vector<String> getPorts(){//get ports
		Vector<String> ports = new Vector<String>();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.add(portId.getName());
			}
		}
		return ports;
	}
	public static Vector<CommPortIdentifier> initPorts(){
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId;
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				ports.add(portId);
			}
		}
		return ports;
	}

	/**
	 * Port names are matched against a freshly read list, and "none" means that side is not
	 * opened. The result is true only when a "to" port is open and "to" is not "none".
	 */
	public boolean connect(String from, String to){
		portList = initPorts();
		for(int i = 0; i < portList.size(); i++){
			if(portList.get(i).getName().equals(from)){
				fromPortId = portList.get(i);
			}
			if(portList.get(i).getName().equals(to)){
				toPortId = portList.get(i);
			}
		}

		if(from.equals("none")){
			fromPortId = null;
		}

		// The previous ports are closed only when both were open.
		if(fromSerialPort != null && toSerialPort != null){
			fromSerialPort.close();
			toSerialPort.close();
		}

		if(fromPortId != null){
			fromSerialPort = initPort(fromSerialPort, fromPortId, true);
		}

		if(to.equals("none")){
			toPortId = null;
		}

		if(toPortId != null){
			toSerialPort = initPort(toSerialPort, toPortId, false);
		}

		if(toSerialPort != null && !to.equals("none")){
			return true;
		}else{
			return false;
		}

	}

	/**
	 * Which ports are closed depends on the ids; a port that could not be opened is skipped. A
	 * closed port and its id are dropped, so the next connect does not take them for open ones.
	 */
	public void disconnect(){
		if(fromPortId != null && fromSerialPort != null){
			fromSerialPort.removeEventListener();
			fromSerialPort.close();
			fromSerialPort = null;
			fromPortId = null;
		}
		if(toPortId != null && toSerialPort != null){
			toSerialPort.removeEventListener();
			toSerialPort.close();
			toSerialPort = null;
			toPortId = null;
		}
	}

	public void readToPort(){

	}

	/**
	 * The message is shown in the UI whether or not the write succeeded, because write errors are
	 * dropped.
	 */
	public void writetoport(String message){
		try{
			outputStream.write(message.getBytes());
		}catch(IOException e){}

		ui.setReadText(message);
		this.messageString = "";
	}

	public synchronized void close(){
		if(fromSerialPort != null){
			fromSerialPort.removeEventListener();
			fromSerialPort.close();
		}
		if(toSerialPort != null){
			toSerialPort.removeEventListener();
			toSerialPort.close();
		}
	}

	/**
	 * Opens with this class name as owner and a 2000 ms timeout, then applies 9600 baud 8N1. A
	 * "from" port sets inputStream and a "to" port sets the shared outputStream. A port in use
	 * by another owner gives null.
	 */
	public RXTXPort initPort(RXTXPort serialPort, CommPortIdentifier portId, boolean isFrom){
		try{
			// open the port unless this class already owns it
			if(portId.getCurrentOwner() == null || (!portId.getCurrentOwner().equals(this.getClass().getName()) || portId.getCurrentOwner().equals("null"))){
				serialPort = (RXTXPort)portId.open(this.getClass().getName(), 2000);
			}
		}catch(PortInUseException e){
			e.printStackTrace();	//"is already in use";
			return null;
		}
		try{
			// A port accepts one listener, so the old one is removed first to avoid
			// TooManyListenersException.
			serialPort.removeEventListener();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		}catch (TooManyListenersException e){
			e.printStackTrace();
			//listeners too many
		}
		try{
			serialPort.setSerialPortParams(9600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
		}catch (UnsupportedCommOperationException e){
			e.printStackTrace();
			//unsupportedCommOperationException: serialPort.setSerialPortParams();
		}
		if(isFrom){
			this.inputStream = serialPort.getInputStream();
		}else{
			outputStream = serialPort.getOutputStream();
		}
		return serialPort;
	}

	//SerialPortEventListener
	public synchronized void serialEvent(SerialPortEvent e) {
		Object sender = e.getSource();
		switch (e.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:
			if (sender == fromSerialPort) {
				// Each read fills this 20-byte buffer from its start; messageString gathers the bytes
				// read, so all that is available reaches writetoport once per event.
				byte[] readBuffer = new byte[20];
				try {
					while (inputStream.available() > 0) {
						messageString += new String(readBuffer, 0, inputStream.read(readBuffer));
					}
					// trim strips the surrounding whitespace. For example, "hello\n" becomes "hello".
					writetoport(messageString.trim());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			break;
		}
	}//serialEvent

	//ownership change
	@Override
	public void ownershipChange(int type) {

	}
}
