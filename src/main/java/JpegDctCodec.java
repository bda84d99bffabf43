/**
 * Builds quality-scaled 8x8 quantisation tables for two channels, luma at index 0 and chroma at
 * index 1, and transforms and quantises 8x8 sample blocks. The constructor fills the tables once
 * through initTables. quantTables and scaleTables hold the same arrays as the named fields, so a
 * change to one shows in the other. forwardDctSlow computes the cosine sums directly and suits
 * quantize, which divides by the integer steps. forwardDctFast returns scaled coefficients and
 * suits dequantize, which multiplies by scale entries that fold in both the step and that scaling.
 */
class JpegDctCodec {
  public int blockSize;
  public int quality;
  public Object[] quantTables;
  public Object[] scaleTables;
  public int[] lumaQuant;
  public double[] lumaScale;
  public int[] chromaQuant;
  public double[] chromaScale;

  public JpegDctCodec(int quality) {
    this.blockSize = 8;
    this.quality = 80;
    this.quantTables = new Object[2];
    this.scaleTables = new Object[2];
    this.lumaQuant = new int[this.blockSize * this.blockSize];
    this.lumaScale = new double[this.blockSize * this.blockSize];
    this.chromaQuant = new int[this.blockSize * this.blockSize];
    this.chromaScale = new double[this.blockSize * this.blockSize];
    initTables(quality);
  }

