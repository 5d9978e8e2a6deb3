/*
 * Offers the two print styles by name, each tag paired with its KixEmulator constant through
 * TagPropertyEditor.
 */
package branorix.clientapis.emulator.editors;

import branorix.clientapis.emulator.KixEmulator;

/** Editor for the print style. */
public class PrintStylePropertyEditor extends TagPropertyEditor {
   public PrintStylePropertyEditor() {
      super(new String[] { "As displayed", "Black on white" },
           new Object[] { KixEmulator.PRINT_AS_DISPLAYED, KixEmulator.PRINT_BLACK_ON_WHITE });
   }
}
