/*
 * Streams a recording file to Media3 while it is still being written. open() polls Recordings by
 * key every 200 ms until the file exists and is non-empty, then seeks to the requested position.
 * read() keeps retrying at end of file while the recording's state is "rec". close() reports the
 * transfer end only after a successful open.
 */
package com.garsadex.tv.rec

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.garsadex.tv.data.Recordings
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Data source that reads a recording file while it is still being written (tail-follow). */
class TailSource : BaseDataSource(false) {
    private var uri: Uri? = null
    private var raf: RandomAccessFile? = null
    private var key = ""
    private var started = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        key = dataSpec.uri.toString().removePrefix("tail://")
        transferInitializing(dataSpec)
        var f: File? = null
        var waited = 0
        // Wait up to 15 s for the recording file to appear and hold data
        while (waited < 15000) {
            val path = Recordings.get(key)?.path ?: ""
            if (path.isNotEmpty()) {
                val cand = File(path)
                if (cand.exists() && cand.length() > 0) f = cand
            }
            if (f != null) break
            Thread.sleep(200)
            waited += 200
        }
        if (f == null) throw IOException("recording not started")
        val r = RandomAccessFile(f, "r")
        r.seek(dataSpec.position)
        raf = r
        transferStarted(dataSpec)
        started = true
        // The length is reported as unknown because the file keeps growing.
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val r = raf ?: return C.RESULT_END_OF_INPUT
        var stagnant = 0
        // At end of file, keep polling while the recording is still running
        while (true) {
            val n = r.read(buffer, offset, length)
            if (n > 0) { bytesTransferred(n); return n }
            val alive = Recordings.get(key)?.state == "rec"
            // Input ends once the state leaves "rec", or after more than 30 s of empty reads
            // within this one call, since stagnant restarts on every read.
            if (!alive || stagnant > 30000) return C.RESULT_END_OF_INPUT
            Thread.sleep(150); stagnant += 150
        }
    }

    override fun getUri(): Uri? = uri
    override fun close() {
        try { raf?.close() } catch (_: Throwable) {}
        raf = null; uri = null
        // This guard keeps transferEnded paired with transferStarted.
        if (started) { started = false; transferEnded() }
    }
}
