package barcode;

import common.AdvertisementParser;
import core.BarcodeChecksumException;
import core.BarcodeFormatException;
import core.BarcodeNotFoundException;
import core.DecodeException;
import core.DecodeHint;
import core.DecodeResult;
import core.PointCallback;
import core.ResultMetadataKey;
import core.ScanPoint;
import core.SymbologyFormat;

import java.util.Arrays;
import java.util.Map;

/**
 * Base for the UPC/EAN readers. It finds the start guard, has the subclass decode the middle
 * digits, then checks the end guard, the quiet zone, the length and the checksum. After that it
 * attaches an optional extension and, for EAN-13 and UPC-A, country metadata.
 */
public abstract class UpcEanReader extends LinearBarcodeReader {

    /**
     * Start/end guard pattern.
     */
    static final int[] startGuard = {1, 1, 1};

    /**
     * 中间标志
     */
    static final int[] middleGuard = {1, 1, 1, 1, 1};

    /**
     * 六个单元的标志码
     */
    static final int[] extensionGuard = {1, 1, 1, 1, 1, 1};

    /**
     * 数字解码的模型
     */
    static final int[][] lPatterns = {
            {3, 2, 1, 1}, // 0
            {2, 2, 2, 1}, // 1
            {2, 1, 2, 2}, // 2
            {1, 4, 1, 1}, // 3
            {1, 1, 3, 2}, // 4
            {1, 2, 3, 1}, // 5
            {1, 1, 1, 4}, // 6
            {1, 3, 1, 2}, // 7
            {1, 2, 1, 3}, // 8
            {3, 1, 1, 2}  // 9
    };

    /**
     * L和g编码的数字对应的纹理
     */
    static final int[][] lAndRPatterns = new int[20][];

    static {
        // Entries 0-9 are the L patterns as they are. Entries 10-19 hold the same widths reversed,
        // so a match at index i >= 10 means digit i - 10 in the reversed set. For example, 0
        // {3,2,1,1} becomes index 10 {1,1,2,3}.
        System.arraycopy(lPatterns, 0, lAndRPatterns, 0, 10);
        for (int i = 10; i < 20; i++) {
            int[] widths = lPatterns[i - 10];
            int[] reversedWidths = new int[widths.length];
            for (int j = 0; j < widths.length; j++) {
                reversedWidths[j] = widths[widths.length - j - 1];
            }
            lAndRPatterns[i] = reversedWidths;
        }
    }

    /**
     * This buffer is shared by every decodeBarcode call on this instance, so one instance must not
     * decode two rows at once.
     */
    private final StringBuilder decodeRowBuffer = new StringBuilder(20);
    private final UpcEanExtensionReader extensionReader = new UpcEanExtensionReader();
    private final CountryCodeLookup countryDecoder = new CountryCodeLookup();

    protected UpcEanReader() {
    }

    /**
     * 求取ean系列的校验码
     *
     * @param s string of digits to check
     * @return 最后一位是否与计算出的校验码一致
     * @throws BarcodeChecksumException if a character before the last one is not a digit
     */
    static boolean checkChecksum(CharSequence s) throws BarcodeChecksumException {
        // An empty string returns false instead of throwing.
        int length = s.length();
        if (length == 0) {
            return false;
        }
        // Character.digit gives -1 for a non-digit, so a bad last character yields false. Only the
        // earlier characters can throw.
        int check = Character.digit(s.charAt(length - 1), 10);
        return calculateChecksumDigit(s.subSequence(0, length - 1)) == check;
    }

