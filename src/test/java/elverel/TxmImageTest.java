/*
 * Tests TxmImage.ReadImages and TxmImageFactory.getData on small TXM files built in a temporary
 * folder. entries() lays out each stream as little-endian ints and floats keyed "Folder/Name", and
 * write() stores them with POI as a compound document whose directories are those folders. Every
 * per-frame value derives from the frame number, so the assertions show that frame k got its own
 * slice of each array alongside the shared header values. The last tests check that two reads
 * through one factory keep separate results, and that short or negatively counted entries fail
 * with an IOException naming the entry.
 */
package elverel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TxmImageTest {

    /**
     * Each test gets a fresh directory, removed after the test, and write() puts its files there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Packs each value into four little-endian bytes: an Integer as an int, any other Number as a
     * float, so bytes(2) and bytes(2f) differ. A Float[] passed whole spreads into the varargs,
     * since it is a Number[].
     */
    private static byte[] bytes(Number... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Number v : values) {
            if (v instanceof Integer) {
                buffer.putInt((Integer) v);
            } else {
                buffer.putFloat(v.floatValue());
            }
        }
        return buffer.array();
    }

    /**
     * Entries, keyed "Folder/Name", of a file of 3 x 2 pixels and two axes. Frame k's values follow
     * from k: pixel (row r, column c) is 100 k + 10 r + c, the angle 10 k, the motor row 10 k + 1, 10 k + 2.
     * Image1 to Image100 stand in ImageData1, Image101 to Image200 in ImageData2, and so on.
     */
    private static Map<String, byte[]> entries(int frames) {
        Map<String, byte[]> e = new LinkedHashMap<>();
        Float[] angles = new Float[frames], times = new Float[frames], x = new Float[frames], y = new Float[frames],
                z = new Float[frames], motors = new Float[2 * frames];
        for (int k = 1; k <= frames; k++) {
            angles[k - 1] = 10f * k;
            times[k - 1] = 0.5f * k;
            x[k - 1] = 1000f + k;
            y[k - 1] = 2000f + k;
            z[k - 1] = 3000f + k;
            // Two motor values per frame, matching TotalAxis 2: frame 2 fills indexes 2 and 3 with
            // 21 and 22.
            motors[2 * k - 2] = 10f * k + 1;
            motors[2 * k - 1] = 10f * k + 2;
            // (k + 99) / 100 picks the storage, so k = 100 gives ImageData1 and k = 101 gives
            // ImageData2. The six pixel floats are row-major, three per row for width 3.
            e.put("ImageData" + ((k + 99) / 100) + "/Image" + k, bytes(100f * k, 100f * k + 1, 100f * k + 2, 100f * k + 10, 100f * k + 11, 100f * k + 12));
        }
        e.put("ImageInfo/ImageHeight", bytes(2));
        e.put("ImageInfo/ImagesTaken", bytes(frames));
        e.put("ImageInfo/ImageWidth", bytes(3));
        e.put("ImageInfo/PixelSize", bytes(0.5f));
        e.put("ImageInfo/PixelSizeX", bytes(0.25f));
        e.put("ImageInfo/PixelSizeY", bytes(0.75f));
        e.put("ImageInfo/Angles", bytes(angles));
        e.put("ImageInfo/ExpTimes", bytes(times));
        e.put("ImageInfo/Energy", bytes(8000f));
        e.put("ImageInfo/HorizontalBin", bytes(2));
        e.put("ImageInfo/VerticalalBin", bytes(4));
        e.put("ImageInfo/XPosition", bytes(x));
        e.put("ImageInfo/YPosition", bytes(y));
        e.put("ImageInfo/ZPosition", bytes(z));
        // Six values, which the reader is expected to return as two rows of three, the same shape
        // as the image.
        e.put("FastAndSlowScanAxisPosition/FastScanAxisPosition", bytes(1f, 2f, 3f, 4f, 5f, 6f));
        e.put("FastAndSlowScanAxisPosition/SlowScanAxisPosition", bytes(-1f, -2f, -3f, -4f, -5f, -6f));
        e.put("FastAndSlowScanAxisPosition/ScanSize", bytes(7));
        e.put("PositionInfo/TotalAxis", bytes(2));
        // Two 25-byte fields, 9 characters plus 16 NULs and 8 plus 17, 50 bytes in all; the test
        // expects the names back without the padding or the leading space.
        e.put("PositionInfo/AxisNames", (" Sample X" + "\0".repeat(16) + "Sample Y" + "\0".repeat(17)).getBytes());
        e.put("PositionInfo/MotorPositions", bytes(motors));
        return e;
    }

    /** Writes the entries as a TXM file with POI and returns its path. */
    private String write(Map<String, byte[]> entries) throws IOException {
        File file = folder.newFile();
        try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String[] path = entry.getKey().split("/");
                // Entries sharing a folder must land in one directory entry, so an existing one is
                // looked up before a new one is created.
                DirectoryEntry dir = fs.getRoot().hasEntry(path[0])
                        ? (DirectoryEntry) fs.getRoot().getEntry(path[0])
                        : fs.getRoot().createDirectory(path[0]);
                dir.createDocument(path[1], new ByteArrayInputStream(entry.getValue()));
            }
            fs.writeFilesystem(out);
        }
        return file.getPath();
    }

    @Test
    public void readImagesReturnsEachFrameInStoredOrder() throws IOException {
        List<TxmImage> images = TxmImage.ReadImages(write(entries(3)));

        assertEquals(3, images.size());
        for (int k = 1; k <= 3; k++) {
            TxmImage image = images.get(k - 1);
            assertArrayEquals(new float[][] { { 100 * k, 100 * k + 1, 100 * k + 2 }, { 100 * k + 10, 100 * k + 11, 100 * k + 12 } },
                    image.getPixels());
            assertEquals(10 * k, image.getAngles(), 0);
            assertEquals(0.5f * k, image.getExpTimes(), 0);
            assertEquals(1000 + k, image.getXPosition(), 0);
            assertEquals(2000 + k, image.getYPosition(), 0);
            assertEquals(3000 + k, image.getZPosition(), 0);
            assertArrayEquals(new float[] { 10 * k + 1, 10 * k + 2 }, image.getMotorPositions(), 0);

            assertEquals(3, image.getImageWidth());
            assertEquals(2, image.getImageHeight());
            assertEquals(0.5f, image.getPixelSize(), 0);
            assertEquals(0.25f, image.getPixelSizeX(), 0);
            assertEquals(0.75f, image.getPixelSizeY(), 0);
            assertEquals(8000, image.getEnergy(), 0);
            assertEquals(2, image.getHorizontalBin());
            assertEquals(4, image.getVerticalBin());
            assertEquals(7, image.getScanSize());
            assertArrayEquals(new float[][] { { 1, 2, 3 }, { 4, 5, 6 } }, image.getFastScanAxisPosition());
            assertArrayEquals(new float[][] { { -1, -2, -3 }, { -4, -5, -6 } }, image.getSlowScanAxisPosition());
            assertArrayEquals(new String[] { "Sample X", "Sample Y" }, image.getAxisNames());
        }

        // 101 frames reach into ImageData2; the frame at index 100 is frame 101, whose first pixel
        // is 100 * 101 = 10100.
        images = TxmImage.ReadImages(write(entries(101)));
        assertEquals(101, images.size());
        assertEquals(10100, images.get(100).getPixels()[0][0], 0);
    }

    @Test
    public void factoryReturnsTheFramesOfTheFileLastRead() throws IOException {
        // A one-frame file whose angle is 99 instead of 10, so the two reads give distinguishable
        // results.
        Map<String, byte[]> other = entries(1);
        other.put("ImageInfo/Angles", bytes(99f));
        TxmImageFactory factory = new TxmImageFactory();

        List<TxmImage> first = factory.getData(write(entries(3)));
        List<TxmImage> second = factory.getData(write(other));
        // Checked after the second read, so these show the first list was not replaced by the
        // later file's frames.
        assertEquals(3, first.size());
        assertEquals(10, first.get(0).getAngles(), 0);
        assertEquals(1, second.size());
        assertEquals(99, second.get(0).getAngles(), 0);
    }

    /**
     * Passes only when ReadImages throws an IOException whose message contains entry; the
     * AssertionError from fail() is not an IOException and so escapes the catch.
     */
    private void assertFailsNaming(String entry, Map<String, byte[]> entries) throws IOException {
        String path = write(entries);
        try {
            TxmImage.ReadImages(path);
            fail("read a file whose " + entry + " holds too few values");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(entry));
        }
    }

    @Test
    public void entriesShorterThanTheirCountOrNegativeCountsFailNamingTheEntry() throws IOException {
        Map<String, byte[]> entries = entries(3);
        // Two angles for three frames.
        entries.put("ImageInfo/Angles", bytes(10f, 20f));
        assertFailsNaming("Angles", entries);

        entries = entries(3);
        // 49 bytes is one short of the two 25-byte name fields.
        entries.put("PositionInfo/AxisNames", new byte[49]);
        assertFailsNaming("AxisNames", entries);

        entries = entries(3);
        // A negative axis count is expected to be reported against AxisNames, not TotalAxis.
        entries.put("PositionInfo/TotalAxis", bytes(-1));
        assertFailsNaming("AxisNames", entries);
    }
}
