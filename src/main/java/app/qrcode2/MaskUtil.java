/*
 * Scores a grid of 0 and 1 cells with four separate penalty measures and reports, for eight
 * numbered patterns, whether a cell at given coordinates is selected by the pattern. The penalty
 * methods each read the ByteMatrix backing array directly, leave it unchanged and return a score
 * of zero or more, with larger scores for more runs, blocks, matched patterns or imbalance.
 */
package app.qrcode2;

abstract class MaskUtil {
    static int penaltyRuns(ByteMatrix byteMatrix) {
        // Adds the row scan and the column scan, so a run is scored once in each direction it lies
        // along.
        return runPenalty(byteMatrix, true) + runPenalty(byteMatrix, false);
    }

    // Runs of five or more equal cells score (run length - 2) each.
    private static int runPenalty(ByteMatrix byteMatrix, boolean isHorizontal) {
        // For columns the roles swap: the outer loop walks columns and the inner loop walks down
        // rows, reading grid[i4][i2].
        int height = isHorizontal ? byteMatrix.getHeight() : byteMatrix.getWidth();
        int width = isHorizontal ? byteMatrix.getWidth() : byteMatrix.getHeight();
        byte[][] grid = byteMatrix.getGrid();
        int i = 0;
        for (int i2 = 0; i2 < height; i2++) {
            // -1 never equals a 0 or 1 cell, so the first cell of every line starts a new run.
            byte b = (byte) -1;
            int i3 = 0;
            for (int i4 = 0; i4 < width; i4++) {
                byte b2 = isHorizontal ? grid[i2][i4] : grid[i4][i2];
                if (b2 == b) {
                    i3++;
                } else {
                    // A run is scored only when a different value ends it; a run of 7 adds 3 + (7
                    // - 5) = 5.
                    if (i3 >= 5) {
                        i += 3 + (i3 - 5);
                    }
                    i3 = 1;
                    b = b2;
                }
            }
            // Scores a run that reaches the end of the line, which the inner loop never closes.
            if (i3 >= 5) {
                i += 3 + (i3 - 5);
            }
        }
        return i;
    }

    /**
     * Counts every 2x2 square of four equal cells, overlapping squares included, at 3 points each;
     * a 3x3 area of one value holds four such squares and scores 12.
     */
    static int penaltyBlocks(ByteMatrix byteMatrix) {
        byte[][] grid = byteMatrix.getGrid();
        int width = byteMatrix.getWidth();
        int height = byteMatrix.getHeight();
        int i = 0;
        // Stops one short of the last row and column so the i2 + 1 and i3 + 1 reads stay inside
        // the grid.
        for (int i2 = 0; i2 < height - 1; i2++) {
            byte[] bArr = grid[i2];
            for (int i3 = 0; i3 < width - 1; i3++) {
                byte b = bArr[i3];
                if (b == bArr[i3 + 1] && b == grid[i2 + 1][i3] && b == grid[i2 + 1][i3 + 1]) {
                    i++;
                }
            }
        }
        return i * 3;
    }

    // Counts 1:1:3:1:1 patterns with four light cells on either side, in rows and columns.
    static int penaltyFinderPatterns(ByteMatrix byteMatrix) {
        byte[][] grid = byteMatrix.getGrid();
        int width = byteMatrix.getWidth();
        int height = byteMatrix.getHeight();
        int i = 0;
        for (int i2 = 0; i2 < height; i2++) {
            for (int i3 = 0; i3 < width; i3++) {
                byte[] bArr = grid[i2];
                // A horizontal match needs all seven cells inside the row, which i3 + 6 < width
                // ensures; the light margin may lie before or after the pattern, and either check
                // is clipped at the row edge.
                if (i3 + 6 < width && bArr[i3] == (byte) 1 && bArr[i3 + 1] == (byte) 0 && bArr[i3 + 2] == (byte) 1 && bArr[i3 + 3] == (byte) 1 && bArr[i3 + 4] == (byte) 1 && bArr[i3 + 5] == (byte) 0 && bArr[i3 + 6] == (byte) 1 && (noOnesInRange(bArr, i3 - 4, i3) || noOnesInRange(bArr, i3 + 7, i3 + 11))) {
                    i++;
                }
                // The same test down column i3, over rows i2 to i2 + 6, with the margin checked
                // above or below.
                if (i2 + 6 < height && grid[i2][i3] == (byte) 1 && grid[i2 + 1][i3] == (byte) 0 && grid[i2 + 2][i3] == (byte) 1 && grid[i2 + 3][i3] == (byte) 1 && grid[i2 + 4][i3] == (byte) 1 && grid[i2 + 5][i3] == (byte) 0 && grid[i2 + 6][i3] == (byte) 1 && (noOnesInColumnRange(grid, i3, i2 - 4, i2) || noOnesInColumnRange(grid, i3, i2 + 7, i2 + 11))) {
                    i++;
                }
            }
        }
        // Each match, horizontal or vertical, costs 40, so one of each gives 80.
        return i * 40;
    }

