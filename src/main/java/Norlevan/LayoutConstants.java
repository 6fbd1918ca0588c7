package Norlevan;

/**
 * Screen layout values shared by the loading screens.
 */
public final class LayoutConstants {
   // y of the loading bar in the 176 px play area, above the title image at its foot
   public static final int barMargin = 140;
}
