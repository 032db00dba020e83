/*
 * Fixed-size grid of bytes addressed by x for column and y for row, stored row by row as
 * grid[y][x]. MaskUtil reads the backing array directly through getGrid, so values written through
 * set or through that array are visible both ways. toString draws 0 and 1 cells as digits and any
 * other value as blank space.
 */
package app.qrcode2;

import java.util.Arrays;

public final class ByteMatrix {
    private final byte[][] grid;
    private final int width;
    private final int height;

    public ByteMatrix(int width, int height) {
        // Rows first: height arrays of width bytes each, which is why get(x, y) reads grid[y][x].
        grid = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void fill(byte b) {
        for (byte[] bytes : grid) {
            Arrays.fill(bytes, b);
        }
    }

    public byte get(int x, int y) {
        return grid[y][x];
    }

    /**
     * Returns the live array, not a copy, so writes through it change this matrix.
     */
    public byte[][] getGrid() {
        return grid;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * The cast keeps only the low 8 bits of i, so 257 is stored as 1.
     */
    public void set(int x, int y, int i) {
        grid[y][x] = (byte) i;
    }

    public void setBoolean(int x, int y, boolean b) {
        grid[y][x] = (byte) (b ? 1 : 0);
    }

    public String toString() {
        // Reserves two characters per cell; the builder grows on its own when the row newlines
        // need more room.
        StringBuilder stringBuilder = new StringBuilder((this.width * 2 * this.height) + 2);
        for (int i = 0; i < this.height; i++) {
            byte[] bArr = this.grid[i];
            for (int i2 = 0; i2 < this.width; i2++) {
                byte b = bArr[i2];
                switch (b) {
                    case (byte) 0:
                        stringBuilder.append(" 0");
                        break;
                    case (byte) 1:
                        stringBuilder.append(" 1");
                        break;
                    default:
                        // Any value other than 0 or 1, such as -1, prints as two spaces.
                        stringBuilder.append("  ");
                        break;
                }
            }
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }
}