    /**
     * 按给定的模型解码一个数字
     *
     * @param row      条码的row编码
     * @param counters 扫描得出的计数
     * @return 最匹配的模型下标
     * @throws BarcodeNotFoundException 没有足够接近的模型
     */
    static int decodeDigit(AdvertisementParser row,
                           int[] counters,
                           int rowOffset,
                           int[][] patterns) throws BarcodeNotFoundException {
        // After this call, counters holds the widths that are compared below.
        recordPattern(row, rowOffset, counters);
        int bestMatch = -1;
        int max = patterns.length;
        // A pattern wins only if its variance is under 0.48 and strictly lower than every earlier
        // one, so on a tie the lower index is kept.
        float bestVariance = 0.48F; // worst variance we'll accept
        for (int i = 0; i < max; i++) {
            int[] pattern = patterns[i];
            float variance = patternMatchVariance(counters, pattern, 0.7F);
            if (variance < bestVariance) {
                bestVariance = variance;
                bestMatch = i;
            }
        }
        if (bestMatch >= 0) {
            return bestMatch;
        } else {
            throw BarcodeNotFoundException.getInstance();
        }
    }

    /**
     * 寻找中间标志码或者最后的标志码
     */
    static int[] findGuardPattern(AdvertisementParser row,
                                  int rowOffset,
                                  boolean whiteFirst,
                                  int[] pattern) throws BarcodeNotFoundException {
        // Allocates fresh counters on every call, so callers share no state.
        return findGuardPattern(row, rowOffset, whiteFirst, pattern, new int[pattern.length]);
    }

    private static int[] findGuardPattern(AdvertisementParser row,
                                          int rowOffset,
                                          boolean whiteFirst,
                                          int[] pattern,
                                          int[] counters) throws BarcodeNotFoundException {
        int width = row.getSize();
        // Skips to the first pixel of the wanted colour, so leading pixels of the other colour
        // never count toward the pattern.
        rowOffset = whiteFirst ? row.getNextUnset(rowOffset) : row.getNextSet(rowOffset);
        int counterPosition = 0;
        int patternStart = rowOffset;
        int patternLength = pattern.length;
        boolean isWhite = whiteFirst;
        for (int x = rowOffset; x < width; x++) {
            // A pixel differing from isWhite extends the current run; a match equal to isWhite
            // closes it.
            if (row.get(x) != isWhite) {
                counters[counterPosition]++;
            } else {
                // All runs are filled. On a failed match the window slides by one bar/space pair,
                // which keeps the colour parity of the first run.
                if (counterPosition == patternLength - 1) {
                    if (patternMatchVariance(counters, pattern, 0.7F) < 0.48F) {
                        // The end is exclusive: x is the first pixel after the last run.
                        return new int[]{patternStart, x};
                    }
                    // 移动两个数
                    patternStart += counters[0] + counters[1];
                    // Example with three runs: counters {2,1,1} fail, so patternStart grows by 3
                    // and counters become {1,1,0} at position 1.
                    System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
                    counters[counterPosition - 1] = 0;
                    counters[counterPosition] = 0;
                    counterPosition--;
                } else {
                    counterPosition++;
                }
                // Pixel x opens the next run with width 1.
                counters[counterPosition] = 1;
                isWhite = !isWhite;
            }
        }
        // Reached when the row ends first. A pattern touching the right edge is never returned,
        // because its last run is only closed by a colour change.
        throw BarcodeNotFoundException.getInstance();
    }

    /**
     * @param row row of the barcode image
     * @return {start, end} of the start guard pattern within {@code row}
     * @throws BarcodeNotFoundException if there is no guard pattern
     */
    static int[] findStartGuard(AdvertisementParser row) throws BarcodeNotFoundException {
        // Repeats until a guard has an all-white stretch before it at least as wide as the guard.
        // For example, a guard at [20,26) needs [14,20) to be white. A guard too near the left
        // edge is skipped. The loop exits only by success or by the exception from
        // findGuardPattern.
        int[] startPattern = null;
        boolean found_start = false;
        int nextStart = 0;
        int[] counters = new int[startGuard.length];
        while (!found_start) {
            // Must be reset because the private overload increments counters in place.
            Arrays.fill(counters, 0, startGuard.length, 0);
            startPattern = findGuardPattern(row, nextStart, false, startGuard, counters);
            int start = startPattern[0];
            nextStart = startPattern[1];
            int quietStart = start - (nextStart - start);
            if (quietStart >= 0) {
                found_start = row.isRange(quietStart, start, false);
            }
        }
        return startPattern;
    }


