package branorix.clientapis.emulator;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

/**
 * A 3270 terminal emulator bean. It connects over TN3270, TN3270E or NVT Telnet to a host, shows
 * the host's screens and tells listeners what changed. Offsets are 0-based: row * columns + column.
 */
public class KixEmulator extends Canvas {
   /** Connection states. */
   public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2, DISCONNECTING = 3;
   /** Terminal modes; MODE_NONE when not connected. */
   public static final int MODE_NONE = 0, MODE_NVT = 1, MODE_3270 = 2, MODE_3270E = 3;
   /** Cursor styles. */
   public static final int CURSOR_BLOCK = 0, CURSOR_UNDERLINE = 1, CURSOR_BAR = 2;
   /** Print styles. */
   public static final int PRINT_AS_DISPLAYED = 0, PRINT_BLACK_ON_WHITE = 1;

   private static final String[] STATES = { "disconnected", "connecting", "connected", "disconnecting" };
   /** Rows and columns of models 2 to 5. */
   private static final int[][] SIZES = { { 24, 80 }, { 32, 80 }, { 43, 80 }, { 27, 132 } };

   private final Vector propChangeListeners = new Vector(), kixEmulatorListeners = new Vector();
   private final KixEventMulticaster multicaster = new KixEventMulticaster(propChangeListeners, kixEmulatorListeners);
   /** Notified on each change of connection state, keyboard lock or screen. */
   private final Object waiter = new Object();
   private KixScreen screen = new KixScreen(24 * 80);
   private volatile KixConnection connection;
   /** EBCDIC byte to character through the host code page. */
   private char[] chars;

   private String host = "localhost", hostCodepage = "Cp037", preferredNetname;
   private int port = 23, model = 2, networkInactivityTimeout;
   private boolean tn3270EAllowed = true, forceEWA, keyboardInitiallyUnlocked, capturingData;
   private volatile int connectionState, terminalMode;
   private volatile String netname, lastDisconnectionReason, lockReason = "X Not connected";
   private volatile boolean keyboardLocked = true, inserting, operatorError, hostWrote;
   private boolean numericInputValidation = true;
   private int lastAid = 0x60;
   private volatile long lastHostWrite;

   /** Unprotected normal, unprotected intense, protected normal, protected intense. */
   private final Color[] base = { Color.green, Color.red, Color.cyan, Color.white };
   private Color[] extendedColors = { Color.black, new Color(0x4080ff), Color.red, Color.pink, Color.green, Color.cyan,
         Color.yellow, Color.white };
   private Color statusBarBackground = Color.darkGray, statusBarForeground = Color.white,
         overtypeCursorColor = Color.white, insertCursorColor = Color.white;
   private int printStyle, overtypeCursorStyle = CURSOR_BLOCK, insertCursorStyle = CURSOR_BAR;
   private boolean overtypeCursorFlashing, insertCursorFlashing, statusBarShowing = true, keyHandling = true;
   private volatile boolean blinkOff;
   /** Highlight areas: int[] { start, end, ARGB }. */
   private final Vector highlights = new Vector();
   private final java.util.Timer blink = new java.util.Timer("KixEmulator blink", true);

   public KixEmulator() {
      setHostCodepage(hostCodepage);
      setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
      setBackground(Color.black);
      setFocusTraversalKeysEnabled(false);
      addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            if (keyHandling && isEnabled()) key(e);
         }

