/*
 * Reads every frame of the file named by the first argument through TxmImageFactory, prints the
 * frame count, then header values taken from the first frame alone, then one line per frame with
 * its angle, exposure time, stage position, motor row and mean pixel value.
 */
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import elverel.TxmImage;
import elverel.TxmImageFactory;

/** Prints what a TXM file holds: the values shared by all frames, then one line per frame. */
public class PrintTxm {

    public static void main(String[] args) throws IOException {
        List<TxmImage> frames = new TxmImageFactory().getData(args[0]);
        System.out.println(frames.size() + " frames");
        // Returning here keeps frames.get(0) from running on an empty list.
        if (frames.isEmpty()) {
            return;
        }
        TxmImage first = frames.get(0);
        System.out.println("size " + first.getImageWidth() + " x " + first.getImageHeight()
                + ", pixel size " + first.getPixelSize() + " (x " + first.getPixelSizeX() + ", y " + first.getPixelSizeY() + ")"
                + ", energy " + first.getEnergy()
                + ", bin " + first.getHorizontalBin() + " x " + first.getVerticalBin()
                + ", scan size " + first.getScanSize()
                + ", axes " + Arrays.toString(first.getAxisNames()));
        for (int i = 0; i < frames.size(); i++) {
            TxmImage frame = frames.get(i);
            // The mean divides the pixel sum by width times height, so a 3 x 2 frame holding 100,
            // 101, 102, 110, 111 and 112 sums to 636 and prints mean 106.0.
            double sum = 0;
            for (float[] row : frame.getPixels()) {
                for (float value : row) {
                    sum += value;
                }
            }
            System.out.println("frame " + (i + 1) + ": angle " + frame.getAngles() + ", exposure " + frame.getExpTimes()
                    + ", position " + frame.getXPosition() + " " + frame.getYPosition() + " " + frame.getZPosition()
                    + ", motors " + Arrays.toString(frame.getMotorPositions())
                    + ", mean " + sum / (frame.getImageWidth() * frame.getImageHeight()));
        }
    }
}
