/*
 * Integration test that runs the forwarding program against pseudo terminals made by a helper
 * script. It drives the program's AWT window by calling the Ui listeners directly with synthetic
 * events. Setup before the class starts the script once and opens the far ends: ttyV1 for reading
 * and ttyV3 for writing. Each test builds a fresh window from a system property that lists the
 * ports, and teardown disconnects and disposes it. Bytes written to ttyV3 are checked on ttyV1,
 * with readV1 and await polling for up to five seconds, and isOpen relies on Linux's /proc.
 */
package com.dalrinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program through Main.main on the ports of stubs/virtual-ports.sh and drives its
 * window: from and to are opened on ttyV2 and ttyV0, whose other ends are ttyV3 and ttyV1.
 */
public class PortForwardTest {
	/**
	 * The script process lives for the whole class and is destroyed in stopPorts.
	 */
	static Process virtualPorts;
	static String dir;
	/**
	 * Both far-end streams are shared by every test, so bytes one test leaves unread stay here for
	 * the next one.
	 */
	static FileInputStream ttyV1;
	static FileOutputStream ttyV3;

	Ui ui;
	Choice from, to, endline;
	Label status;
	Button refresh, connect, send, clear;
	TextField field;
	TextArea area;
	Checkbox onlyOneLine, direct;

	@BeforeClass
	public static void startPorts() throws Exception {
		dir = Files.createTempDirectory("ports").toString();
		virtualPorts = new ProcessBuilder("stubs/virtual-ports.sh", dir).inheritIO().start();
		// The script creates the device links asynchronously, so opening them before they exist
		// would throw FileNotFoundException.
		await(() -> new File(dir, "ttyV1").exists() && new File(dir, "ttyV3").exists());
		ttyV1 = new FileInputStream(dir + "/ttyV1");
		ttyV3 = new FileOutputStream(dir + "/ttyV3");
	}

	@AfterClass
	public static void stopPorts() throws Exception {
		ttyV1.close();
		ttyV3.close();
		virtualPorts.destroy();
	}

	@Before
	public void start() throws Exception {
		start(dir + "/ttyV0:" + dir + "/ttyV2");
		// With length 0 the wait ends at once, and the call just drains whatever earlier tests
		// left, so later reads see only this test's output.
		readV1(0);
	}

	void start(String ports) {
		// The colon-separated order sets the Choice items: ttyV0 comes first and ttyV2 second, as
		// startShowsBothPortsAndNotConnected asserts.
		System.setProperty("gnu.io.rxtx.SerialPorts", ports);
		Main.main(new String[0]);
		ui = Main.ui;
		// Indices count only children of the given type, in the order Ui added them; the status
		// label is the fourth Label, index 3, so reordering the layout breaks these lookups.
		from = control(Choice.class, 0);
		to = control(Choice.class, 1);
		endline = control(Choice.class, 2);
		status = control(Label.class, 3);
		refresh = control(Button.class, 0);
		connect = control(Button.class, 1);
		send = control(Button.class, 2);
		clear = control(Button.class, 3);
		field = control(TextField.class, 0);
		area = control(TextArea.class, 0);
		onlyOneLine = control(Checkbox.class, 0);
		direct = control(Checkbox.class, 1);
	}

	@After
	public void stop() {
		// Disconnecting first releases both ports before the next test opens them again.
		if (connect.getLabel().equals("Disconnect")) {
			click(connect);
		}
		// Removing the dispatcher stops the disposed window from receiving key events during later
		// tests.
		ui.keyManager.removeKeyEventDispatcher(ui);
		ui.dispose();
	}

	@Test
	public void startShowsBothPortsAndNotConnected() {
		assertTrue(ui.isShowing());
		assertEquals("Port Forward", ui.getTitle());
		assertEquals(dir + "/ttyV2", from.getSelectedItem());
		assertEquals(dir + "/ttyV0", to.getSelectedItem());
		assertEquals(dir + "/ttyV0", from.getItem(0));
		assertEquals(dir + "/ttyV2", to.getItem(1));
		assertEquals("Not Connected", status.getText());
	}

