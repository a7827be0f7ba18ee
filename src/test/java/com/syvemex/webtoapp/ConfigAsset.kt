/*
 * Replaces AssetManager.open under Robolectric so tests can feed config.json text from memory
 * while every other asset read still reaches the real files.
 */
package com.syvemex.webtoapp

import android.content.res.AssetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.InputStream

/** Test shadow: answers config.json from [json] when a test sets it, else the bundled asset. */
@Implements(AssetManager::class)
class ConfigAsset : ShadowArscAssetManager14() {
    @RealObject
    private lateinit var realAssets: AssetManager

    /**
     * Only the exact name "config.json" is intercepted. Shadow.directlyOn runs AssetManager's own
     * open on the real object instead of calling back into this shadow.
     */
    @Implementation
    fun open(fileName: String): InputStream =
        json?.takeIf { fileName == "config.json" }?.byteInputStream()
            ?: Shadow.directlyOn(realAssets, AssetManager::class.java, "open",
                ClassParameter.from(String::class.java, fileName))

    companion object {
        // Shared by every AssetManager instance and every test, so each test class must set it
        // back to null afterwards.
        var json: String? = null
    }
}
