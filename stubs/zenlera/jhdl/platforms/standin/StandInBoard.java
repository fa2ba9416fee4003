// Stand-in for a readback board (the platform's driver and its FPGAs): a plain replacement for the
// device, not a model of it. Each PE's readback stream is read from a dump file.
package zenlera.jhdl.platforms.standin;

import zenlera.jhdl.base.Cell;
import zenlera.jhdl.base.ExternallyUpdateable;
import zenlera.jhdl.platforms.util.readback.XC4000.NativeReadBackInterface;
import zenlera.jhdl.platforms.util.readback.XC4000.ReadBackPEType;

import java.util.HashMap;

/**
 * Implements NativeReadBackInterface over PEs and circuit cells that the caller sets up.
 */
public class StandInBoard implements NativeReadBackInterface {

  /**
   * A cell of the board's circuit, found by the full name it was added under.
   */
  public static class BoardCell extends Cell implements ExternallyUpdateable {
  }

  private static class PE {
    int typeCode;
    int headerBits;
    boolean byteMirrored;
    java.io.File dump;
  }

  private HashMap<Integer,PE> pes = new HashMap<Integer,PE>();
  private HashMap<String,BoardCell> cells = new HashMap<String,BoardCell>();

  /**
   * Sets up (or changes) PE peNum; its readback stream is the content of dump, which may be null.
   */
  public void setPE(int peNum, int typeCode, int headerBits, boolean byteMirrored, java.io.File dump) {
    PE pe = new PE();
    pe.typeCode = typeCode;
    pe.headerBits = headerBits;
    pe.byteMirrored = byteMirrored;
    pe.dump = dump;
    pes.put(peNum,pe);
  }

  /**
   * Adds a cell of the given full name to the board's circuit.
   */
  public BoardCell addCell(String fullName) {
    BoardCell cell = new BoardCell();
    cells.put(fullName,cell);
    return cell;
  }

  public int nativePEType(int peNum, ReadBackPEType peType) {
    PE pe = pes.get(peNum);
    if (pe == null) return RB_FAILURE;
    peType.setPEType(pe.typeCode);
    peType.setHeaderBits(pe.headerBits);
    peType.setByteMirrored(pe.byteMirrored);
    return RB_SUCCESS;
  }

  /**
   * Copies as many bytes of the PE's dump as both hold; the rest of bitstream stays as it was.
   */
  public int nativeReadBackPE(int peNum, byte[] bitstream) {
    PE pe = pes.get(peNum);
    if (bitstream == null || pe == null || pe.dump == null) return RB_FAILURE;
    byte[] data;
    try {
      data = java.nio.file.Files.readAllBytes(pe.dump.toPath());
    } catch (java.io.IOException e) {
      return RB_FAILURE;
    }
    System.arraycopy(data,0,bitstream,0,Math.min(data.length,bitstream.length));
    return RB_SUCCESS;
  }

  public Cell findJhdlCell(String fullName) {
    return cells.get(fullName);
  }

}
