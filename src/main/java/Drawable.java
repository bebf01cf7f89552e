/**
 * Per-type data tables: default sprite sheet and the stats/children slot layout that
 * Unit.buildTypeGroups and Unit.buildSlotTables turn into lookup tables.
 */
interface Drawable {
    /** Default sheet (index into GameCanvas.spriteSets) of types 0..499; -1 = none. */
    short[] spriteIds = sheetTable();

    /** Rows cover types 0..90; types -1..-15 use rows 91..105. */
    int TYPE_COUNT = 91;

    /**
     * Row g lists the types in group g. 2 = targetable enemies, 6 = addChild(0) slot,
     * 9 = HP cur/max, 10 = pixel offset pair, 11 = grace ticks, 12 = cycle count, 14 = enemies (flash, slot value).
     */
    int[][] TYPE_GROUPS = {
        {},
        {},
        {11, 45, 56, 63, 71, 89, 90},
        {},
        {},
        {},
        {11, 12, 45, 56, 57, 63, 71, 89, 90},
        {},
        {},
        {0, 11, 45, 56, 63, 71, 89, 90},
        {0, 11, 45, 56, 63, 71, 89, 90},
        {0, 5, 11, 45, 56, 63, 71, 89, 90},
        {0, 11, 45, 56, 63, 71, 89, 90},
        {},
        {11, 45, 56, 63, 89, 90},
        {}
    };

    /** {stats, children} slots per group 1..15. */
    int[] GROUP_SIZES = {
        0, 0,  0, 1,  0, 0,  0, 0,  0, 0,  0, 1,  0, 1,  0, 1,
        2, 0,  2, 0,  1, 0,  1, 0,  0, 0,  2, 0,  0, 0
    };

    /** {type, private stats, private children}: slots the type's code indexes directly. */
    int[] TYPE_OFFSETS = {
        0, 48, 2,
        2, 0, 1,
        3, 0, 1,
        5, 0, 1,
        10, 0, 2,
        11, 0, 2,
        12, 0, 2,
        14, 43, 0,
        32, 5, 0,
        45, 4, 2,
        56, 5, 4,
        57, 0, 1,
        63, 10, 2,
        71, 1, 3,
        89, 3, 2,
        90, 0, 2,
        -2, 6, 0,
        -3, 0, 1,
        -8, 8, 0,
        -13, 4, 0,
        -15, 34, 0
    };

    /**
     * {type, sheet} pairs. Types 2, 3, 4, 8, 10, 17, 57 and 88 are invisible triggers whose
     * bounds come from attrs, so they get none.
     */
    private static short[] sheetTable() {
        // Flat pairs of {type, sheet}. For example, "12, 8" makes type 12 use sheet 8. Every type
        // must be below 500.
        int[] pairs = {
            0, 0, 1, 1, 5, 5, 11, 11, 12, 8, 14, 14, 15, 15, 29, 29, 30, 30, 32, 28, 33, 33,
            35, 35, 36, 36, 37, 37, 44, 44, 45, 45, 48, 48, 54, 54, 55, 55, 56, 56, 59, 59,
            60, 60, 63, 63, 70, 2, 71, 3, 74, 74, 76, 4, 77, 6, 89, 9, 90, 10
        };
        short[] ids = new short[500];
        for (int i = 0; i < ids.length; i++) {
            // Types with no pair keep -1.
            ids[i] = -1;
        }
        for (int i = 0; i < pairs.length; i += 2) {
            ids[pairs[i]] = (short) pairs[i + 1];
        }
        return ids;
    }
}
