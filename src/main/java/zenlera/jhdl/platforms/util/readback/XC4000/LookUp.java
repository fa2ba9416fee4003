package zenlera.jhdl.platforms.util.readback.XC4000;

/**
 * Ties one readback cell to its slot in a ReadBackData's parallel symbol arrays.
 */
class LookUp
{
  private int index;         // location of item in the symbol arrays
  private ReadBackData rbData; // parent object


  LookUp(int index,
         ReadBackData rbData) {
    this.index = index;
    this.rbData = rbData;
  }

  int getIndex()         { return index; }
  ReadBackData getReadBackData()  { return rbData; }

}
