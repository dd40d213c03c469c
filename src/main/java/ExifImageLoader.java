/*
 * Reads an image file from the device file system into memory. When a JPEG is larger than the
 * target canvas, it tries to use the small JPEG thumbnail stored in the file's EXIF APP1 segment
 * instead. loadImageFile reads the whole file, then extractThumbnail reopens it through parseFile
 * and findThumbnail, which walk the JPEG segments into the static buffer. parseExif and the
 * recursive parseIfd then walk the TIFF directories in that buffer and record the thumbnail
 * position in thumbOffset and thumbLength. The static byteOrder chosen by parseExif governs every
 * multi-byte read, so all this state is shared and these calls must not overlap.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ExifImageLoader
{
    /**
     * Holds the payload of the last JPEG segment read by findThumbnail, starting just after its
     * two length bytes. parseIfd and readValue read from it, and extractThumbnail copies the
     * thumbnail out of it and then drops it.
     */
    private static byte[] buffer;

    /**
     * Index into buffer of the thumbnail JPEG, equal to base plus the stored offset.
     * extractThumbnail resets it to 0 before each parse, and parseIfd sets it only when it finds a
     * thumbnail that fits.
     */
    private static long thumbOffset = 0L;

    /**
     * Thumbnail length in bytes, paired with thumbOffset and reset and set the same way.
     */
    private static long thumbLength = 0L;

    /**
     * Counts the segments read by findThumbnail; nothing in this class resets it, so it
     * accumulates across files.
     */
    public static int segmentCount = 0;

    /**
     * Farthest buffer index reached by any directory table or entry value during the last parse;
     * parseExif resets it to 0.
     */
    public static long lastIfdEnd;

    /**
     * Buffer index of the directory that held the thumbnail offset tag, or 0 when none was seen in
     * the last parse.
     */
    public static long jpegOffset;

    /**
     * Is 0 for little-endian "II" data and 1 for big-endian "MM" data; parseExif sets it and every
     * read helper branches on it.
     */
    public static int byteOrder = 0;

    /**
     * Bytes per value, indexed by entry type; parseIfd multiplies it by the entry count, so type 3
     * with count 2 gives 4 bytes, which still fits inline in the entry.
     */
    public static int[] typeSizes =
    {
        0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8
    };

    public ExifImageLoader()
    {
    }

    /**
     * Returns the bytes to decode: the whole file, or for an oversized JPEG its EXIF thumbnail if
     * that decodes. Returns null when the file cannot be opened or read.
     */
    public static byte[] loadImageFile(String fileName, String absolutePath, Canvas canvas)
    {
        try
        {
            byte[] thumbnailBytes = null;
            byte[] imageData = null;
            DataInputStream inputStream = null;
            StringBuffer pathBuffer = new StringBuffer();

            // Each space becomes %20 so the name is valid inside a file URL; "my pic.jpg" becomes
            // "my%20pic.jpg". The encoded name is also what extractThumbnail opens later.
            for (int i = 0; i < fileName.length(); ++i)
            {
                if (fileName.charAt(i) != ' ')
                {
                    pathBuffer.append(fileName.charAt(i));
                }
                else
                {
                    pathBuffer.append('%');
                    pathBuffer.append('2');
                    pathBuffer.append('0');
                }
            }

            Image image = null;
            String encodedFileName = new String(pathBuffer);
            StringBuffer connectionPath = new StringBuffer();
            // The name is appended directly after absolutePath, so absolutePath must end with a
            // separator.
            connectionPath.append("file:///");
            connectionPath.append(absolutePath);
            connectionPath.append(encodedFileName);

            FileConnection fileConnection;

            try
            {
                fileConnection = (FileConnection) Connector.open(connectionPath.toString());
            }
            catch (Exception e)
            {
                // A path that cannot be opened yields null before anything is read.
                return null;
            }

            try
            {
                if (!fileConnection.exists())
                {
                    // The exception passes through the finally block, and the outer catch turns it
                    // into null.
                    throw new IOException("File does not exists");
                }

                inputStream = fileConnection.openDataInputStream();
                // The whole file goes into one array sized by fileSize, so memory use matches the
                // file size.
                int fileLength = (int) fileConnection.fileSize();
                imageData = new byte[fileLength];
                inputStream.readFully(imageData);
            }
            finally
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }

                // The connection is closed even when reading failed, and errors from close are
                // ignored.
                try
                {
                    fileConnection.close();
                }
                catch (Exception e)
                {
                }
            }

            // Only names ending in .JPG or .JPEG, in any letter case, are checked for size; other
            // files come back whole.
            if (encodedFileName.toUpperCase().endsWith(".JPG")
                    || encodedFileName.toUpperCase().endsWith(".JPEG"))
            {
                // The full image is decoded only to learn its size, then released and
                // garbage-collected to free heap before the thumbnail attempt.
                image = Image.createImage(imageData, 0, imageData.length);
                int imageWidth = image.getWidth();
                int imageHeight = image.getHeight();
                image = null;
                System.gc();

                // Images that fit on the canvas are used as they are
                if (imageWidth <= canvas.getWidth() && imageHeight <= canvas.getHeight())
                {
                    return imageData;
                }

                try
                {
                    // Get the embedded EXIF thumbnail
                    thumbnailBytes = extractThumbnail(absolutePath, encodedFileName);

                    try
                    {
                        // Decoding checks that the thumbnail is usable; if createImage rejects it,
                        // the catch returns the full file bytes.
                        image = Image.createImage(thumbnailBytes, 0, thumbnailBytes.length);
                        image = null;

                        // On success the large file array is released and only the thumbnail bytes
                        // are returned.
                        imageData = null;
                        return thumbnailBytes;
                    }
                    catch (Exception e)
                    {
                        // Return original image bytes
                        image = null;
                        return imageData;
                    }
                }
                catch (Exception e)
                {
                    // Return original image bytes
                    return imageData;
                }
            }

            return imageData;
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing file or a read error, yields null.
            return null;
        }
    }

    // Scales the image to dx x dy, optionally mirrored or flipped.
    public static Image scaleImage(Image source, int dx, int dy, int mode)
    {
        Image result = null;
        int[] src = null;
        int[] dst = null;
        int i;

        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        src = new int[srcWidth * srcHeight];
        // Copies all source pixels as ARGB ints; dst receives dx*dy output pixels.
        source.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        dst = new int[dx * dy];
        int istep, y;

        // Uses nearest-neighbour sampling: output row y takes source row y*srcHeight/dy, and
        // output column x takes source column x*srcWidth/dx. Shrinking a 200-pixel width to 100
        // maps x=3 to source column 6.
        if (mode == ImagePaths.MODE_COPY)
        {
            for (y = 0; y < dy; y++)
            {
                istep = y * dx;
                // The division runs before the multiply, so i is the start index of a whole source
                // row.
                i = y * srcHeight / dy * srcWidth;

                for (int x = 0; x < dx; x++)
                {
                    dst[istep + x] = src[i + x * srcWidth / dx];
                }
            }
        }
        else if (mode == ImagePaths.MODE_MIRROR)
        {
            for (y = 0; y < dy; y++)
            {
                istep = y * dx;
                i = y * srcHeight / dy * srcWidth;
                // The destination column counts down from dx-1 while the source column counts up,
                // which mirrors each row.
                int x = dx;

                for (int srcX = 0; srcX < dx; srcX++)
                {
                    x--;
                    dst[istep + x] = src[i + srcX * srcWidth / dx];
                }
            }
        }
        else if (mode == ImagePaths.MODE_FLIP)
        {
            // Destination rows are filled from the bottom up, so source row 0 lands in the last
            // output row.
            int dstY = dy;

            for (y = 0; y < dy; y++)
            {
                dstY--;
                istep = dstY * dx;
                i = y * srcHeight / dy * srcWidth;

                for (int x = 0; x < dx; x++)
                {
                    dst[istep + x] = src[i + x * srcWidth / dx];
                }
            }
        }
        else
        {
            // Any other mode value returns null without building an image.
            return null;
        }

        // Alpha is processed, so source transparency is kept.
        result = Image.createRGBImage(dst, dx, dy, true);
        src = null;
        dst = null;
        System.gc();
        return result;
    }

    // Convert 2 bytes to a short (little or big endian).
    public static int readShort(byte[] buff, long offset)
    {
        int off = (int) offset;
        // byteOrder 1 is big-endian, so bytes 0x12 0x34 give 0x1234. The first byte is not masked,
        // so a high byte of 0x80 or more gives a negative result.
        if (1 == byteOrder)
            return (buff[0 + off] << 8 | (buff[1 + off] & 0xFF) << 0);
        // In little-endian order the second byte is the high byte, so 0x12 0x34 give 0x3412.
        return ((buff[0 + off] & 0xFF) << 0 | buff[1 + off] << 8);
    }

    // Same as readShort, but for unsigned values
    public static int readUnsignedShort(byte[] buff, long offset)
    {
        // The mask removes sign extension, so big-endian bytes 0xFF 0xFE read as 65534 instead of
        // -2.
        return readShort(buff, offset) & 0xFFFF;
    }

    // Convert 4 bytes to an int (little or big endian).
    public static long readInt(byte[] buff, long offset)
    {
        int off = (int) offset;
        // In big-endian order, bytes 00 00 01 00 give 256.
        if (1 == byteOrder)
            return (buff[0 + off] << 24 | (buff[1 + off] & 0xFF) << 16 | (buff[2 + off] & 0xFF) << 8 | (buff[3 + off] & 0xFF) << 0);
        return (buff[3 + off] << 24 | (buff[2 + off] & 0xFF) << 16 | (buff[1 + off] & 0xFF) << 8 | (buff[0 + off] & 0xFF) << 0);
    }

    // Same as readInt, but for unsigned values
    public static long readUnsignedInt(byte[] buff, long offset)
    {
        int off = (int) offset;
        // Builds the value one byte at a time from the most significant end; little-endian order
        // starts from buff[off+3].
        if (1 == byteOrder)
            return (((buff[off + 0] & 0xFF) << 8 | buff[off + 1] & 0xFF) << 8 |
                    buff[off + 2] & 0xFF) << 8 | buff[off + 3] & 0xFF;
        return (((buff[off + 3] & 0xFF) << 8 | buff[off + 2] & 0xFF) << 8 |
                buff[off + 1] & 0xFF) << 8 | buff[off + 0] & 0xFF;
    }

    // Get a value from a globally stored byte array, given its offset and type
    public static double readValue(long offset, long type)
    {
        // Reads from the static buffer, so it only works after findThumbnail has filled it. Float
        // types 11 and 12 and any unlisted type yield 0.
        double ret = 0;
        int type_index = (int) type;
        int off = (int) offset;

        switch (type_index)
        {
            case 1: // byte
                ret = (buffer[off]);
                break;
            case 3: // unsigned short
                ret = readUnsignedShort(buffer, off);
                break;
            case 4: // unsigned int
                ret = readUnsignedInt(buffer, off);
                break;
            case 6: // signed byte
                ret = (buffer[off]);
                break;
            case 8: // signed short
                // The cast to short restores the sign of a 16-bit value.
                ret = (short) readUnsignedShort(buffer, off);
                break;
            case 9: // signed int
                ret = readInt(buffer, off);
                break;
            case 11: // single float
                ret = 0;
                break;
            case 12: // double float
                ret = 0;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Walks one TIFF directory at buffer index offset. base is where the TIFF header starts, so
     * stored offsets count from base and must stay within totalSize. It follows sub-directory tags
     * and the next-directory link recursively, stopping past depth 4. A thumbnail found in this
     * directory is recorded in thumbOffset and thumbLength.
     */
    private static void parseIfd(long offset, long base, long totalSize, long depth)
    {
        long exifThumbOffset = 0L;
        long exifThumbLength = 0L;
        // The depth cap keeps directory links that loop back from recursing without end.
        if (depth > 4)
            return;
        int numEntries = readUnsignedShort(buffer, offset); // get the IFD
                                                            // directory
                                                            // entry count
        long offsetNextIfd = offset + 2 + 12 * numEntries; // calculate the next
                                                           // IFD Dir entry
        if (offsetNextIfd + 4 > base + totalSize
                && offsetNextIfd + 2 != base + totalSize
                && offsetNextIfd != base + totalSize)
        {
            // The table is rejected when its 4-byte next pointer would run past the end, unless
            // the entries end exactly at the end or 2 bytes before it.
            return; // check for invalid next IFD pointer
        }
        long subIfdOffset = 0;
        if (offsetNextIfd > lastIfdEnd)
        {
            lastIfdEnd = offsetNextIfd;
        }
        for (int i = 0; i < numEntries; i++)
        {
            // Each entry holds a 2-byte tag, a 2-byte type, a 4-byte count, and 4 bytes that are
            // either the value itself or its offset from base.
            long incoffset = offset + 2 + 12 * i; // each IFD directory entry is
                                                  // 12 bytes in the length
            int tag = readUnsignedShort(buffer, incoffset);
            int type = readUnsignedShort(buffer, incoffset + 2);
            long count = readUnsignedInt(buffer, incoffset + 4);
            // Types above 12 are skipped; type 0 passes and gets size 0.
            if (type - 1 >= 12)
            {
                continue; // unrecognized type
            }
            long size = count * typeSizes[type];

            long valueOffset = incoffset + 8; // value is inside of the IFD
            // entry if 4 or less bytes
            if (size > 4)
            {
                // Values over 4 bytes are stored elsewhere, and an offset that leaves no room for
                // size bytes before totalSize skips the entry. A 10-byte value at stored offset
                // 100 becomes buffer index 106.
                long v_offset = readUnsignedInt(buffer, incoffset + 8);
                if (v_offset + size > totalSize)
                    continue;
                valueOffset = base + v_offset;
            }
            if (lastIfdEnd < valueOffset + size)
            {
                lastIfdEnd = valueOffset + size;
            }
            switch (tag)
            {
                case 0x8769: // Exif SubIFD
                    // The pointer counts from base and is followed only when it lands inside the
                    // block.
                    subIfdOffset = base + readUnsignedInt(buffer, valueOffset);
                    if (subIfdOffset >= base && subIfdOffset <= base + totalSize)
                        parseIfd(subIfdOffset, base, totalSize, depth + 1);
                    break;
                case 0xa005: // Interoperability SubIFD
                    subIfdOffset = base + readUnsignedInt(buffer, valueOffset);
                    if (subIfdOffset >= base && subIfdOffset <= base + totalSize)
                        parseIfd(subIfdOffset, base, totalSize, depth + 1);
                    break;
                case 0x0201: // jpeg offset ( for thumbnails)
                    jpegOffset = offset;
                    // Offset and length are kept locally and committed only after the loop, so a
                    // pair from one directory is used together.
                    exifThumbOffset = (int) readValue(valueOffset, type);
                    break;
                case 0x0202: // jpegLen
                    exifThumbLength = (int) readValue(valueOffset, type);
                    break;
                default:
                    break;
            }
        }
        // The 4-byte next-directory link after the entries is followed only when it lies inside
        // the block, and a value of 0 ends the chain.
        if (offset + 2 + 12 * numEntries + 4 <= base + totalSize)
        {
            long next = readUnsignedInt(buffer, offset + 2 + 12 * numEntries);
            if (next > 0) // should result in 0 if there are no more IFDs
            {
                long new_offset = base + next;
                if (new_offset <= base + totalSize)
                {
                    parseIfd(new_offset, base, totalSize, depth + 1);
                }
            }
        }
        // Commits the thumbnail only when both values are positive and fit the block. For example,
        // stored offset 500 and length 2000 with totalSize 4000 give thumbOffset 506. This runs
        // after the recursive calls, so this directory's own pair overrides any pair set by
        // directories it links to.
        if (exifThumbLength > 0 && exifThumbOffset > 0
                && exifThumbLength + exifThumbOffset <= totalSize)
        {
            thumbOffset = base + exifThumbOffset;
            thumbLength = exifThumbLength;
        }
    }

    // Return 0 on match
    private static byte matches(byte[] str1, int offset1, byte[] str2, int n)
    {
        int i = 0;
        // Compares n bytes of str1, starting at offset1, with the start of str2 and stops at the
        // first difference.
        for (i = 0; i < n; i++)
        {
            if (str1[i + offset1] != str2[i])
                return 1;
        }
        return 0;
    }

    /**
     * Checks the APP1 payload for the Exif header and the TIFF byte order and sets byteOrder. It
     * then passes the first directory to parseIfd with base 6 and a size limit of exifSize minus
     * 4. If any check fails, it returns without calling parseIfd.
     */
    private static void parseExif(byte[] byteArray, int exifSize)
    {
        long rootOffset = 6; // length of the "Exif\0\0" header
        byte[] exifMagic =
        {
            'E', 'x', 'i', 'f', 0, 0
        };
        byte[] intelByteAlign =
        {
            'I', 'I'
        };
        byte[] motorolaByteAlign =
        {
            'M', 'M'
        };

        // If the APP1 block doesn't start with "Exif", return with error.
        if (matches(byteArray, 0, exifMagic, 6) != 0)
            return;

        // Check for byte order "II" (Intel) or "MM" (Motorola).
        if (matches(byteArray, 6, intelByteAlign, 2) == 0)
        {
            byteOrder = 0;
        }
        else
        {
            if (matches(byteArray, 6, motorolaByteAlign, 2) == 0)
            {
                byteOrder = 1;
            }
            else
            {
                return; // error
            }
        }

        // Check for next two bytes: These always are "00 2A" (Intel) or
        // "2A 00" (Motorola hex)
        if (readUnsignedShort(byteArray, 8) != 0x002a)
            return;

        // The next four bytes are the offset to the IFD0 block, relative to
        // the TIFF header ("MM" or "II").
        long ofs = 10; // (length of exif header + length of tiff header)
        // Once the byte order is known, the 0x002A check reads the same value for both layouts.
        long offsetToIfd0FromByte6 = readUnsignedInt(byteArray, ofs);

        // The stored offset counts from byte 6, so a stored 8 puts IFD0 at buffer index 14.
        long offsetToIfd0FromByte0 = rootOffset + offsetToIfd0FromByte6;
        // Reset before each parse so values from an earlier file do not carry over.
        lastIfdEnd = 0;
        jpegOffset = 0;
        parseIfd(offsetToIfd0FromByte0, rootOffset, exifSize - 4, 0);
    }

    /**
     * Checks the FF D8 start marker, then reads each segment's payload into buffer. Returns 1 on
     * reaching start-of-scan, or on the first APP1 segment (after parsing it) when findRawImages
     * is 1. Returns 0 on end-of-image, too much padding, a read error or a non-JPEG start.
     */
    private static int findThumbnail(DataInputStream dis, int findRawImages)
    {
        try
        {
            if (dis.readUnsignedByte() == 0xFF && dis.readUnsignedByte() == 0xD8) //
            { // must be JPEG
                int i = 0;
                while (true)
                {
                    int marker = 0;
                    // Up to six 0xFF fill bytes are skipped, and the first other byte is taken as
                    // the marker. A seventh 0xFF gives up.
                    for (i = 0; i < 7; i++)
                    {
                        marker = dis.readUnsignedByte();
                        if (marker != 0xFF)
                        {
                            break; // we found something
                        }
                        if (i >= 6)
                        {
                            return 0; // too many padding bytes
                        }
                    }
                    // The length includes its own two bytes, so chunkLength-2 payload bytes
                    // follow; a length of 16 reads 14.
                    int chunkLength = dis.readUnsignedShort();
                    buffer = null;
                    buffer = new byte[chunkLength];
                    dis.readFully(buffer, 0, chunkLength - 2);
                    segmentCount++;

                    switch (marker)
                    {
                        case 0xE1:// APP1
                            // With any other findRawImages value, APP1 is skipped like any other
                            // segment.
                            if (findRawImages == 1)
                            {
                                parseExif(buffer, chunkLength);
                                return 1;
                            }
                            continue;
                        // Scanning stops here because entropy-coded data follows, and it has no
                        // segment lengths.
                        case 0xDA: // start of scan, image data follows
                            return 1;
                        case 0xD9: // EOI, end of image, no thumb found
                            return 0;
                        default:
                            continue;
                    }
                }
            }
        }
        catch (Exception e)
        {
            return 0;
        }
        return 0;
    }

    private static int parseFile(String rootPath, String fileName, int findRawImages)
    {
        int retflag = 0;
        DataInputStream dis = null;
        StringBuffer stringBuffer = null;
        FileConnection fileConnection = null;

        try
        {
            stringBuffer = new StringBuffer();
            stringBuffer.append("file:///");
            stringBuffer.append(rootPath);
            stringBuffer.append(fileName);
            fileConnection = (FileConnection) Connector.open(stringBuffer.toString());

            if (!fileConnection.exists())
            {
                throw new IOException("File does not exists");
            }

            dis = fileConnection.openDataInputStream();
            retflag = findThumbnail(dis, findRawImages);
            dis.close();
            fileConnection.close();
        }
        catch (Exception e)
        {
        }

        return retflag;
    }

    /**
     * Resets the thumbnail fields, parses the file and copies the recorded bytes out of buffer.
     * Returns null when parsing fails or the range lies outside buffer. When no pair was recorded,
     * len stays 0 and an empty array is returned.
     */
    private static byte[] extractThumbnail(String rootPath, String fileName)
    {
        int offset = 0, len = 0;
        boolean retflag = false;

        thumbOffset = 0;
        thumbLength = 0;
        retflag = parseFile(rootPath, fileName, 1) != 0;

        if (!retflag)
            return null;

        if (thumbOffset != 0 || thumbLength != 0)
        {
            offset = (int) thumbOffset;
            len = (int) thumbLength;
        }
        try
        {
            byte[] retdata = new byte[len];
            System.arraycopy(buffer, offset, retdata, 0, len);
            // Drops the segment copy once the thumbnail has been extracted.
            buffer = null;
            return retdata;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
