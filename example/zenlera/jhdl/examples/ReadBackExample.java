package zenlera.jhdl.examples;

import zenlera.jhdl.base.ExternallyUpdateable;
import zenlera.jhdl.platforms.standin.StandInBoard;
import zenlera.jhdl.platforms.util.readback.XC4000.ReadBackManager;
import zenlera.jhdl.platforms.util.readback.XC4000.ReadBackPEType;

/**
 * Drives one readback of one PE on the stand-in board, as a platform would, and prints the values
 * of the named cells.
 */
public class ReadBackExample {

  public static void main(String[] args) {
    if (args.length < 4) {
      System.err.println("usage: ReadBackExample <base> <hierName> <peTypeCode> <dumpFile> <cellFullName>...");
      System.exit(2);
    }
    StandInBoard board = new StandInBoard();
    // PE 0 with the usual 5 header bits, bytes not mirrored
    board.setPE(0,Integer.parseInt(args[2]),5,false,new java.io.File(args[3]));
    ExternallyUpdateable[] cells = new ExternallyUpdateable[args.length - 4];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = board.addCell(args[4 + i]);
    }

    ReadBackPEType peType = new ReadBackPEType();
    board.nativePEType(0,peType);
    System.out.println("PE 0 type " + peType + ": " + peType.getFrameCount() + " frames of " +
                       peType.getFrameSize() + " bits, stream of " + peType.getBitstreamLength() +
                       " bits in " + peType.getBytestreamLength() + " bytes");

    ReadBackManager rbm = new ReadBackManager(board,1);
    rbm.addReadBack(args[0],args[1],0);
    rbm.setReadBackEnable(0,true);
    rbm.performReadBack();

    int[] values = rbm.getEUValues(cells);
    for (int i = 0; i < cells.length; i++) {
      System.out.println(args[4 + i] + " = " + values[i]);
    }
  }

}
