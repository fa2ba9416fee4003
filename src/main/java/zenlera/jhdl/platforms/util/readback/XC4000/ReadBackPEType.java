/*
 * Describes the readback geometry of one chip type. The platform's nativePEType fills in the type
 * code, the header bit count and the byte order, and ReadBackData then reads the frame size, frame
 * count and bytestream length from it. Frame size and frame count come from the type code through
 * two separate switches that list the same codes. Any code not listed, including the default -1,
 * gives -1 for both.
 */
package zenlera.jhdl.platforms.util.readback.XC4000;

public class ReadBackPEType {

  /**
   * Type codes held in peType. A code with no case in the switches below reads as unknown.
   */
  public static final int XILINX_UNKNOWN = -1;
  public static final int XILINX_4025 = 0;
  public static final int XILINX_4025E = 1;
  public static final int XILINX_4020E = 2;
  public static final int XILINX_4013E = 3;
  public static final int XILINX_4006E = 4;

  public static final int XILINX_4028EX = 6;
  public static final int XILINX_4036EX = 7;
  public static final int XILINX_4044EX = 8;
  public static final int XILINX_4052EX = 9;
  public static final int XILINX_4062EX = 10;
  public static final int XILINX_4010EX = 11;
  public static final int XILINX_4085EX = 12;
  public static final int XILINX_4013EX = 13;
  public static final int XILINX_4020EX = 14;

  /**
   * XLA parts share frame size and frame count with the EX part of the same number, through the
   * aliases below.
   */
  public static final int XILINX_4013XLA = 15;
  public static final int XILINX_4020XLA = 16;
  public static final int XILINX_4028XLA = 17;
  public static final int XILINX_4036XLA = 18;
  public static final int XILINX_4044XLA = 19;
  public static final int XILINX_4052XLA = 20;
  public static final int XILINX_4062XLA = 21;
  public static final int XILINX_4085XLA = 22;

  public static final int XILINX_40110XV = 32;
  public static final int XILINX_40150XV = 33;
  public static final int XILINX_40200XV = 34;
  public static final int XILINX_40250XV = 35;

  /**
   * Frame sizes in bits. ReadBackData removes 1 start bit and 4 stop bits from each frame, so a
   * 346-bit frame carries 341 data bits.
   */
  public static final int FRAME_SIZE_UNKNOWN = -1;
  public static final int FRAME_SIZE_4025 = 346;
  public static final int FRAME_SIZE_4006E = 186;
  public static final int FRAME_SIZE_4013E = 266;
  public static final int FRAME_SIZE_4020E = 306;
  /**
   * The 4025 and 4025E share one geometry, through this alias and the matching frame count alias.
   */
  public static final int FRAME_SIZE_4025E = FRAME_SIZE_4025;
  public static final int FRAME_SIZE_4010EX = 277;
  public static final int FRAME_SIZE_4013EX = 325;
  public static final int FRAME_SIZE_4020EX = 373;
  public static final int FRAME_SIZE_4028EX = 421;
  public static final int FRAME_SIZE_4036EX = 469;
  public static final int FRAME_SIZE_4044EX = 517;
  public static final int FRAME_SIZE_4052EX = 565;
  public static final int FRAME_SIZE_4062EX = 613;
  public static final int FRAME_SIZE_4085EX = 709;
  public static final int FRAME_SIZE_4013XLA = FRAME_SIZE_4013EX;
  public static final int FRAME_SIZE_4020XLA = FRAME_SIZE_4020EX;
  public static final int FRAME_SIZE_4028XLA = FRAME_SIZE_4028EX;
  public static final int FRAME_SIZE_4036XLA = FRAME_SIZE_4036EX;
  public static final int FRAME_SIZE_4044XLA = FRAME_SIZE_4044EX;
  public static final int FRAME_SIZE_4052XLA = FRAME_SIZE_4052EX;
  public static final int FRAME_SIZE_4062XLA = FRAME_SIZE_4062EX;
  public static final int FRAME_SIZE_4085XLA = FRAME_SIZE_4085EX;

