package branorix.clientapis.emulator;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The 3270 buffer of a KixEmulator and its data stream: the orders of the write commands go in,
 * the inbound reads come out. Callers synchronize on this object.
 */
class KixScreen {
   static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, MF = 0x2C, IC = 0x13, PT = 0x05,
         RA = 0x3C, EUA = 0x12, GE = 0x08;
   /** The 6-bit values as 3270 graphic codes, for 12-bit addresses and field attributes. */
   static final byte[] CODE = new java.math.BigInteger("40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F50D1D2D3D4D5D6D7D8D9"
         + "5A5B5C5D5E5F6061E2E3E4E5E6E7E8E96A6B6C6D6E6FF0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F", 16).toByteArray();

   int rows, cols, size, cursor;
   /** The data at each position; at attribute positions the attribute's 6 bits. */
   final byte[] buf;
   final boolean[] fa;
   /** Highlighting, colour and character set: a character's own (SA) at data positions, the field's (SFE) at attribute positions. */
   final char[][] ext;

   KixScreen(int maxSize) {
      buf = new byte[maxSize];
      fa = new boolean[maxSize];
      ext = new char[3][maxSize];
      erase(24, 80);
   }

   void erase(int r, int c) {
      rows = r;
      cols = c;
      size = r * c;
      cursor = 0;
      Arrays.fill(buf, (byte) 0);
      Arrays.fill(fa, false);
      for (char[] e : ext) Arrays.fill(e, (char) 0);
   }

   int next(int p) {
      return (p + 1) % size;
   }

   int prev(int p) {
      return (p + size - 1) % size;
   }

   /** The next attribute position after p; 0 on an unformatted screen. */
   int end(int p) {
      for (int q = next(p); q != p; q = next(q))
         if (fa[q]) return q;
      return 0;
   }

   /** The attribute position of the field holding p, or -1 on an unformatted screen. */
   int fieldStart(int p) {
      for (int i = 0; i < size; i++, p = p == 0 ? size - 1 : p - 1)
         if (fa[p]) return p;
      return -1;
   }

   /** The attribute of the field holding p; 0 (unprotected, normal) when unformatted. */
   int attr(int p) {
      int f = fieldStart(p);
      return f < 0 ? 0 : buf[f];
   }

   boolean isProtected(int p) {
      return fa[p] || (attr(p) & 0x20) != 0;
   }

   boolean formatted() {
      return fieldStart(0) >= 0;
   }

   /** ext kind k (0 highlighting, 1 colour, 2 character set) in force at p: the character's own, else its field's. */
   char inForce(int k, int p) {
      int f = fieldStart(p);
      return ext[k][p] != 0 || f < 0 ? ext[k][p] : ext[k][f];
   }

   /** The first position of the next unprotected field whose attribute is at or after p, or 0. */
   int tab(int p) {
      for (int i = 0; i < size; i++, p = next(p))
         if (fa[p] && (buf[p] & 0x20) == 0 && !fa[next(p)]) return next(p);
      return 0;
   }

   /** The start of p's field when p is past it, else of the previous unprotected field; or 0. */
   int backtab(int p) {
      for (int i = 0; i < size; i++) {
         p = prev(p);
         if (fa[prev(p)] && (buf[prev(p)] & 0x20) == 0 && !fa[p]) return p;
      }
      return 0;
   }

   void resetMDT() {
      for (int p = 0; p < size; p++)
         if (fa[p]) buf[p] &= ~1;
   }

   /** Erase All Unprotected: nulls in every unprotected field, their MDTs reset, the cursor home. */
   void eraseUnprotected() {
      for (int p = 0; p < size; p++)
         if (fa[p] && (buf[p] & 0x20) == 0) buf[p] &= ~1;
         else if (!isProtected(p)) buf[p] = 0;
      cursor = tab(size - 1);
   }

