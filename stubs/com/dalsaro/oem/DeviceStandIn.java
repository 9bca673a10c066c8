/*
 * Stand-in for the device's media hardware, which Robolectric does not have: an AAC decoder and
 * an AAC encoder registered under one codec name each, and the media metadata of a chosen file.
 * The decoder turns each AAC frame into a frame of silent 16-bit PCM of the same length (1024
 * samples a channel); the encoder passes the PCM through as its frames, after the AAC
 * AudioSpecificConfig that the muxer needs. The metadata (duration, has-audio, video height) is
 * read from the file's own MP4 boxes. No video codec or GPU is stood in for: a video export ends
 * in ExportService's "Export failed on this device." message here.
 */
package com.dalsaro.oem;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.extractor.AacUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public final class DeviceStandIn {
    private static final int BUFFER = 64 * 1024;

    private DeviceStandIn() {}

    public static void install() {
        register("standin.aac.decoder", false, new ShadowMediaCodec.CodecConfig.Codec() {
            private int channels = 1;
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT); f.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_RAW);
            }
            @Override public void process(ByteBuffer in, ByteBuffer out) {
                if (!in.hasRemaining()) return;
                in.position(in.limit()); out.put(new byte[1024 * 2 * channels]);
            }
        });
        register("standin.aac.encoder", true, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                f.setByteBuffer("csd-0", ByteBuffer.wrap(AacUtil.buildAacLcAudioSpecificConfig(f.getInteger(MediaFormat.KEY_SAMPLE_RATE), f.getInteger(MediaFormat.KEY_CHANNEL_COUNT))));
            }
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
        });
    }

    private static void register(String name, boolean encoder, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat aac = new MediaFormat(); aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).setIsEncoder(encoder).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, codec);
        if (encoder) ShadowMediaCodec.addEncoder(name, config); else ShadowMediaCodec.addDecoder(name, config);
    }

    /** Makes MediaMetadataRetriever answer for uri with what the MP4 file behind it holds. */
    public static void describe(Context context, Uri uri, File file) throws IOException {
        DataSource source = DataSource.toDataSource(context, uri);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        boxes(b, 0, b.limit(), source, new int[1]);
    }

    /** Walks moov, trak and mdia; height[0] holds the last track header's height. */
    private static void boxes(ByteBuffer b, int from, int to, DataSource source, int[] height) {
        for (int p = from; p + 8 <= to; ) {
            int size = b.getInt(p), body = p + 8;
            if (size < 8) return;
            String type = new String(b.array(), p + 4, 4, StandardCharsets.US_ASCII);
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) boxes(b, body, p + size, source, height);
            else if (type.equals("mvhd")) {
                boolean v1 = b.get(body) == 1;
                long scale = b.getInt(body + (v1 ? 20 : 12)), duration = v1 ? b.getLong(body + 24) : b.getInt(body + 16) & 0xFFFFFFFFL;
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(duration * 1000 / scale));
            } else if (type.equals("tkhd")) height[0] = b.getInt(p + size - 4) >>> 16;
            else if (type.equals("hdlr")) {
                String handler = new String(b.array(), body + 8, 4, StandardCharsets.US_ASCII);
                if (handler.equals("soun")) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                if (handler.equals("vide")) ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, Integer.toString(height[0]));
            }
            p += size;
        }
    }
}
