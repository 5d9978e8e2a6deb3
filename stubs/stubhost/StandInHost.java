/*
 * Stand-in for a mainframe host, which cannot be had here: a small TN3270 / TN3270E server
 * (RFC 1576, RFC 2355) that serves one formatted screen and answers each AID with a screen that
 * shows what arrived. With -nvt it speaks plain NVT Telnet and echoes lines.
 * Run: java stubs/stubhost/StandInHost.java PORT [-nvt]
 */
package stubhost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Vector;

public class StandInHost implements Runnable {
   static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
         EOR = 239, IP = 244, BINARY = 0, TTYPE = 24, EOR_OPT = 25, TN3270E = 40;
   // TN3270E subnegotiation codes
   static final int CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REQUEST = 7, SEND = 8;
   static final int EW = 0xF5, EWA = 0x7E, SF = 0x1D, SBA = 0x11, IC = 0x13;
   /** The 6-bit values as 3270 graphic codes, for 12-bit addresses and field attributes. */
   static final byte[] CODE = hex("40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F"
         + "6061E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F");
   static final byte[] PF = hex("F1F2F3F4F5F6F7F8F97A7B7CC1C2C3C4C5C6C7C8C94A4B4C");
   static final Charset CP = Charset.forName("Cp037");
   static int lus;

   private final Socket socket;
   private final boolean nvt;
   private InputStream in;
   private OutputStream out;
   private boolean tn3270e;
   private int cols = 80, altRows = 24, altCols = 80;

   StandInHost(Socket socket, boolean nvt) {
      this.socket = socket;
      this.nvt = nvt;
   }

   public static void main(String[] args) throws Exception {
      start(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("-nvt"));
      System.out.println("stand-in host listening on port " + args[0]);
      Thread.sleep(Long.MAX_VALUE);
   }

   /** Listens on this machine's port (0: a free one) in a daemon thread; close the socket to stop. */
   public static ServerSocket start(int port, boolean nvt) throws IOException {
      ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
      Thread t = new Thread(() -> {
         try {
            while (true) new Thread(new StandInHost(server.accept(), nvt)).start();
         } catch (IOException e) {
         }
      });
      t.setDaemon(true);
      t.start();
      return server;
   }

   public void run() {
      try (Socket s = socket) {
         in = s.getInputStream();
         out = s.getOutputStream();
         if (nvt) {
            nvt();
            return;
         }
         send(IAC, DO, TN3270E);
         ByteArrayOutputStream rec = new ByteArrayOutputStream();
         for (int b; (b = in.read()) >= 0; ) {
            if (b != IAC) {
               rec.write(b);
               continue;
            }
            b = in.read();
            if (b == IAC) rec.write(b);
            else if (b == EOR) {
               if (!answer(rec.toByteArray())) return;
               rec.reset();
            } else if (b == IP) screen(EW, 24, 80, new String[] { "ATTN" });
            else if (b >= WILL && b <= DONT) negotiate(b, in.read());
            else if (b == SB) subnegotiation(readSub());
         }
      } catch (IOException e) {
      }
   }

   private void negotiate(int verb, int opt) throws IOException {
      if (opt == TN3270E && verb == WILL) send(IAC, SB, TN3270E, SEND, DEVICE_TYPE, IAC, SE);
      else if (opt == TN3270E && verb == WONT) send(IAC, DO, TTYPE);
      else if (opt == TTYPE && verb == WILL) send(IAC, SB, TTYPE, 1, IAC, SE);
      else if (opt != EOR_OPT && opt != BINARY && (verb == WILL || verb == DO))
         send(IAC, verb == WILL ? DONT : WONT, opt);
   }

   private byte[] readSub() throws IOException {
      ByteArrayOutputStream sub = new ByteArrayOutputStream();
      for (int b; (b = in.read()) >= 0; ) {
         if (b == IAC && (b = in.read()) == SE) break;
         sub.write(b);
      }
      return sub.toByteArray();
   }

   private void subnegotiation(byte[] p) throws IOException {
      if (p.length > 1 && p[0] == TTYPE && p[1] == 0) {
         model(new String(p, 2, p.length - 2, "US-ASCII"));
         send(IAC, DO, EOR_OPT, IAC, WILL, EOR_OPT, IAC, DO, BINARY, IAC, WILL, BINARY);
         screen(EW, 24, 80, new String[0]);
      } else if (p.length > 2 && p[0] == TN3270E && p[1] == DEVICE_TYPE && p[2] == REQUEST) {
         String[] req = new String(p, 3, p.length - 3, "US-ASCII").split("" + (char) CONNECT);
         String lu = req.length > 1 ? req[1] : "LU" + ++lus;
         model(req[0]);
         ByteArrayOutputStream o = new ByteArrayOutputStream();
         o.write(new byte[] { (byte) IAC, (byte) SB, TN3270E, DEVICE_TYPE, IS });
         o.write((req[0] + (char) CONNECT + lu).getBytes("US-ASCII"));
         o.write(IAC);
         o.write(SE);
         out.write(o.toByteArray());
      } else if (p.length > 2 && p[0] == TN3270E && p[1] == FUNCTIONS) {
         // This host supports no TN3270E functions: it agrees to none, or asks for none.
         if (p[2] == REQUEST && p.length > 3) send(IAC, SB, TN3270E, FUNCTIONS, REQUEST, IAC, SE);
         else {
            if (p[2] == REQUEST) send(IAC, SB, TN3270E, FUNCTIONS, IS, IAC, SE);
            tn3270e = true;
            screen(EW, 24, 80, new String[0]);
         }
      }
   }

