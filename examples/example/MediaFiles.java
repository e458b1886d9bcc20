/*
 * Writes small media files for tests: MP4 and WAVE headers built field by field, and a fixed PNG.
 * box and ints produce big-endian bytes for the MP4's nested boxes, while wav reverses each int to
 * write the WAVE format's little-endian fields. Every generator writes the whole file in one call
 * and returns the same File.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Small media files for the player: the container headers only, with no coded samples.
 */
public class MediaFiles {

    /**
     * An MP4 box: a 4-byte big-endian size that counts itself and the 4-byte type, then the parts
     * in order. For example, box("mdat", new byte[4096]) is 4104 bytes with size 4104.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part);
        }
        ByteArrayOutputStream box = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(box);
        out.writeInt(8 + body.size());
        // writeBytes keeps the low byte of each char, so the type must be four single-byte
        // characters.
        out.writeBytes(type);
        body.writeTo(out);
        return box.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : values) {
            out.writeInt(value);
        }
        return bytes.toByteArray();
    }

    private static byte[] track(String handler, int width, int height) throws IOException {
        // tkhd version 0: 80 bytes after the header, width and height last (16.16).
        byte[] tkhd = new byte[84];
        // Shifting by 16 gives 16.16 fixed point, e.g. 640 becomes 640 << 16; a width of 32768 or
        // more would overflow the int.
        System.arraycopy(ints(width << 16, height << 16), 0, tkhd, 76, 8);
        // hdlr body: a zero version/flags word and a zero word, the 4-character handler type, then
        // 12 zero bytes.
        return box("trak", box("tkhd", tkhd), box("mdia", box("hdlr", ints(0, 0), handler.getBytes("ISO-8859-1"), new byte[12])));
    }

    /** An MP4 with a video track of the given size, an audio track, and the given length. */
    public static File mp4(File file, int width, int height, int lengthMs) throws IOException {
        // mvhd starts with version/flags, creation and modification times, a timescale of 1000
        // units per second and the duration, so lengthMs counts directly in those units; the 80
        // zero bytes fill the rest of the box.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, lengthMs), new byte[80]);
        Files.write(file.toPath(), concat(box("ftyp", "isom".getBytes("ISO-8859-1"), ints(512)),
                box("moov", mvhd, track("vide", width, height), track("soun", 0, 0)), box("mdat", new byte[4096])));
        return file;
    }

    /** A silent 16-bit mono 8 kHz WAVE file of the given length. */
    public static File wav(File file, int lengthMs) throws IOException {
        // 8000 samples per second at 2 bytes each is 16 bytes per millisecond, so 3000 ms gives
        // 48000 data bytes.
        int data = 16 * lengthMs;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        out.writeInt(Integer.reverseBytes(36 + data));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Each int packs two little-endian 16-bit fields, here format 1 and one channel; the line
        // below 8000 gives the byte rate 16000, and 2 | 16 << 16 gives block alignment 2 and 16
        // bits per sample.
        out.writeInt(Integer.reverseBytes(1 | 1 << 16));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeInt(Integer.reverseBytes(2 | 16 << 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data));
        out.write(new byte[data]);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part);
        }
        return bytes.toByteArray();
    }

    /** A 1x1 red PNG picture. */
    public static File png(File file) throws IOException {
        // The whole file as hex, two characters per byte.
        String hex = "89504e470d0a1a0a0000000d4948445200000001000000010802000000907753de0000000c49444154789c63f8cfc0000003010100c9fe92ef0000000049454e44ae426082";
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Files.write(file.toPath(), bytes);
        return file;
    }
}
