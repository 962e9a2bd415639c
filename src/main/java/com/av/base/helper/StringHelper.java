package com.av.base.helper;

public class StringHelper {

	/**
	 * 0 = '\0' = NULL (&#x00;)
	 */
	public static final char cNULL = 0;
	/**
	 * 0 = '\0' = NULL (&#x00;)
	 */
	public static final byte NULL = 0;
	/**
	 * 0 = '\0' = NULL (&#x00;)
	 */
	public static final String sNULL = "\0";
	/**
	 * 1 = Start of heading (&#x01;)
	 */
	public static final char cSOH = 1;
	/**
	 * 1 = Start of heading (&#x01;)
	 */
	public static final byte SOH = 1;
	/**
	 * 1 = Start of heading (&#x01;)
	 */
	public static final String sSOH = "\u0001";
	/**
	 * 2 = Start of text (&#x02;)
	 */
	public static final char cSTX = 2;
	/**
	 * 2 = Start of text (&#x02;)
	 */
	public static final byte STX = 2;
	/**
	 * 2 = Start of text (&#x02;)
	 */
	public static final String sSTX = "\u0002";
	/**
	 * 3 = End of text (&#x03;)
	 */
	public static final char cETX = 3;
	/**
	 * 3 = End of text (&#x03;)
	 */
	public static final byte ETX = 3;
	/**
	 * 3 = End of text (&#x03;)
	 */
	public static final String sETX = "\u0003";
	/**
	 * 4 = End of transmission (&#x04;)
	 */
	public static final char cEOT = 4;
	/**
	 * 4 = End of transmission (&#x04;)
	 */
	public static final byte EOT = 4;
	/**
	 * 4 = End of transmission (&#x04;)
	 */
	public static final String sEOT = "\u0004";
	/**
	 * 5 = Enquiry (&#x05;)
	 */
	public static final char cENQ = 5;
	/**
	 * 5 = Enquiry (&#x05;)
	 */
	public static final byte ENQ = 5;
	/**
	 * 5 = Enquiry (&#x05;)
	 */
	public static final String sENQ = "\u0005";
	/**
	 * 6 = Acknowledge (&#x06;)
	 */
	public static final char cACK = 6;
	/**
	 * 6 = Acknowledge (&#x06;)
	 */
	public static final byte ACK = 6;
	/**
	 * 6 = Acknowledge (&#x06;)
	 */
	public static final String sACK = "\u0006";
	/**
	 * 7 = Bell (&#x07;)
	 */
	public static final char cBEL = 7;
	/**
	 * 7 = Bell (&#x07;)
	 */
	public static final byte BEL = 7;
	/**
	 * 7 = Bell (&#x07;)
	 */
	public static final String sBEL = "\u0007";
	/**
	 * 8 = Backspace (&#x08;)
	 */
	public static final char cBS = 8;
	/**
	 * 8 = Backspace (&#x08;)
	 */
	public static final byte BS = 8;
	/**
	 * 8 = Backspace (&#x08;)
	 */
	public static final String sBS = "\b";
	/**
	 * 9 = Horizontal tab (&#x09;)
	 */
	public static final char cHT = 9;
	/**
	 * 9 = Horizontal tab (&#x09;)
	 */
	public static final byte HT = 9;
	/**
	 * 9 = Horizontal tab (&#x09;)
	 */
	public static final String sHT = "\t";
	/**
	 * 10 = Line feed (&#x0A;)
	 */
	public static final char cLF = 10;
	/**
	 * 10 = Line feed (&#x0A;)
	 */
	public static final byte LF = 10;
	/**
	 * 10 = Line feed (&#x0A;)
	 */
	public static final String sLF = "\n";
	/**
	 * 11 = Vertical tab (&#x0B;)
	 */
	public static final char cVT = 11;
	/**
	 * 11 = Vertical tab (&#x0B;)
	 */
	public static final byte VT = 11;
	/**
	 * 11 = Vertical tab (&#x0B;)
	 */
	public static final String sVT = "\u000b";
	/**
	 * 12 = Form feed (&#x0C;)
	 */
	public static final char cFF = 12;
	/**
	 * 12 = Form feed (&#x0C;)
	 */
	public static final byte FF = 12;
	/**
	 * 12 = Form feed (&#x0C;)
	 */
	public static final String sFF = "\f";
	/**
	 * 13 = Carriage return (&#x0D;)
	 */
	public static final char cCR = 13;
	/**
	 * 13 = Carriage return (&#x0D;)
	 */
	public static final byte CR = 13;
	/**
	 * 13 = Carriage return (&#x0D;)
	 */
	public static final String sCR = "\r";
	/**
	 * 14 = Shift out (&#x0E;)
	 */
	public static final char cSO = 14;
	/**
	 * 14 = Shift out (&#x0E;)
	 */
	public static final byte SO = 14;
	/**
	 * 14 = Shift out (&#x0E;)
	 */
	public static final String sSO = "\u000e";
	/**
	 * 15 = Shift in (&#x0F;)
	 */
	public static final char cSI = 15;
	/**
	 * 15 = Shift in (&#x0F;)
	 */
	public static final byte SI = 15;
	/**
	 * 15 = Shift in (&#x0F;)
	 */
	public static final String sSI = "\u000f";
	/**
	 * 16 = Data link escape (&#x10;)
	 */
	public static final char cDLE = 16;
	/**
	 * 16 = Data link escape (&#x10;)
	 */
	public static final byte DLE = 16;
	/**
	 * 16 = Data link escape (&#x10;)
	 */
	public static final String sDLE = "\u0010";
	/**
	 * 17 = Device control 1 (&#x11;)
	 */
	public static final char cDC1 = 17;
	/**
	 * 17 = Device control 1 (&#x11;)
	 */
	public static final byte DC1 = 17;
	/**
	 * 17 = Device control 1 (&#x11;)
	 */
	public static final String sDC1 = "\u0011";
	/**
	 * 18 = Device control 2 (&#x12;)
	 */
	public static final char cDC2 = 18;
	/**
	 * 18 = Device control 2 (&#x12;)
	 */
	public static final byte DC2 = 18;
	/**
	 * 18 = Device control 2 (&#x12;)
	 */
	public static final String sDC2 = "\u0012";
	/**
	 * 19 = Device control 3 (&#x13;)
	 */
	public static final char cDC3 = 19;
	/**
	 * 19 = Device control 3 (&#x13;)
	 */
	public static final byte DC3 = 19;
	/**
	 * 19 = Device control 3 (&#x13;)
	 */
	public static final String sDC3 = "\u0013";
	/**
	 * 20 = Device control 4 (&#x14;)
	 */
	public static final char cDC4 = 20;
	/**
	 * 20 = Device control 4 (&#x14;)
	 */
	public static final byte DC4 = 20;
	/**
	 * 20 = Device control 4 (&#x14;)
	 */
	public static final String sDC4 = "\u0014";
	/**
	 * 21 = Negative acknowledge (&#x15;)
	 */
	public static final char cNAK = 21;
	/**
	 * 21 = Negative acknowledge (&#x15;)
	 */
	public static final byte NAK = 21;
	/**
	 * 21 = Negative acknowledge (&#x15;)
	 */
	public static final String sNAK = "\u0015";
	/**
	 * 22 = Synchronous idle (&#x16;)
	 */
	public static final char cSYN = 22;
	/**
	 * 22 = Synchronous idle (&#x16;)
	 */
	public static final byte SYN = 22;
	/**
	 * 22 = Synchronous idle (&#x16;)
	 */
	public static final String sSYN = "\u0016";
	/**
	 * 23 = End of transmission block (&#x17;)
	 */
	public static final char cETB = 23;
	/**
	 * 23 = End of transmission block (&#x17;)
	 */
	public static final byte ETB = 23;
	/**
	 * 23 = End of transmission block (&#x17;)
	 */
	public static final String sETB = "\u0017";
	/**
	 * 24 = Cancel (&#x18;)
	 */
	public static final char cCAN = 24;
	/**
	 * 24 = Cancel (&#x18;)
	 */
	public static final byte CAN = 24;
	/**
	 * 24 = Cancel (&#x18;)
	 */
	public static final String sCAN = "\u0018";
	/**
	 * 25 = End of medium (&#x19;)
	 */
	public static final char cEM = 25;
	/**
	 * 25 = End of medium (&#x19;)
	 */
	public static final byte EM = 25;
	/**
	 * 25 = End of medium (&#x19;)
	 */
	public static final String sEM = "\u0019";
	/**
	 * 26 = Substitute (&#x1A;)
	 */
	public static final char cSUB = 26;
	/**
	 * 26 = Substitute (&#x1A;)
	 */
	public static final byte SUB = 26;
	/**
	 * 26 = Substitute (&#x1A;)
	 */
	public static final String sSUB = "\u001a";
	/**
	 * 27 = Escape (&#x1B;)
	 */
	public static final char cESC = 27;
	/**
	 * 27 = Escape (&#x1B;)
	 */
	public static final byte ESC = 27;
	/**
	 * 27 = Escape (&#x1B;)
	 */
	public static final String sESC = "\u001b";
	/**
	 * 28 = File separator (&#x1C;)
	 */
	public static final char cFS = 28;
	/**
	 * 28 = File separator (&#x1C;)
	 */
	public static final byte FS = 28;
	/**
	 * 28 = File separator (&#x1C;)
	 */
	public static final String sFS = "\u001c";
	/**
	 * 29 = Group separator (&#x1D;)
	 */
	public static final char cGS = 29;
	/**
	 * 29 = Group separator (&#x1D;)
	 */
	public static final byte GS = 29;
	/**
	 * 29 = Group separator (&#x1D;)
	 */
	public static final String sGS = "\u001d";
	/**
	 * 30 = Record separator (&#x1E;)
	 */
	public static final char cRS = 30;
	/**
	 * 30 = Record separator (&#x1E;)
	 */
	public static final byte RS = 30;
	/**
	 * 30 = Record separator (&#x1E;)
	 */
	public static final String sRS = "\u001e";
	/**
	 * 31 = Unit separator (&#x1F;)
	 */
	public static final char cUS = 31;
	/**
	 * 31 = Unit separator (&#x1F;)
	 */
	public static final byte US = 31;
	/**
	 * 31 = Unit separator (&#x1F;)
	 */
	public static final String sUS = "\u001f";

	/**
	 * 127 = Delete (&#x7F;)
	 */
	public static final char cDEL = 127;
	/**
	 * 127 = Delete (&#x7F;)
	 */
	public static final byte DEL = 127;
	/**
	 * 127 = Delete (&#x7F;)
	 */
	public static final String sDEL = "\u007f";
	
	public static void printHex(byte[] b, int offset, int len, boolean printChar) {
		synchronized (StringHelper.class) {
			int width = (len%16 == 0)? len : (16*(len/16+1));
			for (int i=0; i<width; ++i) {
				if (i>=len) {
					System.out.print("   ");
				} else {
					System.out.format("%02X ", b[offset+i]);
				}
				if ((i+1)%8 == 0) System.out.print(" ");
				if ((i+1)%16 == 0) {
					if (printChar) {
						for (int j=0; j<16; ++j) {
							int c = offset+i-15+j;
							if (c-offset>=len) {
								System.out.print(" ");
							} else {
								char ch = (char)b[c];
								System.out.print((ch >= 0x20 && (ch < 0x7F))? ch : '.');
							}
							if ((j+1)%8 == 0) System.out.print(" ");
						}
					}
					System.out.println();
				}
			}
		}
	}
}
