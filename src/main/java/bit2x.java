/**
 * Converts between numbers and raw byte groups. The byte order used by the readers is fixed when
 * the object is built, because init() copies BITINV into the shift fields only once.
 */
public class bit2x {
  private boolean BITINV = false; // true selects big-endian byte order, else little-endian
  private int byteShift0, byteShift1, byteShift2, byteShift3;
  
  /**
   * An invBit of 1 selects big-endian order; any other value selects little-endian.
   */
  public bit2x( int invBit) {
    if (invBit == 1) {
      BITINV = true;
    }
    else {
      BITINV = false;
    }
    // init must run after BITINV is set, since the shift values are taken from it and never
    // recomputed.
    init();
  }

  public bit2x( boolean invBit) {
    BITINV = invBit;
    init();
  }
  
  /**
   * Truncates rather than rounds to numPrecis digits after the point, pads short fractions with
   * zeros, then adds spaces in front up to numTooLen. For example, 3.14159f with 8 and 2 gives "
   * 3.14", and 2.5f with 6 and 3 gives " 2.500". A result longer than numTooLen is returned uncut.
   */
  public String FTS(float fvar, int numTooLen, int numPrecis) {
      // float to string with fixed length and precision
    String toString = Float.toString(fvar);
    // a large or small float comes in scientific notation; cut it as its plain decimals
    if (toString.indexOf('E') > 0) toString = new java.math.BigDecimal(toString).setScale(
        Math.max(1, numPrecis), java.math.RoundingMode.DOWN).toPlainString();
    int indPoint = toString.lastIndexOf(".");
    int digAftPoint = toString.length()-(indPoint+1);
    int digBetween = digAftPoint - numPrecis;
    if (digBetween > 0) {  // remove some digits
        // Keeps the point plus numPrecis digits, so a numPrecis of 0 leaves the string ending in
        // the point.
        toString = toString.substring(0, (indPoint+1)+numPrecis);
    }
    else if (digBetween < 0) {  // if less increase precision with zeros
      for (int zeroAdd = 0; zeroAdd < Math.abs(digBetween); zeroAdd = zeroAdd+1) {
        toString = toString + "0";
      }
    }
    // Now check on output length
    int sLen = toString.length();
    if (sLen < numTooLen) {  // if str too short add spaces in front
      int zeroAdd = 0;
      while (zeroAdd < (numTooLen-sLen)) {  // increase length if necessary
        toString = " " + toString;
        zeroAdd = zeroAdd + 1;
      }
    }
    return toString;
  }
  
  /**
   * The bytes always come out most significant first, whatever BITINV says.
   */
  public byte[] Float2Bytes( float fvar) {
    byte[] byteReal = new byte[4];
    int ivar = Float.floatToIntBits( fvar); // assume same binary rep.
    byteReal = Int2Bytes( ivar);
    return byteReal;
  }
  
  /**
   * Adds spaces in front up to numTooLen, so ITS(42, 5) gives "   42". A longer number is returned
   * unchanged.
   */
  public String ITS( int ivar, int numTooLen) {
      // integer to string with fixed length
    String toString = Integer.toString(ivar);
    int sLen = toString.length();
    int zeroAdd = 0;
    while (zeroAdd < (numTooLen-sLen)) {  // increase length if necessary
      toString = " " + toString;
      zeroAdd = zeroAdd + 1;
    }
    return toString;
  }
  
  public String ITS0( int ivar) {
      // integer to string with just integer
    String toString = Integer.toString(ivar);
    return toString;
  }
  
  public byte[] Int2Bytes( int ivar) {
    byte[] byteInt = new byte[4];
    // most significant byte first
    byteInt[0] = (byte) ((ivar & 0xff000000) >> 24);
    byteInt[1] = (byte) ((ivar & 0x00ff0000) >> 16);
    byteInt[2] = (byte) ((ivar & 0x0000ff00) >> 8);
    byteInt[3] = (byte) ( ivar & 0x000000ff);
    return byteInt;
  }
  
  /**
   * Keeps only the low 8 bits of each value. len must not exceed iarray.length.
   */
  public byte[] IntArray2ByteArray( int[] iarray, int len) {
    byte[] newByteArray = new byte[len];
    int index = 0;
    while (index < len) {
      newByteArray[index] = (byte) iarray[index];
      index = index + 1;
    }
    return newByteArray;
  }

  public double getDouble( byte[] byteReal) {
      double varDouble;
      
      if (BITINV) {
          varDouble = Double.longBitsToDouble(
                  ((long)(byteReal[0]&0xff)<<56) +
                  ((long)(byteReal[1]&0xff)<<48) +
                  ((long)(byteReal[2]&0xff)<<40) +
                  ((long)(byteReal[3]&0xff)<<32) +
                  ((long)(byteReal[4]&0xff)<<24) +
                  ((long)(byteReal[5]&0xff)<<16) +
                  ((long)(byteReal[6]&0xff)<<8) +
                   (byteReal[7]&0xff) );
      }
      else {
          varDouble = Double.longBitsToDouble(
                  ((long)(byteReal[7]&0xff)<<56) +
                  ((long)(byteReal[6]&0xff)<<48) +
                  ((long)(byteReal[5]&0xff)<<40) +
                  ((long)(byteReal[4]&0xff)<<32) +
                  ((long)(byteReal[3]&0xff)<<24) +
                  ((long)(byteReal[2]&0xff)<<16) +
                  ((long)(byteReal[1]&0xff)<<8) +
                   (byteReal[0]&0xff) );
      }
      return( varDouble);
  }
  
