package unnamed;

/**
 * What an MNG stream's MHDR, FRAM and TERM chunks say, and the image of the current frame.
 */
public final class FrameState {
    // MHDR
    public int frameWidth;
    public int frameHeight;
    public int ticksPerSecond;
    public int layerCount;
    public int frameCount;
    public int playTime;
    public int simplicityProfile;
    // FRAM
    public int framingMode;
    public int previousFramingMode;
    public byte[] frameName;
    public int changeDelay;
    public int changeTimeout;
    public int changeClipping;
    public int changeSyncIds;
    public int interframeDelay;
    public int timeout;
    public int[] syncIds;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    // TERM
    public int termAction;
    public int afterTermAction;
    public int termDelay;
    public int iterationMax;
    Bitmap image;

    public final Bitmap getImage() {
        return image;
    }
}
