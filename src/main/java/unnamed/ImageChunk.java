package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One PNG embedded in an MNG stream, from the IHDR its parent stopped at to its IEND; its bytes are
 * gathered into a whole PNG, decoded, and made the parent's frame image.
 */
final class ImageChunk extends ChunkReader {
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    private final MngReader parent;
    private Bitmap image;

    ImageChunk(MngReader parent) throws IOException {
        super(parent.in, null);
        this.parent = parent;
        length = parent.length;
        System.arraycopy(parent.type, 0, type, 0, 4);
        remaining = parent.remaining;
        opened = true;
        held = true;
        copy = new ByteArrayOutputStream();
        copy.write(PNG_SIGNATURE);
        copy.write(new byte[] {(byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
        copy.write(type);
    }

    public int readNext() throws IOException {
        if (!matches("IEND", type, 0))
            return 0;
        skipRest();
        image = new Bitmap(copy.toByteArray());
        parent.frameState.image = image;
        return 1;
    }

    public Bitmap getImage() {
        return image;
    }
}
