/*
 * Holds the readback state of one processing element: the chip geometry, the raw readback bytes,
 * and a table of symbols, each a JHDL cell with the bit offsets of its state. addReadBack first
 * asks the native interface for the PE type to size the bitstream, then parses the entry file into
 * parallel symbol arrays. It registers each found cell with the ReadBackManager through a LookUp
 * that holds the symbol's index. performReadBack refills the bytes through the native call and
 * decodes each symbol's value, which getValue later returns. removeReadBack unregisters the cells
 * and sets the geometry back to -1.
 */
package zenlera.jhdl.platforms.util.readback.XC4000;

import zenlera.jhdl.base.Cell;

public class ReadBackData {

  /**
   * One parsed entry before it is copied into the symbol arrays: element i of symRBLocations is
   * the data-bit offset that becomes bit i of the cell's value.
   */
  class GroupSignalEntry {

    Cell jhdlCell;
    int[] symRBLocations;

    /**
     * Used for FF entries, which carry a single offset, so their value is one bit wide.
     */
    GroupSignalEntry(int symRBLocation, Cell newJhdlCell) {
      symRBLocations = new int[1];
      symRBLocations[0] = symRBLocation;
      jhdlCell = newJhdlCell;
    }

    /**
     * Used for RAM entries; the array is kept as passed, not copied.
     */
    GroupSignalEntry(int[] newSymRBLocations, Cell newJhdlCell) {
      symRBLocations = newSymRBLocations;
      jhdlCell = newJhdlCell;
    }

    public Cell getCell() { return jhdlCell; }
    public int[] getSymRBLocations() { return symRBLocations; }
  }

  /**
   * symbolCells, symbolValues and symbolOffsets are parallel: index i in each describes the same
   * symbol, and that index is what the cell's LookUp carries. They stay null while no symbols are
   * loaded.
   */
  int symbolCount = 0;
  Cell[] symbolCells = null;
  int[] symbolWidths = null;
  int[] symbolValues = null;
  int[][] symbolOffsets = null;

  int peNum;
  String hierName;
  /**
   * Raw readback bytes for this PE, written by nativeReadBackPE and sized from the PE type in
   * addReadBack.
   */
  byte[] bitstream;
  int frameSize;
  int frameCount;
  /**
   * Each frame carries startBits before its data and stopBits after it, so a frame holds frameSize
   * - 5 data bits.
   */
  static final int startBits = 1;
  static final int stopBits = 4;
  int headerBits;
  /**
   * Chooses the bit order within each byte in getBit.
   */
  boolean byteMirrored;
  NativeReadBackInterface rbi;
  ReadBackManager rbm;


  /**
   * The geometry stays at -1 and the bitstream stays null until addReadBack runs.
   */
  ReadBackData(NativeReadBackInterface newRBI,ReadBackManager newRBM,int newPeNum) {
    peNum = newPeNum;
    bitstream = null;
    frameSize = -1;
    frameCount = -1;
    headerBits = -1;
    byteMirrored = false;
    rbi = newRBI;
    rbm = newRBM;
  }

  /**
   * Maps a data-bit offset, which counts no framing bits, to its place in the bitstream and
   * returns that bit inverted. With frameSize 346 and headerBits 5, a frame holds 341 data bits;
   * offset 400 lies in the second frame, so it moves past one frame's 5 framing bits, 1 start bit
   * and the 5 header bits to stream bit 411, which is byte 51, bit 3.
   */
  int getBit(int offset) {
    int actualOffset;

    // adjust for header and starting bits
    actualOffset = offset + (offset / (frameSize - startBits - stopBits)) * (startBits + stopBits) +
        startBits + headerBits;

    // get the bit, inverted
    if (byteMirrored) {
      // Mirrored bytes hold stream bit 0 in their least significant bit, so bit 3 is reached by
      // shifting right 3. The & 0x1 after ~ keeps only the inverted target bit, so the byte's sign
      // extension has no effect.
      return (~(bitstream[actualOffset >> 3] >> (actualOffset & 0x7)) & 0x1);
    }
    else {
      // Otherwise the stream starts at the most significant bit, so bit 3 of byte 51 is reached by
      // shifting right 4.
      return (~(bitstream[actualOffset >> 3] >> (7 - (actualOffset & 0x7))) & 0x1);

    }
  }

  /**
   * Builds the value low bit first: the bit at symbolOffsets[i][0] becomes bit 0. For three
   * offsets where getBit returns 1, 0, 1, the value is 0b101 = 5.
   */
  int getSymbol(int symbolIndex) {
    int retVal = 0;

    for (int i = 0; i < symbolOffsets[symbolIndex].length; i++) {
      retVal = retVal | (getBit(symbolOffsets[symbolIndex][i]) << i);
    }

    return retVal;
  }


