/*
 * Paints the emulator into an image and checks pixel colours cell by cell, for a connected host
 * screen, a highlight area, reverse video, a hidden field and the black-on-white print style. It
 * also drives the bean's own key listener, and checks how offsetFromPoint maps pixels to offsets
 * at the edges of the 80 by 24 grid.
 */
package branorix.clientapis.emulator;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Display and input. */
public class KixEmulatorDisplayTest extends StandInTest {

   /**
    * The bean is given its preferred size first, so the image covers the whole grid; print chooses
    * print() over paint(), which is where the print style applies.
    */
   static BufferedImage paint(KixEmulator e, boolean print) {
      e.setSize(e.getPreferredSize());
      BufferedImage i = new BufferedImage(e.getWidth(), e.getHeight(), BufferedImage.TYPE_INT_RGB);
      if (print) e.print(i.getGraphics());
      else e.paint(i.getGraphics());
      return i;
   }

   /** Whether any pixel of the cell at row, column has the colour. */
   static boolean cellHas(KixEmulator e, BufferedImage i, int row, int column, Color c) {
      // Cell (row, column) covers x from column times width up to the next column, and y likewise
      // from row times height; a single matching pixel is enough.
      for (int x = 0; x < e.getColumnWidth(); x++)
         for (int y = 0; y < e.getRowHeight(); y++)
            if (i.getRGB(column * e.getColumnWidth() + x, row * e.getRowHeight() + y) == c.getRGB()) return true;
      return false;
   }

   @Test
   public void paintsTheScreenAndTakesKeys() {
      KixEmulator e = connect(host, true);
      // With 80 columns, 1600 is row 20, column 0; the asserts show the end offset is left out,
      // since 1609 (column 9) is blue and 1610 (column 10) is not.
      e.addHighlightArea(1600, 1610, Color.blue);
      BufferedImage i = paint(e, false);
      assertTrue(cellHas(e, i, 2, 12, Color.cyan));
      assertTrue(cellHas(e, i, 0, 3, Color.white));
      assertTrue(cellHas(e, i, 20, 9, Color.blue));
      assertFalse(cellHas(e, i, 20, 10, Color.blue));
      // the bean's own key listener, as the focused bean's events reach it
      KeyListener keys = e.getKeyListeners()[0];
      keys.keyTyped(new KeyEvent(e, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'Z'));
      keys.keyPressed(new KeyEvent(e, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_TAB, '\t'));
      assertEquals("Z", e.findField(170).getText());
      assertEquals(251, e.getCursorOffset());
      // Once the bean is disabled, typed keys are ignored, so the field at 250, where Tab left the
      // cursor, stays empty.
      e.setEnabled(false);
      keys.keyTyped(new KeyEvent(e, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '7'));
      assertEquals("", e.findField(250).getText());
      e.dispose();
   }

   @Test
   public void offsetFromPointEdges() {
      KixEmulator e = new KixEmulator();
      int w = 80 * e.getColumnWidth(), h = 24 * e.getRowHeight();
      // The last pixel (w-1, h-1) maps to 23 * 80 + 79 = 1919; a point at x = w, at y = h, or at a
      // negative x lies off the grid and gives -1.
      assertEquals(0, e.offsetFromPoint(0, 0));
      assertEquals(1919, e.offsetFromPoint(w - 1, h - 1));
      assertEquals(-1, e.offsetFromPoint(w, 0));
      assertEquals(-1, e.offsetFromPoint(0, h));
      assertEquals(-1, e.offsetFromPoint(-1, 0));
   }

   @Test
   public void reverseHiddenAndPrintStyle() {
      KixEmulator e = new KixEmulator();
      e.setTerminalMode(KixEmulator.MODE_3270);
      // a reversed red 'A' at 1, a hidden 'B' at 3, an unprotected 'C' at 5
      e.hostRecord(hex("F5C3 1D60 2841F2 2842F2 C1 280000 1D4C C2 1D40 C3"));
      BufferedImage i = paint(e, false);
      // The pixel at (column width + 1, 1) lies inside cell 1; the reversed red A makes it red.
      assertEquals(Color.red.getRGB(), i.getRGB(e.getColumnWidth() + 1, 1));
      assertFalse(cellHas(e, i, 0, 3, Color.green) || cellHas(e, i, 0, 3, Color.cyan));
      assertTrue(cellHas(e, i, 0, 5, Color.green));
      // In black-on-white print, the unprotected C at 5 prints black, and an empty cell at column
      // 7 is white at (7 * column width, 1).
      e.setPrintStyle(KixEmulator.PRINT_BLACK_ON_WHITE);
      i = paint(e, true);
      assertTrue(cellHas(e, i, 0, 5, Color.black));
      assertEquals(Color.white.getRGB(), i.getRGB(e.getColumnWidth() * 7, 1));
   }
}
