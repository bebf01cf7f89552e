/**
 * Shared table of seventeen per-index step counts; entries 3 and 13 are zero.
 */
interface FrameTable {
    int[] animationSteps = {6, 2, 4, 0, 5, 6, 8, 10, 2, 2, 2, 2, 6, 0, 4, 2, 2};
}
