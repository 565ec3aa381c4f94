/*
 * Static helpers that each wrap a single platform or library call: creating surface transactions
 * and sync groups, setting a bitmap decode color space, building file-system exceptions and
 * forwarding gesture exclusion rectangles. They share no state and can be called in any order.
 */
package androidx.tracing;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void noOp() {
    }

    public static SurfaceControl.Transaction createSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup createSurfaceSyncGroup(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        // Changes the caller's options object in place, so only decodes made with these options
        // afterwards see the new color space.
        options.inPreferredColorSpace = colorSpace;
    }

    public static FileSystemException createFileSystemException(String str) {
        return new FileSystemException(str);
    }

    public static FileSystemLoopException createFileSystemLoopException(String str) {
        return new FileSystemLoopException(str);
    }

    public static void setSystemGestureExclusionRects(DefaultTimeBar defaultTimeBar, List list) {
        // The raw list is passed through unchanged.
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
