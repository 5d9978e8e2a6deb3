package branorix.clientapis.emulator;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubhost.StandInHost;

/** Starts the stand-in host for a test class and connects beans to it. */
public abstract class StandInTest {
   static ServerSocket host, nvtHost;

   @BeforeClass
   public static void startHosts() throws Exception {
      host = StandInHost.start(0, false);
      nvtHost = StandInHost.start(0, true);
   }

   @AfterClass
   public static void stopHosts() throws Exception {
      host.close();
      nvtHost.close();
   }

   /** A bean connected to the stand-in, its first screen in. */
   static KixEmulator connect(ServerSocket to, boolean tn3270e) {
      KixEmulator e = new KixEmulator();
      e.setTN3270Port(to.getLocalPort());
      e.setTN3270EAllowed(tn3270e);
      e.connect();
      e.waitUntilKeyboardUnlocked();
      return e;
   }

   static byte[] hex(String s) {
      s = s.replace(" ", "");
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      return b;
   }

   static String hex(byte[] b) {
      StringBuilder s = new StringBuilder();
      for (byte x : b) s.append(String.format("%02X", x & 0xff));
      return s.toString();
   }

   /** The readable screen once the host has answered. */
   static String answer(KixEmulator e) {
      org.junit.Assert.assertTrue(e.waitHeuristic(5000));
      return e.getReadableString(0, e.getDisplaySize());
   }
}
