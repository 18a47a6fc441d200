package com.renvolia.swissbase.host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's MP3 decoder, which Robolectric doesn't have: each MP3 frame becomes
 * 1152 stereo 16-bit frames of silence. Registered in each test and by the start run.
 */
public final class Mp3Decoder {

    private static final String NAME = "stand-in.mp3.decoder";
    private static final byte[] SILENCE = new byte[1152 * 4];

    public static void register() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
                .setName(NAME)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(4096, SILENCE.length, (in, out) -> {
            if (in.hasRemaining()) out.put(SILENCE);
            in.position(in.limit());
        }));
        // ExoPlayer keeps the decoders it found from one test to the next
        MediaCodecUtil.clearDecoderInfoCache();
    }
}
