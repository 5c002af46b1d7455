package eltabex.android.app;

/**
 * The home of the menu type 7 layout; it shows the same cart page.
 */
public class MainMenuTypeSeven extends MainMenuTypeThree {
}
