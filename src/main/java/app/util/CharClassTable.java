/*
 * Holds a fixed table of 24 boolean flags for each type number 1 to 11 and 17 to 25, and answers
 * single-flag lookups for whichever type is current. The one instance is built through the nested
 * holder class. The first getInstance call loads that class, which runs the private constructor,
 * which runs initRows once to fill the rows array. After that, the class only reads the table.
 * isFlagged asks DisplayUtils for the current type on every call, so the same pos can give
 * different answers as that type changes, and it returns false instead of reading any slot that
 * initRows leaves empty.
 */
package app.util;

import app.model2.DeviceCapabilities;

public class CharClassTable {

    private final String tag = CharClassTable.class.getSimpleName();
    /**
     * Indexed directly by the type number from DisplayUtils.getCurrentType(). It has 26 slots so
     * that types up to 25 fit, and slots 0 and 12 to 16 stay null after initRows.
     */
    private DeviceCapabilities[] rows = null;

    /**
     * Private, so the holder's static field is the only instance. Because the table is built here,
     * every caller of getInstance gets it already filled.
     */
    private CharClassTable() {
        this.initRows();
    }

    /**
     * Touching InstanceHolder here triggers its class initialization, so the table is built on the
     * first call rather than when CharClassTable loads. The JVM runs that initialization once,
     * even if several threads call at the same time.
     */
    public static CharClassTable getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Fills slots 1 to 11 and 17 to 25 of rows, each with a new DeviceCapabilities whose 24 flags
     * are set one by one. DeviceCapabilities.flags must hold at least 24 entries, or the writes to
     * index 23 throw. Where a slot is written twice, the later write is the one lookups see.
     */
    private void initRows() {

        // rows is null when the constructor calls this, so the array is created here. On any later
        // call, the existing array would be kept and its slots overwritten with new row objects.
        if (this.rows == null) {
            this.rows = new DeviceCapabilities[26];
        }
        // Type 1 is true only at flags 0, 1, 9, 11 and 12. For this type, isFlagged(9) returns
        // true and isFlagged(2) returns false.
        DeviceCapabilities row1 = new DeviceCapabilities();
        row1.flags[0] = true;
        row1.flags[1] = true;
        row1.flags[2] = false;
        row1.flags[3] = false;
        row1.flags[4] = false;
        row1.flags[5] = false;
        row1.flags[6] = false;
        row1.flags[7] = false;
        row1.flags[8] = false;
        row1.flags[9] = true;
        row1.flags[10] = false;
        row1.flags[11] = true;
        row1.flags[12] = true;
        row1.flags[13] = false;
        row1.flags[14] = false;
        row1.flags[15] = false;
        row1.flags[16] = false;
        row1.flags[17] = false;
        row1.flags[18] = false;
        row1.flags[19] = false;
        row1.flags[20] = false;
        row1.flags[21] = false;
        row1.flags[22] = false;
        row1.flags[23] = false;
        this.rows[1] = row1;


        // Type 2 is true at 0 to 9, 11 to 14, 16 and 17, and false at 10, 15 and 18 to 23.
        DeviceCapabilities row2 = new DeviceCapabilities();
        row2.flags[0] = true;
        row2.flags[1] = true;
        row2.flags[2] = true;
        row2.flags[3] = true;
        row2.flags[4] = true;
        row2.flags[5] = true;
        row2.flags[6] = true;
        row2.flags[7] = true;
        row2.flags[8] = true;
        row2.flags[9] = true;
        row2.flags[10] = false;
        row2.flags[11] = true;
        row2.flags[12] = true;
        row2.flags[13] = true;
        row2.flags[14] = true;
        row2.flags[15] = false;
        row2.flags[16] = true;
        row2.flags[17] = true;
        row2.flags[18] = false;
        row2.flags[19] = false;
        row2.flags[20] = false;
        row2.flags[21] = false;
        row2.flags[22] = false;
        row2.flags[23] = false;
        this.rows[2] = row2;


        // Type 3 matches type 2 except at flag 14, which is false here, so isFlagged(14) tells
        // these two types apart.
        DeviceCapabilities row3 = new DeviceCapabilities();
        row3.flags[0] = true;
        row3.flags[1] = true;
        row3.flags[2] = true;
        row3.flags[3] = true;
        row3.flags[4] = true;
        row3.flags[5] = true;
        row3.flags[6] = true;
        row3.flags[7] = true;
        row3.flags[8] = true;
        row3.flags[9] = true;
        row3.flags[10] = false;
        row3.flags[11] = true;
        row3.flags[12] = true;
        row3.flags[13] = true;
        row3.flags[14] = false;
        row3.flags[15] = false;
        row3.flags[16] = true;
        row3.flags[17] = true;
        row3.flags[18] = false;
        row3.flags[19] = false;
        row3.flags[20] = false;
        row3.flags[21] = false;
        row3.flags[22] = false;
        row3.flags[23] = false;
        this.rows[3] = row3;


        // Type 4 is true at 0 to 9, 11, 12 and 15. It is the only row in the table with flag 15
        // set.
        DeviceCapabilities row4 = new DeviceCapabilities();
        row4.flags[0] = true;
        row4.flags[1] = true;
        row4.flags[2] = true;
        row4.flags[3] = true;
        row4.flags[4] = true;
        row4.flags[5] = true;
        row4.flags[6] = true;
        row4.flags[7] = true;
        row4.flags[8] = true;
        row4.flags[9] = true;
        row4.flags[10] = false;
        row4.flags[11] = true;
        row4.flags[12] = true;
        row4.flags[13] = false;
        row4.flags[14] = false;
        row4.flags[15] = true;
        row4.flags[16] = false;
        row4.flags[17] = false;
        row4.flags[18] = false;
        row4.flags[19] = false;
        row4.flags[20] = false;
        row4.flags[21] = false;
        row4.flags[22] = false;
        row4.flags[23] = false;
        this.rows[4] = row4;


        // Type 5 is true only at flags 0 to 4, so every other flag reads false for this type.
        DeviceCapabilities row5 = new DeviceCapabilities();
        row5.flags[0] = true;
        row5.flags[1] = true;
        row5.flags[2] = true;
        row5.flags[3] = true;
        row5.flags[4] = true;
        row5.flags[5] = false;
        row5.flags[6] = false;
        row5.flags[7] = false;
        row5.flags[8] = false;
        row5.flags[9] = false;
        row5.flags[10] = false;
        row5.flags[11] = false;
        row5.flags[12] = false;
        row5.flags[13] = false;
        row5.flags[14] = false;
        row5.flags[15] = false;
        row5.flags[16] = false;
        row5.flags[17] = false;
        row5.flags[18] = false;
        row5.flags[19] = false;
        row5.flags[20] = false;
        row5.flags[21] = false;
        row5.flags[22] = false;
        row5.flags[23] = false;
        this.rows[5] = row5;


        // Type 6 has flag 10 as its only true entry, and no other row sets flag 10. It is also the
        // only filled row where isFlagged(0) returns false.
        DeviceCapabilities row6 = new DeviceCapabilities();
        row6.flags[0] = false;
        row6.flags[1] = false;
        row6.flags[2] = false;
        row6.flags[3] = false;
        row6.flags[4] = false;
        row6.flags[5] = false;
        row6.flags[6] = false;
        row6.flags[7] = false;
        row6.flags[8] = false;
        row6.flags[9] = false;
        row6.flags[10] = true;
        row6.flags[11] = false;
        row6.flags[12] = false;
        row6.flags[13] = false;
        row6.flags[14] = false;
        row6.flags[15] = false;
        row6.flags[16] = false;
        row6.flags[17] = false;
        row6.flags[18] = false;
        row6.flags[19] = false;
        row6.flags[20] = false;
        row6.flags[21] = false;
        row6.flags[22] = false;
        row6.flags[23] = false;
        this.rows[6] = row6;


        // Type 7 is true at 0 to 5, 8, 12, 13, 16 and 17.
        DeviceCapabilities row7 = new DeviceCapabilities();
        row7.flags[0] = true;
        row7.flags[1] = true;
        row7.flags[2] = true;
        row7.flags[3] = true;
        row7.flags[4] = true;
        row7.flags[5] = true;
        row7.flags[6] = false;
        row7.flags[7] = false;
        row7.flags[8] = true;
        row7.flags[9] = false;
        row7.flags[10] = false;
        row7.flags[11] = false;
        row7.flags[12] = true;
        row7.flags[13] = true;
        row7.flags[14] = false;
        row7.flags[15] = false;
        row7.flags[16] = true;
        row7.flags[17] = true;
        row7.flags[18] = false;
        row7.flags[19] = false;
        row7.flags[20] = false;
        row7.flags[21] = false;
        row7.flags[22] = false;
        row7.flags[23] = false;
        this.rows[7] = row7;


        // Type 8 equals type 7 plus flag 9, so isFlagged(9) is true for type 8 and false for type
        // 7.
        DeviceCapabilities row8 = new DeviceCapabilities();
        row8.flags[0] = true;
        row8.flags[1] = true;
        row8.flags[2] = true;
        row8.flags[3] = true;
        row8.flags[4] = true;
        row8.flags[5] = true;
        row8.flags[6] = false;
        row8.flags[7] = false;
        row8.flags[8] = true;
        row8.flags[9] = true;
        row8.flags[10] = false;
        row8.flags[11] = false;
        row8.flags[12] = true;
        row8.flags[13] = true;
        row8.flags[14] = false;
        row8.flags[15] = false;
        row8.flags[16] = true;
        row8.flags[17] = true;
        row8.flags[18] = false;
        row8.flags[19] = false;
        row8.flags[20] = false;
        row8.flags[21] = false;
        row8.flags[22] = false;
        row8.flags[23] = false;
        this.rows[8] = row8;


        DeviceCapabilities row9 = new DeviceCapabilities();
        row9.flags[0] = true;
        row9.flags[1] = true;
        row9.flags[2] = true;
        row9.flags[3] = true;
        row9.flags[4] = true;
        row9.flags[5] = true;
        row9.flags[6] = false;
        row9.flags[7] = false;
        row9.flags[8] = true;
        row9.flags[9] = false;
        row9.flags[10] = false;
        row9.flags[11] = false;
        row9.flags[12] = true;
        row9.flags[13] = true;
        row9.flags[14] = false;
        row9.flags[15] = false;
        row9.flags[16] = true;
        row9.flags[17] = true;
        row9.flags[18] = false;
        row9.flags[19] = false;
        row9.flags[20] = false;
        row9.flags[21] = false;
        row9.flags[22] = false;
        row9.flags[23] = false;
        this.rows[9] = row9;


        // Type 10 is true at 0 to 8, 12, 17 and 18. Flags 13 and 16 are false here, unlike in
        // types 7 to 9.
        DeviceCapabilities row10 = new DeviceCapabilities();
        row10.flags[0] = true;
        row10.flags[1] = true;
        row10.flags[2] = true;
        row10.flags[3] = true;
        row10.flags[4] = true;
        row10.flags[5] = true;
        row10.flags[6] = true;
        row10.flags[7] = true;
        row10.flags[8] = true;
        row10.flags[9] = false;
        row10.flags[10] = false;
        row10.flags[11] = false;
        row10.flags[12] = true;
        row10.flags[13] = false;
        row10.flags[14] = false;
        row10.flags[15] = false;
        row10.flags[16] = false;
        row10.flags[17] = true;
        row10.flags[18] = true;
        row10.flags[19] = false;
        row10.flags[20] = false;
        row10.flags[21] = false;
        row10.flags[22] = false;
        row10.flags[23] = false;
        this.rows[10] = row10;


        // Type 11 is true at 0 to 4, 6, 8, 12, 13, 16 and 17. Here flag 5 is false while flag 6 is
        // true, the reverse of type 7.
        DeviceCapabilities row11 = new DeviceCapabilities();
        row11.flags[0] = true;
        row11.flags[1] = true;
        row11.flags[2] = true;
        row11.flags[3] = true;
        row11.flags[4] = true;
        row11.flags[5] = false;
        row11.flags[6] = true;
        row11.flags[7] = false;
        row11.flags[8] = true;
        row11.flags[9] = false;
        row11.flags[10] = false;
        row11.flags[11] = false;
        row11.flags[12] = true;
        row11.flags[13] = true;
        row11.flags[14] = false;
        row11.flags[15] = false;
        row11.flags[16] = true;
        row11.flags[17] = true;
        row11.flags[18] = false;
        row11.flags[19] = false;
        row11.flags[20] = false;
        row11.flags[21] = false;
        row11.flags[22] = false;
        row11.flags[23] = false;
        this.rows[11] = row11;


        // This is written to rows[9] after the earlier assignment to that slot, so it is the row
        // isFlagged reads for type 9. It is true at 0 to 6, 8, 12, 13 and 16 to 18.
        DeviceCapabilities row9_alt = new DeviceCapabilities();
        row9_alt.flags[0] = true;
        row9_alt.flags[1] = true;
        row9_alt.flags[2] = true;
        row9_alt.flags[3] = true;
        row9_alt.flags[4] = true;
        row9_alt.flags[5] = true;
        row9_alt.flags[6] = true;
        row9_alt.flags[7] = false;
        row9_alt.flags[8] = true;
        row9_alt.flags[9] = false;
        row9_alt.flags[10] = false;
        row9_alt.flags[11] = false;
        row9_alt.flags[12] = true;
        row9_alt.flags[13] = true;
        row9_alt.flags[14] = false;
        row9_alt.flags[15] = false;
        row9_alt.flags[16] = true;
        row9_alt.flags[17] = true;
        row9_alt.flags[18] = true;
        row9_alt.flags[19] = false;
        row9_alt.flags[20] = false;
        row9_alt.flags[21] = false;
        row9_alt.flags[22] = false;
        row9_alt.flags[23] = false;
        this.rows[9] = row9_alt;


        // Type 23 has the same flag values as the type 9 row but is a separate object, so a change
        // to one would not show in the other.
        DeviceCapabilities row23 = new DeviceCapabilities();
        row23.flags[0] = true;
        row23.flags[1] = true;
        row23.flags[2] = true;
        row23.flags[3] = true;
        row23.flags[4] = true;
        row23.flags[5] = true;
        row23.flags[6] = true;
        row23.flags[7] = false;
        row23.flags[8] = true;
        row23.flags[9] = false;
        row23.flags[10] = false;
        row23.flags[11] = false;
        row23.flags[12] = true;
        row23.flags[13] = true;
        row23.flags[14] = false;
        row23.flags[15] = false;
        row23.flags[16] = true;
        row23.flags[17] = true;
        row23.flags[18] = true;
        row23.flags[19] = false;
        row23.flags[20] = false;
        row23.flags[21] = false;
        row23.flags[22] = false;
        row23.flags[23] = false;
        this.rows[23] = row23;


        // Type 17 is true at 0 to 9, 12, 13 and 17 to 21. It is the only row with flags 19, 20 or
        // 21 set.
        DeviceCapabilities row17 = new DeviceCapabilities();
        row17.flags[0] = true;
        row17.flags[1] = true;
        row17.flags[2] = true;
        row17.flags[3] = true;
        row17.flags[4] = true;
        row17.flags[5] = true;
        row17.flags[6] = true;
        row17.flags[7] = true;
        row17.flags[8] = true;
        row17.flags[9] = true;
        row17.flags[10] = false;
        row17.flags[11] = false;
        row17.flags[12] = true;
        row17.flags[13] = true;
        row17.flags[14] = false;
        row17.flags[15] = false;
        row17.flags[16] = false;
        row17.flags[17] = true;
        row17.flags[18] = true;
        row17.flags[19] = true;
        row17.flags[20] = true;
        row17.flags[21] = true;
        row17.flags[22] = false;
        row17.flags[23] = false;
        this.rows[17] = row17;


        // Type 18 is true at 0 to 6, 8, 11, 13, 16 and 17. Flag 12 is false here, although most
        // filled rows set it.
        DeviceCapabilities row18 = new DeviceCapabilities();
        row18.flags[0] = true;
        row18.flags[1] = true;
        row18.flags[2] = true;
        row18.flags[3] = true;
        row18.flags[4] = true;
        row18.flags[5] = true;
        row18.flags[6] = true;
        row18.flags[7] = false;
        row18.flags[8] = true;
        row18.flags[9] = false;
        row18.flags[10] = false;
        row18.flags[11] = true;
        row18.flags[12] = false;
        row18.flags[13] = true;
        row18.flags[14] = false;
        row18.flags[15] = false;
        row18.flags[16] = true;
        row18.flags[17] = true;
        row18.flags[18] = false;
        row18.flags[19] = false;
        row18.flags[20] = false;
        row18.flags[21] = false;
        row18.flags[22] = false;
        row18.flags[23] = false;
        this.rows[18] = row18;


        // Type 19 has the same values as type 18 but is built as a separate object.
        DeviceCapabilities row19 = new DeviceCapabilities();
        row19.flags[0] = true;
        row19.flags[1] = true;
        row19.flags[2] = true;
        row19.flags[3] = true;
        row19.flags[4] = true;
        row19.flags[5] = true;
        row19.flags[6] = true;
        row19.flags[7] = false;
        row19.flags[8] = true;
        row19.flags[9] = false;
        row19.flags[10] = false;
        row19.flags[11] = true;
        row19.flags[12] = false;
        row19.flags[13] = true;
        row19.flags[14] = false;
        row19.flags[15] = false;
        row19.flags[16] = true;
        row19.flags[17] = true;
        row19.flags[18] = false;
        row19.flags[19] = false;
        row19.flags[20] = false;
        row19.flags[21] = false;
        row19.flags[22] = false;
        row19.flags[23] = false;
        this.rows[19] = row19;
        // Slots 19 and 20 hold the same object, so types 19 and 20 always give the same answer. A
        // change to its flags through either slot shows in both.
        this.rows[20] = row19;


        // Type 21 is true at 0 to 8, 12, 17 and 22.
        DeviceCapabilities row21 = new DeviceCapabilities();
        row21.flags[0] = true;
        row21.flags[1] = true;
        row21.flags[2] = true;
        row21.flags[3] = true;
        row21.flags[4] = true;
        row21.flags[5] = true;
        row21.flags[6] = true;
        row21.flags[7] = true;
        row21.flags[8] = true;
        row21.flags[9] = false;
        row21.flags[10] = false;
        row21.flags[11] = false;
        row21.flags[12] = true;
        row21.flags[13] = false;
        row21.flags[14] = false;
        row21.flags[15] = false;
        row21.flags[16] = false;
        row21.flags[17] = true;
        row21.flags[18] = false;
        row21.flags[19] = false;
        row21.flags[20] = false;
        row21.flags[21] = false;
        row21.flags[22] = true;
        row21.flags[23] = false;
        this.rows[21] = row21;


        // Type 22 is type 21 plus flag 18. Type 25 below has exactly these values.
        DeviceCapabilities row22 = new DeviceCapabilities();
        row22.flags[0] = true;
        row22.flags[1] = true;
        row22.flags[2] = true;
        row22.flags[3] = true;
        row22.flags[4] = true;
        row22.flags[5] = true;
        row22.flags[6] = true;
        row22.flags[7] = true;
        row22.flags[8] = true;
        row22.flags[9] = false;
        row22.flags[10] = false;
        row22.flags[11] = false;
        row22.flags[12] = true;
        row22.flags[13] = false;
        row22.flags[14] = false;
        row22.flags[15] = false;
        row22.flags[16] = false;
        row22.flags[17] = true;
        row22.flags[18] = true;
        row22.flags[19] = false;
        row22.flags[20] = false;
        row22.flags[21] = false;
        row22.flags[22] = true;
        row22.flags[23] = false;
        this.rows[22] = row22;


        // Type 24 is true at 0 to 8, 11, 12, 17, 18, 22 and 23. It is the only row with flag 23
        // set, so isFlagged(23) is false for every other type.
        DeviceCapabilities row24 = new DeviceCapabilities();
        row24.flags[0] = true;
        row24.flags[1] = true;
        row24.flags[2] = true;
        row24.flags[3] = true;
        row24.flags[4] = true;
        row24.flags[5] = true;
        row24.flags[6] = true;
        row24.flags[7] = true;
        row24.flags[8] = true;
        row24.flags[9] = false;
        row24.flags[10] = false;
        row24.flags[11] = true;
        row24.flags[12] = true;
        row24.flags[13] = false;
        row24.flags[14] = false;
        row24.flags[15] = false;
        row24.flags[16] = false;
        row24.flags[17] = true;
        row24.flags[18] = true;
        row24.flags[19] = false;
        row24.flags[20] = false;
        row24.flags[21] = false;
        row24.flags[22] = true;
        row24.flags[23] = true;
        this.rows[24] = row24;


        // Type 25 has the same values as type 22 but is its own object.
        DeviceCapabilities row25 = new DeviceCapabilities();
        row25.flags[0] = true;
        row25.flags[1] = true;
        row25.flags[2] = true;
        row25.flags[3] = true;
        row25.flags[4] = true;
        row25.flags[5] = true;
        row25.flags[6] = true;
        row25.flags[7] = true;
        row25.flags[8] = true;
        row25.flags[9] = false;
        row25.flags[10] = false;
        row25.flags[11] = false;
        row25.flags[12] = true;
        row25.flags[13] = false;
        row25.flags[14] = false;
        row25.flags[15] = false;
        row25.flags[16] = false;
        row25.flags[17] = true;
        row25.flags[18] = true;
        row25.flags[19] = false;
        row25.flags[20] = false;
        row25.flags[21] = false;
        row25.flags[22] = true;
        row25.flags[23] = false;
        this.rows[25] = row25;
    }

