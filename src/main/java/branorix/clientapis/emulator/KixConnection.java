/*
 * Runs one Telnet session to the host on its own thread. run connects, tells the emulator, and
 * feeds incoming bytes through read's state machine. That machine splits 3270 records at IAC EOR,
 * answers option negotiation and subnegotiations, and passes NVT text on after each chunk.
 * negotiate and subnegotiation fill the agreed-option tables and deviceTypeIs, from which mode()
 * sets the emulator's terminal mode. Replies and outgoing data all go through the synchronized
 * write. When read ends, run hands the first reason given to close on to connectionClosed.
 */
package branorix.clientapis.emulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The Telnet connection of a KixEmulator: option negotiation for TN3270 (RFC 1576) and TN3270E
 * (RFC 2355), 3270 records ending in IAC EOR, and NVT data.
 */
class KixConnection implements Runnable {
   static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
         EOR = 239, IP = 244, BINARY = 0, TTYPE = 24, EOR_OPT = 25, TN3270E = 40;
   // TN3270E subnegotiation codes
   static final int CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REQUEST = 7, SEND = 8;

   private final KixEmulator emulator;
   /**
    * Created up front so that close, called from another thread, can end a blocked connect or read
    * at any time.
    */
   private final Socket socket = new Socket();
   private final String terminalType;
   /** Options agreed for this side (WILL) and for the host's (DO). */
   private final boolean[] will = new boolean[256], doing = new boolean[256];
   private boolean deviceTypeIs;
   private OutputStream out;
   /**
    * Volatile because disconnect sets it from the caller's thread while the reader thread reads
    * it.
    */
   private volatile String reason;

   KixConnection(KixEmulator emulator) {
      this.emulator = emulator;
      // For model 2 this gives "IBM-3278-2-E".
      terminalType = "IBM-3278-" + emulator.getModel() + "-E";
   }

   public void run() {
      String host = emulator.getTN3270Host() + ":" + emulator.getTN3270Port();
      try {
         socket.connect(new InetSocketAddress(emulator.getTN3270Host(), emulator.getTN3270Port()));
         // A timeout of 0 means reads wait forever, so a networkInactivityTimeout of 0 turns the
         // limit off.
         socket.setSoTimeout(emulator.getNetworkInactivityTimeout() * 1000);
         out = socket.getOutputStream();
         emulator.connectionOpened();
         read(socket.getInputStream());
         close("The host closed the connection");
      } catch (SocketTimeoutException e) {
         close("No data from the host for " + emulator.getNetworkInactivityTimeout() + " seconds");
      } catch (IOException e) {
         // out is still null only when connect or getOutputStream failed, which picks between
         // "Cannot connect" and "lost".
         close((out == null ? "Cannot connect to " + host : "Connection to " + host + " lost") + ": " + e.getMessage());
      }
      emulator.connectionClosed(reason);
   }

   /** Closes the socket; the first reason given is the one kept. */
   void close(String why) {
      // A reason from disconnect wins over the IOException that closing the socket then causes in
      // read.
      if (reason == null) reason = why;
      try {
         socket.close();
      } catch (IOException e) {
      }
   }

   private void read(InputStream in) throws IOException {
      ByteArrayOutputStream data = new ByteArrayOutputStream(), sub = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      // 0: data, 1: after IAC, 2: option of verb, 3: subnegotiation, 4: IAC in subnegotiation
      int state = 0, verb = 0;
      for (int n; (n = in.read(chunk)) > 0; ) {
         for (int i = 0; i < n; i++) {
            int b = chunk[i] & 0xff;
            if (state == 0 && b != IAC) data.write(b);
            else if (state == 0) state = 1;
            else if (state == 1) {
               // After IAC IAC a literal 255 joins the data. Other commands, such as NOP, drop
               // back to data with nothing kept.
               state = b >= WILL && b <= DONT ? 2 : b == SB ? 3 : 0;
               verb = b;
               if (b == IAC) data.write(b);
               else if (b == EOR) {
                  record(data.toByteArray());
                  data.reset();
               } else if (b == SB) sub.reset();
            } else if (state == 2) {
               negotiate(verb, b);
               state = 0;
            } else if (state == 3 && b == IAC) state = 4;
            else if (state == 4 && b == SE) {
               subnegotiation(sub.toByteArray());
               state = 0;
            } else {
               sub.write(b);
               state = 3;
            }
         }
         // NVT has no record end, so text is flushed after each chunk; in 3270 modes data waits
         // for EOR.
         if (emulator.getTerminalMode() == KixEmulator.MODE_NVT && data.size() > 0) {
            capture("recv", data.toByteArray());
            emulator.hostText(data.toByteArray());
            data.reset();
         }
      }
   }

