/**
 * Holds resource paths and the scaleImage mode values; a mode other than 0, 1 or 2 makes
 * scaleImage return null.
 */
public class ImagePaths
{
    /**
     * Fixed at 123 slots, each null until assigned.
     */
    public static String[] imagePaths = new String[123];

    // Scale mode: plain copy.
    public static byte MODE_COPY = 0;

    // Scale mode: mirrored horizontally.
    public static byte MODE_MIRROR = 1;

    // Scale mode: flipped vertically.
    public static byte MODE_FLIP = 2;

    // Digit images.
    public final static String[] numberImagePaths =
    {
        "/img/numbers/num0.png",
        "/img/numbers/num1.png",
        "/img/numbers/num2.png",
        "/img/numbers/num3.png",
        "/img/numbers/num4.png",
        "/img/numbers/num5.png",
        "/img/numbers/num6.png",
        "/img/numbers/num7.png",
        "/img/numbers/num8.png",
        "/img/numbers/num9.png"
    };

    // Move animation frames.
    public final static String[] moveImagePaths =
    {
        "/img/moveani1.png",
        "/img/moveani2.png",
        "/img/moveani3.png",
        "/img/moveani4.png"
    };
}