  /**
   * The bitstream is sized from the PE type before parsing, because getBit depends on that
   * geometry. Any IOException from the entry file unregisters the cells of an earlier load and
   * resets all state, so this PE then reads back nothing.
   */
  void addReadBack(String fileName, String newHierName) {
    ReadBackPEType peType = new ReadBackPEType();

    hierName = newHierName;
    // The platform fills peType here. Frame size, frame count, header bits and byte order are all
    // read from it.
    rbi.nativePEType(peNum,peType);

    frameSize = peType.getFrameSize();
    frameCount = peType.getFrameCount();
    headerBits = peType.getHeaderBits();
    byteMirrored = peType.isByteMirrored();
    // The length covers the header, every frame and the postamble, rounded up to whole bytes;
    // getBit indexes into this array.
    bitstream = new byte[peType.getBytestreamLength()];

    try {
      readSymbolTableFile(fileName);
    } catch (java.io.IOException e) {
      java.lang.System.out.println("ReadBackData: addReadBack: Caught exception processing file: " + fileName + ".rbentry");
      java.lang.System.out.println("ReadBackData: addReadBack: Ignoring symbol information for PE " + peNum);

      // symbolCells is non-null only if a load got far enough to fill it; those cells are
      // unregistered so that the manager keeps no LookUp into the arrays cleared below.
      if (symbolCells != null) rbm.removeReadBackCells(symbolCells);
      symbolCount = 0;
      symbolCells = null;
      symbolWidths = null;
      symbolValues = null;
      symbolOffsets = null;
      bitstream = null;
      frameSize = -1;
      frameCount = -1;
      headerBits = -1;
      byteMirrored = false;
    }

  }


  void performReadBack() {
    int success;
    success = rbi.nativeReadBackPE(peNum,bitstream);


    // On any other result, the values from the last successful readback stay in place.
    if (success == NativeReadBackInterface.RB_SUCCESS) {
        // update the symbol values
        for (int i = 0; i < symbolCount; i++) {
          symbolValues[i] = getSymbol(i);
        }
    }
  }

  /**
   * The cells, if any were loaded, are unregistered from the manager first, because the reset below
   * drops the array that names them.
   */
  void removeReadBack() {
    if (symbolCells != null) rbm.removeReadBackCells(symbolCells);
    symbolCount = 0;
    symbolCells = null;
    symbolWidths = null;
    symbolValues = null;
    symbolOffsets = null;
    bitstream = null;
    frameSize = -1;
    frameCount = -1;
    headerBits = -1;
    byteMirrored = false;
  }

  /**
   * Returns the value decoded by the last successful performReadBack, or 0 before one; the index
   * comes from a LookUp.
   */
  int getValue(int index) { return symbolValues[index]; }