  /**
   * Reads exactly the first four bytes, and their order comes from the shifts set in init.
   */
  public float getFloat( byte[] byteReal) {
      float varFloat;
      varFloat = Float.intBitsToFloat( 
              ((byteReal[0]&0xff)<<byteShift0) +
              ((byteReal[1]&0xff)<<byteShift1) +
              ((byteReal[2]&0xff)<<byteShift2) +
              ((byteReal[3]&0xff)<<byteShift3) );
      return( varFloat);
  }
  
  public float getFloat( int[] byteReal) {
      float varFloat;
      varFloat = Float.intBitsToFloat( 
              (byteReal[0]<<byteShift0) +
              (byteReal[1]<<byteShift1) +
              (byteReal[2]<<byteShift2) +
              (byteReal[3]<<byteShift3) );
      return( varFloat);
  }
  
  public int getInt( byte[] byteInt) {
      return( 
            ((byteInt[0]&0xff)<<byteShift0) +
            ((byteInt[1]&0xff)<<byteShift1) +
            ((byteInt[2]&0xff)<<byteShift2) +
            ((byteInt[3]&0xff)<<byteShift3) );
  }
  
  public int getInt( int[] byteInt) {
    return(
            (byteInt[0]<<byteShift0) +
            (byteInt[1]<<byteShift1) +
            (byteInt[2]<<byteShift2) +
            (byteInt[3]<<byteShift3) );
  }
  
  public long getLong( byte[] byteReal) {
      long varLong;
      
      if (BITINV) {
          varLong = 
                  ((long)(byteReal[0]&0xff)<<56) +
                  ((long)(byteReal[1]&0xff)<<48) +
                  ((long)(byteReal[2]&0xff)<<40) +
                  ((long)(byteReal[3]&0xff)<<32) +
                  ((long)(byteReal[4]&0xff)<<24) +
                  ((long)(byteReal[5]&0xff)<<16) +
                  ((long)(byteReal[6]&0xff)<<8) +
                   (byteReal[7]&0xff);
      }
      else {
          varLong = 
                  ((long)(byteReal[7]&0xff)<<56) +
                  ((long)(byteReal[6]&0xff)<<48) +
                  ((long)(byteReal[5]&0xff)<<40) +
                  ((long)(byteReal[4]&0xff)<<32) +
                  ((long)(byteReal[3]&0xff)<<24) +
                  ((long)(byteReal[2]&0xff)<<16) +
                  ((long)(byteReal[1]&0xff)<<8) +
                   (byteReal[0]&0xff);
      }
      return( varLong);
  }
  
  /**
   * Only the first two input bytes are used. They go to the two low-order slots (0 and 1, or 2 and
   * 3 in big-endian order); the other two stay zero so that the same four-term sum as getInt
   * applies.
   */
  public short getShort( byte[] byteReal) {
      // only the first two bytes are used, the rest stays zero
      byte[] useArray = new byte[4];
      useArray[BITINV ? 2 : 0] = byteReal[0];
      useArray[BITINV ? 3 : 1] = byteReal[1];
      return ( (short) ( 
              ((useArray[0]&0xff)<<byteShift0) +
              ((useArray[1]&0xff)<<byteShift1) +
              ((useArray[2]&0xff)<<byteShift2) +
              ((useArray[3]&0xff)<<byteShift3) ) );
  }
  
  public short getShort( int[] byteReal) {
      // only the first two values are used, the rest stays zero
        int[] useArray = new int[4];
        useArray[BITINV ? 2 : 0] = byteReal[0];
        useArray[BITINV ? 3 : 1] = byteReal[1];
      return ( (short) ( 
              (useArray[0]<<byteShift0) +
              (useArray[1]<<byteShift1) +
              (useArray[2]<<byteShift2) +
              (useArray[3]<<byteShift3) ) );
  }
  
  /**
   * Works like getShort(int[]), but the sum is returned as an int without narrowing it to 16 bits.
   */
  public int getShort2( int[] byteReal) {
      // only the first two values are used, the rest stays zero
        int[] useArray = new int[4];
        useArray[BITINV ? 2 : 0] = byteReal[0];
        useArray[BITINV ? 3 : 1] = byteReal[1];
      return ( 
              (useArray[0]<<byteShift0) +
              (useArray[1]<<byteShift1) +
              (useArray[2]<<byteShift2) +
              (useArray[3]<<byteShift3));
  }
  
  /**
   * With big-endian order, element 0 fills bits 24-31. With little-endian order, element 0 fills
   * bits 0-7; for example, bytes 1,0,0,0 read as 1.
   */
  void init() {
      // set the shift for correct byte ordering
    if (BITINV) {
        byteShift0 = 24;
        byteShift1 = 16;
        byteShift2 = 8;
        byteShift3 = 0;
    }
    else {
        byteShift0 = 0;
        byteShift1 = 8;
        byteShift2 = 16;
        byteShift3 = 24;
    }
  }
}
