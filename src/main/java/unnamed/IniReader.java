package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * handles the file reading for an INI file
 */
final public class IniReader 
{
  /** Hashtable holding section names as keys and arrays of the section lines as values */
  Hashtable sections; 

  public IniReader() {
    StringBuffer _sb = new StringBuffer();
    sections = new Hashtable();
  }
  
  /** @param resourceName fileName of the ini resource */
  public IniReader(String resourceName) throws IOException {
    StringBuffer _sb = new StringBuffer(); 
    sections = new Hashtable();
    parse(resourceName, false);
  }
    
  /**
   * When decoding succeeds, text before the first '[' never reaches here. Sections with no lines
   * are not stored, and a repeated section name replaces the earlier lines.
   */
  private void parse(final String resource, final boolean isEncrypted) throws IOException {

    int offset = 0, cur = 0;
    String line = null, section = null, buff;
        
    Vector vars = new Vector(); //new key/value pairs variables

    // read the whole file as a string. if we can't read, we're out
    buff = readText(resource);
        
    // parse the lines
    while (true) {
            
      cur = buff.indexOf("\n", cur);
      // Each line stops before the '\n', and before the '\r' of a CRLF ending.
      line = buff.substring(offset, (cur == -1) ? buff.length()
          : (cur > offset && buff.charAt(cur - 1) == '\r') ? cur - 1 : cur);
      // add the var if we're in a section
      if (cur == -1) { // last line
                // The last line is added before the final section is stored below.
                if (section != null && line != null && line.trim().length() > 0) {
          vars.addElement(line);
        }
      }
            

      if ((line.startsWith("[") && line.endsWith("]")) || cur == -1) {
        // we ran into a section; add the previous one to the hashtable
        if (section != null && vars.size() > 0) {
          String[] lines = new String[vars.size()];
          vars.copyInto(lines);
          sections.put(section, lines);
          vars = new Vector();
        }        
        // read in the new section we just found
        if (cur == -1) return;
        section = line.substring(1, line.length() - 1);
        vars = new Vector();
      }
      else if (section != null && line != null) {
        // add the var if we're in a section
        vars.addElement(line);
      }

      // The next search starts after the '\n'.
      cur++;
      offset = cur;
    }
  }

  /**
   * @param resource
   * @return String created from conversion of UTF8 input array
   */
  private String readText(final String resource) throws IOException {
    // A missing or unreadable resource comes back null and becomes an IOException.
    byte[] bufIn = readResource(resource);
    if (null == bufIn) throw new IOException("missing res: " + resource);
    final int inLen = bufIn.length;
    // Each char takes at least one byte, so the byte length bounds the output.
    final char[] bufOut = new char[inLen];
    int c, seq, ix = 0, ox = 0;
    while (ix < inLen) {
      c = bufIn[ix] & 0xff;
      switch (c >> 4) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          /* 0xxxxxxx*/
          ++ix;
          bufOut[ox++] = (char)c;
          break;
        case 12: case 13:
          /* 110x xxxx   10xx xxxx*/
          ix += 2;
          if (ix > inLen) return new String(bufIn, 0, inLen); 
          seq = bufIn[ix - 1];
          if ((seq & 0xC0) != 0x80) return new String(bufIn, 0, inLen); 
          // For example, 0xC3 0xA9 decodes to 0xE9.
          bufOut[ox++] = (char)(((c & 0x1F) << 6) | (seq & 0x3F));
          break;
        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx*/
          ix += 3;
          if (ix > inLen) return new String(bufIn, 0, inLen); 
          final int c1 = bufIn[ix - 2]; 
          final int c2 = bufIn[ix - 1];
          if (((c1 & 0xC0) != 0x80) || ((c2 & 0xC0) != 0x80)) {
            return new String(bufIn, 0, inLen); 
          }
          bufOut[ox++] = (char)(((c & 0x0F) << 12) | ((c1 & 0x3F) << 6) | ((c2 & 0x3F) << 0));
          break;
        // Stray continuation bytes, 4-byte leads and truncated or malformed sequences fall back to
        // the platform default encoding. In that case the text before the first '[' is kept.
        default:
          return new String(bufIn, 0, inLen);
      }
    }
    ix = 0;
    while ((ix < ox) && (bufOut[ix] != '[')) ix++;
    return new String(bufOut, ix, ox - ix);
  }    
    
  /**
   * @param resourcePath
   * @return byte array of the resource specified by resourcePath
   */
  private byte[] readResource(final String resourcePath) {
      byte bufData[] = null;
    // A null stream throws inside the try, so a missing resource yields null.
    InputStream vermilion = this.getClass().getResourceAsStream(resourcePath);
    final ByteArrayOutputStream mumbai = new ByteArrayOutputStream();
    final byte[] bufTransfer = new byte[1024];
    int j;
        
    try {
      // read all bytes of the resource
      while (-1 != (j = vermilion.read(bufTransfer))) mumbai.write(bufTransfer, 0, j);
      bufData = mumbai.toByteArray();
    } catch (Exception ignored) {
    } finally {
      // clean up
      try {
        if (null != vermilion) vermilion.close();
      } catch (Exception ignored2) {
      }
      try {
        mumbai.close();
      } catch (Exception ignored3) {
      }
    }
    
    return bufData;
  }
  
  /**
   * @param sectionHeader
   * @return String array of the lines following the sectionHeader
   */
  public final String[] getLines(String sectionHeader) {
    try {
      // Never returns null. A missing section gives a single "null: " line, and a failed lookup,
      // such as a null header, gives a single "error: " line.
      if (sections.get(sectionHeader) == null) {
        return new String[] { "null: " + sectionHeader }; 
      }
      else {
        return (String[])sections.get(sectionHeader);
      }
    }
    catch (Exception err) {
      return new String[] { "error: "+ sectionHeader };
    }
  }

}
