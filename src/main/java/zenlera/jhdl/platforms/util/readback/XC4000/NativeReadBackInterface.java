package zenlera.jhdl.platforms.util.readback.XC4000;

import zenlera.jhdl.base.Cell;

/**
 * This is an interface class that the platform should implement to
 * provide readback capability.
 */

public interface NativeReadBackInterface {

  public static final int RB_SUCCESS = 0;
  public static final int RB_FAILURE = 1;
  /**
   * Fills peType for PE peNum; ReadBackData does not check the returned int.
   */
  int nativePEType(int peNum, ReadBackPEType peType);
  /**
   * Fills bitstream; only an RB_SUCCESS result makes ReadBackData refresh its symbol values.
   */
  int nativeReadBackPE(int peNum, byte[] bitstream);
  Cell findJhdlCell(String fullName);

}
