/*
 * Fixed tables of recording choices, plus an estimate of bitrate from frame size. widths and
 * heights pair by index into nine sizes, from 1920x1080 down to 320x240. presetBitrates also has
 * nine entries, the first being 0. Each named bitrate table holds five rising values.
 */
package zen.twntyfour.screenrecorder;

/**
 * Video recording quality presets and default settings.
 *
 */
public class VideoPresets
{

    public static final int[] lowBitrates = { 310729, 388411, 485514, 582617, 679720 };
    public static final int[] mediumBitrates = { 552407, 690509, 863136, 1035763, 1208390 };
    public static final int[] highBitrates = { 975919, 1219899, 1524874, 1829848, 2134824 };
    public static final int[] ultraBitrates = { 4971663, 6214579, 7768224, 9321869, 10875514 };

    public static final int[] tinyBitrates = { 184136, 230170, 287712, 345254, 402797 };
    public static final int[] smallBitrates = { 287712, 359640, 449550, 539640, 629370 };
    public static final int[] standardBitrates = { 414305, 517882, 647352, 776822, 906293 };
    public static final int[] largeBitrates = { 736543, 920678, 1150848, 1381018, 1611187 };

    public static final int[] widths = { 1920, 1280, 848, 640, 640, 480, 480, 400, 320 };
    public static final int[] heights = { 1080, 720, 480, 480, 360, 360, 270, 300, 240 };

    public static final int[] frameRates = { 60, 50, 48, 30, 25, 24 };

    public static final int[] presetBitrates = { 0, 12000000, 8000000, 7500000, 5000000, 4000000, 2500000, 1500000, 1000000 };
    public static final int[] audioSources = { 0, 2, 1 };
    public static final int[] ids = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    /**
     * Assumes 30 fps and 0.1 bits per pixel per frame. For example, 1280x720 gives 921600 * 30 *
     * 0.1 = 2764800. The first three factors are multiplied as int, so frames above about 71
     * million pixels overflow.
     */
    public static int estimateBitrate(int width, int height) {
        int frameRate = 30;
        double rate = 0.1;
        return (int) (width * height * frameRate * rate);
    }
}
