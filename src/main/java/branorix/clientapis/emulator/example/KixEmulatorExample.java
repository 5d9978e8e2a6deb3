/*
 * Shows an emulator in an AWT frame for HOST PORT [MODEL]: host, port and optional model are set
 * before the bean is added, packed and shown, and connecting comes last, after the frame is
 * visible. Closing the window disposes the emulator, then the frame.
 */
package branorix.clientapis.emulator.example;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import branorix.clientapis.emulator.KixEmulator;

/** A window holding a KixEmulator connected to HOST PORT [MODEL]. */
public class KixEmulatorExample {
   public static void main(String[] args) {
      KixEmulator emulator = new KixEmulator();
      // args[0] and args[1] must be present; with fewer arguments this throws
      // ArrayIndexOutOfBoundsException, and a port or model that is not a number throws
      // NumberFormatException.
      emulator.setTN3270Host(args[0]);
      emulator.setTN3270Port(Integer.parseInt(args[1]));
      if (args.length > 2) emulator.setModel(Integer.parseInt(args[2]));
      Frame frame = new Frame("KixEmulator " + args[0]);
      frame.add(emulator);
      frame.pack();
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            emulator.dispose();
            frame.dispose();
         }
      });
      frame.setVisible(true);
      emulator.connect();
   }
}