   /** Takes the alternate screen size from a terminal type such as IBM-3278-4-E. */
   private void model(String type) {
      int m = type.length() > 9 ? type.charAt(9) - '0' : 2;
      altRows = m == 3 ? 32 : m == 4 ? 43 : m == 5 ? 27 : 24;
      altCols = m == 5 ? 132 : 80;
   }

   /** Decodes one inbound record into lines and answers it; false once the session is to end. */
   private boolean answer(byte[] r) throws IOException {
      // Records whose TN3270E header is shorter than five bytes, or whose data type is not
      // 3270-DATA, are dropped without reply. RFC 2355 also defines other data types, such as
      // SCS-DATA, RESPONSE and SSCP-LU-DATA.
      if (tn3270e) r = r.length < 5 || r[0] != 0 ? new byte[0] : Arrays.copyOfRange(r, 5, r.length);
      if (r.length == 0) return true;
      int aid = r[0] & 0xff;
      Vector<String> info = new Vector<>();
      info.add("AID: " + aidName(aid));
      if (r.length >= 3) {
         int cursor = address(r[1], r[2]);
         info.add("Cursor: row " + cursor / cols + ", column " + cursor % cols);
         for (int i = 3; i < r.length; ) {
            int start = i, at = -1;
            if (r[i] == SBA) {
               at = address(r[i + 1], r[i + 2]);
               start = i += 3;
            }
            while (i < r.length && r[i] != SBA) i++;
            String text = new String(r, start, i - start, CP);
            info.add(at < 0 ? "Data: " + text : "Field " + at / cols + "," + at % cols + ": " + text);
         }
      }
      if (aid == 0xF3) {
         screen(EW, 24, 80, new String[] { "GOODBYE" });
         return false;
      }
      if (aid == 0xF2) screen(EWA, altRows, altCols, info.toArray(new String[0]));
      else screen(EW, 24, 80, info.toArray(new String[0]));
      return true;
   }

   static String aidName(int aid) {
      for (int i = 0; i < PF.length; i++)
         if ((PF[i] & 0xff) == aid) return "PF" + (i + 1);
      switch (aid) {
         case 0x7D: return "ENTER";
         case 0x6D: return "CLEAR";
         case 0x6C: return "PA1";
         case 0x6E: return "PA2";
         case 0x6B: return "PA3";
         case 0x7E: return "SELECT";
         case 0xF0: return "SYSREQ";
         default: return "AID " + Integer.toHexString(aid);
      }
   }

   static int address(byte b1, byte b2) {
      return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 & 0xff : (b1 & 0x3F) << 6 | b2 & 0x3F;
   }

   /** Sends a write with keyboard restore: title, the input fields, some coloured text, then info lines. */
   private void screen(int command, int rows, int columns, String[] info) throws IOException {
      cols = columns;
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(command);
      o.write(0xC3);
      field(o, 0, 0, 0x28, "STAND-IN 3270 HOST");
      field(o, 2, 0, 0x20, "Name:");
      sba(o, 2, 10);
      o.write(new byte[] { 0x29, 3, (byte) 0xC0, CODE[0], 0x41, (byte) 0xF4, 0x42, (byte) 0xF5, IC });
      field(o, 2, 31, 0x30, "");
      field(o, 3, 0, 0x20, "Number:");
      field(o, 3, 10, 0x10, "");
      field(o, 3, 19, 0x30, "");
      field(o, 4, 0, 0x20, "Password:");
      field(o, 4, 10, 0x0C, "");
      field(o, 4, 19, 0x30, "");
      field(o, 5, 0, 0x24, "? Select me");
      field(o, 5, 20, 0x20, "Colours: ");
      o.write(new byte[] { 0x28, 0x42, (byte) 0xF2 });
      o.write("RED TEXT".getBytes(CP));
      o.write(new byte[] { 0x28, 0x41, (byte) 0xF2 });
      o.write(" REVERSED ".getBytes(CP));
      o.write(new byte[] { 0x28, 0, 0 });
      for (int i = 0; i < info.length && 8 + i < rows; i++)
         field(o, 8 + i, 0, 0x20, info[i].length() < cols - 1 ? info[i] : info[i].substring(0, cols - 2));
      record(o.toByteArray());
   }

   private void field(ByteArrayOutputStream o, int row, int col, int attr, String text) throws IOException {
      sba(o, row, col);
      o.write(new byte[] { SF, CODE[attr] });
      o.write(text.getBytes(CP));
   }

   private void sba(ByteArrayOutputStream o, int row, int col) {
      int a = row * cols + col;
      o.write(SBA);
      o.write(CODE[a >> 6]);
      o.write(CODE[a & 0x3F]);
   }

   private void record(byte[] data) throws IOException {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      if (tn3270e) o.write(new byte[5]);
      for (byte b : data) {
         o.write(b);
         if (b == (byte) IAC) o.write(b);
      }
      o.write(IAC);
      o.write(EOR);
      out.write(o.toByteArray());
   }

   private void nvt() throws IOException {
      out.write("Stand-in host (NVT): type a line\r\n".getBytes("US-ASCII"));
      StringBuilder line = new StringBuilder();
      for (int b, prev = 0; (b = in.read()) >= 0; prev = b) {
         if (b == IAC) {
            int verb = in.read();
            if (verb >= WILL && verb <= DONT) in.read();
            else if (verb == SB) readSub();
         } else if (b == '\r' || b == '\n' && prev != '\r') {
            out.write(("echo: " + line + "\r\n").getBytes("US-ASCII"));
            line.setLength(0);
         } else if (b >= ' ') line.append((char) b);
      }
   }

   private void send(int... bytes) throws IOException {
      for (int b : bytes) out.write(b);
      out.flush();
   }

   static byte[] hex(String s) {
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
      return b;
   }
}