    /**
     * 求UPCEAN的checksum，带3加减的机制
     *
     * @param s string of digits to check
     * @return 得出的校验码数字
     * @throws BarcodeChecksumException if a character is not a digit
     */
    static int calculateChecksumDigit(CharSequence s) throws BarcodeChecksumException {
        // Digits at the last, third-from-last and alternate positions from the right weigh 3, the
        // others weigh 1. For example, "1234567" gives (7+5+3+1)*3 + (6+4+2) = 60, so the check
        // digit is 0.
        int result = 0;
        int length = s.length();
        for (int i = length - 1; i >= 0; i -= 2) {
            // Subtracting '0' accepts only ASCII digits. Anything else throws.
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw BarcodeChecksumException.getInstance();
            }
            result += digit;
        }
        result *= 3;
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                throw BarcodeChecksumException.getInstance();
            }
            result += digit;
        }
        // Adding 1000 keeps the operand non-negative while the weighted sum stays at or below
        // 1000. Twelve digits reach at most 216.
        return (1000 - result) % 10;
    }

    /**
     * 读ean码走的接口
     * @param rowNumber 切下的row数
     * @param row 待检测的row编码
     * @param hints optional hints that influence decoding
     */
    @Override
    public DecodeResult decodeRow(int rowNumber, AdvertisementParser row, Map hints)
            throws BarcodeFormatException, BarcodeChecksumException, BarcodeNotFoundException {
        // Find start of encoded data
        int[] startGuardRange = findStartGuard(row);

        // Only the first qualifying start guard is tried. A failure here is not retried further
        // along the row.
        return decodeBarcode(rowNumber, row, startGuardRange, hints);
    }

    /**
     * Like {@link LinearBarcodeReader#decodeRow(int, AdvertisementParser, Map)}, but
     * allows caller to inform method about where the UPC/EAN start pattern is
     * found. This allows this to be computed once and reused across many implementations.
     *
     * @param rowNumber      row index into the image
     * @param row            encoding of the row of the barcode image
     * @param startGuardRange start/end column where the opening start pattern was found
     * @param hints          optional hints that influence decoding
     * @return {@link DecodeResult} encapsulating the result of decoding a barcode in the row
     * @throws BarcodeNotFoundException if no potential barcode is found
     * @throws BarcodeChecksumException   if a potential barcode is found but does not pass its checksum
     * @throws BarcodeFormatException   if a potential barcode is found, but format is invalid
     */
    public DecodeResult decodeBarcode(int rowNumber,
                                      AdvertisementParser row,
                                      int[] startGuardRange,
                                      Map hints)
            throws BarcodeFormatException, BarcodeChecksumException, BarcodeNotFoundException {

        // Hints may be null, and the point callback is optional.
        PointCallback resultPointCallback =
                hints == null ? null : (PointCallback) hints.get(DecodeHint.NEED_RESULT_POINT_CALLBACK);

        if (resultPointCallback != null) {
            resultPointCallback.onPointFound(new ScanPoint(
                    (startGuardRange[0] + startGuardRange[1]) / 2.0f, rowNumber));
        }

        // Cleared before each decode; decodeMiddle appends the digits.
        StringBuilder result = decodeRowBuffer;
        result.setLength(0);
        // Decode the middle digits
        int endStart = decodeMiddle(row, startGuardRange, result);

        if (resultPointCallback != null) {
            resultPointCallback.onPointFound(new ScanPoint((float) endStart, (float) rowNumber));
        }

        // Find the end guard pattern

        int[] endRange = findStartGuardAt(row, endStart);

        if (resultPointCallback != null) {
            resultPointCallback
                    .onPointFound(new ScanPoint((endRange[0] + endRange[1]) / 2.0f, rowNumber));
        }

        // Make sure there is a quiet zone at least as big as the end pattern after the barcode. The
        // spec might want more whitespace, but in practice this is the maximum we can count on.
        int end = endRange[1];
        // For example, an end guard at [90,96) needs [96,102) to be white and 102 to be inside the
        // row.
        int quietEnd = end + (end - endRange[0]);
        if (quietEnd >= row.getSize() || !row.isRange(end, quietEnd, false)) {
            throw BarcodeNotFoundException.getInstance();
        }

        String resultString = result.toString();
        // UPC/EAN should never be less than 8 chars anyway
        if (resultString.length() < 8) {
            // A short result raises a format exception, while a failed check below raises a
            // checksum exception.
            throw BarcodeFormatException.getInstance();
        }
        // 校验校验码
        if (!validateChecksum(resultString)) {
            throw BarcodeChecksumException.getInstance();
        }

        // The result points are the midpoints of the start and end guards.
        float left = (startGuardRange[1] + startGuardRange[0]) / 2.0f;
        float right = (endRange[1] + endRange[0]) / 2.0f;
        SymbologyFormat format = getBarcodeFormat();
        DecodeResult decodeResult = new DecodeResult(resultString,
                null, // no natural byte representation for these barcodes
                new ScanPoint[]{
                        new ScanPoint(left, (float) rowNumber),
                        new ScanPoint(right, (float) rowNumber)},
                format);

        int extensionLength = 0;

        // The extension is optional. Any DecodeException leaves extensionLength at 0 and adds no
        // extension metadata.
        try {
            DecodeResult extensionResult =
                    extensionReader.decodeExtension(rowNumber, row, endRange[1]);
            decodeResult.putMetadata(ResultMetadataKey.UPC_EAN_EXTENSION, extensionResult.getText());
            decodeResult.putAllMetadata(extensionResult.getMetadata());
            decodeResult.addPoints(extensionResult.getPoints());
            extensionLength = extensionResult.getText().length();
        } catch (DecodeException ignored) {
            // continue
        }

        // If allowed lengths are given, the result is rejected unless its extension length is
        // listed. No extension counts as 0, so 0 must be listed to accept a bare code.
        int[] allowedExtensions =
                hints == null ? null : (int[]) hints.get(DecodeHint.ALLOWED_EAN_EXTENSIONS);
        if (allowedExtensions != null) {
            boolean valid = false;
            for (int length : allowedExtensions) {
                if (extensionLength == length) {
                    valid = true;
                    break;
                }
            }
            if (!valid) {
                throw BarcodeNotFoundException.getInstance();
            }
        }
        //国家码
        if (format == SymbologyFormat.EAN_13 || format == SymbologyFormat.UPC_A) {
            String countryID = countryDecoder.lookupCountry(resultString);
            if (countryID != null) {
                decodeResult.putMetadata(ResultMetadataKey.POSSIBLE_COUNTRY, countryID);
            }
        }

        return decodeResult;
    }

    /**
     * By default the whole string is checked, with its last character as the check digit.
     * Subclasses may override this.
     */
    boolean validateChecksum(String s) throws BarcodeChecksumException {
        return checkChecksum(s);
    }

    /**
     * @param row            encoding of the row of the barcode image
     * @param endStart       开始查找的位置
     * @return 结束标志码的起止位置
     * @throws BarcodeNotFoundException 找不到结束标志码
     */
    int[] findStartGuardAt(AdvertisementParser row, int endStart) throws BarcodeNotFoundException {
        // The end guard uses the same widths as the start guard and starts on a bar.
        return findGuardPattern(row, endStart, false, startGuard);
    }

    /**
     * @param row                条码的row编码
     * @param startRange         开始标志码的两边点
     * @param resultString       解码得出来的编码
     * @return 中间数据结束的位置
     */
    protected abstract int decodeMiddle(AdvertisementParser row,
                                        int[] startRange,
                                        StringBuilder resultString) throws BarcodeNotFoundException;

    /**
     * @return 本读取器对应的条码格式
     */
    abstract SymbologyFormat getBarcodeFormat();
}