    /**
     * Measures how far the share of 1 cells strays from half, in steps of ten percent. A 21x21
     * grid has 441 cells: 200 ones gives |441 - 400| = 41, 410 / 441 = 0, so 0; 150 ones gives
     * |441 - 300| = 141, 1410 / 441 = 3, so 30. A grid with zero width or height divides by zero
     * and throws ArithmeticException.
     */
    static int penaltyBalance(ByteMatrix byteMatrix) {
        byte[][] grid = byteMatrix.getGrid();
        int width = byteMatrix.getWidth();
        int height = byteMatrix.getHeight();
        int i = 0;
        for (int i2 = 0; i2 < height; i2++) {
            byte[] bArr = grid[i2];
            for (int i3 = 0; i3 < width; i3++) {
                if (bArr[i3] == 1) {
                    i++;
                }
            }
        }
        return Math.abs((height * width) - (i << 1)) * 10 / (height * width) * 10;
    }

    /**
     * i picks one of eight patterns and i2, i3 are the two cell coordinates; the result is true
     * when the chosen expression comes out 0, and any i outside 0 to 7 throws
     * IllegalArgumentException.
     */
    static boolean isMasked(int i, int i2, int i3) {
        int i4;
        switch (i) {
            case 0:
                // True when the coordinate sum is even: (1, 3) gives true, (1, 2) gives false.
                i4 = (i2 + i3) & 1;
                break;
            case 1:
                i4 = i3 & 1;
                break;
            case 2:
                i4 = i2 % 3;
                break;
            case 3:
                i4 = (i2 + i3) % 3;
                break;
            case 4:
                // Integer division groups cells into blocks: i2 = 4, i3 = 5 give 5 / 2 + 4 / 3 = 2
                // + 1 = 3, odd, so false.
                i4 = (i3 / 2) + (i2 / 3);
                i4 &= 1;
                break;
            case 5:
                int i5 = i2 * i3;
                // Not reduced with & 1, so only a product divisible by both 2 and 3 gives 0: a
                // product of 6 is true, while 4 gives 0 + 1 = 1, false.
                i4 = (i5 & 1) + (i5 % 3);
                break;
            case 6:
                int i6 = i2 * i3;
                // The | 0 leaves the value unchanged; a product of 2 gives (0 + 2) & 1 = 0, true,
                // and a product of 3 gives (1 + 0) & 1 = 1, false.
                i4 = (((i6 & 1) + (i6 % 3)) & 1) | 0;
                break;
            case 7:
                // i2 = 1, i3 = 2 give (2 % 3) + (3 & 1) = 3, and 3 & 1 = 1, so false.
                i4 = (((i2 * i3) % 3) + ((i2 + i3) & 1)) & 1;
                break;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: ".concat(String.valueOf(i)));
        }
        if (i4 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Checks the half-open range [i, i2) for any 1 after clamping it to the array; a range wholly
     * outside, such as -4 to 0 for a pattern at the row start, is empty and returns true.
     */
    private static boolean noOnesInRange(byte[] bArr, int i, int i2) {
        i = Math.max(i, 0);
        i2 = Math.min(i2, bArr.length);
        while (i < i2) {
            if (bArr[i] == (byte) 1) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * The same check down column i over rows [i2, i3), clamped to the number of rows.
     */
    private static boolean noOnesInColumnRange(byte[][] bArr, int i, int i2, int i3) {
        i2 = Math.max(i2, 0);
        i3 = Math.min(i3, bArr.length);
        while (i2 < i3) {
            if (bArr[i2][i] == (byte) 1) {
                return false;
            }
            i2++;
        }
        return true;
    }
}
