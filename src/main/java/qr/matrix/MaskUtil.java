package qr.matrix;

/**
 * Utility class for masking QR code symbols.
 */
public final class MaskUtil {
    
    /**
    * Get the penalty points of Rule 1. In the case where adjacent pixels with the same bit are
    * connected to five or more in a row or in a column in the masked QR code pattern, the rule 1 adds
    * 3 + (( the number of connections) - 5) points.
    * 
    * Example: In the case of five black pixels connected in a row or in a column, 3 points is added.
    * In the case of seven black pixels connected in a row or in a column, 5 points is added.
    * 
    * @param pattern a matrix with bytes
    * @return the penalty points
    */
    public static int penaltyRule1(ByteMatrix pattern) {
        return penaltyRule1Direction(pattern, true) + penaltyRule1Direction(pattern, false);
    }
    
    /**
    * Get the penalty points of Rule 1 in a direction.
    * 
    * @param pattern a matrix with bytes
    * @param isHorizontal the check direction
    * @return the penalty points
    */
    public static int penaltyRule1Direction(ByteMatrix pattern, boolean isHorizontal) {
        // Scans rows when horizontal and columns otherwise, swapping which limit bounds the outer
        // loop.
        int penalty = 0;
        int iLimit = isHorizontal ? pattern.getHeight() : pattern.getWidth();
        int jLimit = isHorizontal ? pattern.getWidth() : pattern.getHeight();
        byte[][] bytes = pattern.getBytes();
        for (int i = 0; i < iLimit; ++i) {
            // -1 never equals a cell holding 0 or 1, so the first cell of each line always starts
            // a new run.
            byte lastBit = -1;
            int bitCount = 0;
            for (int j = 0; j < jLimit; ++j) {
                byte bit = isHorizontal ? bytes[i][j] : bytes[j][i];
                if (bit == lastBit) {
                    ++bitCount;
                } else {
                    if (bitCount >= 5) {
                        // A run of 7 equal cells adds 7 - 5 + 3 = 5.
                        penalty += bitCount - 5 + 3;
                    }
                    bitCount = 1;
                    lastBit = bit;
                }
            }
            // A run that reaches the end of the line has no differing cell to close it, so it is
            // scored here.
            if (bitCount >= 5) {
                penalty += bitCount - 5 + 3;
            }
        }
        return penalty;
    }
    
    /**
    * Get the penalty points of Rule 2. In the case where two-by-two adjacent pixels with the same bit
    * are in the masked QR code pattern, the rule 2 adds 3 points for each of such two-by-two blocks.
    * 
    * @param pattern a matrix with bytes
    * @return the penalty points
    */
    public static int penaltyRule2(ByteMatrix pattern) {
        int penalty = 0;
        byte[][] bytes = pattern.getBytes();
        int width = pattern.getWidth();
        int height = pattern.getHeight();
        // Each (x, y) is the top-left of a 2x2 block. Blocks overlap, so a 3x2 area of one value
        // counts twice and scores 6.
        for (int y = 0; y < height - 1; ++y) {
            byte[] bytesY = bytes[y];
            for (int x = 0; x < width - 1; ++x) {
                byte value = bytesY[x];
                if (value == bytesY[x + 1] && value == bytes[y + 1][x] && value == bytes[y + 1][x + 1]) {
                    ++penalty;
                }
            }
        }
        return 3 * penalty;
    }
    
