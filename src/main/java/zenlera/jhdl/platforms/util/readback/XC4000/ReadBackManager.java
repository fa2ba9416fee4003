/*
 * Routes readback for several processing elements: it owns one ReadBackData per PE index and a
 * map, shared by all PEs, from each JHDL cell to the LookUp that locates its value. Loading and
 * removal are passed to that PE's ReadBackData, which registers and unregisters its cells here.
 * performReadBack refreshes only the PEs whose enable flag is set, and getEUValues then reads the
 * decoded values through the map.
 */
package zenlera.jhdl.platforms.util.readback.XC4000;

import zenlera.jhdl.base.Cell;
import zenlera.jhdl.base.ExternallyUpdateable;

import java.util.Hashtable;

public class ReadBackManager {

  private ReadBackData[] readBackData;
  NativeReadBackInterface rbi;
  /**
   * A cell registered twice keeps only the last LookUp, and removing it drops the mapping
   * whichever PE added it.
   */
  private Hashtable euCellHash;
  /**
   * All false after construction, so performReadBack reads nothing until a PE is enabled.
   */
  private boolean[] peRBEnabled;
  private int peCount;

  public ReadBackManager(NativeReadBackInterface newRBI,int newPeCount) {
    rbi = newRBI;
    peCount = newPeCount;
    // PE numbers passed to the other methods index these arrays and must lie in 0 to peCount - 1.
    readBackData = new ReadBackData[peCount];

    for (int i=0; i < peCount; i++) {
      readBackData[i] = new ReadBackData(rbi,this,i);
    }

    euCellHash = new Hashtable();
    peRBEnabled = new boolean[peCount];
  }

  void addReadBackCells(Cell[] eCells,LookUp[] lookUps) {

    //Error Checking
    if (lookUps.length != eCells.length)
      java.lang.System.err.println("Error, lookups length not compatable with eCells length");

    // With unequal lengths, only the first pairs up to the shorter length are stored.
    for (int x=0;x < lookUps.length && x < eCells.length;x++) {
      euCellHash.put(eCells[x],lookUps[x]);
    }
  }

  void removeReadBackCells(Cell[] eCells) {
    for (int x=0;x < eCells.length;x++) {
      euCellHash.remove(eCells[x]);
    }
  }

  public void addReadBack(String fileName,String hierName,int peNum) {
    readBackData[peNum].addReadBack(fileName,hierName);
  }

  public void setReadBackEnable(int peNum,boolean enabled) {
    java.lang.System.out.println("Readback enable of PE " + peNum + " has been set to " + enabled);
    peRBEnabled[peNum] = enabled;
  }

  public void enableReadBack(int peNum) {
    peRBEnabled[peNum] = true;
  }

  public void disableReadBack(int peNum) {
    peRBEnabled[peNum] = false;
  }

  public void performReadBack() {
    for (int i=0; i < peCount;i++) {
      if (peRBEnabled[i]) readBackData[i].performReadBack();
    }
  }

  public void removeReadBack(int peNum) {
    readBackData[peNum].removeReadBack();
  }

  public int[] getEUValues(ExternallyUpdateable[] eCells) {
    if (eCells == null) return null;

    LookUp lookUp = null;
    int[] retVal = new int[eCells.length];

    for (int x=0;x < eCells.length;x++) {
      // Each element must be a Cell for this cast; a cell with no mapping reads as 0.
      lookUp = ((LookUp)euCellHash.get((Cell)eCells[x]));
      if (lookUp == null) retVal[x] = 0;
      else {
        retVal[x] = lookUp.getReadBackData().getValue(lookUp.getIndex());
      }
    }

    return retVal;
  }

  void addSymbol(Cell euCell,LookUp lu) {  euCellHash.put(euCell,lu); }
  void removeSymbol(Cell euCell) { euCellHash.remove(euCell); }

}
