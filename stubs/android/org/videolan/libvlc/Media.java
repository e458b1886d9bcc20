/*
 * Stand-in for libvlc-android 3.1.12's Media (see LibVLC.java). It decodes nothing: it reads the
 * file's container header (RIFF WAVE, or MP4's moov box) for the tracks, the video size and the
 * length, and keeps the options and decoder settings it is given. Not packaged in the library jar.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class Media {
    private static final int VIDE = 0x76696465;
    private static final int SOUN = 0x736f756e;

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }
    }

    public static class VideoTrack {
        public final int width;
        public final int height;

        VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Stats {
        public int readBytes;
        public float inputBitrate;
        public int demuxReadBytes;
        public float demuxBitrate;
        public int demuxCorrupted;
        public int demuxDiscontinuity;
        public int decodedVideo;
        public int decodedAudio;
        public int displayedPictures;
        public int lostPictures;
        public int playedAbuffers;
        public int lostAbuffers;
        public int sentPackets;
        public int sentBytes;
        public float sendBitrate;
    }

    public final File file;
    public final List<String> options = new ArrayList<>();
    public boolean hwDecoderEnabled = true;
    public boolean hwDecoderForced;
    final Stats stats = new Stats();
    /** False when the file cannot be read or its container is not known. */
    boolean parsed;
    int audioTracks;
    VideoTrack videoTrack;
    long length;

    /**
     * Reads the container header here, at construction, to fill tracks, video size and length; the
     * library's Media holds no track information until it is parsed.
     */
    public Media(LibVLC libVLC, Uri uri) {
        file = new File(uri.getPath());
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            if (new String(head, 0, 4, "ISO-8859-1").equals("RIFF") && new String(head, 8, 4, "ISO-8859-1").equals("WAVE")) {
                readWave(in);
            } else if (new String(head, 4, 4, "ISO-8859-1").equals("ftyp")) {
                readBoxes(in, 0, in.length(), null);
            }
            parsed = audioTracks > 0 || videoTrack != null;
        } catch (IOException e) {
            parsed = false;
        }
    }

    private void readWave(RandomAccessFile in) throws IOException {
        long byteRate = 0;
        while (in.getFilePointer() + 8 <= in.length()) {
            String id = readTag(in);
            long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            long next = in.getFilePointer() + size + (size & 1);
            if (id.equals("fmt ")) {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
            } else if (id.equals("data") && byteRate > 0) {
                audioTracks = 1;
                length = size * 1000 / byteRate;
            }
            in.seek(next);
        }
    }

    /**
     * track holds the enclosing trak's width, height and handler type.
     */
    private void readBoxes(RandomAccessFile in, long start, long end, int[] track) throws IOException {
        long pos = start;
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xffffffffL;
            String type = readTag(in);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            long body = pos + header;
            long next = pos + size;
            if (type.equals("moov") || type.equals("mdia")) {
                readBoxes(in, body, next, track);
            } else if (type.equals("trak")) {
                int[] trak = new int[3];
                readBoxes(in, body, next, trak);
                if (trak[2] == VIDE) {
                    videoTrack = new VideoTrack(trak[0], trak[1]);
                } else if (trak[2] == SOUN) {
                    audioTracks++;
                }
            } else if (type.equals("mvhd")) {
                in.seek(body);
                int version = in.readUnsignedByte();
                in.skipBytes(version == 1 ? 19 : 11);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                length = timescale > 0 ? duration * 1000 / timescale : 0;
            } else if (type.equals("tkhd") && track != null) {
                // Width and height, 16.16 fixed point, end the box in both versions.
                in.seek(next - 8);
                track[0] = in.readInt() >> 16;
                track[1] = in.readInt() >> 16;
            } else if (type.equals("hdlr") && track != null) {
                in.seek(body + 8);
                track[2] = in.readInt();
            }
            pos = next;
        }
    }

    private static String readTag(RandomAccessFile in) throws IOException {
        byte[] tag = new byte[4];
        in.readFully(tag);
        return new String(tag, "ISO-8859-1");
    }

    /**
     * Only records both flags. The library's version also adds codec options to the media, so no
     * such option appears here.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
        hwDecoderForced = force;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public Stats getStats() {
        return stats;
    }

    /**
     * Empty here; in the library it releases the native media object.
     */
    public void release() {
    }
}
