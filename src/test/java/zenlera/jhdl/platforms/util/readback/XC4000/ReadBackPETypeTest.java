/*
 * Checks the frame geometry and stream lengths ReadBackPEType derives from its type code and
 * header-bit count, including an unknown code.
 */
package zenlera.jhdl.platforms.util.readback.XC4000;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReadBackPETypeTest {

  @Test
  public void geometryFollowsTypeCodeAndHeaderBits() {
    ReadBackPEType t = new ReadBackPEType();
    t.setPEType(ReadBackPEType.XILINX_4025);
    assertEquals(346, t.getFrameSize());
    assertEquals(1220, t.getFrameCount());
    // The byte length rounds up: 422137 / 8 = 52767.125, giving 52768.
    assertEquals(422137, t.getBitstreamLength());
    assertEquals(52768, t.getBytestreamLength());
    assertEquals("4025", t.toString());

    // 12 header bits fill the last byte exactly
    t.setHeaderBits(12);
    assertEquals(422144, t.getBitstreamLength());
    assertEquals(52768, t.getBytestreamLength());

    t.setHeaderBits(5);
    // Unknown code 5 gives -1 frame size and count and "UNKNOWN", yet still an 18-bit stream in 3
    // bytes.
    t.setPEType(5);
    assertEquals(-1, t.getFrameSize());
    assertEquals(-1, t.getFrameCount());
    assertEquals(18, t.getBitstreamLength());
    assertEquals(3, t.getBytestreamLength());
    assertEquals("UNKNOWN", t.toString());
  }

}
