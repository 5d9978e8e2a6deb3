/*
 * Drives the emulator against the hosts its base class provides, checking the terminal mode each
 * connection ends in, disconnection reasons, the fields and attributes of the host screen,
 * readable text and the order of events. It then writes records straight to a KixScreen, or
 * through hostRecord, to check buffer addressing, Repeat to Address, Erase Unprotected to Address,
 * Program Tab, how character and field attributes combine, Erase/Write Alternate with forceEWA,
 * and the TN3270E header of records from a plain server socket.
 */
package branorix.clientapis.emulator;

import static org.junit.Assert.*;

import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

/** Connecting, host screens, reading the screen and events; then the data stream's rules. */
public class KixEmulatorHostTest extends StandInTest {

   @Test
   public void connectsInEachModeAndEndsWithAReason() throws Exception {
      KixEmulator e = new KixEmulator();
      e.setTN3270Port(host.getLocalPort());
      // The host grants the preferred netname in 3270E mode, and disconnect's reason is kept after
      // the mode returns to MODE_NONE.
      e.setPreferredNetname("MYLU");
      e.connect();
      e.waitUntilKeyboardUnlocked();
      assertEquals(KixEmulator.MODE_3270E, e.getTerminalMode());
      assertEquals("MYLU", e.getNetname());
      assertTrue(e.isSysreqAllowed());
      e.disconnect("bye");
      e.waitUntilDisconnected();
      assertEquals("bye", e.getLastDisconnectionReason());
      assertEquals(KixEmulator.MODE_NONE, e.getTerminalMode());

      // Passing false to connect ends in plain 3270 mode, with no netname; the NVT host ends in
      // NVT mode.
      e = connect(host, false);
      assertEquals(KixEmulator.MODE_3270, e.getTerminalMode());
      assertNull(e.getNetname());
      e.dispose();
      e = connect(nvtHost, true);
      assertEquals(KixEmulator.MODE_NVT, e.getTerminalMode());
      e.dispose();

      e = new KixEmulator();
      // The port is bound and then closed, so nothing listens on it; connect does not throw, and
      // the emulator ends disconnected with a reason that begins with "Cannot connect".
      ServerSocket closed = new ServerSocket(0);
      e.setTN3270Port(closed.getLocalPort());
      closed.close();
      e.connect();
      e.waitUntilConnected();
      assertTrue(e.isDisconnected());
      assertTrue(e.getLastDisconnectionReason(), e.getLastDisconnectionReason().startsWith("Cannot connect"));
   }

   @Test
   public void takesTheHostScreen() {
      KixEmulator e = connect(host, true);
      Vector fields = e.getFields();
      assertEquals(12, fields.size());
      KixField title = (KixField) fields.get(0), name = (KixField) fields.get(2), number = (KixField) fields.get(5),
            password = (KixField) fields.get(8);
      assertTrue(title.isProtected() && title.isIntensified());
      assertEquals("STAND-IN 3270 HOST", title.getText());
      assertFalse(name.isProtected() || name.isNumeric());
      assertTrue(number.isNumeric() && !number.isProtected());
      assertTrue(password.isHidden());
      // at is the name field's first data position, one past its attribute; the asserts place it
      // at row 2, column 11.
      int at = name.getOffset() + 1;
      assertEquals(Kix3270Constants.COLOR_TURQ, e.getColorBuffer()[at]);
      assertTrue(e.isCharUnderlined(2, 11));
      assertEquals(at, e.offsetFromRowColumn(2, 11));
      // Offsets 400 to 479 are row 5 of 80 columns, so the index of RED in that text plus 400 is
      // its screen offset.
      int red = e.getReadableString(400, 480).indexOf("RED") + 400;
      assertEquals(Kix3270Constants.COLOR_RED, e.getColorBuffer()[red]);
      assertTrue(e.isCharReversed(red + 9));
      assertEquals(name.getOffset(), e.findField(at + 5).getOffset());
      e.dispose();
   }

   @Test
   public void readsTheScreen() {
      KixEmulator e = new KixEmulator();
      e.hostRecord(hex("F5C3 114040 1D60 C8C9 1D4C C1C2 1D60 C3 11C150 C4C5"));
      // Attribute positions and the hidden A and B read as spaces, each row is padded to 80
      // columns, and rows are joined by a newline.
      assertEquals(String.format("%-80s", " HI    C") + "\nDE", e.getReadableString(0, 82));
      assertEquals('H', e.getDisplayBuffer()[1]);
      assertEquals(0, e.getDisplayBuffer()[0]);
      // 82 = 1 * 80 + 2, so row 1, column 2.
      assertEquals(1, e.rowFromOffset(82));
      assertEquals(2, e.columnFromOffset(82));
      // A new emulator's screen has no field attributes, so findField finds no field and returns
      // null.
      assertNull(new KixEmulator().findField(0));
   }

   @Test
   public void eventsReachListenersInOrderUntilRemoved() throws Exception {
      Vector got = new Vector(), removed = new Vector();
      KixEmulator e = new KixEmulator();
      PropertyChangeListener gone = ev -> removed.add(ev);
      e.addPropertyChangeListener(ev -> got.add(ev.getPropertyName()));
      e.addPropertyChangeListener(gone);
      e.removePropertyChangeListener(gone);
      e.addKixEmulatorListener(ev -> got.add("screen " + ev.hostUnlockedKeyboard()));
      e.setTN3270Port(host.getLocalPort());
      e.connect();
      e.waitUntilKeyboardUnlocked();
      e.dispose();
      // Only the first ten events are compared, so events that dispose causes during the sleep do
      // not change the result; the removed listener must have heard none of them.
      Thread.sleep(200);
      assertEquals("[connectionState, disconnected, connecting, connectionState, connecting, connected, "
            + "netname, sysreqAllowed, screen true, keyboardLockState]", got.subList(0, 10).toString());
      assertTrue(removed.isEmpty());
   }

