package com.garsadex.tv.rec

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import com.garsadex.tv.data.Downloads

import java.io.EOFException
import java.io.IOException
import java.io.RandomAccessFile

import javax.crypto.Cipher

/** Reads enc:// downloads by decrypting the stored file as it is read; any other URI goes to [other]. */
class EncSource(private val other: DataSource) : DataSource {
    private var raf: RandomAccessFile? = null
    private var cipher: Cipher? = null
    private var left = 0L
    private var uri: Uri? = null
    private var usingOther = false

    override fun addTransferListener(transferListener: TransferListener) = other.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        if (dataSpec.uri.scheme != "enc") {
            usingOther = true
            return other.open(dataSpec)
        }
        usingOther = false
        val d = Downloads.playable(dataSpec.uri.host ?: "") ?: throw IOException("download not available")
        uri = dataSpec.uri
        val f = RandomAccessFile(d.path, "r")
        val len = f.length()
        // A position equal to the length is allowed and leaves zero bytes to read.
        if (dataSpec.position > len) { f.close(); throw EOFException() }
        f.seek(dataSpec.position)
        raf = f
        cipher = Crypt.at(d.k, d.iv, dataSpec.position)
        // left counts the bytes still owed. With an unset length it is the rest of the file, so a
        // 1000-byte file opened at 400 leaves 600.
        left = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else len - dataSpec.position
        return left
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (usingOther) return other.read(buffer, offset, length)
        if (length == 0) return 0
        if (left <= 0L) return C.RESULT_END_OF_INPUT
        val f = raf ?: return C.RESULT_END_OF_INPUT
        val n = f.read(buffer, offset, minOf(length.toLong(), left).toInt())
        if (n <= 0) return C.RESULT_END_OF_INPUT
        // The cipher's keystream advances by n here, which keeps it aligned with the file pointer.
        cipher!!.update(buffer, offset, n, buffer, offset)
        left -= n
        return n
    }

    override fun getUri(): Uri? = if (usingOther) other.uri else uri

    override fun getResponseHeaders(): Map<String, List<String>> =
        if (usingOther) other.responseHeaders else emptyMap()

    override fun close() {
        if (usingOther) { other.close(); return }
        try { raf?.close() } catch (_: Throwable) {}
        raf = null; cipher = null; uri = null
    }
}