  /**
   * The XV sizes go past the EX and XLA range; the 40250XV gives 1233 × 4407 = 5,433,831 frame
   * bits.
   */
  public static final int FRAME_SIZE_40110XV = 869;
  public static final int FRAME_SIZE_40150XV = 973;
  public static final int FRAME_SIZE_40200XV = 1129;
  public static final int FRAME_SIZE_40250XV = 1233;

  /**
   * Frame counts per type; multiplied by the frame size they give the number of frame bits in the
   * stream.
   */
  public static final int FRAME_COUNT_UNKNOWN = -1;
  public static final int FRAME_COUNT_4025 = 1220;
  public static final int FRAME_COUNT_4006E = 644;
  public static final int FRAME_COUNT_4013E = 932;
  public static final int FRAME_COUNT_4020E = 1076;
  public static final int FRAME_COUNT_4025E = FRAME_COUNT_4025;
  public static final int FRAME_COUNT_4010EX = 1023;
  public static final int FRAME_COUNT_4013EX = 1211;
  public static final int FRAME_COUNT_4020EX = 1399;
  public static final int FRAME_COUNT_4028EX = 1587;
  public static final int FRAME_COUNT_4036EX = 1775;
  public static final int FRAME_COUNT_4044EX = 1963;
  public static final int FRAME_COUNT_4052EX = 2151;
  public static final int FRAME_COUNT_4062EX = 2339;
  public static final int FRAME_COUNT_4085EX = 2715;
  public static final int FRAME_COUNT_4013XLA = FRAME_COUNT_4013EX;
  public static final int FRAME_COUNT_4020XLA = FRAME_COUNT_4020EX;
  public static final int FRAME_COUNT_4028XLA = FRAME_COUNT_4028EX;
  public static final int FRAME_COUNT_4036XLA = FRAME_COUNT_4036EX;
  public static final int FRAME_COUNT_4044XLA = FRAME_COUNT_4044EX;
  public static final int FRAME_COUNT_4052XLA = FRAME_COUNT_4052EX;
  public static final int FRAME_COUNT_4062XLA = FRAME_COUNT_4062EX;
  public static final int FRAME_COUNT_4085XLA = FRAME_COUNT_4085EX;

  public static final int FRAME_COUNT_40110XV = 3091;
  public static final int FRAME_COUNT_40150XV = 3467;
  public static final int FRAME_COUNT_40200XV = 4031;
  public static final int FRAME_COUNT_40250XV = 4407;

  /**
   * Bits after the last frame, counted in both length methods.
   */
  public static final int RB_POSTAMBLE_SIZE = 12;
  /**
   * Divisor that turns the bit length into the byte length.
   */
  public static final int BYTE_SIZE = 8;
  /**
   * Chip type 4013, 4025, etc.
   */
  int peType = -1;

  /**
   * Default header length. The platform may replace it through setHeaderBits before ReadBackData
   * reads it.
   */
  int headerBits = 5;

  /**
   * Default order reads each byte from its most significant bit in ReadBackData.getBit.
   */
  boolean byteMirrored = false;

  /**
   * This method sets the readBack data to byte mirrored or not.
   */
  public void setByteMirrored(boolean isByteMirrored) {
    this.byteMirrored = isByteMirrored;
  }

  /**
   * This method returns the byteMirrored flag
   * @return returns true if readback data is byteMirrored and false otherwise.
   */
  public boolean isByteMirrored() {
    return byteMirrored;
  }

  /**
   * Method to set the pe type.
   */
  public void setPEType(int newPeType) {
    // Any int is accepted; a code with no case makes both geometry getters return -1.
    peType = newPeType;
  }

  /**
   * Method to get the pe type of the pe, if never set returns -1.
   */
  public int getPEType() { return peType; }

  /**
   * Returns the length of the readback bitstream in bits.
   */
  public int getBitstreamLength()
  {
    // For the 4025 with 5 header bits: 5 + 346 × 1220 + 12 = 422137 bits. For an unknown type both
    // getters return -1, so the product is +1 and the result is 5 + 1 + 12 = 18.
    return headerBits + getFrameSize()*getFrameCount() + RB_POSTAMBLE_SIZE;
  }

