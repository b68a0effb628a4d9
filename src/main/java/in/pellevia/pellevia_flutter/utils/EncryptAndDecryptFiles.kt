/*
 * Turns page image files into bitmaps, decrypting them first when FileStorage reports encryption,
 * and offers AES encrypt and decrypt helpers with a PBKDF2 key made from the stored passphrase.
 * The decode path runs readFileBytes, then decryptFileData, then BitmapFactory, then a memory
 * check, and for double pages a split into two halves. As a singleton it keeps the last derived
 * key and the last decoded bitmap in shared fields that every call overwrites. decryptImages and
 * decryptFile turn failures into small placeholder bitmaps, while encrypt and decrypt let their
 * exceptions reach the caller.
 */
package `in`.pellevia.pellevia_flutter.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import helpers.AppLogger
import helpers.FileStorage
import `in`.pellevia.app.focuzzonedigitalmedia.R
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Security
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.ShortBufferException
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import app.memory.MemoryUtils
import app.database.PageModeConstants

object EncryptAndDecryptFiles {
    /**
     * Read from FileStorage on every access, so a changed passphrase takes effect on the next
     * call.
     */
    private val passphrase: String? get() = FileStorage.passphrase()
    /**
     * Holds the key from the latest deriveKey call; each call replaces it.
     */
    private var derivedKey: SecretKey? = null
    private var algorithm = "AES"
    private var decodedBitmap: Bitmap? = null



    fun decryptFileData(yourKey: SecretKey, fileData: ByteArray, file: File): ByteArray {
        val passphraseOrPin: String? = passphrase

        // Registers BouncyCastle, which supplies the PKCS7Padding transformation requested below;
        // when it is already installed addProvider returns -1 and adds no second copy.
        Security.addProvider(BouncyCastleProvider())

        try {
            /* AES decryption */
            val keySpec = SecretKeySpec(passphraseOrPin!!.toByteArray(), "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS7Padding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec)
            return cipher.doFinal(fileData)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: ShortBufferException) {
            e.printStackTrace()
        }

        /* Fallback: an empty 1x1 PNG */
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val bs = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bs)
        return bs.toByteArray()
    }

    @Throws(
        NoSuchPaddingException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        InvalidKeyException::class
    )
    /**
     * The key is rewrapped as an AES SecretKeySpec from its encoded bytes, so a key from
     * deriveKey, which is not an AES key object, can drive the cipher.
     */
    fun encrypt(yourKey: SecretKey, fileData: ByteArray): ByteArray {
        val encodedKey = yourKey.encoded
        val key = SecretKeySpec(encodedKey, 0, encodedKey.size, algorithm)
        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(fileData)
    }

    /**
     * Mirrors encrypt with the same algorithm string, so it reverses encrypt only under the same
     * key; a wrong key or damaged data throws instead of returning.
     */
    fun decrypt(yourKey: SecretKey, fileData: ByteArray): ByteArray {
        val encodedKey = yourKey.encoded
        val key = SecretKeySpec(encodedKey, 0, encodedKey.size, algorithm)
        val cipher = Cipher.getInstance(algorithm)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(fileData)
    }

    /**
     * A 256-bit length yields 32 key bytes, a valid AES key size for encrypt and decrypt.
     */
    fun deriveKey(passphraseOrPin: CharArray, salt: ByteArray): SecretKey {
        val iterations = 1000
        val keyLength = 256
        val keySpec = PBEKeySpec(passphraseOrPin, salt, iterations, keyLength)
        val keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val key = keyFactory.generateSecret(keySpec)
        derivedKey = key
        return derivedKey!!
    }

    /**
     * The salt is the passphrase's own bytes, so the same passphrase always produces the same key.
     */
    fun derivePassphraseKey(context: Context): SecretKey {
        val passphraseOrPin: CharArray = passphrase!!.toCharArray()
        val salt: ByteArray = passphrase!!.toByteArray()
        return deriveKey(passphraseOrPin, salt)
    }

