// Stand-in for the host's android.graphics.pdf.PdfDocument, which Robolectric lacks (no shadow, no
// native PDF): a Robolectric shadow, installed for every run by robolectric.properties. Each page's
// Canvas records the text, rectangles, lines and bitmaps drawn on it; writeTo writes them as a real
// PDF with PDFBox, so that a report from a run can be read back.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, RecordingCanvas>>()
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        // Only closing is checked, so a page may start while another is unfinished, where the real
        // PdfDocument throws.
        check(!closed) { "document is closed!" }
        val canvas = RecordingCanvas(pageInfo.pageHeight.toFloat())
        pages += pageInfo to canvas
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        // The real finishPage also throws for a page that is not the current one or is already
        // finished.
        check(!closed) { "document is closed!" }
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        // No check here, while the real writeTo throws once closed or while a page is unfinished.
        PDDocument().use { doc ->
            for ((info, canvas) in pages) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                PDPageContentStream(doc, page).use { stream -> canvas.ops.forEach { it(doc, stream) } }
            }
            doc.save(out)
        }
    }

    @Implementation
    fun close() {
        closed = true
    }

    /** Records what is drawn, in PDF coordinates (y from the bottom). */
    class RecordingCanvas(private val height: Float) : Canvas() {
        /**
         * Coordinates go in as passed, so canvas transforms such as translate or scale are lost,
         * unlike on the canvas of a real PDF page.
         */
        val ops = mutableListOf<(PDDocument, PDPageContentStream) -> Unit>()
        private val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)

        private fun color(paint: Paint?) = Color(paint?.color ?: android.graphics.Color.BLACK, false)

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // The standard font encodes Latin-1 alone
            val shown = text.map { if (it.code in 32..126 || it.code in 160..255) it else '?' }.joinToString("")
            ops += { _, s ->
                s.beginText()
                s.setFont(font, paint.textSize)
                s.setNonStrokingColor(color(paint))
                s.newLineAtOffset(x, height - y)
                s.showText(shown)
                s.endText()
            }
        }

        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            ops += { _, s ->
                s.addRect(left, height - bottom, right - left, bottom - top)
                if (paint.style == Paint.Style.STROKE) {
                    s.setStrokingColor(color(paint)); s.stroke()
                } else {
                    s.setNonStrokingColor(color(paint)); s.fill()
                }
            }
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            ops += { _, s ->
                s.setStrokingColor(color(paint))
                s.setLineWidth(paint.strokeWidth)
                s.moveTo(startX, height - startY)
                s.lineTo(stopX, height - stopY)
                s.stroke()
            }
        }

        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
            ops += { doc, s ->
                s.drawImage(LosslessFactory.createFromImage(doc, image), dst.left, height - dst.bottom, dst.width(), dst.height())
            }
        }
    }
}