	@Test
	public void fewerThanTwoPortsShowsErrorAndNone() {
		// The window is rebuilt with a single port; @After then disposes this second window.
		stop();
		start(dir + "/ttyV0");
		assertEquals("ERROR", status.getText());
		assertEquals("none", from.getSelectedItem());

		stop();
		// With a port that does not exist, refresh and connect are pressed, and "none" is expected
		// to stay selected.
		start(dir + "/none");
		click(refresh);
		click(connect);
		assertEquals("none", from.getSelectedItem());
	}

	@Test
	public void refreshReadsThePortsAndKeepsSelectionsByIndex() {
		choose(from, 0);
		// The reversed list swaps the items, so keeping index 0 for from and 1 for to now yields
		// ttyV2 and ttyV0.
		System.setProperty("gnu.io.rxtx.SerialPorts", dir + "/ttyV2:" + dir + "/ttyV0");
		click(refresh);
		assertEquals(dir + "/ttyV2", from.getSelectedItem());
		assertEquals(dir + "/ttyV0", to.getSelectedItem());
		assertEquals(dir + "/ttyV2", to.getItem(0));
	}

	@Test
	public void connectAndDisconnect() throws Exception {
		click(connect);
		assertEquals("Connected", status.getText());
		assertEquals("Disconnect", connect.getLabel());
		// isOpen checks the real file descriptors, so this proves both devices are held and not
		// just that the label changed.
		assertTrue(isOpen("ttyV0") && isOpen("ttyV2"));
		assertTrue(field.isEnabled() && send.isEnabled() && direct.isEnabled() && endline.isEnabled());
		assertFalse(from.isEnabled() || to.isEnabled() || refresh.isEnabled());

		click(connect);
		assertEquals("Not Connected", status.getText());
		assertEquals("Connect", connect.getLabel());
		assertFalse(isOpen("ttyV0") || isOpen("ttyV2"));
		assertTrue(from.isEnabled() && to.isEnabled() && refresh.isEnabled());
		assertFalse(field.isEnabled() || send.isEnabled() || direct.isEnabled());

		click(connect);
		writeV3("again");
		assertEquals("again", readV1(5));
	}

	@Test(timeout = 20000)
	public void reconnectWhileToIsInUseWaitsForIt() throws Exception {
		click(connect);
		click(connect);
		// ttyV0, the to port, is held by another owner during the third click. Connect is expected
		// to stay unconnected, and a click after release must work; the timeout bounds any
		// waiting.
		CommPort held = CommPortIdentifier.getPortIdentifier(dir + "/ttyV0").open("other", 100);
		click(connect);
		held.close();
		assertEquals("Connect", connect.getLabel());
		click(connect);
		writeV3("again");
		assertEquals("again", readV1(5));
	}

	@Test
	public void forwardsWhatArrivesOnFrom() throws Exception {
		click(connect);
		writeV3("hello");
		assertEquals("hello", readV1(5));
		await(() -> area.getText().equals("hello"));
		assertEquals("hello", area.getText());

		writeV3("a much longer line of text than twenty\n");
		// The write is 39 bytes long, but only the 38 characters before the newline are expected.
		assertEquals("a much longer line of text than twenty", readV1(38));
	}

	@Test
	public void sendWritesTheFieldAndEmptiesIt() throws Exception {
		click(connect);
		field.setText("typed");
		click(send);
		assertEquals("typed", readV1(5));
		assertEquals("typed", area.getText());
		assertEquals("", field.getText());
	}

	@Test
	public void clearEmptiesFieldAndArea() {
		click(connect);
		field.setText("shown");
		click(send);
		field.setText("typed");
		click(clear);
		assertEquals("", field.getText());
		assertEquals("", area.getText());
	}