  private void initTables(int quality) {
    int index = 0;
    // Per-frequency factors applied along both rows and columns. Their product times 8 is the
    // scaling forwardDctFast leaves in each coefficient, and the scale tables divide it out.
    double[] scaleFactors = { 1.0, 1.387039845, 1.306562965, 1.175875602, 1.0, 0.785694958, 0.5411961, 0.275899379 };
    int q = quality;
    // Quality is clamped to 1 to 100, so the division below never sees zero.
    if (q <= 0)
      q = 1;
    if (q > 100)
      q = 100;
    // Percentage by which the base tables are scaled for the given quality
    int scale;
    // Below 50 the percentage is 5000/q, so q = 25 gives 200. From 50 up it falls linearly: q = 80
    // gives 40 and q = 100 gives 0.
    if (q < 50) {
      scale = 5000 / q;
    } else {
      scale = 200 - q * 2;
    }
    // Base luminance steps in row-major order, row 0 first. The scaled values below overwrite them
    // in place.
    this.lumaQuant[0] = 16;
    this.lumaQuant[1] = 11;
    this.lumaQuant[2] = 10;
    this.lumaQuant[3] = 16;
    this.lumaQuant[4] = 24;
    this.lumaQuant[5] = 40;
    this.lumaQuant[6] = 51;
    this.lumaQuant[7] = 61;
    this.lumaQuant[8] = 12;
    this.lumaQuant[9] = 12;
    this.lumaQuant[10] = 14;
    this.lumaQuant[11] = 19;
    this.lumaQuant[12] = 26;
    this.lumaQuant[13] = 58;
    this.lumaQuant[14] = 60;
    this.lumaQuant[15] = 55;
    this.lumaQuant[16] = 14;
    this.lumaQuant[17] = 13;
    this.lumaQuant[18] = 16;
    this.lumaQuant[19] = 24;
    this.lumaQuant[20] = 40;
    this.lumaQuant[21] = 57;
    this.lumaQuant[22] = 69;
    this.lumaQuant[23] = 56;
    this.lumaQuant[24] = 14;
    this.lumaQuant[25] = 17;
    this.lumaQuant[26] = 22;
    this.lumaQuant[27] = 29;
    this.lumaQuant[28] = 51;
    this.lumaQuant[29] = 87;
    this.lumaQuant[30] = 80;
    this.lumaQuant[31] = 62;
    this.lumaQuant[32] = 18;
    this.lumaQuant[33] = 22;
    this.lumaQuant[34] = 37;
    this.lumaQuant[35] = 56;
    this.lumaQuant[36] = 68;
    this.lumaQuant[37] = 109;
    this.lumaQuant[38] = 103;
    this.lumaQuant[39] = 77;
    this.lumaQuant[40] = 24;
    this.lumaQuant[41] = 35;
    this.lumaQuant[42] = 55;
    this.lumaQuant[43] = 64;
    this.lumaQuant[44] = 81;
    this.lumaQuant[45] = 104;
    this.lumaQuant[46] = 113;
    this.lumaQuant[47] = 92;
    this.lumaQuant[48] = 49;
    this.lumaQuant[49] = 64;
    this.lumaQuant[50] = 78;
    this.lumaQuant[51] = 87;
    this.lumaQuant[52] = 103;
    this.lumaQuant[53] = 121;
    this.lumaQuant[54] = 120;
    this.lumaQuant[55] = 101;
    this.lumaQuant[56] = 72;
    this.lumaQuant[57] = 92;
    this.lumaQuant[58] = 95;
    this.lumaQuant[59] = 98;
    this.lumaQuant[60] = 112;
    this.lumaQuant[61] = 100;
    this.lumaQuant[62] = 103;
    this.lumaQuant[63] = 99;
    for (int k = 0; k < 64; ++k) {
      // Each step is scaled and rounded to nearest: at q = 80 the first entry becomes (16*40 +
      // 50)/100 = 6. At q = 100 every entry computes to 0 and is raised to 1, and at q = 1 the
      // scale of 5000 pushes every entry past 255, where it is capped.
      int value = (this.lumaQuant[k] * scale + 50) / 100;
      if (value <= 0)
        value = 1;
      if (value > 255)
        value = 255;
      this.lumaQuant[k] = value;
    }
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        // Scale entry for dequantize: the step times the row and column factors times 8, inverted.
        // With q = 80, entry 0 is 1/(6*1*1*8) = 1/48.
        this.lumaScale[index] = 1.0 / (this.lumaQuant[index] * scaleFactors[row] * scaleFactors[col] * 8.0);
        ++index;
      }
    }
    // Base chrominance steps, also row-major. Every entry outside the top-left 4x4 corner is 99.
    this.chromaQuant[0] = 17;
    this.chromaQuant[1] = 18;
    this.chromaQuant[2] = 24;
    this.chromaQuant[3] = 47;
    this.chromaQuant[4] = 99;
    this.chromaQuant[5] = 99;
    this.chromaQuant[6] = 99;
    this.chromaQuant[7] = 99;
    this.chromaQuant[8] = 18;
    this.chromaQuant[9] = 21;
    this.chromaQuant[10] = 26;
    this.chromaQuant[11] = 66;
    this.chromaQuant[12] = 99;
    this.chromaQuant[13] = 99;
    this.chromaQuant[14] = 99;
    this.chromaQuant[15] = 99;
    this.chromaQuant[16] = 24;
    this.chromaQuant[17] = 26;
    this.chromaQuant[18] = 56;
    this.chromaQuant[19] = 99;
    this.chromaQuant[20] = 99;
    this.chromaQuant[21] = 99;
    this.chromaQuant[22] = 99;
    this.chromaQuant[23] = 99;
    this.chromaQuant[24] = 47;
    this.chromaQuant[25] = 66;
    this.chromaQuant[26] = 99;
    this.chromaQuant[27] = 99;
    this.chromaQuant[28] = 99;
    this.chromaQuant[29] = 99;
    this.chromaQuant[30] = 99;
    this.chromaQuant[31] = 99;
    this.chromaQuant[32] = 99;
    this.chromaQuant[33] = 99;
    this.chromaQuant[34] = 99;
    this.chromaQuant[35] = 99;
    this.chromaQuant[36] = 99;
    this.chromaQuant[37] = 99;
    this.chromaQuant[38] = 99;
    this.chromaQuant[39] = 99;
    this.chromaQuant[40] = 99;
    this.chromaQuant[41] = 99;
    this.chromaQuant[42] = 99;
    this.chromaQuant[43] = 99;
    this.chromaQuant[44] = 99;
    this.chromaQuant[45] = 99;
    this.chromaQuant[46] = 99;
    this.chromaQuant[47] = 99;
    this.chromaQuant[48] = 99;
    this.chromaQuant[49] = 99;
    this.chromaQuant[50] = 99;
    this.chromaQuant[51] = 99;
    this.chromaQuant[52] = 99;
    this.chromaQuant[53] = 99;
    this.chromaQuant[54] = 99;
    this.chromaQuant[55] = 99;
    this.chromaQuant[56] = 99;
    this.chromaQuant[57] = 99;
    this.chromaQuant[58] = 99;
    this.chromaQuant[59] = 99;
    this.chromaQuant[60] = 99;
    this.chromaQuant[61] = 99;
    this.chromaQuant[62] = 99;
    this.chromaQuant[63] = 99;
    // Same rounding and clamping as the luma table; at q = 80 each 99 becomes (99*40 + 50)/100 =
    // 40.
    for (index = 0; index < 64; ++index) {
      int value = (this.chromaQuant[index] * scale + 50) / 100;
      if (value <= 0)
        value = 1;
      if (value >= 255)
        value = 255;
      this.chromaQuant[index] = value;
    }
    index = 0;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        this.chromaScale[index] = 1.0 / (this.chromaQuant[index] * scaleFactors[row] * scaleFactors[col] * 8.0);
        ++index;
      }
    }
    // Index 0 selects the luma tables and index 1 the chroma tables in quantize and dequantize.
    // Any other index throws ArrayIndexOutOfBoundsException.
    this.quantTables[0] = this.lumaQuant;
    this.scaleTables[0] = this.lumaScale;
    this.quantTables[1] = this.chromaQuant;
    this.scaleTables[1] = this.chromaScale;
  }

  /**
   * Evaluates the two-dimensional cosine sum directly, with 4096 multiply-adds per block, on the
   * samples as given with no level shift. The first output index v pairs with the column position
   * x and the second index u with the row y.
   */
  public double[][] forwardDctSlow(float[][] block) {
    double[][] result = new double[this.blockSize][this.blockSize];
    for (int v = 0; v < 8; ++v) {
      for (int u = 0; u < 8; ++u) {
        for (int y = 0; y < 8; ++y) {
          for (int x = 0; x < 8; ++x) {
            result[v][u] += block[y][x] * Math.cos((2 * y + 1) * u * Math.PI / 16.0) * Math.cos((2 * x + 1) * v * Math.PI / 16.0);
          }
        }
        // Normalises by 1/4 and by 1/sqrt(2) for each zero frequency, so result[0][0] is 8 times
        // the block mean: a block of all 128 gives 1024.
        result[v][u] *= 0.25 * ((u == 0) ? (1.0 / Math.sqrt(2.0)) : 1.0) * ((v == 0) ? (1.0 / Math.sqrt(2.0)) : 1.0);
      }
    }
    return result;
  }

  // Level-shifted separable DCT: rows first, then columns; output is scaled and
  // must be multiplied by the matching scale table
  public double[][] forwardDctFast(float[][] block) {
    double[][] result = new double[this.blockSize][this.blockSize];
    // Subtracts 128, so a block of all 128 transforms to all zeros.
    for (int i = 0; i < 8; ++i) {
      for (int j = 0; j < 8; ++j)
        result[i][j] = block[i][j] - 128.0;
    }
    // The row pass works in place. Sums and differences of mirrored samples split each row into an
    // even part, which yields outputs 0, 4, 2 and 6, and an odd part rotated through d17 to d19,
    // which yields 1, 5, 3 and 7.
    for (int i = 0; i < 8; ++i) {
      double d = result[i][0] + result[i][7];
      double d2 = result[i][0] - result[i][7];
      double d3 = result[i][1] + result[i][6];
      double d4 = result[i][1] - result[i][6];
      double d5 = result[i][2] + result[i][5];
      double d6 = result[i][2] - result[i][5];
      double d7 = result[i][3] + result[i][4];
      double d8 = result[i][3] - result[i][4];
      double d9 = d + d7;
      double d10 = d - d7;
      double d11 = d3 + d5;
      double d12 = d3 - d5;
      result[i][0] = d9 + d11;
      result[i][4] = d9 - d11;
      double d13 = (d12 + d10) * 0.707106781;
      result[i][2] = d10 + d13;
      result[i][6] = d10 - d13;
      double d14 = d8 + d6;
      double d15 = d6 + d4;
      double d16 = d4 + d2;
      double d17 = (d14 - d16) * 0.382683433;
      double d18 = 0.5411961 * d14 + d17;
      double d19 = 1.306562965 * d16 + d17;
      double d20 = d15 * 0.707106781;
      double d21 = d2 + d20;
      double d22 = d2 - d20;
      result[i][5] = d22 + d18;
      result[i][3] = d22 - d18;
      result[i][1] = d21 + d19;
      result[i][7] = d21 - d19;
    }
    // The column pass runs the same butterfly down each column of the row results. For a block of
    // all 129 the rows give 8 in column 0, and this pass turns that into 64 at [0][0] with zeros
    // elsewhere.
    for (int i = 0; i < 8; ++i) {
      double d = result[0][i] + result[7][i];
      double d2 = result[0][i] - result[7][i];
      double d3 = result[1][i] + result[6][i];
      double d4 = result[1][i] - result[6][i];
      double d5 = result[2][i] + result[5][i];
      double d6 = result[2][i] - result[5][i];
      double d7 = result[3][i] + result[4][i];
      double d8 = result[3][i] - result[4][i];
      double d9 = d + d7;
      double d10 = d - d7;
      double d11 = d3 + d5;
      double d12 = d3 - d5;
      result[0][i] = d9 + d11;
      result[4][i] = d9 - d11;
      double d13 = (d12 + d10) * 0.707106781;
      result[2][i] = d10 + d13;
      result[6][i] = d10 - d13;
      double d14 = d8 + d6;
      double d15 = d6 + d4;
      double d16 = d4 + d2;
      double d17 = (d14 - d16) * 0.382683433;
      double d18 = 0.5411961 * d14 + d17;
      double d19 = 1.306562965 * d16 + d17;
      double d20 = d15 * 0.707106781;
      double d21 = d2 + d20;
      double d22 = d2 - d20;
      result[5][i] = d22 + d18;
      result[3][i] = d22 - d18;
      result[1][i] = d21 + d19;
      result[7][i] = d21 - d19;
    }
    return result;
  }

  /**
   * Multiplies each coefficient by its scale entry and rounds. Applied to forwardDctFast output,
   * this divides out both the transform's scaling and the step, so the all-129 block's 64 at q =
   * 80 becomes round(64/48) = 1.
   */
  public int[] dequantize(double[][] coefficients, int table) {
    int[] result = new int[this.blockSize * this.blockSize];
    int index = 0;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        result[index] = (int)Math.round(coefficients[row][col] * ((double[])this.scaleTables[table])[index]);
        ++index;
      }
    }
    return result;
  }

  /**
   * Divides each coefficient by the integer step and rounds with Math.round, which rounds halves
   * up, so -2.5 gives -2. A DC of 1024 with luma step 6 gives round(170.67) = 171.
   */
  public int[] quantize(double[][] coefficients, int table) {
    int[] result = new int[this.blockSize * this.blockSize];
    int index = 0;
    for (int row = 0; row < 8; ++row) {
      for (int col = 0; col < 8; ++col) {
        result[index] = (int)Math.round(coefficients[row][col] / ((int[])this.quantTables[table])[index]);
        ++index;
      }
    }
    return result;
  }
}