  /**
   * Parses fileName.rbentry and logs every lookup to fileName.readback.report. The first line
   * holds a label and an entry count. An entry line that starts with RAMEntry: is followed by one
   * line per element, and any other first token is read as an FF entry. Any parse failure is
   * rethrown as an IOException that names the file.
   */
  void readSymbolTableFile(String fileName) throws java.io.IOException {


    java.io.BufferedReader buffRd = null;
    String currLine = null;
    String outputNetName = null;

    int RAMBitstreamLocations[];

    int elementCount = 0;
    int symbolEntries = 0;
    // The report file is opened before the entry file, so if it cannot be created the exception
    // leaves this method before anything is read.
    java.io.PrintWriter pw = new java.io.PrintWriter(
        new java.io.FileOutputStream(fileName + ".readback.report"));

    System.out.print("Reading Readback Entry File...");

    try {
      buffRd = new java.io.BufferedReader(
          new java.io.InputStreamReader(
          new java.io.FileInputStream(fileName + ".rbentry")));

      currLine = buffRd.readLine();

    } catch (java.io.IOException ie) {
      System.err.println("*** ReadBackData, readSymbolTableFile: unable to open or read file: " +
                         fileName + ".rbentry" +
                         "\n*** ReadBack Information will not be available; run the symbol creation software" +
                         "\n*** to generate the required information.");
      // Both streams are closed here before rethrowing, because the finally block below belongs
      // only to the second try.
      if (buffRd != null) buffRd.close();
      pw.close();
      throw ie;
    }

    try {
      java.util.StringTokenizer st = new java.util.StringTokenizer(currLine, " ");

      // skip the leading label; the next token is the number of entries
      st.nextToken();

      // Parsing stops after this many entries, so later lines are ignored; with too few lines,
      // readLine returns null and the tokenizer fails, which ends in the IOException below.
      symbolEntries = Integer.parseInt(st.nextToken());

      java.util.Vector symbolVector = new java.util.Vector();

      //Go through each symbol entry
      for (int x = 0; x < symbolEntries; x++) {
        currLine = buffRd.readLine();
        st = new java.util.StringTokenizer(currLine, " ");


        String symbolType = st.nextToken(); //RAMEntry: or FFEntry:

        // If a RAM entry
        if (symbolType.equals("RAMEntry:")) {

          String cellName = st.nextToken();
          outputNetName = st.nextToken();
          elementCount = Integer.parseInt(st.nextToken());
          // One more token on the RAM line is skipped.
          st.nextToken();

          //If the symbol was optimized, ignore
          if (elementCount == 0) {
            pw.println("Optimized cell: " + hierName + "/" + cellName);
          } else {
            //Symbol Exists, try to find the cell in the circuit
            pw.println("Trying to find cell: " + hierName + "/" + cellName);

            Cell currCell = rbi.findJhdlCell(hierName + "/" + cellName);

            if (currCell == null) {
              pw.println("\tError, unable to find cell");
              // The element lines of a missing cell are still consumed, so the next readLine lands
              // on the next entry line.
              for (int d = 0; d < elementCount; d++)
                buffRd.readLine();
              continue;
            } else {
              pw.println("\tCell Found");

              RAMBitstreamLocations = new int[elementCount];


              for (int y = 0; y < elementCount; y++) {
                st = new java.util.StringTokenizer(buffRd.readLine(), " ");
                st.nextToken();
                st.nextToken();
                // Only the third token of an element line, the bit offset, is used; element y
                // becomes bit y of the value.
                RAMBitstreamLocations[y] = Integer.parseInt(st.nextToken());
              }
              java.lang.System.out.flush();


              symbolVector.addElement(new GroupSignalEntry(
                  RAMBitstreamLocations, currCell));
            }
          }

        }
        else {
          //FF Entry

          String cellName = st.nextToken();  //output cell name
          outputNetName = st.nextToken(); //name of output net

          int FFBitstreamLocation = Integer.parseInt(st.nextToken());

          // An offset of 0 marks an optimized FF, so an FF entry can never name data bit 0.
          if (FFBitstreamLocation == 0) {
            //Symbol was optimized, ignore
            pw.println("Optimized cell: " + hierName + "/" + cellName);
          } else {
            pw.println("Trying to find cell: " + hierName + "/" + cellName);

            Cell currCell = rbi.findJhdlCell(hierName + "/" + cellName);

            // FF entries have no extra lines, so a missing cell needs no lines skipped.
            if (currCell == null) {
              pw.println("\tError, unable to find cell.");
            } else {
              pw.println("\tCell Found");

              symbolVector.addElement(new GroupSignalEntry(
                  FFBitstreamLocation, currCell));
            }

          }

        }

      } //For all symbol entries

      //Copy Elements out of the symbol vector into the symbols object

      if (symbolVector.isEmpty()) {
        // When nothing is found, any arrays from an earlier load are left as they are and nothing
        // is registered.
        pw.close();
        return;
      }

      // Vector order fixes each symbol's index, which its LookUp records so that getEUValues can
      // find the value again.
      symbolCount = symbolVector.size();
      symbolOffsets = new int[symbolCount][];
      symbolCells = new Cell[symbolCount];
      symbolValues = new int[symbolCount];
      LookUp[] lookUpArray = new LookUp[symbolCount];

      for (int sIndex = 0; sIndex < symbolCount; sIndex++) {
        symbolValues[sIndex] = 0;
        lookUpArray[sIndex] = new LookUp(sIndex,this);
        symbolCells[sIndex] = ( (GroupSignalEntry) symbolVector.elementAt(sIndex)).getCell();
        symbolOffsets[sIndex] = ( (GroupSignalEntry) symbolVector.elementAt(sIndex)).
            getSymRBLocations();
      }
      // Registration comes last, so the manager never holds a LookUp whose arrays are still being
      // filled.
      rbm.addReadBackCells(symbolCells,lookUpArray);
      pw.close();
      System.out.println("done.");

    } catch (Exception ie) {
      System.err.println("ReadBackData: readSymbolTableFile threw: " +
                         ie.toString());
      System.err.println("Last read line to parse : " + currLine);
      ie.printStackTrace();

      // The caught exception is printed above; the new IOException carries only the file name.
      throw new java.io.IOException("Error reading: " + fileName);
    } finally {
      // Also runs on the early return. buffRd is non-null here because a failed open has already
      // left through the first catch.
      buffRd.close();
      pw.close();
    }
  }
}