    /**
    * Get the penalty points of Rule 3. If a pattern similar to modules (1:1:3:1:1) in the proportion
    * of ratio of 1:1:3:1:1 in dark and light color is arranged in the masked QR code pattern, with a
    * pattern of 4 modules which are not dark in the horizontal or vertical directions, the rule 3 adds
    * 40 points for each. In the present algorithm, a pattern "dark / light / dark / dark / dark /
    * light / dark" in the vertical or horizontal direction, with four light modules before or after
    * it, is detected.
    * 
    * @param pattern a matrix with bytes
    * @return the penalty points
    */
    public static int penaltyRule3(ByteMatrix pattern) {
        int penalty = 0;
        byte[][] bytes = pattern.getBytes();
        int width = pattern.getWidth();
        int height = pattern.getHeight();
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                byte[] bytesY = bytes[y];
                // x + 6 < width keeps the seven-cell probe inside the row. The four-cell clear
                // ranges may run past either edge, where isRowClear clips them. Rows and columns
                // are counted separately, 40 points each.
                if (x + 6 < width && bytesY[x] == 1 && bytesY[x + 1] == 0 &&
                        bytesY[x + 2] == 1 && bytesY[x + 3] == 1 && bytesY[x + 4] == 1 &&
                        bytesY[x + 5] == 0 && bytesY[x + 6] == 1 &&
                        (isRowClear(bytesY, x - 4, x) || isRowClear(bytesY, x + 7, x + 11))) {
                    ++penalty;
                }
                if (y + 6 < height && bytes[y][x] == 1 && bytes[y + 1][x] == 0 &&
                        bytes[y + 2][x] == 1 && bytes[y + 3][x] == 1 && bytes[y + 4][x] == 1 &&
                        bytes[y + 5][x] == 0 && bytes[y + 6][x] == 1 &&
                        (isColumnClear(bytes, x, y - 4, y) || isColumnClear(bytes, x, y + 7, y + 11))) {
                    ++penalty;
                }
            }
        }
        return 40 * penalty;
    }
    
    /**
    * Get the penalty points of Rule 4. With respect to the ratio of dark and light modules of the
    * masked QR code pattern, if the ratio is different by 5 % from 50% at every increase and decrease
    * of 5 %, 10 points shall be added.
    * 
    * For example, if the ratio of dark and light modules is 60 % to 40 %, 20 points are added. In the
    * case of 70/30, the number of points added is 40.
    * 
    *  An expression to get the number of added points is floor(abs((the ratio of dark modules) x 100
    *  - 50) / 5) x 10.
    *  
    * @param pattern a matrix with bytes
    * @return the penalty points
    */
    public static int penaltyRule4(ByteMatrix pattern) {
        byte[][] bytes = pattern.getBytes();
        int width = pattern.getWidth();
        int height = pattern.getHeight();
        int bytes1Count = 0;
        for (int y = 0; y < height; ++y) {
            byte[] bytesY = bytes[y];
            for (int x = 0; x < width; ++x) {
                if (bytesY[x] == 1) {
                    ++bytes1Count;
                }
            }
        }
        int total = pattern.getHeight() * pattern.getWidth();
        // Gives the tenths by which the dark share is off from half, truncated toward zero. For
        // 265 dark of 441 cells: (530 - 441) * 10 / 441 = 2, so 20 points. An empty matrix makes
        // total zero, and this division throws ArithmeticException.
        int percent = ((bytes1Count << 1) - total) * 10 / total;
        return Math.abs(percent) * 10;
    }

    /**
     * Tells whether the module at (x, y) is inverted by the given mask pattern (0 to 7).
     */
    public static boolean isMasked(int maskPattern, int x, int y) {
        // x is the column and y the row. Only patterns 0 to 7 are accepted; any other value
        // throws.
        int temp;
        switch (maskPattern) {
            case 0:
                return ((y + x) & 1) == 0;
            case 1:
                return (y & 1) == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (y + x) % 3 == 0;
            case 4:
                return ((y / 2 + x / 3) & 1) == 0;
            case 5:
                temp = y * x;
                return ((temp & 1) + temp % 3) == 0;
            case 6:
                temp = y * x;
                return ((((temp & 1) + temp % 3) & 1) == 0);
            case 7:
                temp = y * x;
                return (((((y + x) & 1) + temp % 3) & 1) == 0);
            default:
                throw new IllegalArgumentException("Invalid mask pattern: "
                        + maskPattern);
        }
    }

    /**
     * Tests the half-open range [from, to), clipped to the row, for any cell equal to 1. A range
     * lying wholly outside the row counts as clear.
     */
    public static boolean isRowClear(byte[] rowBytes, int from, int to) {
        int start = Math.max(from, 0);
        int end = Math.min(to, rowBytes.length);
        for (int i = start; i < end; ++i) {
            if (rowBytes[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as isRowClear, but down one column over rows [from, to). column must be a valid index
     * in every row checked.
     */
    public static boolean isColumnClear(byte[][] bytes, int column, int from, int to) {
        int start = Math.max(from, 0);
        int end = Math.min(to, bytes.length);
        for (int i = start; i < end; ++i) {
            if (bytes[i][column] == 1) {
                return false;
            }
        }
        return true;
    }

}
