/*
 * Downloads are stored encrypted: what DlService writes chunk by chunk, EncSource reads back from
 * any offset.
 */
package com.garsadex.tv.rec

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.test.core.app.ApplicationProvider
import com.garsadex.tv.data.Download
import com.garsadex.tv.data.Downloads
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptTest {
    @Test fun encSourceDecryptsFromAnOffset() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Downloads.init(ctx)
        val plain = Random(1).nextBytes(5000)
        val (k, iv) = Crypt.newKey()
        // Written the way DlService does: in chunks, each through one running cipher, resumed once.
        val f = File(ctx.filesDir, "m9.cvd")
        val first = Crypt.at(k, iv, 0).update(plain, 0, 1234)
        val rest = Crypt.at(k, iv, 1234).update(plain, 1234, plain.size - 1234)
        f.writeBytes(first + rest)
        assertFalse(f.readBytes().contentEquals(plain))
        Downloads.add(Download("m9", "M", "", "mp4", state = "done", path = f.path, k = k, iv = iv,
            doneAt = System.currentTimeMillis() / 1000))

        val src = EncSource(FileDataSource())
        assertEquals(5000L - 1001, src.open(DataSpec.Builder().setUri(Uri.parse("enc://m9")).setPosition(1001).build()))
        val out = ByteArray(3999); var n = 0
        while (n < out.size) { val r = src.read(out, n, out.size - n); if (r < 0) break; n += r }
        src.close()
        assertArrayEquals(plain.copyOfRange(1001, 5000), out)

        // Any other scheme goes to the wrapped source untouched.
        val open = EncSource(FileDataSource()).open(DataSpec(Uri.fromFile(f)))
        assertEquals(f.length(), open)
    }
}
