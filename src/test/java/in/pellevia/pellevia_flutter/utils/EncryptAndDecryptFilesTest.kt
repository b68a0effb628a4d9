/*
 * Tests EncryptAndDecryptFiles. It checks key derivation and an encrypt-then-decrypt round trip.
 * It also checks how stored page files are decoded into bitmaps, as one whole page or as two
 * halves. Page files are written plain or AES-encrypted with a passphrase. The passphrase the
 * decoder uses comes from a system property, which each test that sets it relies on and tearDown
 * clears.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.graphics.Bitmap
import app.database.PageModeConstants
import helpers.FileStorage
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class EncryptAndDecryptFilesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // The passphrase is a system property, shared across the test process, so it is cleared
        // after each test.
        System.clearProperty(FileStorage.PASSPHRASE_SETTING)
    }

    /** A 40x20 page stored as the server stores it: plain, or AES encrypted with passphrase. */
    private fun storedPage(name: String, passphrase: String? = null): File {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // PKCS7Padding is named through the BouncyCastle provider. The key is the passphrase's
        // bytes as they are, with no derivation.
        val bytes = if (passphrase == null) png else Cipher.getInstance("AES/ECB/PKCS7Padding", BouncyCastleProvider())
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(passphrase.toByteArray(), "AES")) }
            .doFinal(png)
        FileStorage.saveFile(context, name, bytes)
        // Returns the stored file rather than the bytes, since the decoder reads files.
        return FileStorage.getFile(context, name)
    }

    /**
     * Turns bitmaps into "WxH" strings so a whole list is checked in one assertion.
     */
    private fun sizes(bitmaps: List<Bitmap>) = bitmaps.map { "${it.width}x${it.height}" }

    @Test
    fun encryptAndDecryptRoundTripWithADerivedKey() {
        val key = EncryptAndDecryptFiles.deriveKey("1234".toCharArray(), "salt".toByteArray())
        // 32 bytes is a 256-bit key.
        assertEquals(32, key.encoded.size)
        // The same password and salt give the same key each time; one changed digit gives another.
        assertArrayEquals(key.encoded, EncryptAndDecryptFiles.deriveKey("1234".toCharArray(), "salt".toByteArray()).encoded)
        assertFalse(key.encoded.contentEquals(EncryptAndDecryptFiles.deriveKey("1235".toCharArray(), "salt".toByteArray()).encoded))

        val data = "album page".toByteArray()
        val encrypted = EncryptAndDecryptFiles.encrypt(key, data)
        // The ciphertext differs from the plain bytes, and decrypting it gives them back.
        assertFalse(encrypted.contentEquals(data))
        assertArrayEquals(data, EncryptAndDecryptFiles.decrypt(key, encrypted))
    }

    @Test
    fun aDoublePageIsDecodedIntoTwoHalvesAndASinglePageWhole() {
        val file = storedPage("plain.png")
        // A 40x20 double page splits into two 20x20 halves; a single page stays 40x20.
        assertEquals(listOf("20x20", "20x20"), sizes(EncryptAndDecryptFiles.decryptImages(file, context, PageModeConstants.doublePageType())))
        assertEquals(listOf("40x20"), sizes(EncryptAndDecryptFiles.decryptImages(file, context, PageModeConstants.singlePageType())))
    }

    @Test
    fun anEncryptedPageIsDecodedWithThePassphraseAndFallsBackOnABadKey() {
        // The decoder gets the passphrase through this property, set to the one the next file is
        // encrypted with.
        System.setProperty(FileStorage.PASSPHRASE_SETTING, "0123456789abcdef")
        val page = storedPage("secret.png", "0123456789abcdef")
        assertEquals(listOf("20x20", "20x20"), sizes(EncryptAndDecryptFiles.decryptImages(page, context, PageModeConstants.doublePageType())))
        assertEquals("40x20", EncryptAndDecryptFiles.decryptFile(page, context).let { "${it.width}x${it.height}" })

        val wrongKey = storedPage("other.png", "fedcba9876543210")
        // A file encrypted under another key gives 1x1 bitmaps instead of an exception: two for a
        // double page, one for a single page.
        assertEquals(listOf("1x1", "1x1"), sizes(EncryptAndDecryptFiles.decryptImages(wrongKey, context, PageModeConstants.doublePageType())))
        assertEquals(listOf("1x1"), sizes(EncryptAndDecryptFiles.decryptImages(wrongKey, context, PageModeConstants.singlePageType())))
    }
}