  /**
   *This method calculates and returns the number of bytes required to hold
   *the bits in an array of bytes.  Any trailing bits that do not fill a
   *whole byte take up one additional byte.
   */
  public int getBytestreamLength()
  {
    // Integer division gives the whole bytes, and the remainder below decides whether one more
    // byte is needed. For the 4025, 422137 / 8 is 52767 with remainder 1, so 52768 bytes; for the
    // 40250XV, 5433848 bits divide evenly into 679231 bytes; for an unknown type, 18 bits give 3
    // bytes.
    int tmpLength = (headerBits + getFrameSize()*getFrameCount() + RB_POSTAMBLE_SIZE)/BYTE_SIZE;
    int even = (headerBits + getFrameSize()*getFrameCount() + RB_POSTAMBLE_SIZE)%BYTE_SIZE;
    if (even==0)
      return tmpLength;
    return (tmpLength+1);
  }
  /**
   * Method to set the number of header bits in the readback bitstream.
   */
  public void setHeaderBits(int newHeaderBits) {
    // This changes both the stream length and the offset at which getBit finds the first frame, so
    // it must be set before ReadBackData.addReadBack reads the type.
    headerBits = newHeaderBits;
  }

  /**
   * Method to get the number of header bits in the readback bitstream.
   */
  public int getHeaderBits() {
    return headerBits;
  }

  /**
   * Method to get the frame size based on the pe type.
   */
  public int getFrameSize() {
    // The cases are not in the order of the constants. A new type needs a case here, in
    // getFrameCount and in toString, or it reads as unknown and -1.
    switch (peType) {
      case XILINX_UNKNOWN:
        return FRAME_SIZE_UNKNOWN;
      case XILINX_4006E:
        return FRAME_SIZE_4006E;
      case XILINX_4013E:
        return FRAME_SIZE_4013E;
      case XILINX_4020E:
        return FRAME_SIZE_4020E;
      case XILINX_4025:
        return FRAME_SIZE_4025;
      case XILINX_4025E:
        return FRAME_SIZE_4025E;
      case XILINX_4010EX:
        return FRAME_SIZE_4010EX;
      case XILINX_4013EX:
        return FRAME_SIZE_4013EX;
      case XILINX_4020EX:
        return FRAME_SIZE_4020EX;
      case XILINX_4013XLA:
        return FRAME_SIZE_4013XLA;
      case XILINX_4020XLA:
        return FRAME_SIZE_4020XLA;
      case XILINX_4028XLA:
        return FRAME_SIZE_4028XLA;
      case XILINX_4028EX:
        return FRAME_SIZE_4028EX;
      case XILINX_4036XLA:
        return FRAME_SIZE_4036XLA;
      case XILINX_4036EX:
        return FRAME_SIZE_4036EX;
      case XILINX_4044XLA:
        return FRAME_SIZE_4044XLA;
      case XILINX_4044EX:
        return FRAME_SIZE_4044EX;
      case XILINX_4052XLA:
        return FRAME_SIZE_4052XLA;
      case XILINX_4052EX:
        return FRAME_SIZE_4052EX;
      case XILINX_4062XLA:
        return FRAME_SIZE_4062XLA;
      case XILINX_4062EX:
        return FRAME_SIZE_4062EX;
      case XILINX_4085EX:
        return FRAME_SIZE_4085EX;
      case XILINX_4085XLA:
        return FRAME_SIZE_4085XLA;
      case XILINX_40110XV:
        return FRAME_SIZE_40110XV;
      case XILINX_40150XV:
        return FRAME_SIZE_40150XV;
      case XILINX_40200XV:
        return FRAME_SIZE_40200XV;
      case XILINX_40250XV:
        return FRAME_SIZE_40250XV;
    }
    // Reached for any code without a case, which gives the same result as XILINX_UNKNOWN.
    return FRAME_SIZE_UNKNOWN;
  }