   /** Applies the orders and data of a write record (command, WCC, orders). */
   void write(byte[] r) {
      int a = cursor;
      char[] sa = new char[3];
      boolean data = false;
      try {
         for (int i = 2; i < r.length; ) {
            int b = r[i++] & 0xff;
            boolean afterData = data;
            data = false;
            switch (b) {
               case SF:
                  setField(a, r[i++]);
                  a = next(a);
                  break;
               case SFE:
               case MF:
                  if (b == SFE) setField(a, 0);
                  boolean here = fa[a];
                  for (int n = r[i++] & 0xff; n > 0; n--, i += 2) {
                     int type = r[i] & 0xff;
                     if (here && type == 0xC0) buf[a] = (byte) (r[i + 1] & 0x3F);
                     else if (here && type >= 0x41 && type <= 0x43) ext[type - 0x41][a] = (char) (r[i + 1] & 0xff);
                  }
                  if (here) a = next(a);
                  break;
               case SBA:
                  a = address(r[i], r[i + 1]);
                  i += 2;
                  break;
               case SA:
                  int type = r[i] & 0xff;
                  if (type == 0) Arrays.fill(sa, (char) 0);
                  else if (type >= 0x41 && type <= 0x43) sa[type - 0x41] = (char) (r[i + 1] & 0xff);
                  i += 2;
                  break;
               case IC:
                  cursor = a;
                  break;
               case PT:
                  // After data, the rest of the field is nulled; then on to the next unprotected field, not past the end.
                  for (int p = a; afterData && p < size && !fa[p]; p++) buf[p] = 0;
                  int p = a;
                  while (p < size && !(fa[p] && (buf[p] & 0x20) == 0)) p++;
                  a = p < size ? next(p) : 0;
                  break;
               case RA:
               case EUA:
                  int stop = address(r[i], r[i + 1]);
                  i += 2;
                  int c = b == RA ? r[i++] & 0xff : 0;
                  boolean ge = b == RA && c == GE;
                  if (ge) c = r[i++] & 0xff;
                  do {
                     if (b == RA) put(a, c, sa, ge);
                     else if (!isProtected(a)) buf[a] = 0;
                     a = next(a);
                  } while (a != stop);
                  break;
               case GE:
                  put(a, r[i++] & 0xff, sa, true);
                  a = next(a);
                  break;
               default:
                  put(a, b, sa, false);
                  a = next(a);
                  data = true;
            }
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         // a record cut short in an order ends there
      }
   }

   private void setField(int p, int attr) {
      fa[p] = true;
      buf[p] = (byte) (attr & 0x3F);
      for (char[] e : ext) e[p] = 0;
   }

   private void put(int p, int b, char[] sa, boolean ge) {
      fa[p] = false;
      buf[p] = (byte) b;
      for (int k = 0; k < 3; k++) ext[k][p] = sa[k];
      if (ge) ext[2][p] = 0xF1;
   }

   /** A buffer address in 12-bit or 14-bit form. */
   static int address(byte b1, byte b2) {
      return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 & 0xff : (b1 & 0x3F) << 6 | b2 & 0x3F;
   }

   private void address(ByteArrayOutputStream o, int a) {
      o.write(size < 4096 ? CODE[a >> 6] : a >> 8);
      o.write(size < 4096 ? CODE[a & 0x3F] : a & 0xff);
   }

   /** The inbound Read Modified: AID alone for PA, Clear and SYSREQ unless all, else cursor and modified fields. */
   byte[] readModified(int aid, boolean all) {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(aid);
      if (!all && (aid == 0x6C || aid == 0x6E || aid == 0x6B || aid == 0x6D || aid == 0xF0)) return o.toByteArray();
      address(o, cursor);
      boolean formatted = formatted();
      for (int p = 0; p < size; p++) {
         if (!formatted && buf[p] != 0) o.write(buf[p]);
         if (!fa[p] || (buf[p] & 1) == 0) continue;
         o.write(SBA);
         address(o, next(p));
         for (int q = next(p); !fa[q]; q = next(q))
            if (buf[q] != 0) o.write(buf[q]);
      }
      return o.toByteArray();
   }

   /** The inbound Read Buffer: AID 0x60, cursor, every position (SF and attribute at attribute positions). */
   byte[] readBuffer() {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      o.write(0x60);
      address(o, cursor);
      for (int p = 0; p < size; p++) {
         if (fa[p]) o.write(SF);
         o.write(fa[p] ? CODE[buf[p]] : buf[p]);
      }
      return o.toByteArray();
   }
}
