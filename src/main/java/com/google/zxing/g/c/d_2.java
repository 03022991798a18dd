package com.google.zxing.g.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class d_2 {

  // Penalty for runs of five or more modules of one colour, in rows and in columns
  static int a(ByteMatrix matrix) {
    return a(matrix, true) + a(matrix, false);
  }

  // Penalty for 2x2 blocks of one colour
  static int b(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int rule2 = 0;
    // Both loops stop one short so the i + 1 and j + 1 reads stay inside the matrix; a matrix one
    // module wide or high scores 0.
    for (int i = 0; i < height - 1; i++) {
      for (int j = 0; j < width - 1; j++) {
        byte value = array[i][j];
        if (value == array[i][j + 1] && value == array[i + 1][j] && value == array[i + 1][j + 1]) {
          rule2++;
        }
      }
    }

    // Overlapping blocks count separately: a 3x3 area of one colour holds four 2x2 blocks and
    // scores 12.
    return rule2 * 3;
  }

  // Penalty for 1:1:3:1:1 patterns with four light modules on one side
  static int c(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int rule3 = 0;
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < width; j++) {
        byte[] row = array[i];
        // The j + 6 < width test comes first so the pattern reads stay in the row; the light-side
        // checks may reach past either edge because the helpers treat those positions as light.
        if (j + 6 < width &&
            row[j] == 1 &&
            row[j + 1] == 0 &&
            row[j + 2] == 1 &&
            row[j + 3] == 1 &&
            row[j + 4] == 1 &&
            row[j + 5] == 0 &&
            row[j + 6] == 1 &&
            (a(array[i], j - 4, j) || a(row, j + 7, j + 11))) {
          rule3++;
        }
        if (i + 6 < height &&
            array[i][j] == 1 &&
            array[i + 1][j] == 0 &&
            array[i + 2][j] == 1 &&
            array[i + 3][j] == 1 &&
            array[i + 4][j] == 1 &&
            array[i + 5][j] == 0 &&
            array[i + 6][j] == 1 &&
            (a(array, j, i - 4, i) || a(array, j, i + 7, i + 11))) {
          rule3++;
        }
      }
    }
    return rule3 * 40;
  }

  // True when no dark module lies in [i, end) of the row; indexes outside the row count as light
  private static boolean a(byte[] array, int i, int end) {
    boolean result = true;
    for (int j = i; j < end; j++) {
      if (j >= 0 && j < array.length && array[j] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }

  // True when no dark module lies in rows [i, end) of the column; rows outside the matrix count as light
  private static boolean a(byte[][] array, int column, int i, int end) {
    boolean result = true;
    for (int j = i; j < end; j++) {
      if (j >= 0 && j < array.length && array[j][column] == 1) {
        result = false;
        break;
      }
    }
    return result;
  }

  // Penalty for the deviation of the dark module share from 50%
  static int d(ByteMatrix matrix) {
    byte[][] array = matrix.getArray();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int blackCount = 0;

    for (int i = 0; i < height; i++) {
      byte[] row = array[i];
      for (int j = 0; j < width; j++) {
        if (row[j] == 1) {
          blackCount++;
        }
      }
    }
    int total = matrix.getHeight() * matrix.getWidth();
    // The deviation is floored to whole 5% steps of 10 points each. Example: 21x21 = 441 modules
    // with 250 dark gives |500 - 441| * 10 / 441 = 1, so 10. The matrix must not be empty, or the
    // division throws ArithmeticException.
    return Math.abs(blackCount * 2 - total) * 10 / total * 10;
  }

  /**
   * True when the chosen pattern's formula yields 0 at (i, j). j is passed before i; swapping them
   * changes patterns 1, 2 and 4.
   */
  static boolean a(int maskPattern, int j, int i) {
    int intermediate;
    switch (maskPattern) {
      case 0:
        intermediate = (i + j) & 0x01;
        break;
      case 1:
        intermediate = i & 0x01;
        break;
      case 2:
        intermediate = j % 3;
        break;
      case 3:
        intermediate = (i + j) % 3;
        break;
      case 4:
        intermediate = ((i >>> 1) + (j / 3)) & 0x01;
        break;
      case 5:
        int temp = i * j;
        intermediate = (temp & 0x01) + (temp % 3);
        break;
      case 6:
        int temp2 = i * j;
        intermediate = (((temp2 & 0x01) + (temp2 % 3)) & 0x01);
        break;
      case 7:
        intermediate = (((i * j) % 3) + ((i + j) & 0x01)) & 0x01;
        break;
      // Only patterns 0 to 7 exist; any other value throws.
      default:
        throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
    }
    return intermediate == 0;
  }

  /**
   * rl true scans each row, false each column; both directions score runs the same way.
   */
  private static int a(ByteMatrix matrix, boolean rl) {
    int iLimit = rl ? matrix.getHeight() : matrix.getWidth();
    int jLimit = rl ? matrix.getWidth() : matrix.getHeight();
    byte[][] array = matrix.getArray();
    int totalSum = 0;
    for (int i = 0; i < iLimit; i++) {
      byte pc = -1; // previous character
      int nRep = 0; // number of repetitions
      for (int j = 0; j < jLimit; j++) {
        byte cc = rl ? array[i][j] : array[j][i]; // current character
        if (cc == pc) {
          nRep++;
        } else {
          if (nRep >= 5) {
            // A run of n >= 5 scores 3 + (n - 5): five in a row gives 3, seven gives 5.
            totalSum += nRep - 5 + 3;
          }
          nRep = 1;
          pc = cc;
        }
      }
      // A run that reaches the end of the line has no colour change to close it, so it is scored
      // here.
      if (nRep >= 5) {
        totalSum += nRep - 5 + 3;
      }
    }
    return totalSum;
  }

}
