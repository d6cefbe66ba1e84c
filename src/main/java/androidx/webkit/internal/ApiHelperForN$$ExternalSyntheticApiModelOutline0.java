/*
 * Static one-line wrappers, each calling a single platform API: casting to and reading from
 * MediaParser.InputReader, building a video PerformancePoint and creating a TracingConfig.Builder.
 * Two methods have empty bodies.
 */
package androidx.webkit.internal;

import android.media.MediaCodecInfo;
import android.media.MediaParser;
import android.webkit.TracingConfig;

public final class ApiHelperForN$$ExternalSyntheticApiModelOutline0 {
    public static void m$1() {
    }

    public static MediaParser.InputReader m(Object obj) {
        // The cast throws ClassCastException when obj is not an InputReader.
        return (MediaParser.InputReader) obj;
    }

    public static int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Passes i as the offset and i2 as the byte count, and lets the IOException from read
        // propagate.
        return inputReader.read(bArr, i, i2);
    }

    public static long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        // Passes width, height and frame rate, in that order, to the platform constructor.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static void m_2() {
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }
}
