package branorix.clientapis.emulator;

import static org.junit.Assert.*;

import org.junit.Test;

/** Editing and keys to the host; then the editing rules. */
public class KixEmulatorKeysTest extends StandInTest {

   @Test
   public void keysReachTheHost() {
      KixEmulator e = connect(host, true);
      assertTrue(e.typeString("Smith"));
      e.tab();
      assertTrue(e.typeString("42"));
      e.tab();
      assertTrue(e.typeString("pw"));
      e.pressEnter();
      String a = answer(e);
      // Data starts one position after each attribute, so the fields report column 11. The cursor
      // ends just past pw at row 4, column 13, and the unmodified select field at row 5 is not
      // sent.
      assertTrue(a, a.contains("AID: ENTER") && a.contains("row 4, column 13") && a.contains("2,11: Smith")
            && a.contains("3,11: 42") && a.contains("4,11: pw") && !a.contains("5,1:"));
      e.pressPF(5);
      assertTrue(answer(e).contains("AID: PF5"));
      e.pressPA(1);
      a = answer(e);
      // PA keys send only the AID, a record under three bytes, so the host prints no cursor line.
      assertTrue(a.contains("AID: PA1") && !a.contains("Cursor"));
      e.pressClear();
      assertTrue(answer(e).contains("AID: CLEAR"));
      e.pressATTN();
      assertTrue(answer(e).contains("ATTN"));
      e.pressSysreq();
      assertTrue(answer(e).contains("AID: SYSREQ"));
      e.pressPF(3);
      e.waitUntilDisconnected();
      assertEquals("The host closed the connection", e.getLastDisconnectionReason());
      assertFalse(e.waitHeuristic(100));
   }

   @Test
   public void nvtTypingIsEchoed() {
      KixEmulator e = connect(nvtHost, true);
      e.typeCharNVT('h');
      e.typeCharNVT('i');
      e.pressEnter();
      assertTrue(answer(e).contains("echo: hi"));
      e.dispose();
   }

   @Test
   public void typesIntoFieldsAndSelects() {
      KixEmulator e = connect(host, true);
      // The name field holds offsets 171 to 190, so typing then skips the protected labels and
      // puts -1 into the numeric field at 250.
      assertTrue(e.typeString("12345678901234567890-1"));
      assertEquals("-1", e.findField(250).getText());
      assertTrue(e.findField(171).isModified());
      e.moveCursorToRowColumn(5, 5);
      // Selecting in the detectable field at 400 turns its designator ? into > and sets its
      // modified flag.
      e.pressCursorSelect();
      assertEquals("> Select me", e.findField(400).getText());
      assertTrue(e.findField(400).isModified());
      e.dispose();
   }

   @Test
   public void cursorSelectDesignatorsSendAids() {
      KixEmulator e = connect(host, true);
      // This writes a protected, detectable field at 0 with the cursor on its designator. The
      // designator & (0x50) sends ENTER, and a blank (0x40) sends SELECT.
      e.hostRecord(hex("F1C3 114040 1DE4 50 13"));
      e.pressCursorSelect();
      assertTrue(answer(e).contains("AID: ENTER"));
      e.hostRecord(hex("F1C3 114040 1DE4 40 13"));
      e.pressCursorSelect();
      assertTrue(answer(e).contains("AID: SELECT"));
      e.dispose();
   }

   // -------- the rules, on a screen of fields at 0 (protected), 10, 20 (protected), 85 (numeric), 100 (protected)

   static KixEmulator offline() {
      KixEmulator e = new KixEmulator();
      e.setTerminalMode(KixEmulator.MODE_3270);
      // 11C1D5 addresses 64 + 21 = 85, where 1D50 starts the numeric field, and C1 fills offset 1
      // of the protected field.
      e.hostRecord(hex("F5C3 114040 1D60 C1 11404A 1D40 1140D4 1D60 11C1D5 1D50 11C1E4 1D60"));
      return e;
   }

   @Test
   public void tabBacktabAndNewlineSkipAndWrap() {
      KixEmulator e = offline();
      e.tab();
      // Input starts one position after each unprotected attribute, at 11 and 86, so the third tab
      // wraps back to 11.
      assertEquals(11, e.getCursorOffset());
      e.tab();
      assertEquals(86, e.getCursorOffset());
      e.tab();
      assertEquals(11, e.getCursorOffset());
      e.backtab();
      assertEquals(86, e.getCursorOffset());
      e.moveCursorToOffset(90);
      e.backtab();
      assertEquals(86, e.getCursorOffset());
      e.moveCursorToOffset(15);
      // From 15, newline reaches the row start at 80, then the first input position, 86.
      e.newline();
      assertEquals(86, e.getCursorOffset());
      e.moveCursorToRowColumn(23, 5);
      e.newline();
      assertEquals(11, e.getCursorOffset());
   }

   @Test
   public void refusalsLockUntilReset() {
      KixEmulator e = offline();
      e.moveCursorToOffset(1);
      assertFalse(e.typeChar('x'));
      assertTrue(e.isKeyboardLocked());
      e.pressReset();
      e.moveCursorToOffset(86);
      assertFalse(e.typeChar('a'));
      // The digit is refused too, because the keyboard stays locked until reset.
      assertFalse(e.typeChar('1'));
      e.pressReset();
      assertTrue(e.typeString("-1.5"));
      e.moveCursorToOffset(11);
      // Positions 11 to 19 fill, and the cursor skips on to 86.
      assertTrue(e.typeString("123456789"));
      assertEquals(86, e.getCursorOffset());
      e.moveCursorToOffset(11);
      e.setInserting(true);
      // Insert needs a null at the field end, and this full field has none.
      assertFalse(e.typeChar('x'));
      e.pressReset();
      assertFalse(e.isInserting() || e.isKeyboardLocked());
      e.delete();
      e.setInserting(true);
      assertTrue(e.typeChar('x'));
      assertEquals("x23456789", e.findField(10).getText());
   }

   @Test
   public void dupAndFieldMark() {
      KixEmulator e = offline();
      e.moveCursorToOffset(86);
      e.pressDUP();
      assertEquals(11, e.getCursorOffset());
      e.pressFieldMark();
      assertEquals("\u001c\u001e", "" + e.getDisplayBuffer()[86] + e.getDisplayBuffer()[11]);
   }

   @Test
   public void readOfAnUnformattedScreen() {
      KixScreen s = new KixScreen(1920);
      s.write(hex("F1C3 C1 00 C2"));
      // With no fields, the read for ENTER sends the AID, cursor address 0 and the buffer with
      // nulls left out; CLEAR sends only the AID.
      assertEquals("7D4040C1C2", hex(s.readModified(0x7D, false)));
      assertEquals("6D", hex(s.readModified(0x6D, false)));
   }
}
