package branorix.clientapis.emulator.editors;

import branorix.clientapis.emulator.KixEmulator;

/** Editor for the insert and overtype cursor styles. */
public class CursorStylePropertyEditor extends TagPropertyEditor {
   public CursorStylePropertyEditor() {
      super(new String[] { "Block", "Underline", "Bar" },
           new Object[] { KixEmulator.CURSOR_BLOCK, KixEmulator.CURSOR_UNDERLINE, KixEmulator.CURSOR_BAR });
   }
}