	@Test
	public void onlyOneLineReplacesTheMessageBefore() {
		click(connect);
		check(onlyOneLine, true);
		sendText("first");
		sendText("second");
		assertEquals("second", area.getText());
	}

	@Test
	public void lineEndingFollowsEachMessage() {
		click(connect);
		// Ending index 1 puts a newline after "a", and index 0 adds nothing after "b", which gives
		// "a\nb".
		choose(endline, 1);
		sendText("a");
		choose(endline, 0);
		sendText("b");
		assertEquals("a\nb", area.getText());
	}

	@Test
	public void fromAndToKeptApart() {
		choose(from, 0);
		assertEquals(1, to.getSelectedIndex());
		choose(from, 1);
		assertEquals(0, to.getSelectedIndex());
		choose(to, 1);
		assertEquals(2, from.getSelectedIndex());
	}

	@Test
	public void directSendWritesReleasedKeyCodes() throws Exception {
		click(connect);
		choose(endline, 1);
		check(direct, true);
		assertFalse(field.isEnabled() || send.isEnabled() || clear.isEnabled() || onlyOneLine.isEnabled()
				|| endline.isEnabled() || from.isEnabled() || refresh.isEnabled());
		// Only the release is expected to send anything: VK_A's code 65 goes out as the two
		// characters "65".
		ui.dispatchKeyEvent(new KeyEvent(ui, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'A'));
		ui.dispatchKeyEvent(new KeyEvent(ui, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'A'));
		assertEquals("65", readV1(2));

		check(direct, false);
		assertTrue(field.isEnabled() && send.isEnabled());
		sendText("x");
		assertEquals("x", readV1(1));
		assertEquals("x", area.getText());
	}

	@Test
	public void windowCloseEndsTheProcessWithStatusZero() {
		// The one-element array lets the anonymous manager record the code. checkExit throws so
		// that System.exit cannot end the test JVM.
		final int[] exitStatus = {-1};
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				exitStatus[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING));
		} catch (SecurityException expected) {
		} finally {
			// Resetting in finally restores normal exit handling even if dispatching fails in
			// another way.
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
	}

	<T extends Component> T control(Class<T> type, int index) {
		// get throws NoSuchElementException when there are not index+1 controls of that type.
		return Stream.of(ui.getComponents()).filter(type::isInstance).map(type::cast).skip(index).findFirst().get();
	}

	void click(Button button) {
		// The listener is called directly on the test thread, so its effects are finished before
		// the next assertion runs.
		ui.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	void choose(Choice choice, int index) {
		// A programmatic select fires no ItemEvent, so the event is passed to the listener by
		// hand; setState below works the same way.
		choice.select(index);
		ui.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, choice.getSelectedItem(), ItemEvent.SELECTED));
	}

	void check(Checkbox box, boolean state) {
		box.setState(state);
		ui.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box.getLabel(),
				state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	void sendText(String text) {
		field.setText(text);
		click(send);
	}

	static void writeV3(String text) throws IOException {
		ttyV3.write(text.getBytes());
		ttyV3.flush();
	}

	/** Waits until length bytes have come out of ttyV1, then returns all that has. */
	static String readV1(int length) throws Exception {
		await(() -> ttyV1.available() >= length);
		// The buffer is sized to the bytes available at this moment; bytes that arrive later stay
		// for the next read.
		byte[] bytes = new byte[ttyV1.available()];
		// read returns -1 at end of stream, and max turns that into an empty string.
		return new String(bytes, 0, Math.max(ttyV1.read(bytes), 0));
	}

	/** Whether this process holds the device behind dir/name open. */
	static boolean isOpen(String name) throws IOException {
		// toRealPath resolves links, so the result compares equal to the fd link targets under
		// /proc/self/fd.
		Path device = Paths.get(dir, name).toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(device);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// The condition is polled every 20 ms for up to 5000 ms. On timeout the method returns
		// silently, so the caller's next step reports the failure.
		for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}
}
