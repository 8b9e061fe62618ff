/*
 * Works through one chain on the calling thread. It resets the stored state when no text file
 * exists, fetches the remote version and compares it with CHECK_NEW_APP. It then fetches the flag,
 * the image URL and the text, downloads and decodes the image, and writes the text and then the
 * image into the folder that checkReady prepares. CHECK_NEW_APP is raised only when both writes
 * succeed. A failed write or any exception ends in checkReady, which removes a text file left
 * without its image so that the next check starts over.
 */
package app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.net.URL

/**
 * Fetches new ad text and image when the remote version is above the stored one, and records that
 * version only after both files are written.
 */
class NativeAdUpdateCheck(private val adDetails: NativeAdDetails) {
    /**
     * Does network and file work inline, so it must run off the main thread; HouseAdCheck runs it
     * on the IO dispatcher.
     */
    operator fun invoke() {
        try {
            // This file holds CHECK_NEW_APP, the version of the ad now on disk, which defaults to
            // 0.
            val prefs = adDetails.context.getSharedPreferences(
                "oh.mypackage.hasnoname.Native_Ad",
                Context.MODE_PRIVATE
            )

            // Reset the stored state when the text file is missing
            if (!adDetails.textFile().exists()) {
                // Clearing resets CHECK_NEW_APP to 0, so any positive remote version then counts
                // as new.
                prefs.edit().clear().commit()
            }

            val version = NativeAdDetails.fetchText(
                adDetails,
                "https://paste.example/raw/version"
            )

            // A null reply, from any fetch failure or non-200 status, skips the whole update.
            if (version != null) {
                // Worked example: a reply of "7" with a stored 5 goes on, since 5 < 7; with a
                // stored 7 nothing happens.
                var remoteVersion = 0;
                try {
                    // A non-numeric reply leaves 0, which is never newer than the default of 0, so
                    // nothing is downloaded.
                    remoteVersion = Integer.parseInt(version)
                } catch (e: Exception) {
                }
                // Continue only when the remote version is newer than the stored one
                if (prefs.getInt("CHECK_NEW_APP", 0) < remoteVersion) {
                    // Has three states: null when the flag fetch returns nothing, otherwise the
                    // parsed true or false.
                    var availableValue: Boolean? = null

                    try {
                        NativeAdDetails.fetchText(
                            adDetails,
                            "https://paste.example/raw/flag"
                        )?.let { flagText ->
                            availableValue = java.lang.Boolean.parseBoolean(flagText)
                        }
                    } catch (e: Exception) {
                    }

                    // Downloads only when the flag parses to false. parseBoolean gives true only
                    // for "true" in any case, so any other text counts as false. A missing reply
                    // leaves null and skips.
                    if (availableValue != null && !availableValue!!) {
                        // download the image
                        NativeAdDetails.fetchText(
                            adDetails,
                            "https://paste.example/raw/image"
                        )?.let { imageToDownload ->
                            val bitmapImage: Bitmap? = try {
                                // The fetched text is itself the image URL. It is opened directly
                                // rather than through fetchText, so serverBase does not rewrite
                                // it.
                                val imageUrl = URL(imageToDownload)
                                val connection = imageUrl.openConnection()
                                val inputStream = connection.getInputStream()
                                // Any failure here yields null, and the update is skipped.
                                inputStream.use { BitmapFactory.decodeStream(it) }
                            } catch (e: Exception) {
                                null
                            }

                            // Fetched whether or not the image decoded; the check below needs
                            // both.
                            val adText = NativeAdDetails.fetchText(
                                adDetails,
                                "https://paste.example/raw/text"
                            )

                            // Both parts must be present; otherwise nothing is written.
                            if (bitmapImage != null && adText != null) {
                                // When the folder cannot be made writable, nothing is written and
                                // the version is not recorded, so the next check tries again.
                                if (NativeAdDetails.checkReady(adDetails)) {
                                    // The text is written first, and the image only if that
                                    // succeeded.
                                    var writeSuccess = try {
                                        adDetails.textFile().writeText(adText)
                                        true
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                        false
                                    }

                                    if (writeSuccess) {
                                        try {
                                            val imageFile = adDetails.imageFile()
                                            val stream = ByteArrayOutputStream()
                                            // PNG is lossless, so the quality value 100 has no
                                            // effect.
                                            bitmapImage.compress(
                                                Bitmap.CompressFormat.PNG,
                                                100,
                                                stream
                                            )
                                            imageFile.createNewFile()
                                            // FileOutputStream replaces any older image; if the
                                            // write throws, the catch below marks the update as
                                            // failed.
                                            val fos = FileOutputStream(imageFile)
                                            fos.write(stream.toByteArray())
                                            fos.flush()
                                            fos.close()
                                        } catch (e: java.lang.Exception) {
                                            e.printStackTrace()
                                            // Keeps the version unrecorded, so the next check
                                            // fetches this ad again.
                                            writeSuccess = false
                                        }

                                        if (writeSuccess) {
                                            // The only write of CHECK_NEW_APP in this check. After
                                            // ad 7 is stored, a later reply of "7" stops at the
                                            // comparison.
                                            prefs.edit().apply {
                                                // This repeats a parse that already succeeded,
                                                // because a failed parse leaves 0 and never passes
                                                // the version check.
                                                putInt("CHECK_NEW_APP", version.toInt())
                                                // commit is synchronous, so the new version is
                                                // stored before isChecking is cleared and a
                                                // following check reads it.
                                                commit()
                                            }
                                        } else {
                                            // The image write failed. When no image file is on
                                            // disk, checkReady deletes the new text; the next
                                            // check then finds no text, clears the prefs back to
                                            // version 0 and downloads again.
                                            NativeAdDetails.checkReady(adDetails)
                                        }
                                    } else {
                                        // The text write failed; checkReady removes any text left
                                        // without an image.
                                        NativeAdDetails.checkReady(adDetails)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Cleared on every path, including the catch below, so later calls can start a new
            // check.
            NativeAdDetails.isChecking = false
        } catch (e: Exception) {
            NativeAdDetails.isChecking = false
            // Any exception also ends here, with the same removal of a text file that has no
            // image.
            NativeAdDetails.checkReady(adDetails)
        }
    }
}
