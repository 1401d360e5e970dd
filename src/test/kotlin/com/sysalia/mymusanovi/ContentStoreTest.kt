/*
 * Checks loadContent against content.json text served from a throwaway package. A missing about,
 * terms or privacy section must throw JSONException, while absent optional sections come back
 * empty or null. The load helper writes a zip holding the single asset entry and opens it through
 * an AssetManager made by reflection. It then hands loadContent a context wrapper whose getAssets
 * returns that manager.
 */
package com.sysalia.mymusanovi

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.sysalia.mymusanovi.data.loadContent
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentStoreTest {
    /** Loads content.json text through a package holding only that asset. */
    private fun load(json: String) = File.createTempFile("content", ".apk").let { apk ->
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/content.json")); it.write(json.toByteArray()) }
        // The no-argument constructor and addAssetPath are reached by reflection. The zip stream
        // is closed by use beforehand, so the entry is complete when the path is added.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        loadContent(object : ContextWrapper(ApplicationProvider.getApplicationContext()) { override fun getAssets() = assets })
    }

    /**
     * A minimal legal document with one section; its question is later expected back as that
     * section's title.
     */
    private val legal = """{"title": "T", "sections": [{"question": "Q", "paragraphs": ["p"]}]}"""

    @Test fun requiredSectionsFailTheLoad() {
        // Each pass drops one required key and passes its name as the assertion message, so a
        // failure names the section that loaded anyway.
        listOf("about", "terms", "privacy").forEach { missing ->
            val parts = mapOf("about" to "{}", "terms" to legal, "privacy" to legal).filterKeys { it != missing }
            assertThrows(missing, JSONException::class.java) { load(parts.entries.joinToString(",", "{", "}") { "\"${it.key}\": ${it.value}" }) }
        }
    }

    @Test fun optionalSectionsComeBackEmptyAndQuestionStandsForTitle() {
        // The first faq entry has a blank title, so its question "Qui ?" stands in; the second has
        // a real title, which wins over question "x".
        val content = load("""{"about": {}, "terms": $legal, "privacy": $legal, "faq": [{"question": "Qui ?", "title": " "}, {"title": "Quoi ?", "question": "x"}]}""")
        assertEquals(listOf("Qui ?", "Quoi ?"), content.faq.map { it.title })
        assertEquals("Q", content.terms.sections.single().title)
        assertTrue(content.services.isEmpty() && content.regions.isEmpty() && content.gallery.isEmpty() && content.mbi.isEmpty())
        assertNull(content.family)
        assertEquals("", content.about.lead)
    }
}
