// Stand-in for the catalogue server, for tests and local runs: the files it serves besides the API (placeholder
// PNGs, silent MP3 as HLS playlists of packed-audio segments and as plain files, the update package).
package stubs;

import stubs.StubServer.Reply;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

final class Media {
    /** MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono: 144-byte frames of 36 ms; a header and then zero bytes is silence. */
    static final int FRAME = 144, FRAMES = 278, SEGMENTS = 3;
    private static final Map<String, Integer> COLOURS = Map.of("poster", 0x2E4A8C, "backdrop", 0x1B2838, "person", 0x8C5A2E,
            "episode", 0x2E8C5E, "track", 0x6A2E8C, "avatar", 0x777777);
    private static final Pattern PATH = Pattern.compile("img/(\\w+)/\\w+\\.png|media/\\w+/(?:(index|master)\\.m3u8|seg(\\d+)\\.mp3|(\\w+)\\.mp3)|download/[\\w.-]+\\.apk");
    private static final byte[] SEGMENT = mp3(FRAMES), WHOLE = mp3(FRAMES * SEGMENTS), APK = new byte[96 * 1024];

    /** The reply for a non-API path, or null when nothing is there. */
    static Reply serve(String path) throws IOException {
        Matcher m = PATH.matcher(path);
        if (!m.matches() || m.group(1) != null && !COLOURS.containsKey(m.group(1)) || m.group(3) != null && Integer.parseInt(m.group(3)) >= SEGMENTS) return null;
        if (m.group(1) != null) return new Reply(200, "image/png", png(COLOURS.get(m.group(1))));
        if (m.group(2) != null) return new Reply(200, "application/vnd.apple.mpegurl", playlist());
        if (m.group(3) != null || m.group(4) != null) return new Reply(200, "audio/mpeg", m.group(3) != null ? SEGMENT : WHOLE);
        return new Reply(200, "application/vnd.android.package-archive", APK); // not a real APK: only its download is exercised
    }

    static byte[] mp3(int frames) {
        byte[] b = new byte[frames * FRAME];
        for (int i = 0; i < b.length; i += FRAME) System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0}, 0, b, i, 4);
        return b;
    }

    /** A VOD media playlist; served as index.m3u8 and as master.m3u8 (the sibling the app falls back to). */
    static byte[] playlist() {
        String seg = String.format(Locale.ROOT, "%.3f", FRAMES * 0.036);
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:11\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SEGMENTS; i++) s.append("#EXTINF:").append(seg).append(",\nseg").append(i).append(".mp3\n");
        return s.append("#EXT-X-ENDLIST\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** 16x24 RGB PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        int w = 16, h = 24, row = 1 + w * 3;
        byte[] raw = new byte[h * row];
        for (int i = 0; i < raw.length; i++) if (i % row > 0) raw[i] = (byte) (rgb >> (16 - 8 * ((i % row - 1) % 3)));
        ByteArrayOutputStream idat = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes("US-ASCII");
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(8).putInt(data.length).put(t).array());
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
