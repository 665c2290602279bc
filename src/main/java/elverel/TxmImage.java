/*
 * Loads every image and its acquisition metadata from an OLE2 compound file read through Apache
 * POI, and wraps each image as a record with final fields. ReadImages first reads the ImageInfo,
 * FastAndSlowScanAxisPosition and PositionInfo entries, because the image count, image size and
 * axis count read there size every later read. It then reads one ImageN pixel grid per image.
 * Small private helpers decode 4-byte entries as int or float bits, and checkCount guards each
 * array read. Per-image values are picked by index, while the scan grids and axis names are the
 * same arrays in every record from one file.
 */
package elverel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public final class TxmImage {

    private final int ImageWidth;
    private final int ImageHeight;
    private final float PixelSize;
    private final float[][] pixels;
    private final int ScanSize;
    /**
     * Same array object in every record built from one file, with ImageHeight rows of ImageWidth
     * values.
     */
    private final float[][] FastScanAxisPosition;
    private final float[][] SlowScanAxisPosition;
    private final float Angles;
    private final float Energy;
    private final float ExpTimes;
    private final int HorizontalBin;
    private final int VerticalBin;
    private final float PixelSizeX;
    private final float PixelSizeY;
    private final float XPosition;
    private final float YPosition;
    private final float ZPosition;
    private final int TotalAxis;
    /**
     * One row of the file-wide MotorPositions table, with one value per axis in AxisNames order.
     */
    private final float[] MotorPositions;
    private final String[] AxisNames;

    /**
     * Returns the first four bytes of the named entry as an int, which POI's DocumentInputStream
     * decodes little-endian; any bytes after them are ignored.
     */
    private static int readInt(DirectoryEntry dir, String file) throws IOException {
        DocumentEntry document = (DocumentEntry) dir.getEntry(file);
        DocumentInputStream stream = new DocumentInputStream(document);
        try {
            return stream.readInt();
        } finally {
            stream.close();
        }
    }

    /**
     * The int bits are reinterpreted as an IEEE 754 float, not converted numerically.
     */
    private static float readFloat(DirectoryEntry dir, String file) throws IOException {
        return Float.intBitsToFloat(readInt(dir, file));
    }

    /**
     * Checks that the entry holds at least n * m elements of elementSize bytes before an array is
     * allocated. The long product keeps large counts from overflowing, and negative counts are
     * rejected here rather than failing at allocation. For example, a 10-byte entry with
     * elementSize 4 allows 10 / 4 = 2 values, so n = 3, m = 1 throws.
     */
    private static void checkCount(DocumentEntry document, int n, int m, int elementSize) throws IOException {
        if (n < 0 || m < 0 || (long) n * m > document.getSize() / elementSize) {
            throw new IOException("Entry " + document.getName() + " holds fewer than " + n + " x " + m + " values");
        }
    }

    /**
     * Reads n consecutive floats; n = 0 yields an empty array.
     */
    private static float[] readFloat(DirectoryEntry dir, String file, int n) throws IOException {
        DocumentEntry document = (DocumentEntry) dir.getEntry(file);
        checkCount(document, n, 1, 4);
        DocumentInputStream stream = new DocumentInputStream(document);
        float[] values = new float[n];
        try {
            for (int i = 0; i < n; i++) {
                values[i] = Float.intBitsToFloat(stream.readInt());
            }
            return values;
        } finally {
            stream.close();
        }
    }

    /**
     * Fills the array row by row, so stream value k lands at [k / m][k % m]; with m = 4 the
     * seventh value (k = 6) goes to [1][2].
     */
    private static float[][] readFloat(DirectoryEntry dir, String file, int n, int m) throws IOException {
        DocumentEntry document = (DocumentEntry) dir.getEntry(file);
        checkCount(document, n, m, 4);
        DocumentInputStream stream = new DocumentInputStream(document);
        float[][] values = new float[n][m];
        try {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < m; j++) {
                    values[i][j] = Float.intBitsToFloat(stream.readInt());
                }
            }
            return values;
        } finally {
            stream.close();
        }
    }

    /**
     * Returns records in Image1 to ImageN order, or an empty list when ImagesTaken is 0. Any read
     * failure propagates and no partial list is returned.
     */
    public static List<TxmImage> ReadImages(String filename) throws IOException {
        List<TxmImage> list = new ArrayList<>();

        InputStream filestream = new FileInputStream(filename);
        try {
            POIFSFileSystem fs = new POIFSFileSystem(filestream);

            DirectoryEntry ImageInfo = (DirectoryEntry) fs.getRoot().getEntry("ImageInfo");
            int ImageHeight = readInt(ImageInfo, "ImageHeight");
            // Must be read before the per-image arrays below, because it sizes them and bounds the
            // image loop.
            int NoOfImages = readInt(ImageInfo, "ImagesTaken");
            int ImageWidth = readInt(ImageInfo, "ImageWidth");
            float PixelSize = readFloat(ImageInfo, "PixelSize");
            float PixelSizeX = readFloat(ImageInfo, "PixelSizeX");
            float PixelSizeY = readFloat(ImageInfo, "PixelSizeY");
            float[] Angles = readFloat(ImageInfo, "Angles", NoOfImages);
            float[] ExpTimes = readFloat(ImageInfo, "ExpTimes", NoOfImages);
            float Energy = readFloat(ImageInfo, "Energy");
            int HorizontalBin = readInt(ImageInfo, "HorizontalBin");
            int VerticalBin = readInt(ImageInfo, "VerticalalBin");
            float[] XPosition = readFloat(ImageInfo, "XPosition", NoOfImages);
            float[] YPosition = readFloat(ImageInfo, "YPosition", NoOfImages);
            float[] ZPosition = readFloat(ImageInfo, "ZPosition", NoOfImages);

            DirectoryEntry FastAndSlowScanAxisPosition = (DirectoryEntry) fs.getRoot().getEntry("FastAndSlowScanAxisPosition");
            // Both grids are sized by the image dimensions, not by ScanSize, which is read
            // afterwards and only stored.
            float[][] FastScanAxisPosition = readFloat(FastAndSlowScanAxisPosition, "FastScanAxisPosition", ImageHeight, ImageWidth);
            float[][] SlowScanAxisPosition = readFloat(FastAndSlowScanAxisPosition, "SlowScanAxisPosition", ImageHeight, ImageWidth);
            int ScanSize = readInt(FastAndSlowScanAxisPosition, "ScanSize");

            DirectoryEntry PositionInfo = (DirectoryEntry) fs.getRoot().getEntry("PositionInfo");
            int TotalAxis = readInt(PositionInfo, "TotalAxis");
            DocumentEntry document = (DocumentEntry) PositionInfo.getEntry("AxisNames");
            // With an element size of 25, the entry must hold at least TotalAxis * 25 bytes before
            // the loop reads the names.
            checkCount(document, TotalAxis, 1, 25);
            DocumentInputStream stream = new DocumentInputStream(document);
            String[] AxisNames = new String[TotalAxis];
            try {
                // Each axis name is stored as a fixed 25-byte field
                for (int i = 0; i < TotalAxis; i++) {
                    byte[] buf = new byte[25];
                    stream.readFully(buf, 0, 25);
                    // Decodes with the platform default charset. trim strips characters up to
                    // U+0020, which includes NUL padding.
                    AxisNames[i] = new String(buf).trim();
                }
            } finally {
                stream.close();
            }
            // One row per image and TotalAxis columns, so row i - 1 lines up column by column with
            // AxisNames.
            float[][] MotorPositions = readFloat(PositionInfo, "MotorPositions", NoOfImages, TotalAxis);

            // Image entries are numbered from 1, while the per-image arrays are indexed from 0. Each
            // ImageData folder holds 100 images: Image1 to Image100 in ImageData1, Image101 to Image200
            // in ImageData2, and so on.
            for (int i = 1; i <= NoOfImages; i++) {
                // The folder is looked up on every iteration; for example, i = 250 gives 249 / 100
                // + 1 = 3, so ImageData3.
                DirectoryEntry Images = (DirectoryEntry) fs.getRoot().getEntry("ImageData" + ((i - 1) / 100 + 1));
                float[][] pixels = readFloat(Images, "Image" + i, ImageHeight, ImageWidth);
                // The scan grids, AxisNames and each MotorPositions row are passed by reference,
                // not copied.
                list.add(new TxmImage(ImageWidth, ImageHeight, PixelSize, pixels, ScanSize, FastScanAxisPosition, SlowScanAxisPosition,
                        Angles[i - 1], Energy, ExpTimes[i - 1], HorizontalBin, VerticalBin, PixelSizeX, PixelSizeY, XPosition[i - 1], YPosition[i - 1],
                        ZPosition[i - 1], TotalAxis, MotorPositions[i - 1], AxisNames));
            }
        } finally {
            // Runs whether reading succeeds or throws, so the file handle is released on every
            // path.
            filestream.close();
        }

        return list;
    }

    /**
     * Private, so ReadImages is the only way to build a record.
     */
    private TxmImage(int ImageWidth, int ImageHeight, float PixelSize, float[][] pixels,
            int ScanSize, float[][] FastScanAxisPosition, float[][] SlowScanAxisPosition,
            float Angles, float Energy, float ExpTimes, int HorizontalBin, int VerticalBin,
            float PixelSizeX, float PixelSizeY, float XPosition, float YPosition, float ZPosition,
            int TotalAxis, float[] MotorPositions, String[] AxisNames) {
        this.ImageWidth = ImageWidth;
        this.ImageHeight = ImageHeight;
        this.PixelSize = PixelSize;
        this.pixels = pixels;
        this.ScanSize = ScanSize;
        this.FastScanAxisPosition = FastScanAxisPosition;
        this.SlowScanAxisPosition = SlowScanAxisPosition;
        this.Angles = Angles;
        this.Energy = Energy;
        this.ExpTimes = ExpTimes;
        this.HorizontalBin = HorizontalBin;
        this.VerticalBin = VerticalBin;
        this.PixelSizeX = PixelSizeX;
        this.PixelSizeY = PixelSizeY;
        this.XPosition = XPosition;
        this.YPosition = YPosition;
        this.ZPosition = ZPosition;
        this.TotalAxis = TotalAxis;
        this.MotorPositions = MotorPositions;
        this.AxisNames = AxisNames;
    }

    public int getImageWidth() {
        return ImageWidth;
    }

    public int getImageHeight() {
        return ImageHeight;
    }

    public float getPixelSize() {
        return PixelSize;
    }

    /**
     * Returns the internal array without copying, so a caller's edits change this record.
     */
    public float[][] getPixels() {
        return pixels;
    }

    public int getScanSize() {
        return ScanSize;
    }

    /**
     * Shared by every record from the same file, so changing it here affects all of them.
     */
    public float[][] getFastScanAxisPosition() {
        return FastScanAxisPosition;
    }

    public float[][] getSlowScanAxisPosition() {
        return SlowScanAxisPosition;
    }

    public float getAngles() {
        return Angles;
    }

    public float getEnergy() {
        return Energy;
    }

    public float getExpTimes() {
        return ExpTimes;
    }

    public int getHorizontalBin() {
        return HorizontalBin;
    }

    public int getVerticalBin() {
        return VerticalBin;
    }

    public float getPixelSizeX() {
        return PixelSizeX;
    }

    public float getPixelSizeY() {
        return PixelSizeY;
    }

    public float getXPosition() {
        return XPosition;
    }

    public float getYPosition() {
        return YPosition;
    }

    public float getZPosition() {
        return ZPosition;
    }

    /**
     * The int count is widened to float on return.
     */
    public float getTotalAxis() {
        return TotalAxis;
    }

    /**
     * This row belongs to the table read once per file.
     */
    public float[] getMotorPositions() {
        return MotorPositions;
    }

    public String[] getAxisNames() {
        return AxisNames;
    }
}
