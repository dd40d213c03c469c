/*
 * Checks ExifImageLoader against JPEGs placed in the emulator's file system: an oversize photo in
 * either byte order yields its 160×120 thumbnail, a photo that fits or has no thumbnail comes back
 * byte for byte, a missing file gives null, and scaleImage stretches, mirrors or flips pixels. The
 * photos are copied once before the shared phone boots, so every test reads the same files through
 * the same engine.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExifImageLoaderTest
{
    static GameMIDlet midlet = null;

    @BeforeClass
    public static void copyPhotosToPhone() throws Exception
    {
        // This folder under the user's home is the root1/pics folder that load passes to the
        // loader.
        File pics = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1/pics");
        pics.mkdirs();
        String[] names = { "fits.jpg", "big-ii.jpg", "big-mm.jpg", "noexif.jpg" };
        for (int i = 0; i < names.length; i++)
        {
            // Hyphens are stored as %20, so big-ii.jpg lands as big%20ii.jpg, while the tests load
            // it by the name big ii.jpg.
            Files.write(new File(pics, names[i].replace("-", "%20")).toPath(), resource(names[i]));
        }
        // Booting after the copy means the photos are already on the phone when it starts.
        midlet = Phone.boot();
    }

    static byte[] resource(String name) throws Exception
    {
        return Files.readAllBytes(Paths.get(ExifImageLoaderTest.class.getResource("/pics/" + name).toURI()));
    }

    static byte[] load(String name)
    {
        return ExifImageLoader.loadImageFile(name, "root1/pics/", midlet.engine);
    }

    @Test
    public void tooBigPhotoGivesItsExifThumbnailInBothByteOrders()
    {
        String[] names = { "big ii.jpg", "big mm.jpg" };
        for (int i = 0; i < names.length; i++)
        {
            byte[] bytes = load(names[i]);
            assertNotNull(names[i], bytes);
            Image thumbnail = Image.createImage(bytes, 0, bytes.length);
            assertEquals(names[i], 160, thumbnail.getWidth());
            assertEquals(names[i], 120, thumbnail.getHeight());
        }
    }

    @Test
    public void photoThatFitsOrHasNoThumbnailKeepsItsBytes() throws Exception
    {
        assertArrayEquals(resource("fits.jpg"), load("fits.jpg"));
        assertArrayEquals(resource("noexif.jpg"), load("noexif.jpg"));
        assertNull(load("missing.jpg"));
    }

    @Test
    public void scaleImageCopiesMirrorsAndFlips()
    {
        int r = 0xFFFF0000, g = 0xFF00FF00, b = 0xFF0000FF, w = 0xFFFFFFFF;
        // A 2×2 source with red and green on top and blue and white below; widening it to 4×2
        // doubles each pixel sideways, and only a flip swaps the rows.
        Image source = Image.createRGBImage(new int[] { r, g, b, w }, 2, 2, true);

        assertArrayEquals(new int[] { r, r, g, g, b, b, w, w }, pixels(ExifImageLoader.scaleImage(source, 4, 2, ImagePaths.MODE_COPY)));
        assertArrayEquals(new int[] { g, g, r, r, w, w, b, b }, pixels(ExifImageLoader.scaleImage(source, 4, 2, ImagePaths.MODE_MIRROR)));
        assertArrayEquals(new int[] { b, b, w, w, r, r, g, g }, pixels(ExifImageLoader.scaleImage(source, 4, 2, ImagePaths.MODE_FLIP)));
        // A mode value other than the three named ones is expected to give null.
        assertNull(ExifImageLoader.scaleImage(source, 4, 2, 3));
    }

    static int[] pixels(Image image)
    {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Passing the width as the scan length packs the pixels row after row with no gaps.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