  /**
   * Method to get the frame count based on the pe type.
   */
  public int getFrameCount() {
    // Lists the same codes as getFrameSize, so both getters return -1 together for an unknown code
    // and never return a real size paired with an unknown count.
    switch (peType) {
      case XILINX_UNKNOWN:
        return FRAME_COUNT_UNKNOWN;
      case XILINX_4006E:
        return FRAME_COUNT_4006E;
      case XILINX_4013E:
        return FRAME_COUNT_4013E;
      case XILINX_4020E:
        return FRAME_COUNT_4020E;
      case XILINX_4025:
        return FRAME_COUNT_4025;
      case XILINX_4025E:
        return FRAME_COUNT_4025E;
      case XILINX_4010EX:
        return FRAME_COUNT_4010EX;
      case XILINX_4013EX:
        return FRAME_COUNT_4013EX;
      case XILINX_4020EX:
        return FRAME_COUNT_4020EX;
      case XILINX_4013XLA:
        return FRAME_COUNT_4013XLA;
      case XILINX_4020XLA:
        return FRAME_COUNT_4020XLA;
      case XILINX_4028EX:
        return FRAME_COUNT_4028EX;
      case XILINX_4028XLA:
        return FRAME_COUNT_4028XLA;
      case XILINX_4036EX:
        return FRAME_COUNT_4036EX;
      case XILINX_4036XLA:
        return FRAME_COUNT_4036XLA;
      case XILINX_4044EX:
        return FRAME_COUNT_4044EX;
      case XILINX_4044XLA:
        return FRAME_COUNT_4044XLA;
      case XILINX_4052EX:
        return FRAME_COUNT_4052EX;
      case XILINX_4052XLA:
        return FRAME_COUNT_4052XLA;
      case XILINX_4062EX:
        return FRAME_COUNT_4062EX;
      case XILINX_4062XLA:
        return FRAME_COUNT_4062XLA;
      case XILINX_4085EX:
        return FRAME_COUNT_4085EX;
      case XILINX_4085XLA:
        return FRAME_COUNT_4085XLA;
      case XILINX_40110XV:
        return FRAME_COUNT_40110XV;
      case XILINX_40150XV:
        return FRAME_COUNT_40150XV;
      case XILINX_40200XV:
        return FRAME_COUNT_40200XV;
      case XILINX_40250XV:
        return FRAME_COUNT_40250XV;
    }
    // Reached for any code without a case, which gives the same result as XILINX_UNKNOWN.
    return FRAME_COUNT_UNKNOWN;
  }

  /**
   * toString method provides a string representation of the PE type.
   */
  public String toString() {

    // Gives the type name without the XILINX_ prefix. Codes without a case print as UNKNOWN, as -1
    // does.
    switch (peType) {
      case XILINX_UNKNOWN:
        return "UNKNOWN";
      case XILINX_4006E:
        return "4006E";
      case XILINX_4013E:
        return "4013E";
      case XILINX_4020E:
        return "4020E";
      case XILINX_4025:
        return "4025";
      case XILINX_4025E:
        return "4025E";
      case XILINX_4010EX:
        return "4010EX";
      case XILINX_4013EX:
        return "4013EX";
      case XILINX_4020EX:
        return "4020EX";
      case XILINX_4013XLA:
        return "4013XLA";
      case XILINX_4020XLA:
        return "4020XLA";
      case XILINX_4028EX:
        return "4028EX";
      case XILINX_4028XLA:
        return "4028XLA";
      case XILINX_4036EX:
        return "4036EX";
      case XILINX_4036XLA:
        return "4036XLA";
      case XILINX_4044EX:
        return "4044EX";
      case XILINX_4044XLA:
        return "4044XLA";
      case XILINX_4052EX:
        return "4052EX";
      case XILINX_4052XLA:
        return "4052XLA";
      case XILINX_4062EX:
        return "4062EX";
      case XILINX_4062XLA:
        return "4062XLA";
      case XILINX_4085EX:
        return "4085EX";
      case XILINX_4085XLA:
        return "4085XLA";
      case XILINX_40110XV:
        return "40110XV";
      case XILINX_40150XV:
        return "40150XV";
      case XILINX_40200XV:
        return "40200XV";
      case XILINX_40250XV:
        return "40250XV";
    }
    return "UNKNOWN";
  }

}
