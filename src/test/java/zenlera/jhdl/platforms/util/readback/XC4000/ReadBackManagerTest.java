/*
 * Tests ReadBackManager against a StandInBoard whose PEs read their streams from small dump files
 * in a temporary folder. Each test writes a symbol table, adds board cells, binds the table and a
 * hierarchy prefix to a PE with addReadBack, enables the PE, runs performReadBack and checks
 * getEUValues. In every test the board cells for a prefix are added before the addReadBack call
 * that names that prefix. A flag on the board subclass makes readback fail on demand.
 */
package zenlera.jhdl.platforms.util.readback.XC4000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zenlera.jhdl.base.ExternallyUpdateable;
import zenlera.jhdl.platforms.standin.StandInBoard;

/**
 * Every PE here is a 4025 with 5 header bits: data offset o below 341 is stream bit o + 6, and
 * offset 341 + o is stream bit 352 + o.
 */
public class ReadBackManagerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** When set, the board spoils the bitstream and reports a failed readback, as a real one may. */
  private boolean failing = false;
  /**
   * When failing, every byte becomes 0xFF, and under the dumps' inverted convention every bit then
   * decodes as 0, so a value that survives shows the spoiled stream went unused.
   */
  private StandInBoard board = new StandInBoard() {
    public int nativeReadBackPE(int peNum, byte[] bitstream) {
      if (!failing) return super.nativeReadBackPE(peNum,bitstream);
      Arrays.fill(bitstream,(byte)0xFF);
      return RB_FAILURE;
    }
  };
  /**
   * The tests below use only PE numbers 0 and 1.
   */
  private ReadBackManager rbm = new ReadBackManager(board,2);

  /** Writes the symbol table t.rbentry and answers its base name. */
  private String table(String text) throws Exception {
    File f = new File(tmp.getRoot(),"t");
    // The base path is what addReadBack gets; test one reads the report from base plus
    // ".readback.report", and the last test passes a base with no .rbentry file beside it.
    Files.write(new File(f.getPath() + ".rbentry").toPath(),text.getBytes());
    return f.getPath();
  }

  /** A dump in which only the given stream bits are 0, the bits that read back as 1. */
  private File dump(String name, boolean mirrored, int... oneBits) throws Exception {
    // 90 bytes cover stream bits 0 to 719, enough for the highest bit used, 699; every bit left at
    // 1 reads back as 0.
    byte[] b = new byte[90];
    Arrays.fill(b,(byte)0xFF);
    // Example: bit 9 is byte 1, cleared with mask 0x80 >> 1 = 0x40 unmirrored or 1 << 1 = 0x02
    // mirrored.
    for (int bit : oneBits)
      b[bit >> 3] &= ~(mirrored ? 1 << (bit & 7) : 0x80 >> (bit & 7));
    File f = new File(tmp.getRoot(),name);
    Files.write(f.toPath(),b);
    return f;
  }

  private ExternallyUpdateable[] cells(String... names) {
    ExternallyUpdateable[] c = new ExternallyUpdateable[names.length];
    for (int i = 0; i < names.length; i++) c[i] = board.addCell(names[i]);
    return c;
  }

  /**
   * ff's offset 3 is stream bit 9, which is why the dumps used with this table clear bit 9.
   */
  private static final String ONE_FF = "Entries: 1\nFFEntry: ff ff_out 3\n";

  @Test
  public void symbolTableRegistersFoundCellsAndReportsEachEntry() throws Exception {
    String base = table(
        "Entries: 7\n" +
        "FFEntry: ff ff_out 3\n" +
        "RAMEntry: ram ram_out 2 RAM\nram.0 D0 1\nram.1 D1 2\n" +
        "FFEntry: optff optff_out 0\n" +
        "RAMEntry: optram optram_out 0 RAM\n" +
        "FFEntry: lostff lostff_out 4\n" +
        "RAMEntry: lostram lostram_out 2 RAM\nlostram.0 D0 5\nlostram.1 D1 6\n" +
        "FFEntry: last last_out 7\n");
    ExternallyUpdateable[] c = cells("top/ff","top/ram","top/optff","top/optram","top/last");
    // Clearing stream bits 6 to 13 makes data offsets 0 to 7 read 1.
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,dump("d",false,6,7,8,9,10,11,12,13));
    rbm.addReadBack(base,"top",0);
    rbm.enableReadBack(0);
    rbm.performReadBack();

    // ff at offset 3 reads 1; ram's D0 and D1 at offsets 1 and 2 give 1 + 2 = 3; optff and optram
    // are reported as optimized and read 0 though offset 0 is set; last at offset 7 reads 1.
    assertArrayEquals(new int[] {1,3,0,0,1},rbm.getEUValues(c));
    // The comparison is exact, and the FF and RAM not-found lines differ only by a trailing
    // period; lostff and lostram have no board cell.
    assertEquals(
        "Trying to find cell: top/ff\n\tCell Found\n" +
        "Trying to find cell: top/ram\n\tCell Found\n" +
        "Optimized cell: top/optff\n" +
        "Optimized cell: top/optram\n" +
        "Trying to find cell: top/lostff\n\tError, unable to find cell.\n" +
        "Trying to find cell: top/lostram\n\tError, unable to find cell\n" +
        "Trying to find cell: top/last\n\tCell Found\n",
        new String(Files.readAllBytes(new File(base + ".readback.report").toPath()))
            .replace(System.lineSeparator(),"\n"));
  }

  @Test
  public void readBackDecodesInvertedBitsInBothByteOrders() throws Exception {
    String base = table(
        "Entries: 3\n" +
        "FFEntry: ff ff_out 3\n" +
        "RAMEntry: ram ram_out 3 RAM\nram.0 D0 1\nram.1 D1 2\nram.2 D2 341\n" +
        "FFEntry: far far_out 683\n");
    ExternallyUpdateable[] c = cells("top/ff","top/ram","top/far");
    // Cleared bits 8, 352 and 699 are offsets 2, 341 and 683; ff's bit 9 stays set, so ff reads 0.
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,dump("d0",false,8,352,699));
    // PE 1 is byte-mirrored on the board and its dump is mirrored the same way, so both PEs must
    // decode to the same values.
    board.setPE(1,ReadBackPEType.XILINX_4025,5,true,dump("d1",true,8,352,699));
    rbm.addReadBack(base,"top",0);
    // The top2 cells are added after the first addReadBack but before the one naming top2.
    ExternallyUpdateable[] c2 = cells("top2/ff","top2/ram","top2/far");
    rbm.addReadBack(base,"top2",1);
    rbm.enableReadBack(0);
    rbm.enableReadBack(1);
    rbm.performReadBack();

    // ram: bits 0,1,1 least significant first; far: offset 683 is stream bit 699
    assertArrayEquals(new int[] {0,6,1},rbm.getEUValues(c));
    assertArrayEquals(new int[] {0,6,1},rbm.getEUValues(c2));
  }

  @Test
  public void onlyEnabledPEsAreReadBack() throws Exception {
    String base = table(ONE_FF);
    ExternallyUpdateable[] c = cells("top/ff");
    File one = dump("one",false,9);
    File zero = dump("zero",false);
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,one);
    rbm.addReadBack(base,"top",0);

    // PE 0 is not yet enabled, so ff stays 0 although its dump sets bit 9.
    rbm.performReadBack();
    assertArrayEquals(new int[] {0},rbm.getEUValues(c));
    rbm.setReadBackEnable(0,true);
    rbm.performReadBack();
    assertArrayEquals(new int[] {1},rbm.getEUValues(c));

    // The dump changes to all zeros, but the disabled PE keeps its last value of 1.
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,zero);
    rbm.disableReadBack(0);
    rbm.performReadBack();
    assertArrayEquals(new int[] {1},rbm.getEUValues(c));
    rbm.enableReadBack(0);
    rbm.performReadBack();
    assertArrayEquals(new int[] {0},rbm.getEUValues(c));

    // The restored one-dump goes unread while the PE is disabled, so 0 remains.
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,one);
    rbm.setReadBackEnable(0,false);
    rbm.performReadBack();
    assertArrayEquals(new int[] {0},rbm.getEUValues(c));
  }

  @Test
  public void failedReadBackKeepsValuesAndRemovedCellsReadZero() throws Exception {
    String base = table(ONE_FF);
    ExternallyUpdateable[] c = cells("top/ff");
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,dump("one",false,9));
    rbm.addReadBack(base,"top",0);
    rbm.enableReadBack(0);
    rbm.performReadBack();
    assertArrayEquals(new int[] {1},rbm.getEUValues(c));

    // The spoiled, failed readback must leave the earlier value 1 in place.
    failing = true;
    rbm.performReadBack();
    assertArrayEquals(new int[] {1},rbm.getEUValues(c));

    // Removing PE 0 drops its cells, which then read 0.
    rbm.removeReadBack(0);
    assertArrayEquals(new int[] {0},rbm.getEUValues(c));
  }

  @Test
  public void missingEntryFileLeavesPEEmptyAndUnregisteredCellsReadZero() throws Exception {
    String base = table(ONE_FF);
    ExternallyUpdateable[] c = cells("top/ff","top2/ff","top/other");
    File one = dump("one",false,9);
    board.setPE(0,ReadBackPEType.XILINX_4025,5,false,one);
    board.setPE(1,ReadBackPEType.XILINX_4025,5,false,one);
    rbm.addReadBack(base,"top",0);
    // No none.rbentry exists, so PE 1 gets no entries: top2/ff reads 0 though its dump sets bit 9,
    // as does top/other, which is absent from the table.
    rbm.addReadBack(new File(tmp.getRoot(),"none").getPath(),"top2",1);
    rbm.enableReadBack(0);
    rbm.enableReadBack(1);
    rbm.performReadBack();

    assertArrayEquals(new int[] {1,0,0},rbm.getEUValues(c));
    // A null cell array gives null.
    assertNull(rbm.getEUValues(null));

    // removing the PE that failed, then a failed reload of PE 0, leave every cell reading 0
    rbm.removeReadBack(1);
    rbm.addReadBack(new File(tmp.getRoot(),"none").getPath(),"top",0);
    assertArrayEquals(new int[] {0,0,0},rbm.getEUValues(c));
  }

}