    /**
     * Returns the flag at pos for the type that DisplayUtils.getCurrentType() reports. It returns false
     * for any pos outside 0 to 23, any type outside 1 to 25, and types 12 to 16. For example, with
     * type 2 and pos 9 it returns true (rows[2].flags[9]). With type 5 and pos 9 it returns false.
     * With pos 24 it returns false whatever the type.
     */
    public boolean isFlagged(int pos) {
        int row_no;
        // The pos check runs first, so DisplayUtils.getCurrentType() is called only for pos 0 to
        // 23. The type is read fresh on each call and stored in row_no. Type 0, negative types and
        // types 26 or above fall through to the final false.
        if (pos >= 0 && pos < 24 && (row_no = DisplayUtils.getCurrentType()) > 0 && row_no < 26) {
            DeviceCapabilities row = null;
            // rows 12 to 16 have no table entry
            switch (row_no) {
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    return false;
                }
            }
            // After the range check and the switch, row_no is 1 to 11 or 17 to 25. initRows fills
            // all of these slots, so row is never null here.
            row = this.rows[row_no];
            // pos is already known to be 0 to 23, which is the range initRows wrote for every row.
            // For example, pos 0 gives true for every type that reaches this line except type 6.
            boolean flagVal = row.flags[pos];
            return flagVal;
        }
        return false;
    }

    /**
     * Never instantiated: it is abstract and used only through its static members.
     */
    abstract static class InstanceHolder {
        /**
         * Set when InstanceHolder is first used, which runs the CharClassTable constructor and
         * therefore initRows. If that throws, the holder class fails to initialize and getInstance
         * cannot return a table.
         */
        static CharClassTable instance = new CharClassTable();

        static CharClassTable getInstance() {
            return instance;
        }
    }
}