   private void record(byte[] r) {
      capture("recv", r);
      int mode = emulator.getTerminalMode();
      // TN3270E: a 5-byte header; data type 0 is 3270 data, other types are not taken
      if (mode == KixEmulator.MODE_3270E) r = r.length < 5 || r[0] != 0 ? new byte[0] : Arrays.copyOfRange(r, 5, r.length);
      if (mode >= KixEmulator.MODE_3270 && r.length > 0) emulator.hostRecord(r);
   }

   /** Agrees to TN3270E (when allowed), TERMINAL-TYPE, EOR and BINARY, refuses the rest, and answers only changes. */
   private void negotiate(int verb, int opt) {
      // DO and DONT concern this side's options, kept in will; WILL and WONT concern the host's,
      // kept in doing.
      boolean local = verb == DO || verb == DONT, on = verb == DO || verb == WILL;
      boolean[] agreed = local ? will : doing;
      boolean ok = opt == EOR_OPT || opt == BINARY
            || local && (opt == TTYPE || opt == TN3270E && emulator.isTN3270EAllowed());
      // Example: a first DO BINARY sets will[0] and replies WILL BINARY, while a repeated DO
      // BINARY gets no reply.
      if (on && !ok) write(IAC, local ? WONT : DONT, opt);
      else if (on != agreed[opt]) {
         agreed[opt] = on;
         write(IAC, local ? (on ? WILL : WONT) : (on ? DO : DONT), opt);
      }
      mode();
   }

   private void mode() {
      // 3270E needs DEVICE-TYPE IS received plus TN3270E agreed; 3270 needs all five options
      // agreed.
      emulator.setTerminalMode(deviceTypeIs && will[TN3270E] ? KixEmulator.MODE_3270E
            : will[TTYPE] && will[EOR_OPT] && doing[EOR_OPT] && will[BINARY] && doing[BINARY]
            ? KixEmulator.MODE_3270 : KixEmulator.MODE_NVT);
   }

   private void subnegotiation(byte[] s) {
      // TTYPE SEND (1) is answered with IS (0) and the terminal type.
      if (s.length > 1 && s[0] == TTYPE && s[1] == 1) sub(terminalType, TTYPE, 0);
      else if (s.length > 2 && s[0] == TN3270E && s[1] == SEND && s[2] == DEVICE_TYPE) {
         String name = emulator.getPreferredNetname();
         // The CONNECT byte separates the preferred netname from the device type in the request.
         sub(terminalType + (name != null ? (char) CONNECT + name : ""), TN3270E, DEVICE_TYPE, REQUEST);
      } else if (s.length > 2 && s[0] == TN3270E && s[1] == DEVICE_TYPE && s[2] == IS) {
         String is = new String(s, 3, s.length - 3, java.nio.charset.StandardCharsets.ISO_8859_1);
         int c = is.indexOf(CONNECT);
         // The netname is whatever follows the CONNECT byte, or null when that byte is absent.
         emulator.setNetname(c < 0 ? null : is.substring(c + 1));
         deviceTypeIs = true;
         // The FUNCTIONS request lists no functions.
         sub("", TN3270E, FUNCTIONS, REQUEST);
         mode();
      }
   }

   private void sub(String text, int... head) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(IAC);
      o.write(SB);
      for (int b : head) o.write(b);
      // ByteArrayOutputStream keeps only the low 8 bits of each char.
      for (char c : text.toCharArray()) o.write(c);
      o.write(IAC);
      o.write(SE);
      write(o.toByteArray());
   }

   /** Sends 3270 data as a record (with the TN3270E header in that mode), or NVT data as it is; IAC doubled. */
   void send(byte[] data, boolean record) {
      capture("send", data);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      // Five zero bytes form the header, whose data type 0 marks 3270 data.
      if (record && emulator.getTerminalMode() == KixEmulator.MODE_3270E) o.write(new byte[5], 0, 5);
      for (byte b : data) {
         o.write(b);
         // A data byte of 255 is doubled so the host does not read it as IAC.
         if (b == (byte) IAC) o.write(b);
      }
      if (record) {
         o.write(IAC);
         o.write(EOR);
      }
      write(o.toByteArray());
   }

   void interrupt() {
      write(IAC, IP);
   }

   private void write(int... bytes) {
      byte[] b = new byte[bytes.length];
      for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
      write(b);
   }

   /**
    * Synchronized because negotiation replies from the reader thread and sends from other threads
    * share out.
    */
   private synchronized void write(byte[] b) {
      try {
         out.write(b);
      } catch (IOException e) {
         close("Connection lost: " + e.getMessage());
      }
   }

   private void capture(String direction, byte[] data) {
      if (!emulator.isCapturingData()) return;
      StringBuilder s = new StringBuilder(direction);
      // Prints a line such as "recv f5 c3".
      for (byte b : data) s.append(String.format(" %02x", b & 0xff));
      System.out.println(s);
   }
}