   // -------- the rules

   @Test
   public void addressesOfTwelveAndFourteenBits() {
      KixScreen s = new KixScreen(1920);
      // C4 40 has top bits set, so it is a 12-bit address, (4 << 6) | 0 = 256; 01 01 has them
      // clear, so it is a 14-bit address, (1 << 8) | 1 = 257. IC then puts the cursor at 258.
      s.write(hex("F1C3 11C440 C1 110101 C2 13"));
      assertEquals((byte) 0xC1, s.buf[256]);
      assertEquals((byte) 0xC2, s.buf[257]);
      // The size is below 4096, so the cursor goes out in 12-bit form: its halves 258 >> 6 = 4 and
      // 258 & 0x3F = 2, each as a CODE byte.
      assertEquals("60C4C2", hex(s.readBuffer()).substring(0, 6));
   }

   @Test
   public void repeatEraseAndProgramTab() {
      KixScreen s = new KixScreen(1920);
      // Repeat to Address from the cursor at 0 stops before address C150 = 80, so positions 0 to
      // 79 hold C1 and 80 stays null.
      s.write(hex("F1C3 3C C150 C1"));
      assertEquals((byte) 0xC1, s.buf[79]);
      assertEquals(0, s.buf[80]);
      s.erase(24, 80);
      // Fields are unprotected at 0, protected at 4 and unprotected at 6. SBA 4041 goes to 1 and
      // C2 is data, so PT nulls 2 and 3 up to the attribute at 4, skips the protected attribute at
      // 4, and starts at 7, past the unprotected one at 6, where C3 lands.
      s.write(hex("F1C3 1D40 C1C1C1 1D60 C4 1D40 114041 C2 05 C3"));
      assertEquals((byte) 0xC2, s.buf[1]);
      assertEquals(0, s.buf[2]);
      assertEquals((byte) 0xC3, s.buf[7]);
      // EUA from 0 up to address 4047 = 7 nulls only unprotected data, 1 to 3; C4 in the protected
      // field stays, and 7 is the stop address, which is not erased.
      s.write(hex("F1C3 114040 12 4047"));
      assertEquals(0, s.buf[1]);
      assertEquals((byte) 0xC4, s.buf[5]);
      assertEquals((byte) 0xC3, s.buf[7]);
   }

   @Test
   public void characterAttributesBeforeFieldAttributes() {
      KixEmulator e = new KixEmulator();
      // SFE at 0 sets attribute 0, highlighting F4 and colour F1; C1 at 1 takes both from the
      // field. SA colour F2 and highlighting F2 apply to C2 at 2, and SA 00 resets them, so C3 at
      // 3 falls back to the field's values.
      e.hostRecord(hex("F5C3 29 03 C040 41F4 42F1 C1 2842F2 2841F2 C2 280000 C3"));
      assertEquals("\u00f1\u00f1\u00f2\u00f1", new String(e.getColorBuffer(), 0, 4));
      assertEquals("\u00f4\u00f4\u00f2\u00f4", new String(e.getExtendedAttributeBuffer(), 0, 4));
      assertFalse(e.isCharFlashing(1));
   }

   @Test
   public void eraseWriteAlternateAndForceEWA() {
      KixEmulator e = new KixEmulator();
      // With model 4, Erase/Write Alternate (7E) gives 43 rows and Erase/Write (F5) returns to 24;
      // with forceEWA set, even a record with command 05 leaves the 43 by 80 size.
      e.setModel(4);
      e.hostRecord(hex("7EC3"));
      assertEquals(43, e.getRows());
      e.hostRecord(hex("F5C3"));
      assertEquals(24, e.getRows());
      e.setForceEWA(true);
      e.hostRecord(hex("05C3"));
      assertEquals(43 * 80, e.getDisplaySize());
   }

   @Test
   public void tn3270eHeaderAndNetname() throws Exception {
      // The server socket is bound to the loopback address with a backlog of one, since only the
      // emulator connects.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         KixEmulator e = new KixEmulator();
         e.setTN3270Port(server.getLocalPort());
         e.connect();
         try (Socket s = server.accept()) {
            // DO TN3270E; DEVICE-TYPE IS IBM-3278-2-E CONNECT MYLU; an SCS record, then a 3270 one
            s.getOutputStream().write(hex("FFFD28 FFFA280204 49424D2D333237382D322D45 01 4D594C55 FFF0"
                  + "0100000000 F1C3 114045 C1 FFEF 0000000000 F1C3 114040 FFFF FFEF"));
            // The emulator answers with exactly ten bytes: WILL TN3270E, then a single
            // subnegotiation.
            byte[] answer = new byte[10];
            new DataInputStream(s.getInputStream()).readFully(answer);
            assertEquals("FFFB28FFFA280307FFF0", hex(answer));
            e.waitUntilKeyboardUnlocked();
            assertEquals("MYLU", e.getNetname());
            // The record whose header begins 01 (SBA to 5, C1) leaves position 5 null. The 3270
            // record, header 00, writes the doubled FF as one 0xFF data byte at 0, which the
            // display shows as U+009F.
            assertEquals(0, e.getDisplayBuffer()[5]);
            assertEquals('\u009f', e.getDisplayBuffer()[0]);
         }
      }
   }
}
