package media;

import java.io.ByteArrayOutputStream;

/**
 * Splits the live video feed's binary messages (H.264 in Annex B form: NAL units each after a
 * 00 00 01 or 00 00 00 01 start code) into what the decoder needs: the codec configuration once
 * both a sequence parameter set (NAL type 7) and a picture parameter set (type 8) have come, and
 * every other unit as a frame. Units are handed on with their start codes, as MediaCodec takes
 * them. A message with no start code is handed on whole as one frame.
 */
public class StreamParser {

    /** Hears the units found in one message. */
    public interface StreamCallback {
        /** One frame's NAL unit (start code included); offset is where it stood in the message. */
        void onFrame(byte[] data, int offset);

        /** The latest SPS and PPS (start codes included). */
        void onCodecConfig(byte[] sps, byte[] pps);
    }

    private byte[] sps;
    private byte[] pps;

    public void parse(byte[] data, StreamCallback callback) {
        if (data == null || data.length == 0) {
            return;
        }
        int start = nextStart(data, 0);
        if (start < 0) {
            callback.onFrame(data, 0);
            return;
        }
        while (start >= 0) {
            int codeLength = data[start + 2] == 1 ? 3 : 4;
            int next = nextStart(data, start + codeLength);
            int end = next < 0 ? data.length : next;
            unit(data, start, end, codeLength, callback);
            start = next;
        }
    }

    private void unit(byte[] data, int start, int end, int codeLength, StreamCallback callback) {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        unit.write(data, start, end - start);
        byte[] bytes = unit.toByteArray();
        int type = start + codeLength < end ? data[start + codeLength] & 0x1F : -1;
        if (type == 7) {
            sps = bytes;
        } else if (type == 8) {
            pps = bytes;
        } else {
            callback.onFrame(bytes, start);
            return;
        }
        if (sps != null && pps != null) {
            callback.onCodecConfig(sps, pps);
        }
    }

    /** The index of the next start code (00 00 01 or 00 00 00 01) from from, or -1. */
    private static int nextStart(byte[] data, int from) {
        for (int i = from; i + 2 < data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0) {
                if (data[i + 2] == 1) {
                    return i;
                }
                if (data[i + 2] == 0 && i + 3 < data.length && data[i + 3] == 1) {
                    return i;
                }
            }
        }
        return -1;
    }
}
