/*
 * Parses MNG chunks on top of ChunkReader and collects the MHDR header, TERM settings and FRAM
 * parameters into one shared FrameState. readNext reports 1 for MEND, 2 for an IHDR or JHDR image
 * header, and 0 otherwise. It parses MHDR and TERM only until readHeader has succeeded, but parses
 * FRAM at any time. readHeader loads default framing values, and nextChunk skips chunks until an
 * IHDR. It then hands the stream to an ImageChunk attached to this reader.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MngReader extends ChunkReader {

    // MNG file signature
    private static byte[] SIGNATURE = new byte[]{-118, 77, 78, 71, 13, 10, 26, 10};

    /**
     * Holds the header and the current framing settings. It is updated by readNext, reset to
     * defaults by readHeader and read through getImage.
     */
    FrameState frameState;
    /**
     * Set by readHeader. Once true, MHDR and TERM chunks are no longer parsed.
     */
    private boolean started;
    /**
     * Set when a FRAM chunk is parsed, so readHeader keeps that chunk's values instead of applying
     * defaults.
     */
    private boolean inFrame;

    public MngReader(InputStream in) {
        super(in, SIGNATURE);
        frameState = new FrameState();
        started = false;
        inFrame = false;
    }

    public final int readNext() throws IOException {
        int length = chunkLength();
        byte[] chunkType = typeBytes();

        // For image headers and MEND the data is not read here, so the caller can consume it.
        if (matches("MEND", chunkType, 0)) {
            return 1;
        }
        if (matches("IHDR", chunkType, 0)) {
            return 2;
        }
        if (matches("JHDR", chunkType, 0)) {
            return 2;
        }

        // Negative lengths and short reads both return 0 with no state changed.
        if (length < 0) {
            return 0;
        }
        byte[] data = new byte[length];
        if (read(data, 0, length) < length) {
            return 0;
        }

        if (matches("FRAM", chunkType, 0)) {
            inFrame = true;
            FrameState state = frameState;
            byte[] buffer = data;
            int dataLen = length;
            int idx = 0;
            // A framing mode of 0 keeps the current mode. Otherwise the old mode is saved in
            // previousFramingMode.
            if (dataLen > 0 && buffer[idx] != 0) {
                state.previousFramingMode = state.framingMode;
                state.framingMode = buffer[idx];
            }
            idx++;
            if (dataLen <= 1) {
                state.frameName = null;
            } else {
                // the frame name runs up to a zero separator or the end of the chunk
                int nameLen = 0;
                int i = 1;
                while (i < dataLen && buffer[i] != 0) {
                    i++;
                    nameLen++;
                }
                // A name over 80 bytes skips everything after the mode byte, leaving delay,
                // timeout and sync ids unchanged.
                if (nameLen <= 80) {
                    if (nameLen > 0) {
                        state.frameName = new byte[nameLen];
                        System.arraycopy(buffer, 1, state.frameName, 0, nameLen);
                    } else {
                        state.frameName = null;
                    }
                    idx += nameLen;
                    // idx now points at the zero separator, with the four change flags after it.
                    // For the name "ab", the separator is byte 3, the flags are bytes 4..7, and at
                    // least 8 bytes are needed.
                    if (dataLen > idx + 4) {
                        state.changeDelay = buffer[idx + 1];
                        state.changeTimeout = buffer[idx + 2];
                        state.changeClipping = buffer[idx + 3];
                        state.changeSyncIds = buffer[idx + 4];
                        idx += 4;
                        // Each optional int is read only when its flag is set and 4 bytes remain,
                        // moving idx past it.
                        if (state.changeDelay != 0 && dataLen - (idx + 1) >= 4) {
                            state.interframeDelay = readInt(buffer, idx + 1);
                            idx += 4;
                        }
                        if (state.changeTimeout != 0 && dataLen - (idx + 1) >= 4) {
                            state.timeout = readInt(buffer, idx + 1);
                            idx += 4;
                        }
                        // The clipping boundaries are skipped: a type byte and four ints.
                        if (state.changeClipping != 0 && dataLen - (idx + 1) >= 17) {
                            idx += 17;
                        }
                        if (state.changeSyncIds != 0) {
                            // Every whole 4-byte group left becomes an id, and extra bytes are
                            // dropped: 10 remaining bytes give 2 ids.
                            int count = (dataLen - (idx + 1)) / 4;
                            if (count == 0) {
                                state.syncIds = null;
                            } else {
                                state.syncIds = new int[count];
                                int j = 0;
                                while (j < count) {
                                    state.syncIds[j] = readInt(buffer, idx + 1);
                                    j++;
                                    idx += 4;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (started) {
                return 0;
            }
            if (matches("MHDR", chunkType, 0)) {
                // MHDR holds seven 4-byte big-endian fields, 28 bytes in all.
                if (length < 28) {
                    return 0;
                }
                FrameState state = frameState;
                byte[] buffer = data;
                int idx = 0;
                state.frameWidth = readInt(buffer, idx);
                idx += 4;
                state.frameHeight = readInt(buffer, idx);
                idx += 4;
                state.ticksPerSecond = readInt(buffer, idx);
                idx += 4;
                state.layerCount = readInt(buffer, idx);
                idx += 4;
                state.frameCount = readInt(buffer, idx);
                idx += 4;
                state.playTime = readInt(buffer, idx);
                idx += 4;
                state.simplicityProfile = readInt(buffer, idx);
            } else if (matches("TERM", chunkType, 0)) {
                if (length < 1) {
                    return 0;
                }
                FrameState state = frameState;
                byte[] buffer = data;
                int idx = 0;
                state.termAction = buffer[idx];
                idx++;
                // Action 3 adds a byte and two ints, so 10 bytes are needed. Shorter chunks keep
                // only the action.
                if (buffer[idx - 1] == 3 && length >= 10) {
                    state.afterTermAction = buffer[idx];
                    idx++;
                    state.termDelay = readInt(buffer, idx);
                    idx += 4;
                    state.iterationMax = readInt(buffer, idx);
                    idx += 4;
                }
            }
        }
        return 0;
    }

    public final Bitmap getImage() {
        return frameState.getImage();
    }

    /**
     * Reads the first chunk header. Framing defaults, including a clip covering the whole frame
     * and an unlimited timeout, are applied only if no FRAM chunk was parsed along the way.
     */
    public final boolean readHeader() throws IOException {
        checkOpen();
        inFrame = false;
        started = readChunkHeader();
        if (started && !inFrame) {
            frameState.framingMode = 1;
            frameState.frameName = null;
            frameState.interframeDelay = 1;
            frameState.clipLeft = 0;
            frameState.clipRight = frameState.frameWidth;
            frameState.clipTop = 0;
            frameState.clipBottom = frameState.frameHeight;
            frameState.changeTimeout = 1;
            frameState.timeout = Integer.MAX_VALUE;
            frameState.syncIds = null;
        }
        return started;
    }

    /**
     * Returns null when the header cannot be read or no IHDR chunk is found before the end. A JHDR
     * chunk is not matched here and is skipped.
     */
    public final ChunkReader nextChunk() throws IOException {
        checkOpen();
        if (!started && !readHeader()) {
            return null;
        }
        while (!atEnd()) {
            byte[] header = typeBytes();
            if (matches("IHDR", header, 0)) {
                ImageChunk imageChunk = new ImageChunk(this);
                attach(imageChunk);
                return imageChunk;
            }
            inFrame = false;
            if (!readChunkHeader() || atEnd()) {
                break;
            }
        }
        return null;
    }
}