    /**
     * The buffer is sized from file.length() before opening; for a missing file that length is 0,
     * so an empty array is returned.
     */
    fun readFileBytes(file: File): ByteArray {
        val fileSize = file.length().toInt()
        val fileData = ByteArray(fileSize)
        var stream: BufferedInputStream? = null
        try {
            stream = BufferedInputStream(FileInputStream(file))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return fileData
        }

        try {
            // One read call fills the buffer from its start.
            stream!!.read(fileData)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return fileData
    }

    /**
     * Returns two bitmaps for the double-page type and one otherwise, and the same count on
     * failure.
     */
    fun decryptImages(file: File, context: Context, pageFlag: Int): List<Bitmap> {
        try {
            decodedBitmap = if (FileStorage.isEncrypted()) {
                val key: SecretKey = derivePassphraseKey(context)
                val data = readFileBytes(file)
                val bytes: ByteArray = decryptFileData(key, data, file)
                // decodeByteArray returns null for bytes it cannot decode; the !! below then
                // throws, and the Exception catch returns placeholders.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                BitmapFactory.decodeFile(file.absolutePath)
            }

            // ARGB_8888 uses 4 bytes per pixel, so a 1200x1600 page counts as 7,680,000 bytes; at
            // or above the available memory the decoded page is swapped for the error drawable.
            val bytesConsumed: Int = decodedBitmap!!.width * decodedBitmap!!.height * 4
            if (bytesConsumed >= MemoryUtils.availableMemory) {
                AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() if")
                decodedBitmap =
                    BitmapFactory.decodeResource(context.resources, R.drawable.no_memory_available_error)
            } else {
                AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() if else")
            }
            AppLogger.log(
                "EncryptAndDecryptFiles: ",
                "decodeFile() WIDTH: " + decodedBitmap!!.width + " :: HEIGHT: " + decodedBitmap!!.height + " :: SIZE: " + bytesConsumed / MemoryUtils.bytesPerMb + " :: REMAIN"
            )

            // Splits at width / 2: a width of 2000 gives columns 0 to 999 and 1000 to 1999, while
            // with 2001 both halves are 1000 wide and the last column is left out.
            return if (pageFlag == PageModeConstants.doublePageType()) {
                listOf(
                    Bitmap.createBitmap(
                        decodedBitmap!!,
                        0,
                        0,
                        decodedBitmap!!.width / 2,
                        decodedBitmap!!.height
                    ),
                    Bitmap.createBitmap(
                        decodedBitmap!!,
                        decodedBitmap!!.width / 2,
                        0,
                        decodedBitmap!!.width / 2,
                        decodedBitmap!!.height
                    )
                )
            } else {
                listOf(decodedBitmap!!)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val bmp: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            return if (pageFlag == PageModeConstants.doublePageType()) {
                // The same 1x1 bitmap appears twice so callers still get as many bitmaps as the
                // page mode expects.
                listOf(bmp, bmp)
            } else {
                listOf(bmp)
            }
        } catch (e: OutOfMemoryError) {
            AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() Catch :: OutOfMemoryError")
            val bmp: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            return if (pageFlag == PageModeConstants.doublePageType()) {
                listOf(bmp, bmp)
            } else {
                listOf(bmp)
            }
        }
    }

    /**
     * Follows the decryptImages path, including the memory check and placeholders, but always
     * returns the whole page.
     */
    fun decryptFile(file: File, context: Context): Bitmap {
        try {
            decodedBitmap = if (FileStorage.isEncrypted()) {
                val key: SecretKey = derivePassphraseKey(context)
                val data = readFileBytes(file)
                val bytes: ByteArray = decryptFileData(key, data, file)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else {
                BitmapFactory.decodeFile(file.absolutePath)
            }

            val bytesConsumed: Int = decodedBitmap!!.getWidth() * decodedBitmap!!.getHeight() * 4
            if (bytesConsumed >= MemoryUtils.availableMemory) {
                AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() if")
                decodedBitmap = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.no_memory_available_error
                )
            } else {
                AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() if else")
            }
            AppLogger.log(
                "EncryptAndDecryptFiles: ", "decodeFile() WIDTH: " + decodedBitmap!!.getWidth()
                        + " :: HEIGHT: " + decodedBitmap!!.getHeight() + " :: SIZE: " + bytesConsumed / MemoryUtils.bytesPerMb + " :: REMAIN"
            )

            return decodedBitmap!!
        } catch (e: Exception) {
            e.printStackTrace()
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            AppLogger.log("EncryptAndDecryptFiles: ", "decodeFile() Catch :: OutOfMemoryError")
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
    }

}
