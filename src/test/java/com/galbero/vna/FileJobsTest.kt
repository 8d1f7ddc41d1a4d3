/*
 * Tests the bridge handlers that write files, and the writers behind them: text files as UTF-8,
 * workbooks through SimpleXlsxWriterCompat, PDF reports through exportTasReport and
 * DynamicPdfGenerator, and clearing the report cache. Each test writes into a TemporaryFolder and
 * reads the result back with Apache POI or PDFBox. The handlers answer the strings "true" or
 * "false", and a path under a plain file stands for a write that must fail.
 */
package com.galbero.vna

import com.galbero.core.SimpleXlsxWriterCompat
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.shadows.ShadowBitmapFactory
import unnamed.DynamicPdfGenerator

class FileJobsTest : AppTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * These three bytes must open a new text file and must not be written again when more text is
     * appended.
     */
    private val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    // Under a plain file: not even root can write there
    private val unwritable get() = File(tmp.newFile(), "x").path

    /**
     * org.json escapes the values, so paths and newlines reach the handler unchanged.
     */
    private fun json(vararg pairs: Pair<String, Any>) = JSONObject(pairs.toMap()).toString()

    /**
     * Returns every row of the first sheet as text. stringCellValue throws on a numeric cell, so
     * this also checks that "1" and "-3" were stored as text.
     */
    private fun rows(file: File) = FileInputStream(file).use { input ->
        XSSFWorkbook(input).use { wb -> wb.getSheetAt(0).map { row -> row.map { it.stringCellValue } } }
    }

    @Test
    fun saveTextFileWritesUtf8WithABomOnANewFileAndAppendsToAnOldOne() {
        val file = File(tmp.root, "a.csv")
        // Ω takes two bytes in UTF-8, so any other encoding would change the bytes compared.
        assertEquals("true", bridge("saveTextFile", json("path" to file.path, "content" to "Ω,1")))
        assertArrayEquals(bom + "Ω,1".toByteArray(), file.readBytes())
        // Appending adds no second mark and no line break: "Ω,1" followed by "b" gives "Ω,1b".
        assertEquals("true", bridge("saveTextFile", json("path" to file.path, "content" to "b")))
        assertArrayEquals(bom + "Ω,1b".toByteArray(), file.readBytes())
        // A failed write answers "false" instead of throwing.
        assertEquals("false", bridge("saveTextFile", json("path" to unwritable, "content" to "b")))
    }

    @Test
    fun saveExcelFileAppendsRowsToTheFirstSheet() {
        val file = File(tmp.root, "m.xlsx")
        // A line break separates rows and a comma separates cells, so "f,s11\n1,-3" gives two rows
        // of two cells.
        assertEquals("true", bridge("saveExcelFile", json("path" to file.path, "content" to "f,s11\n1,-3")))
        assertEquals("true", bridge("saveExcelFile", json("path" to file.path, "content" to "2,-4")))
        assertEquals(listOf(listOf("f", "s11"), listOf("1", "-3"), listOf("2", "-4")), rows(file))
        assertEquals("false", bridge("saveExcelFile", json("path" to unwritable, "content" to "x")))
    }

    @Test
    fun xlsxAppendKeepsALoneRowZeroTakesAnEmptyFileAsAbsentAndOverwriteReplaces() {
        val file = File(tmp.root, "one.xlsx")
        // A file holding a single row must keep that row when another one is appended.
        SimpleXlsxWriterCompat.overwrite(file, "a")
        SimpleXlsxWriterCompat.append(file, "b")
        assertEquals(listOf(listOf("a"), listOf("b")), rows(file))
        SimpleXlsxWriterCompat.overwrite(file, "c,d")
        assertEquals(listOf(listOf("c", "d")), rows(file))
        // A zero-byte file is treated as absent, so append starts a new workbook instead of
        // failing to read one.
        val empty = tmp.newFile("empty.xlsx")
        SimpleXlsxWriterCompat.append(empty, "e")
        assertEquals(listOf(listOf("e")), rows(empty))
    }

    /**
     * The infos and items are fixed; callers vary only the records and the screenshots.
     */
    private fun report(path: String, records: List<List<String>>, screenshots: List<String>) = bridge("exportTasReport", JSONObject()
        .put("path", path)
        .put("infos", JSONArray(listOf("Operator: Ann", "Model: V1")))
        .put("items", JSONArray(listOf(JSONArray(listOf("Item", "Result")), JSONArray(listOf("S11", "Pass")))))
        .put("records", JSONArray(records.map { JSONArray(it) }))
        .put("screenshots", JSONArray(screenshots)).toString())

    /**
     * The text of each page separately, with pages counted from 1.
     */
    private fun pageTexts(doc: PDDocument) = (1..doc.numberOfPages).map { n ->
        PDFTextStripper().apply { startPage = n; endPage = n }.getText(doc)
    }

    @Test
    fun exportTasReportWritesThePdf() {
        // A real 40×30 PNG, so the screenshot can be decoded and embedded.
        val shot = tmp.newFile("shot.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val file = File(tmp.root, "r.pdf")
        assertEquals("true", report(file.path, listOf(listOf("Freq", "Value"), listOf("1 GHz", "-20 dB")), listOf(shot.path)))
        Loader.loadPDF(file).use { doc ->
            val text = pageTexts(doc).joinToString("")
            // Every section's heading and at least one of its values must appear.
            for (word in listOf("Test Report", "Information", "Operator", "Ann", "Measurements", "S11", "Pass", "Records", "1 GHz", "ScreenShots")) {
                assertTrue(word, text.contains(word))
            }
            // One XObject across all pages: the single embedded screenshot.
            assertEquals(1, doc.pages.sumOf { page -> page.resources.xObjectNames.count() })
        }
    }

    @Test
    fun longReportsRepeatTheHeaderAndNumberPagesUnevenRowsAndUnreadableShotsPass() {
        // With invalid data disallowed, decoding a missing or broken file gives null instead of a
        // fake bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The header has three columns and the rows only two, and 81 rows force more than one
        // page.
        val records = listOf(listOf("Freq", "Value", "Note")) + (1..80).map { listOf("f$it", "v$it") }
        val file = File(tmp.root, "long.pdf")
        assertEquals("true", report(file.path, records, listOf(File(tmp.root, "none.png").path)))
        Loader.loadPDF(file).use { doc ->
            val pages = pageTexts(doc)
            assertTrue(pages.size > 1)
            pages.forEachIndexed { i, text ->
                assertTrue(text.lines().contains("${i + 1}"))
                // The records header is repeated on every page after the first.
                if (i > 0) assertTrue(text.contains("Freq"))
            }
            assertTrue(pages.last().contains("f80"))
            // The unreadable screenshot is skipped, not embedded.
            assertEquals(0, doc.pages.sumOf { page -> page.resources.xObjectNames.count() })
        }
        assertEquals("false", report(unwritable, records, emptyList()))
    }

    @Test
    fun addParagraphWritesEachLineAndPagesALongOne() {
        val file = File(tmp.root, "p.pdf")
        // The line break splits the paragraph into two lines, and both must appear.
        DynamicPdfGenerator(activity).apply { addParagraph("Calibration done.\nNext step") }.save(file.path)
        val text = Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        assertTrue(text.contains("Calibration done.") && text.contains("Next step"))
        val long = File(tmp.root, "long.pdf")
        // One hundred lines must spill onto at least four pages, with the last line kept.
        DynamicPdfGenerator(activity).apply { addParagraph((1..100).joinToString("\n") { "line $it" }) }.save(long.path)
        Loader.loadPDF(long).use { doc ->
            assertTrue(doc.numberOfPages >= 4)
            assertTrue(pageTexts(doc).last().contains("line 100"))
        }
    }

    @Test
    fun clearTasCacheEmptiesTheCacheFolder() {
        // A fixed absolute path, created first so the handler has something to empty.
        val cache = File("/data/UserData/.tas/cache").apply { mkdirs() }
        val entry = File(cache, "x.png").apply { writeText("x") }
        send("clearTasCache", null)
        assertFalse(entry.exists())
        // Only the contents go; the folder itself stays.
        assertTrue(cache.exists())
    }
}
