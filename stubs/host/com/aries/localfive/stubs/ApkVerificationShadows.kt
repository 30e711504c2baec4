/*
 * Stand-ins for the device's APK signature check, which Robolectric's host can't run as it is
 * (AppUpdates.verifyPackage reads the signers of a downloaded APK): the file's bytes are read
 * with a plain positional read instead of the device's memory mapping, and the signers that the
 * real v2/v3 verification found are kept on the SigningInfo it builds, and each APK that isn't
 * the system's is parsed as it is now, where Robolectric would keep its first parse of a path for
 * the whole run. Listed in robolectric.properties, so every Robolectric run has them.
 */
package com.aries.localfive.stubs

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.res.android.ApkAssetsCache
import org.robolectric.shadows.ShadowArscApkAssets9
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject
    private lateinit var realObject: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val descriptor = ReflectionHelpers.getField<FileDescriptor>(realObject, "mFd")
        val start = ReflectionHelpers.getField<Long>(realObject, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // The stream is not closed: closing it would close the caller's descriptor.
        val channel = FileInputStream(descriptor).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, realObject.javaClass.classLoader)
            .getDeclaredMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}

@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var realObject: SigningInfo

    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: realObject.signingDetails?.signatures
}

@Implements(className = "android.content.res.ApkAssets", isInAndroidSdk = false)
class ShadowFreshApkAssets : ShadowArscApkAssets9() {
    companion object {
        @Implementation(methodName = "nativeLoad")
        @JvmStatic
        fun nativeLoadAfresh(format: Int, path: String, flags: Int, @ClassName("android.content.res.loader.AssetsProvider") provider: Any?): Long {
            // flag 1 marks the system's APK, which stays cached under its API level.
            if (flags and 1 == 0) {
                ReflectionHelpers.getStaticField<HashMap<Any, Long>>(ApkAssetsCache::class.java, "cachedApkAssetsPtrs")
                    .remove(ApkAssetsCache.Key.newInstance(path, false, 0))
            }
            return ShadowArscApkAssets9.nativeLoad(format, path, flags, provider)
        }
    }
}
