/*
 * Caches one downloaded APK per version code under filesDir/updates and deletes other files there
 * before each new download. The body is written to a ".part" file and renamed only when it is
 * non-empty. A file whose package name or signing certificates differ from the installed app is
 * deleted before download returns. install either opens the unknown-sources settings page or
 * launches the installer.
 */
package com.meltaro.wellbeing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the update APK to app-private storage, then hands it to Android's package installer through a FileProvider URI.
 */
object UpdateInstaller {
    private const val DIR = "updates"
    private const val MIME = "application/vnd.android.package-archive"

    private fun updatesDir(context: Context) = File(context.filesDir, DIR)

    fun apkFor(context: Context, versionCode: Int) =
        File(updatesDir(context), "meltaro-wellbeing-$versionCode.apk")

    fun isDownloaded(context: Context, versionCode: Int): Boolean {
        val apk = apkFor(context, versionCode)
        // A zero-length file counts as not downloaded, so download starts over.
        return apk.isFile && apk.length() > 0
    }

    @Throws(IOException::class)
    fun download(context: Context, url: String, versionCode: Int): File {
        val target = apkFor(context, versionCode)
        if (isDownloaded(context, versionCode)) return target

        val dir = updatesDir(context)
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create update folder")
        // Removes every other file, including leftover .part files and APKs for other version
        // codes, so only one build is kept.
        dir.listFiles()?.forEach { if (it != target) it.delete() }

        // Writing under a separate name means apkFor never points at a half-written file, so
        // isDownloaded cannot take an interrupted download for a complete one.
        val temp = File(dir, "${target.name}.part")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            // Only an IOException triggers cleanup of the partial file; the connection is closed
            // in every case.
            connection.inputStream.use { input -> FileOutputStream(temp).use { output -> input.copyTo(output) } }
        } catch (e: IOException) {
            temp.delete()
            throw e
        } finally {
            connection.disconnect()
        }
        // An empty body and a failed rename both end in the same error.
        if (temp.length() == 0L || !temp.renameTo(target)) {
            temp.delete()
            throw IOException("Downloaded update is empty")
        }
        if (!isSignedLikeInstalled(context, target)) {
            target.delete()
            throw IOException("Downloaded update is not a build of this app")
        }
        return target
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalled(context: Context, apk: File): Boolean {
        val packageManager = context.packageManager
        // Null when the archive cannot be parsed, which counts as a mismatch.
        val archive = packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = try {
            packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val archiveSignatures = archive.signatures?.toSet().orEmpty()
        val installedSignatures = installed.signatures?.toSet().orEmpty()
        // Requires the two signer sets to match exactly; an archive with no signatures never
        // matches, even if the installed app reports none.
        return archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    }

    /** Returns true when Android's installer was started immediately. */
    fun install(context: Context, apk: File): Boolean {
        val packageManager = context.packageManager
        // Without the install-unknown-apps permission, the user is sent to that settings page for
        // this package, and the caller has to call install again later.
        if (!packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            return false
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
        return true
    }
}