         public void keyTyped(KeyEvent e) {
            char c = e.getKeyChar();
            if (!keyHandling || !isEnabled() || c < ' ' || c == 127 || e.isControlDown() || e.isAltDown()) return;
            if (terminalMode == MODE_NVT) typeCharNVT(c);
            else typeChar(c);
         }
      });
      addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            int p = offsetFromPoint(e.getPoint());
            if (!keyHandling || !isEnabled() || p < 0) return;
            moveCursorToOffset(p);
            requestFocus();
         }
      });
      blink.schedule(new java.util.TimerTask() {
         public void run() {
            blinkOff = !blinkOff;
            repaint();
         }
      }, 500, 500);
   }

   // -------- listeners and events

   public void addPropertyChangeListener(PropertyChangeListener l) { propChangeListeners.addElement(l); }

   public void removePropertyChangeListener(PropertyChangeListener l) { propChangeListeners.removeElement(l); }

   public void addKixEmulatorListener(KixEmulatorListener l) { kixEmulatorListeners.addElement(l); }

   public void removeKixEmulatorListener(KixEmulatorListener l) { kixEmulatorListeners.removeElement(l); }

   private void fire(String name, Object old, Object now) {
      if (old == null ? now != null : !old.equals(now))
         multicaster.fireEvent(new PropertyChangeEvent(this, name, old, now));
   }

   /** Wakes the waiters and redraws. */
   private void changed() {
      synchronized (waiter) {
         waiter.notifyAll();
      }
      repaint();
   }

   private void await(BooleanSupplier done) {
      synchronized (waiter) {
         while (!done.getAsBoolean())
            try {
               waiter.wait();
            } catch (InterruptedException e) {
               return;
            }
      }
   }

   // -------- connecting

   /** Starts connecting to TN3270Host:TN3270Port and returns at once. */
   public void connect() {
      if (connectionState != DISCONNECTED) return;
      synchronized (screen) {
         screen.erase(24, 80);
      }
      lastDisconnectionReason = null;
      setConnectionState(CONNECTING);
      connection = new KixConnection(this);
      Thread t = new Thread(connection, "KixConnection");
      t.setDaemon(true);
      t.start();
   }

   public void disconnect() {
      disconnect("Disconnected");
   }

   /** Closes the connection, giving the reason that lastDisconnectionReason will tell. */
   public void disconnect(String reason) {
      KixConnection c = connection;
      if (c == null || connectionState != CONNECTING && connectionState != CONNECTED) return;
      setConnectionState(DISCONNECTING);
      c.close(reason);
   }

   /** Disconnects and stops the bean's threads. */
   public void dispose() {
      disconnect("Disposed");
      multicaster.stop();
      blink.cancel();
   }

   public void waitUntilConnected() { await(() -> connectionState != CONNECTING); }

   public void waitUntilDisconnected() { await(() -> connectionState == DISCONNECTED); }

   public void waitUntilKeyboardUnlocked() { await(() -> !keyboardLocked || connectionState == DISCONNECTED); }

   void connectionOpened() {
      setConnectionState(CONNECTED);
      setTerminalMode(MODE_NVT);
      setKeyboardLocked(!keyboardInitiallyUnlocked, "X Wait");
   }

   void connectionClosed(String reason) {
      lastDisconnectionReason = reason;
      setTerminalMode(MODE_NONE);
      setKeyboardLocked(true, "X Not connected");
      connection = null;
      setNetname(null);
      setConnectionState(DISCONNECTED);
   }

   private void setConnectionState(int s) {
      int old = connectionState;
      connectionState = s;
      fire("connectionState", old, s);
      for (int i = 0; i < STATES.length; i++) fire(STATES[i], old == i, s == i);
      changed();
   }

   void setTerminalMode(int m) {
      int old = terminalMode;
      terminalMode = m;
      fire("sysreqAllowed", old >= MODE_3270, m >= MODE_3270);
   }

   void setNetname(String name) {
      String old = netname;
      netname = name;
      fire("netname", old, name);
   }

   private void setKeyboardLocked(boolean locked, String reason) {
      boolean old = keyboardLocked;
      keyboardLocked = locked;
      lockReason = locked ? reason : null;
      fire("keyboardLockState", old, locked);
      changed();
   }

   // -------- what the host sends

   /** Takes one 3270 record: a write command applied, a read command answered. */
   void hostRecord(byte[] r) {
      int command = r[0] & 0xff, wcc;
      synchronized (screen) {
         switch (command) {
            case 0xF2: case 0x02:
               connection.send(screen.readBuffer(), true);
               return;
            case 0xF6: case 0x06: case 0x6E: case 0x0E:
               connection.send(screen.readModified(lastAid, command == 0x6E || command == 0x0E), true);
               return;
            case 0xF5: case 0x05: case 0x7E: case 0x0D:
               boolean alternate = forceEWA || command == 0x7E || command == 0x0D;
               screen.erase(alternate ? getMaximumRows() : 24, alternate ? getMaximumColumns() : 80);
               // and on as a Write
            case 0xF1: case 0x01:
               wcc = r.length > 1 ? r[1] : 0;
               if ((wcc & 0x01) != 0) screen.resetMDT();
               screen.write(r);
               break;
            case 0x6F: case 0x0F:
               screen.eraseUnprotected();
               wcc = 0x02;
               break;
            default:
               return; // WSF and the rest are skipped
         }
      }
      // WCC: 0x04 sounds the alarm, 0x02 restores the keyboard; the reset bit asks for nothing more here
      if ((wcc & 0x04) != 0) Toolkit.getDefaultToolkit().beep();
      multicaster.fireEvent(new KixEmulatorEvent(this, KixEmulatorEvent.HOST_CHANGED_SCREEN, (wcc & 0x02) != 0));
      if ((wcc & 0x02) != 0) setKeyboardLocked(false, null);
      hostWrote();
   }

   /** Writes NVT text at the cursor: CR, LF and BS move it, the screen scrolls at the bottom. */
   void hostText(byte[] text) {
      synchronized (screen) {
         KixScreen s = screen;
         for (byte b : text) {
            if (b == '\r') s.cursor -= s.cursor % s.cols;
            else if (b == '\n') s.cursor += s.cols;
            else if (b == '\b' && s.cursor % s.cols > 0) s.cursor--;
            else if (b >= ' ') s.buf[s.cursor++] = (byte) ebcdic((char) (b & 0xff));
            if (s.cursor >= s.size) {
               System.arraycopy(s.buf, s.cols, s.buf, 0, s.size - s.cols);
               java.util.Arrays.fill(s.buf, s.size - s.cols, s.size, (byte) 0);
               s.cursor -= s.cols;
            }
         }
      }
      multicaster.fireEvent(new KixEmulatorEvent(this, KixEmulatorEvent.HOST_CHANGED_SCREEN, false));
      setKeyboardLocked(false, null);
      hostWrote();
   }

   private void hostWrote() {
      hostWrote = true;
      lastHostWrite = System.currentTimeMillis();
      changed();
   }

   /** The EBCDIC code of c in the host code page, 0x40 (blank) when it has none. */
   int ebcdic(char c) {
      for (int i = 0x40; i < 256; i++)
         if (chars[i] == c) return i;
      return 0x40;
   }

   // -------- reading the screen

   private char ch(int p) {
      return screen.fa[p] ? 0 : chars[screen.buf[p] & 0xff];
   }

   private boolean hidden(int p) {
      return (screen.attr(p) & 0x0C) == 0x0C;
   }

   /** The characters after code page translation; '\0' for nulls and attribute positions. */
   public char[] getDisplayBuffer() {
      synchronized (screen) {
         char[] d = new char[screen.size];
         for (int p = 0; p < d.length; p++) d[p] = ch(p);
         return d;
      }
   }

   private char[] extended(int k) {
      synchronized (screen) {
         char[] d = new char[screen.size];
         for (int p = 0; p < d.length; p++) d[p] = screen.inForce(k, p);
         return d;
      }
   }

   /** The highlighting in force at each position: 0x00 default, 0xf1 blink, 0xf2 reverse, 0xf4 underscore. */
   public char[] getExtendedAttributeBuffer() { return extended(0); }

   /** The colour in force at each position, as in Kix3270Constants. */
   public char[] getColorBuffer() { return extended(1); }

   /** The character set in force at each position. */
   public char[] getCharSetBuffer() { return extended(2); }

   public boolean isCharUnderlined(int offset) { synchronized (screen) { return screen.inForce(0, offset) == 0xF4; } }

   public boolean isCharReversed(int offset) { synchronized (screen) { return screen.inForce(0, offset) == 0xF2; } }

   public boolean isCharFlashing(int offset) { synchronized (screen) { return screen.inForce(0, offset) == 0xF1; } }

   public boolean isCharUnderlined(int row, int column) { return isCharUnderlined(offsetFromRowColumn(row, column)); }

   public boolean isCharReversed(int row, int column) { return isCharReversed(offsetFromRowColumn(row, column)); }

   public boolean isCharFlashing(int row, int column) { return isCharFlashing(offsetFromRowColumn(row, column)); }

   /** The fields on the screen, in screen order: a Vector of KixField. */
   public Vector getFields() {
      Vector v = new Vector();
      synchronized (screen) {
         for (int p = 0; p < screen.size; p++)
            if (screen.fa[p]) v.addElement(field(p));
      }
      return v;
   }

   /** The field holding offset, or null on an unformatted screen. */
   public KixField findField(int offset) {
      synchronized (screen) {
         int f = screen.fieldStart(offset);
         return f < 0 ? null : field(f);
      }
   }

   private KixField field(int f) {
      StringBuilder text = new StringBuilder();
      int length = 0;
      for (int p = screen.next(f); !screen.fa[p]; p = screen.next(p), length++)
         if (screen.buf[p] != 0) text.append(ch(p));
      return new KixField(f, screen.buf[f], length, text.toString());
   }

   /** Positions start up to, not including, end: nulls, attributes and hidden fields as blanks, getBoundary() at each row end. */
   public String getReadableString(int start, int end) {
      StringBuilder s = new StringBuilder();
      synchronized (screen) {
         for (int p = start; p < end; p++) {
            char c = ch(p);
            s.append(c < ' ' || hidden(p) ? ' ' : c);
            if ((p + 1) % screen.cols == 0 && p + 1 < end) s.append(getBoundary());
         }
      }
      return s.toString();
   }

   /** The string that getReadableString puts between rows. */
   public String getBoundary() { return "\n"; }

   public int offsetFromRowColumn(int row, int column) { return row * screen.cols + column; }

   public int rowFromOffset(int offset) { return offset / screen.cols; }

   public int columnFromOffset(int offset) { return offset % screen.cols; }

   // -------- editing

   /** Whether the keyboard takes 3270 input now. */
   private boolean ready() {
      return !keyboardLocked && terminalMode >= MODE_3270;
   }

   /** An operator error: the keyboard locks until pressReset. */
   private boolean refuse(String reason) {
      operatorError = true;
      setKeyboardLocked(true, reason);
      return false;
   }

   /** Types c at the cursor in 3270 mode; false when refused. */
   public boolean typeChar(char c) {
      return type(ebcdic(c), numericInputValidation && "0123456789.-".indexOf(c) < 0);
   }

   /** Types each character until one is refused; true when all were accepted. */
   public boolean typeString(String s) {
      for (char c : s.toCharArray())
         if (!typeChar(c)) return false;
      return true;
   }

   private boolean type(int b, boolean notNumeric) {
      if (!ready()) return false;
      synchronized (screen) {
         KixScreen s = screen;
         int p = s.cursor, last = s.prev(s.end(p));
         if (s.isProtected(p)) return refuse("X Protected");
         if (notNumeric && (s.attr(p) & 0x10) != 0) return refuse("X Numeric");
         if (inserting && s.buf[last] != 0) return refuse("X Overflow");
         for (int q = last; inserting && q != p; q = s.prev(q)) s.buf[q] = s.buf[s.prev(q)];
         s.buf[p] = (byte) b;
         for (char[] e : s.ext) e[p] = 0;
         modified(p);
         s.cursor = s.fa[s.next(p)] ? s.tab(s.next(p)) : s.next(p);
      }
      changed();
      return true;
   }

   private void modified(int p) {
      int f = screen.fieldStart(p);
      if (f >= 0) screen.buf[f] |= 1;
   }

   /** Sends c to an NVT host. */
   public void typeCharNVT(char c) {
      if (terminalMode == MODE_NVT) connection.send(new byte[] { (byte) c }, false);
   }

   private void moveTo(IntUnaryOperator where) {
      synchronized (screen) {
         screen.cursor = (where.applyAsInt(screen.cursor) % screen.size + screen.size) % screen.size;
      }
      changed();
   }

   public void cursorLeft() { moveTo(p -> p - 1); }

   public void cursorRight() { moveTo(p -> p + 1); }

   public void cursorUp() { moveTo(p -> p - screen.cols); }

   public void cursorDown() { moveTo(p -> p + screen.cols); }

   /** To the next unprotected field. */
   public void tab() { moveTo(screen::tab); }

   /** To the start of this unprotected field, or of the previous one. */
   public void backtab() { moveTo(screen::backtab); }

   /** To the first unprotected field. */
   public void home() { moveTo(p -> screen.tab(screen.size - 1)); }

   /** To the first unprotected position of the next row on. */
   public void newline() {
      moveTo(p -> {
         int r = (p / screen.cols + 1) % screen.rows * screen.cols;
         return screen.isProtected(r) ? screen.tab(r) : r;
      });
   }

   public void moveCursorToOffset(int offset) { moveTo(p -> offset); }

   public void moveCursorToRowColumn(int row, int column) { moveCursorToOffset(offsetFromRowColumn(row, column)); }

   public void eraseEndOfField() { erase(false); }

   public void delete() { erase(true); }

   /** Nulls the rest of the field, or (delete) shifts it left by one; sets the MDT. */
   private void erase(boolean one) {
      synchronized (screen) {
         KixScreen s = screen;
         int p = s.cursor, end = s.end(p);
         if (!ready() || s.isProtected(p)) return;
         for (int q = p; s.next(q) != end; q = s.next(q)) s.buf[q] = one ? s.buf[s.next(q)] : 0;
         s.buf[s.prev(end)] = 0;
         modified(p);
      }
      changed();
   }

   /** Left within the field, then delete. */
   public void backspace() {
      if (ready() && !screen.fa[screen.prev(screen.cursor)]) {
         cursorLeft();
         delete();
      }
   }

   /** Nulls every unprotected field and resets their MDTs; the cursor goes home. */
   public void eraseInput() {
      if (!ready()) return;
      synchronized (screen) {
         screen.eraseUnprotected();
      }
      changed();
   }

   /** Types DUP and tabs on. */
   public void pressDUP() {
      int p = screen.cursor;
      if (type(0x1C, false)) moveTo(q -> screen.tab(p));
   }

   public void pressFieldMark() { type(0x1E, false); }

   /** Clears an operator error and insert mode. */
   public void pressReset() {
      if (operatorError) setKeyboardLocked(false, null);
      operatorError = false;
      setInserting(false);
   }

   public boolean isInserting() { return inserting; }

   /** Insert mode: typing shifts the rest of the field right. */
   public void setInserting(boolean on) {
      boolean old = inserting;
      inserting = on;
      fire("inserting", old, on);
      changed();
   }

   public boolean isNumericInputValidation() { return numericInputValidation; }

   /** Whether numeric fields refuse all but digits, '.' and '-'. */
   public void setNumericInputValidation(boolean on) { numericInputValidation = on; }

   public int getCursorOffset() { return screen.cursor; }

   public int getCursorRow() { return rowFromOffset(screen.cursor); }

   public int getCursorColumn() { return columnFromOffset(screen.cursor); }

   // -------- keys to the host

   /** Sends an AID with the read it calls for, and locks the keyboard until the host unlocks it. */
   private void aid(int aid) {
      if (!ready()) return;
      byte[] r;
      synchronized (screen) {
         if (aid == 0x6D) screen.erase(24, 80);
         r = screen.readModified(aid, false);
      }
      lastAid = aid;
      hostWrote = false;
      setKeyboardLocked(true, "X SYSTEM");
      connection.send(r, true);
   }

   /** Enter; CR LF to an NVT host. */
   public void pressEnter() {
      if (terminalMode != MODE_NVT) {
         aid(0x7D);
         return;
      }
      hostWrote = false;
      connection.send(new byte[] { '\r', '\n' }, false);
   }

   /** PF1 to PF24. */
   public void pressPF(int n) { aid(KixScreen.CODE[n <= 12 ? 48 + n : n - 12] & 0xff); }

   /** PA1 to PA3. */
   public void pressPA(int n) { aid(new int[] { 0x6C, 0x6E, 0x6B }[n - 1]); }

   /** Clears the screen and sends Clear. */
   public void pressClear() { aid(0x6D); }

   /** On a selector-pen-detectable field: '?' and '>' toggle, '&' sends Enter, blank or null sends AID 0x7E. */
   public void pressCursorSelect() {
      int d;
      synchronized (screen) {
         KixScreen s = screen;
         int f = s.fieldStart(s.cursor), show = f < 0 ? 0 : s.buf[f] & 0x0C;
         if (!ready() || show != 0x04 && show != 0x08) return;
         d = s.buf[s.next(f)];
         if (d == 0x6F || d == 0x6E) {
            s.buf[s.next(f)] = (byte) (d ^ 1);
            s.buf[f] = (byte) (d == 0x6F ? s.buf[f] | 1 : s.buf[f] & ~1);
         }
      }
      changed();
      if (d == 0x50) aid(0x7D);
      if (d == 0x40 || d == 0) aid(0x7E);
   }

   /** Sends Telnet IP. */
   public void pressATTN() {
      KixConnection c = connection;
      hostWrote = false;
      if (c != null) c.interrupt();
   }

   /** Sends AID 0xF0 alone while sysreqAllowed. */
   public void pressSysreq() {
      hostWrote = false;
      if (isSysreqAllowed()) connection.send(new byte[] { (byte) 0xF0 }, true);
   }

   /** True once the host has written since the last AID, the keyboard is unlocked and the host has been quiet a moment; false at the time limit. */
   public boolean waitHeuristic(int ms) {
      long end = System.currentTimeMillis() + ms;
      synchronized (waiter) {
         for (long now; (now = System.currentTimeMillis()) < end; ) {
            if (hostWrote && !keyboardLocked && now - lastHostWrite >= 100) return true;
            try {
               waiter.wait(Math.min(end - now, 50));
            } catch (InterruptedException e) {
               break;
            }
         }
      }
      return false;
   }

   // -------- display and input

   /** The key map that the README lists. */
   private void key(KeyEvent e) {
      int k = e.getKeyCode(), n = k - KeyEvent.VK_F1 + 1;
      boolean shift = e.isShiftDown(), ctrl = e.isControlDown();
      if (n >= 1 && n <= 12 && ctrl && n <= 3) pressPA(n);
      else if (n >= 1 && n <= 12) pressPF(shift ? n + 12 : n);
      else if (k == KeyEvent.VK_ENTER && shift) newline();
      else if (k == KeyEvent.VK_ENTER) pressEnter();
      else if (k == KeyEvent.VK_TAB && shift) backtab();
      else if (k == KeyEvent.VK_TAB) tab();
      else if (k == KeyEvent.VK_LEFT) cursorLeft();
      else if (k == KeyEvent.VK_RIGHT) cursorRight();
      else if (k == KeyEvent.VK_UP) cursorUp();
      else if (k == KeyEvent.VK_DOWN) cursorDown();
      else if (k == KeyEvent.VK_HOME) home();
      else if (k == KeyEvent.VK_END) eraseEndOfField();
      else if (k == KeyEvent.VK_DELETE) delete();
      else if (k == KeyEvent.VK_BACK_SPACE) backspace();
      else if (k == KeyEvent.VK_INSERT) setInserting(!inserting);
      else if (k == KeyEvent.VK_ESCAPE) pressReset();
      else if (k == KeyEvent.VK_PAUSE || ctrl && k == KeyEvent.VK_L) pressClear();
      else if (ctrl && k == KeyEvent.VK_E) eraseInput();
      else if (ctrl && k == KeyEvent.VK_A) pressATTN();
      else if (ctrl && k == KeyEvent.VK_Q) pressSysreq();
      else if (ctrl && k == KeyEvent.VK_D) pressDUP();
      else if (ctrl && k == KeyEvent.VK_F) pressFieldMark();
      else if (ctrl && k == KeyEvent.VK_S) pressCursorSelect();
      else return;
      e.consume();
   }

   public void update(Graphics g) { paint(g); }

   public void paint(Graphics g) { draw(g, false); }

   /** Draws as displayed, or black on white with PRINT_BLACK_ON_WHITE. */
   public void print(Graphics g) { draw(g, printStyle == PRINT_BLACK_ON_WHITE); }

   private void draw(Graphics g, boolean bw) {
      int cw = getColumnWidth(), rh = getRowHeight(), ascent = getFontMetrics(getFont()).getAscent();
      Color back = bw ? Color.white : getBackground(), fore = bw ? Color.black : null;
      g.setColor(back);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.setFont(getFont());
      synchronized (screen) {
         KixScreen s = screen;
         for (int p = 0; p < s.size; p++) {
            int x = p % s.cols * cw, y = p / s.cols * rh;
            for (Object o : highlights) {
               int[] h = (int[]) o;
               g.setColor(new Color(h[2], true));
               if (p >= h[0] && p < h[1]) g.fillRect(x, y, cw, rh);
            }
            int a = s.attr(p), hl = s.inForce(0, p), color = s.inForce(1, p), b = s.buf[p] & 0xff;
            if (s.fa[p] || (a & 0x0C) == 0x0C) continue;
            Color fg = fore != null ? fore : color != 0 ? extendedColors[color & 7]
                  : base[(a & 0x20) / 16 + ((a & 0x0C) == 0x08 ? 1 : 0)];
            g.setColor(fg);
            if (hl == 0xF2) {
               g.fillRect(x, y, cw, rh);
               g.setColor(back);
            }
            if (hl == 0xF4) g.drawLine(x, y + rh - 1, x + cw - 1, y + rh - 1);
            char c = b == 0x1C ? '*' : b == 0x1E ? ';' : chars[b];
            if (c > ' ' && !(hl == 0xF1 && blinkOff)) g.drawString(String.valueOf(c), x, y + ascent);
         }
         if (!blinkOff || !(inserting ? insertCursorFlashing : overtypeCursorFlashing)) {
            int x = s.cursor % s.cols * cw, y = s.cursor / s.cols * rh, style = inserting ? insertCursorStyle : overtypeCursorStyle;
            g.setColor(fore != null ? fore : inserting ? insertCursorColor : overtypeCursorColor);
            g.setXORMode(back);
            g.fillRect(x, style == CURSOR_UNDERLINE ? y + rh - 2 : y, style == CURSOR_BAR ? 2 : cw, style == CURSOR_UNDERLINE ? 2 : rh);
            g.setPaintMode();
         }
         if (!statusBarShowing) return;
         int y = s.rows * rh;
         g.setColor(bw ? back : statusBarBackground);
         g.fillRect(0, y, s.cols * cw, rh);
         g.setColor(fore != null ? fore : statusBarForeground);
         String mode = connectionState == CONNECTED ? new String[] { "", "NVT", "3270", "3270E" }[terminalMode] : STATES[connectionState];
         g.drawString(mode + "  " + (keyboardLocked ? lockReason : "") + (inserting ? "  INSERT" : ""), 0, y + ascent);
         g.drawString(String.format("%03d/%03d", s.cursor / s.cols + 1, s.cursor % s.cols + 1), (s.cols - 7) * cw, y + ascent);
      }
   }

   public Dimension getPreferredSize() {
      return new Dimension(screen.cols * getColumnWidth(), (screen.rows + (statusBarShowing ? 1 : 0)) * getRowHeight());
   }

   /** Pixels, from the font. */
   public int getColumnWidth() { return getFontMetrics(getFont()).charWidth('W'); }

   public int getRowHeight() { return getFontMetrics(getFont()).getHeight(); }

   /** The position under a pixel, -1 outside the screen. */
   public int offsetFromPoint(int x, int y) {
      int column = x / getColumnWidth(), row = y / getRowHeight();
      return x < 0 || y < 0 || column >= screen.cols || row >= screen.rows ? -1 : offsetFromRowColumn(row, column);
   }

   public int offsetFromPoint(Point p) { return offsetFromPoint(p.x, p.y); }

   /** Fills positions start up to, not including, end behind the text. */
   public void addHighlightArea(int start, int end, Color color) {
      highlights.addElement(new int[] { start, end, color.getRGB() });
      repaint();
   }

   public void addHighlightAreas(int[] starts, int[] ends, Color[] colors) {
      for (int i = 0; i < starts.length; i++) addHighlightArea(starts[i], ends[i], colors[i]);
   }

   public void removeAllHighlightAreas() {
      highlights.removeAllElements();
      repaint();
   }

   public Color getUnprotectedNormalColor() { return base[0]; }

   public void setUnprotectedNormalColor(Color c) { base[0] = c; repaint(); }

   public Color getUnprotectedIntenseColor() { return base[1]; }

   public void setUnprotectedIntenseColor(Color c) { base[1] = c; repaint(); }

   public Color getProtectedNormalColor() { return base[2]; }

   public void setProtectedNormalColor(Color c) { base[2] = c; repaint(); }

   public Color getProtectedIntenseColor() { return base[3]; }

   public void setProtectedIntenseColor(Color c) { base[3] = c; repaint(); }

   /** The colours of the codes 0xf0 to 0xf7, by code & 7. */
   public Color[] getExtendedColors() { return extendedColors.clone(); }

   public void setExtendedColors(Color[] colors) { extendedColors = colors.clone(); repaint(); }

   public Color getExtendedColors(int i) { return extendedColors[i]; }

   public void setExtendedColors(int i, Color c) { extendedColors[i] = c; repaint(); }

   public Color getStatusBarBackground() { return statusBarBackground; }

   public void setStatusBarBackground(Color c) { statusBarBackground = c; repaint(); }

   public Color getStatusBarForeground() { return statusBarForeground; }

   public void setStatusBarForeground(Color c) { statusBarForeground = c; repaint(); }

   public boolean isStatusBarShowing() { return statusBarShowing; }

   public void setStatusBarShowing(boolean showing) { statusBarShowing = showing; repaint(); }

   public int getPrintStyle() { return printStyle; }

   public void setPrintStyle(int style) { printStyle = style; }

   public int getOvertypeCursorStyle() { return overtypeCursorStyle; }

   public void setOvertypeCursorStyle(int style) { overtypeCursorStyle = style; repaint(); }

   public Color getOvertypeCursorColor() { return overtypeCursorColor; }

   public void setOvertypeCursorColor(Color c) { overtypeCursorColor = c; repaint(); }

   public boolean isOvertypeCursorFlashing() { return overtypeCursorFlashing; }

   public void setOvertypeCursorFlashing(boolean flashing) { overtypeCursorFlashing = flashing; }

   public int getInsertCursorStyle() { return insertCursorStyle; }

   public void setInsertCursorStyle(int style) { insertCursorStyle = style; repaint(); }

   public Color getInsertCursorColor() { return insertCursorColor; }

   public void setInsertCursorColor(Color c) { insertCursorColor = c; repaint(); }

   public boolean isInsertCursorFlashing() { return insertCursorFlashing; }

   public void setInsertCursorFlashing(boolean flashing) { insertCursorFlashing = flashing; }

   public boolean isKeyHandling() { return keyHandling; }

   /** Whether the bean's own key listener maps keys to the 3270 keys. */
   public void setKeyHandling(boolean on) { keyHandling = on; }

   // -------- properties

   public String getTN3270Host() { return host; }

   public void setTN3270Host(String host) { this.host = host; }

   public int getTN3270Port() { return port; }

   public void setTN3270Port(int port) { this.port = port; }

   public int getModel() { return model; }

   /** The terminal model, 2 to 5: maximum size 24x80, 32x80, 43x80 or 27x132. */
   public void setModel(int model) {
      if (model < 2 || model > 5) throw new IllegalArgumentException("model " + model);
      this.model = model;
      screen = new KixScreen(getMaximumDisplaySize());
   }

   public String getHostCodepage() { return hostCodepage; }

   /** A Java EBCDIC charset name, such as Cp037. */
   public void setHostCodepage(String codepage) {
      byte[] b = new byte[256];
      for (int i = 0; i < b.length; i++) b[i] = (byte) i;
      chars = new String(b, Charset.forName(codepage)).toCharArray();
      hostCodepage = codepage;
      repaint();
   }

   public int getNetworkInactivityTimeout() { return networkInactivityTimeout; }

   /** Seconds without data from the host before disconnecting; 0 for none. */
   public void setNetworkInactivityTimeout(int seconds) { networkInactivityTimeout = seconds; }

   public String getPreferredNetname() { return preferredNetname; }

   public void setPreferredNetname(String name) { preferredNetname = name; }

   public boolean isForceEWA() { return forceEWA; }

   /** Whether Erase/Write acts as Erase/Write Alternate. */
   public void setForceEWA(boolean force) { forceEWA = force; }

   public boolean isTN3270EAllowed() { return tn3270EAllowed; }

   public void setTN3270EAllowed(boolean allowed) { tn3270EAllowed = allowed; }

   public boolean isKeyboardInitiallyUnlocked() { return keyboardInitiallyUnlocked; }

   public void setKeyboardInitiallyUnlocked(boolean unlocked) { keyboardInitiallyUnlocked = unlocked; }

   public boolean isCapturingData() { return capturingData; }

   /** When true, each record sent and received is printed to System.out in hex. */
   public void setCapturingData(boolean capturing) { capturingData = capturing; }

   public int getMaximumRows() { return SIZES[model - 2][0]; }

   public int getMaximumColumns() { return SIZES[model - 2][1]; }

   public int getMaximumDisplaySize() { return getMaximumRows() * getMaximumColumns(); }

   /** Rows in use: 24 after Erase/Write, the model's after Erase/Write Alternate. */
   public int getRows() { return screen.rows; }

   public int getColumns() { return screen.cols; }

   public int getDisplaySize() { return screen.size; }

   public String getIdentifierString() { return "KixEmulator 3270 bean 1.0"; }

   public String getCopyrightString() { return "Copyright the KixEmulator authors"; }

   public String getLastDisconnectionReason() { return lastDisconnectionReason; }

   /** Whether the screen has fields. */
   public boolean isFormatted() { synchronized (screen) { return screen.formatted(); } }

   public int getTerminalMode() { return terminalMode; }

   /** The name the host gave in TN3270E, else null. */
   public String getNetname() { return netname; }

   public boolean isKeyboardLocked() { return keyboardLocked; }

   public int getConnectionState() { return connectionState; }

   public boolean isDisconnected() { return connectionState == DISCONNECTED; }

   public boolean isConnecting() { return connectionState == CONNECTING; }

   public boolean isConnected() { return connectionState == CONNECTED; }

   public boolean isDisconnecting() { return connectionState == DISCONNECTING; }

   /** True while a 3270 or 3270E session is up. */
   public boolean isSysreqAllowed() { return terminalMode >= MODE_3270; }
}
