/**
 * Inset ten pixels above the screen bottom; height 240 gives 230.
 */
interface InsetValues {
    int bottomInset = ScreenLayout.screenHeight - 10;
}
