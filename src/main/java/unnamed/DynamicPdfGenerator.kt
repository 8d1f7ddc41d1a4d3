/*
 * Lays out a PDF on A4-sized pages by keeping one open page, its canvas and a vertical cursor,
 * currentY, which each add method reads and advances. Before drawing, every add call asks
 * ensureSpace (or, for table rows, the same check written inline) whether its block fits above the
 * footer area. If it does not, the page is finished and a new one started, which also draws the
 * page number and footer rule. Paragraphs, tables and info fields share splitTextByWidth for
 * per-character wrapping and size their rows from it before drawing. Calls must end with save,
 * which finishes the last page, writes the file and closes the document, so the generator cannot
 * be reused afterwards.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream

/**
 * 动态PDF生成器
 * 支持任意字段内容的PDF生成，自动处理分页
 */
class DynamicPdfGenerator(private val context: Context) {
    
    /**
     * Counts the pages started so far. startNewPage increments it before building PageInfo, so the
     * first page is 1 and the footer shows the same number.
     */
    private var pageNumber = 0
    /**
     * Holds every page and is closed by save on both success and failure.
     */
    private val document = PdfDocument()
    /**
     * The page open for drawing. PdfDocument allows only one open page at a time, so this page is
     * finished before the next one starts, and save sets it to null.
     */
    private var currentPage: PdfDocument.Page? = null
    private var currentCanvas: Canvas? = null
    
    // 页面参数（A4尺寸，优雅的边距）
    private val pageWidth = 595  // A4宽度（72 DPI）
    /**
     * Page size is in PDF points (1/72 inch). With the 30-point side margins, contentWidth is 595
     * - 60 = 535.
     */
    private val pageHeight = 842 // A4高度（72 DPI）
    private val marginLeft = 30f
    private val marginRight = 30f
    /**
     * currentY restarts at the top margin on every new page. The bottom margin is combined with a
     * 25-point footer allowance in the space checks.
     */
    private val marginTop = 45f
    private val marginBottom = 45f
    
    // 当前Y位置
    private var currentY = marginTop
    
    // 画笔定义
    private val textPaint = Paint().apply {
        // textPaint draws paragraphs and table data cells, and is one of the two paints measured
        // when sizing table columns.
        color = Color.parseColor("#4A5568")  // 柔和的深灰色
        textSize = 9.5f  // 统一基础字体大小，更精致
        isAntiAlias = true
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    
    /**
     * Header cells are measured with this paint as well as textPaint, so each column is wide
     * enough for either style.
     */
    private val tableHeaderTextPaint = Paint().apply {
        color = Color.parseColor("#3D4F5F")  // 优雅的蓝灰色
        textSize = 9.5f  // 与正文一致的字体大小
        isAntiAlias = true
        letterSpacing = 0.03f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    
    /**
     * Strokes the table's top, side and data-row bottom edges. The header row's bottom edge uses
     * tableHeaderBorderPaint instead.
     */
    private val tableBorderPaint = Paint().apply {
        color = Color.parseColor("#D5DCE3")  // 优雅的浅灰蓝色
        strokeWidth = 0.6f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    
    private val tableHeaderBorderPaint = Paint().apply {
        color = Color.parseColor("#B8C5D1")  // 表头边框稍深一点
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    
    private val tableHeaderBgPaint = Paint().apply {
        color = Color.parseColor("#E8EEF4")  // 优雅的浅蓝灰色背景
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    /**
     * Fills the odd-numbered data rows, counted from the first data row on each page.
     */
    private val tableRowAltBgPaint = Paint().apply {
        color = Color.parseColor("#F6F8FB")  // 更柔和的淡蓝色交替背景
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    /**
     * Draws the footer rule above the page number.
     */
    private val linePaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    
    // 浅灰色填充画笔
    private val fillPaint = Paint().apply {
        color = Color.parseColor("#F2F2F2")
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    // 标题左侧蓝线画笔
    private val sectionTitleBorderPaint = Paint().apply {
        color = Color.parseColor("#0D47A1")  // 深蓝色
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    
    // 标题文字画笔（粗体）
    private val sectionTitleTextPaint = Paint().apply {
        color = Color.BLACK
        textSize = 12f
        isAntiAlias = true
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
    
    // 文档主标题画笔（更醒目但不过分）
    private val documentTitleTextPaint = Paint().apply {
        color = Color.parseColor("#1A2B3C")  // 深蓝灰色
        textSize = 22f  // 醒目但不过分的字体大小
        isAntiAlias = true
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    
    /**
     * Draws the page number in the footer.
     */
    private val smallPaint = Paint().apply {
        color = Color.DKGRAY
        textSize = 9f
        isAntiAlias = true
    }
    
    // 信息字段标签画笔（更优雅的样式）
    private val infoLabelPaint = Paint().apply {
        color = Color.parseColor("#5A6B7A")  // 优雅的蓝灰色
        textSize = 9.5f  // 与正文一致
        isAntiAlias = true
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    
    // 信息字段内容画笔（更优雅的样式）
    private val infoContentPaint = Paint().apply {
        color = Color.parseColor("#4A5568")  // 优雅的深灰色
        textSize = 9.5f  // 与正文一致
        isAntiAlias = true
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    
    // 信息字段虚线边框画笔
    private val infoDashedBorderPaint = Paint().apply {
        color = Color.parseColor("#D0D7DE")  // 优雅的浅灰蓝色
        strokeWidth = 0.6f
        style = Paint.Style.STROKE
        // The dash pattern draws 4 points and skips 3; it is used for the underline of each info
        // field cell.
        pathEffect = DashPathEffect(floatArrayOf(4f, 3f), 0f)  // 虚线效果
        isAntiAlias = true
    }
    
    // 可用内容宽度
    private val contentWidth: Float
        get() = pageWidth - marginLeft - marginRight
    
    /**
     * 初始化并开始第一页
     */
    init {
        // Placed after every paint above because Kotlin runs property initialisers and init blocks
        // in source order, and startNewPage draws the footer with smallPaint. This opens the first
        // page before any add call.
        startNewPage()
    }
    
    /**
     * 开始新页面
     */
    private fun startNewPage() {
        // The previous page must be finished first, because PdfDocument rejects startPage while
        // another page is still open.
        currentPage?.let { document.finishPage(it) }
        
        pageNumber++
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        currentPage = document.startPage(pageInfo)
        currentCanvas = currentPage?.canvas
        // Resetting the cursor after the page switch puts the next block at the top margin.
        currentY = marginTop
        
        // 绘制页眉页脚
        drawHeaderFooter()
    }
    
    /**
     * 绘制页眉页脚
     */
    private fun drawHeaderFooter() {
        val canvas = currentCanvas ?: return
        
        // 页脚
        val footerText = "${pageNumber}"
        // Right-aligns the number by subtracting its measured width from the right content edge,
        // at y = 842 - 15 = 827, below the rule at 817.
        canvas.drawText(
            footerText,
            pageWidth - marginRight - smallPaint.measureText(footerText),
            pageHeight - 15f,
            smallPaint
        )
        
        // 页脚上方横线
        canvas.drawLine(
            marginLeft,
            pageHeight - 25f,
            pageWidth - marginRight,
            pageHeight - 25f,
            linePaint
        )
    }
    
    /**
     * 检查是否需要新页，如果需要则创建新页
     * @param requiredHeight 需要的高度
     */
    private fun ensureSpace(requiredHeight: Float) {
        // Content may reach 842 - 45 - 25 = 772, which keeps blocks clear of the footer rule at
        // 817. Only one new page is started per call; a block split across pages calls it again.
        val availableHeight = pageHeight - marginBottom - 25f // 减去页脚高度
        if (currentY + requiredHeight > availableHeight) {
            startNewPage()
        }
    }
    
    /**
     * 添加标题（左侧有蓝色竖线的样式，紧凑优雅的矩形）
     */
    fun addTitle(title: String) {
        val borderWidth = 4f  // 左侧蓝线宽度
        val padding = 10f  // 优雅的内边距
        val rectHeight = 28f  // 固定矩形高度
        // The block advances 36 points: the 28-point box plus an 8-point gap below it.
        val requiredSpace = rectHeight + 8f
        ensureSpace(requiredSpace)
        
        val canvas = currentCanvas ?: return
        
        // 计算矩形位置和尺寸
        val rectLeft = marginLeft
        val rectRight = rectLeft + contentWidth
        val rectTop = currentY
        val rectBottom = rectTop + rectHeight
        
        // 绘制浅灰色背景矩形（占满内容宽度）
        canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, fillPaint)
        
        // 绘制左侧蓝色竖线
        val borderRight = rectLeft + borderWidth
        canvas.drawRect(rectLeft, rectTop, borderRight, rectBottom, sectionTitleBorderPaint)
        
        // 绘制标题文字（垂直居中，粗体，在蓝线右侧，字体大小12）
        val textX = rectLeft + borderWidth + padding  // 优雅的文字边距
        val centerY = rectTop + rectHeight / 2f
        val fm = sectionTitleTextPaint.fontMetrics
        // centerY minus half the text height is the top of the text box, and subtracting the
        // negative ascent moves down to the baseline. For example, with rectTop 45 the text box is
        // centred on y = 59.
        val textY = centerY - (fm.descent - fm.ascent) / 2f - fm.ascent
        
        canvas.drawText(title, textX, textY, sectionTitleTextPaint)
        
        currentY += requiredSpace  // 优雅的间距
    }
    
    /**
     * 添加文档主标题（更醒目但不过分的大标题）
     * @param title 文档标题
     */
    fun addDocumentTitle(title: String) {
        val fm = documentTitleTextPaint.fontMetrics
        // Full text height from ascent to descent. The block reserves and advances this height
        // plus 6 + 16 = 22 points.
        val titleHeight = fm.descent - fm.ascent
        val spacing = 6f  // 标题后优雅的间距
        val topSpacing = 16f  // 标题前的优雅间距
        val requiredSpace = titleHeight + spacing + topSpacing
        ensureSpace(requiredSpace)
        
        val canvas = currentCanvas ?: return
        
        // 绘制标题（左对齐）
        val baseline = currentY - fm.ascent
        // The baseline is currentY minus the negative ascent, so the glyph tops sit at currentY
        // and all 22 points of spacing fall below the title.
        canvas.drawText(title, marginLeft, baseline, documentTitleTextPaint)
        
        currentY += requiredSpace
    }
    
    /**
     * 添加空白间距
     * @param space 空白高度（像素）
     */
    fun addSpace(space: Float = 10f) {
        // Space is checked before the cursor moves, so a gap that would cross the footer area
        // starts a new page and is then applied at its top.
        ensureSpace(space)
        currentY += space
    }
    
    /**
     * 添加段落文字
     * @param text 文字内容
     * @param lineHeight 行高（像素），默认16f
     */
    fun addParagraph(text: String, lineHeight: Float = 16f) {
        // Lines are wrapped 4 points narrower than the content width so they stay clear of the
        // right margin.
        val usableWidth = contentWidth - 4f  // 优雅的边距
        val lines = splitTextByWidth(text, textPaint, usableWidth)
        
        // 估算需要的高度
        val estimatedHeight = lines.size * lineHeight + 8f
        // This estimate moves a paragraph that fits on a page, but not on the current one, to a
        // fresh page as a whole. A paragraph taller than a page is instead broken by the per-line
        // check below.
        ensureSpace(estimatedHeight)
        
        for (line in lines) {
            ensureSpace(lineHeight)
            // currentY is used as the baseline here, not as the top of the line, so the glyphs
            // extend upward above it.
            currentCanvas?.drawText(line, marginLeft, currentY, textPaint)
            currentY += lineHeight
        }
        
        // Added after the last line, on top of the per-line advance.
        currentY += 6f  // 优雅的段落间距
    }
    
    /**
     * 添加信息字段（两列布局，带虚线边框和标签-内容分栏）
     * @param entries 字段列表，格式为 ["标签: 内容", ...]（最多两列）
     */
    fun addInfoFields(entries: List<String>) {
        // An empty list draws nothing and leaves currentY unchanged.
        if (entries.isEmpty()) return
        
        val padding = 6f  // 优雅的内边距
        val labelWidth = 90f  // 标签区域固定宽度
        val baseLineSpacing = 14f  // 优雅的基础行间距
        val minRowHeight = 24f  // 优雅的最小行高度
        val columnSpacing = 16f  // 两列间距16像素
        // With contentWidth 535, each column is (535 - 16) / 2 = 259.5 points, of which 90 go to
        // the label and 169.5 to the content.
        val columnWidth = (contentWidth - columnSpacing) / 2f  // 每列可用宽度
        val fieldContentWidth = columnWidth - labelWidth  // 每列内容区域宽度
        
        // 解析所有字段
        val parsedFields = entries.map { parseInfoField(it) }
        
        // 按两两分组
        val rows = parsedFields.chunked(2)
        
        // Entries are paired in input order. An odd count leaves the last row with only a left
        // column.
        for (row in rows) {
            val leftField = row[0]
            val rightField = row.getOrNull(1)
            
            // 计算左列和右列各自的高度（考虑文字换行）
            val leftHeight = calculateInfoItemHeight(
                leftField, labelWidth, fieldContentWidth, padding, baseLineSpacing, minRowHeight
            )
            // A missing right field contributes height 0, so the left field alone decides the row
            // height.
            val rightHeight = rightField?.let {
                calculateInfoItemHeight(
                    it, labelWidth, fieldContentWidth, padding, baseLineSpacing, minRowHeight
                )
            } ?: 0f
            
            // 该行的高度取两列中较高的那个，以确保两列对齐
            val rowHeight = maxOf(leftHeight, rightHeight, minRowHeight)
            
            // The whole row is kept together on one page. rowTop is read after this check, so it
            // reflects any page change.
            ensureSpace(rowHeight)
            
            val canvas = currentCanvas ?: return
            val rowTop = currentY
            val rowBottom = rowTop + rowHeight
            
            // 绘制左列
            val leftX = marginLeft
            drawInfoFieldItem(
                canvas, leftField, leftX, rowTop, columnWidth, rowHeight,
                labelWidth, fieldContentWidth, padding, baseLineSpacing
            )
            
            // 绘制右列（如果存在）
            if (rightField != null) {
                // The right column starts at 30 + 259.5 + 16 = 305.5.
                val rightX = marginLeft + columnWidth + columnSpacing
                drawInfoFieldItem(
                    canvas, rightField, rightX, rowTop, columnWidth, rowHeight,
                    labelWidth, fieldContentWidth, padding, baseLineSpacing
                )
            }
            
            // 移动到该行下方
            currentY = rowBottom
        }
        
        currentY += 8f  // 优雅的块间距
    }
    
    /**
     * 添加上下布局表格（表头在上，表格在下）
     * @param tableData 表格数据，第一行为表头，后续行为数据行
     */
    fun addTable(tableData: List<List<String>>) {
        if (tableData.isEmpty()) {
            return
        }

        // Padding short rows with empty strings lets later loops index row[col] up to the header's
        // column count. The widest row, header or data, sets that count.
        val normalizedData = normalizeTable(tableData)
        val headers = normalizedData.first()
        val dataRows = normalizedData.drop(1)
        val columnCount = headers.size
        if (columnCount == 0) {
            return
        }

        val cellPadding = 8f
        val minRowHeight = 28f
        // Widths come from all rows, including the header, and are computed once, so every page of
        // the table uses the same columns.
        val columnWidths = calculateColumnWidths(normalizedData, contentWidth)
        val tableLeft = marginLeft
        val tableRight = tableLeft + contentWidth

        // isFirstRow true makes the header draw the table's top edge as well as its sides and
        // bottom.
        drawHeaderRow(headers, columnWidths, cellPadding, minRowHeight, tableLeft, tableRight, columnCount, isFirstRow = true)

        // 当前页内的数据行序号，换页后重新计数
        var rowIndex = 0
        dataRows.forEach { row ->
            val rowHeight = calculateRowHeight(row, columnWidths, textPaint, cellPadding, minRowHeight)
            // Same limit as ensureSpace, checked inline so that a page break can be followed by a
            // repeated header row and a reset of the stripe counter.
            val availableHeight = pageHeight - marginBottom - 25f
            if (currentY + rowHeight > availableHeight) {
                startNewPage()
                drawHeaderRow(headers, columnWidths, cellPadding, minRowHeight, tableLeft, tableRight, columnCount, isFirstRow = true)
                rowIndex = 0
            }

            val canvas = currentCanvas ?: return
            val rowTop = currentY
            val rowBottom = rowTop + rowHeight

            // Only odd indices are shaded, so the first data row on each page is never shaded.
            if (rowIndex % 2 == 1) {
                canvas.drawRect(tableLeft, rowTop, tableRight, rowBottom, tableRowAltBgPaint)
            }

            // Data rows draw only their bottom and side edges; the row above supplies the top
            // line.
            drawTableRowBorders(tableLeft, tableRight, canvas, rowTop, rowBottom, isFirstRow = false, isHeaderRow = false)
            drawTableRowCells(tableLeft, columnCount, columnWidths, cellPadding, canvas, row, rowHeight, rowTop, textPaint)
            currentY += rowHeight
            rowIndex++
        }

        // Leaves a 12-point gap after the table.
        currentY += 12f
    }
    
    /**
     * Each row draws its bottom edge and both sides; only a row flagged as first also draws its
     * top edge. A header row's bottom edge uses the header border paint, and every other line uses
     * the regular border paint.
     */
    private fun drawTableRowBorders(tableLeft: Float, tableRight: Float, canvas: Canvas, rowTop: Float, rowBottom: Float, isFirstRow: Boolean, isHeaderRow: Boolean) {
        val borderPaint = if (isHeaderRow) tableHeaderBorderPaint else tableBorderPaint
        if (isFirstRow) {
            canvas.drawLine(tableLeft, rowTop, tableRight, rowTop, tableBorderPaint)
        }
        canvas.drawLine(tableLeft, rowBottom, tableRight, rowBottom, borderPaint)
        canvas.drawLine(tableLeft, rowTop, tableLeft, rowBottom, tableBorderPaint)
        canvas.drawLine(tableRight, rowTop, tableRight, rowBottom, tableBorderPaint)
    }
    
    /**
     * Walks the columns left to right, advancing x by each column's width. row must have at least
     * columnCount items, which normalizeTable ensures for table rows.
     */
    private fun drawTableRowCells(tableLeft: Float, columnCount: Int, columnWidths: FloatArray, cellPadding: Float, canvas: Canvas, row: List<String>, rowHeight: Float, rowTop: Float, textPaint: Paint) {
        var currentX = tableLeft
        for (col in 0 until columnCount) {
            val columnWidth = columnWidths[col]
            drawCellText(canvas, row[col], currentX, rowTop, columnWidth, rowHeight, textPaint, cellPadding)
            currentX += columnWidth
        }
    }
    
    /**
     * Sizes one header row, reserves space for it and draws its background, borders and text at
     * currentY, then advances the cursor by its height. addTable calls it at the start and again
     * after each page break inside the table.
     */
    private fun drawHeaderRow(
        headers: List<String>,
        columnWidths: FloatArray,
        cellPadding: Float,
        minRowHeight: Float,
        tableLeft: Float,
        tableRight: Float,
        columnCount: Int,
        isFirstRow: Boolean
    ) {
        val headerHeight = calculateRowHeight(headers, columnWidths, tableHeaderTextPaint, cellPadding, minRowHeight)
        // If the header does not fit, a new page is started before it is drawn.
        ensureSpace(headerHeight)

        val canvas = currentCanvas ?: return
        val rowTop = currentY
        val rowBottom = rowTop + headerHeight

        canvas.drawRect(tableLeft, rowTop, tableRight, rowBottom, tableHeaderBgPaint)
        drawTableRowBorders(tableLeft, tableRight, canvas, rowTop, rowBottom, isFirstRow, true)
        drawTableRowCells(tableLeft, columnCount, columnWidths, cellPadding, canvas, headers, headerHeight, rowTop, tableHeaderTextPaint)

        currentY += headerHeight
    }
    
    /**
     * 添加图片内容（默认铺满内容宽度，支持分页）
     * @param imagePaths 图片本地路径列表
     * @param imageWidth 期望绘制的宽度（像素），默认铺满
     * @param imageHeight 期望绘制的高度（像素），默认一个较为合适的高度
     * @param title 可选的图片区标题
     */
    fun addImages(
        imagePaths: List<String>,
        imageWidth: Float = contentWidth,
        imageHeight: Float = 180f,
        title: String? = null
    ) {
        // With no paths nothing is drawn, not even the title.
        if (imagePaths.isEmpty()) return

        if (!title.isNullOrBlank()) {
            addTitle(title)
        }

        imagePaths.forEach { path ->
            val bitmap: Bitmap? = decodeSampledBitmapFromPath(path, 1200, 1200)
            // An image that fails to decode is skipped without reserving any space.
            if (bitmap == null) return@forEach

            // 估算图片所需高度（保留一定标题和间距空间）
            ensureSpace(imageHeight + 28f)

            val canvas = currentCanvas ?: return
            // The destination box starts at the left margin with the requested size, and
            // drawBitmapFitCenter centres the image inside it. The space check above reserves 28
            // points beyond the image, while the cursor advances only imageHeight + 14.
            val dstRect = RectF(marginLeft, currentY, marginLeft + imageWidth, currentY + imageHeight)

            drawBitmapFitCenter(canvas, bitmap, dstRect)
            currentY += imageHeight + 14f

            // Each bitmap is released right after drawing, so at most one decoded image is held at
            // a time.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * 保存PDF文件
     * @param fileName 文件名（包含完整路径）
     * @return 文件对象，如果失败返回null
     */
    fun save(fileName: String): File? {
        // The open page must be finished before writeTo. The document is closed afterwards on
        // success or failure, so no add or save call can follow.
        return try {
            // 完成当前页面
            currentPage?.let {
                document.finishPage(it)
                currentPage = null
            }
            
            val file = File(fileName)
            
            // 使用FileOutputStream并确保写入完成
            FileOutputStream(file).use { outputStream ->
                document.writeTo(outputStream)
                outputStream.flush()
                // sync asks the system to push the written bytes to storage before use closes the
                // stream.
                outputStream.fd.sync()  // 强制同步到磁盘
            }
            
            // 设置文件权限，所有人可读写
            file.setWritable(true, false)
            file.setReadable(true, false)
            
            // 关闭文档
            document.close()
            
            file
        } catch (e: Exception) {
            // Any failure while finishing, writing or closing is printed to the stack trace and
            // turned into a null result.
            e.printStackTrace()
            try {
                document.close()
            } catch (e2: Exception) {
                // 忽略关闭时的异常
            }
            null
        }
    }
    
    /**
     * 规范表格数据：补齐所有行的列数，保证表头与数据列数一致
     */
    private fun normalizeTable(tableData: List<List<String>>): List<List<String>> {
        // The widest row sets the column count. For example, rows of sizes 3, 2 and 4 all become 4
        // long, with empty strings appended.
        val maxColumnCount = tableData.maxOfOrNull { it.size } ?: 0
        return tableData.map { row ->
            if (row.size == maxColumnCount) row else row + List(maxColumnCount - row.size) { "" }
        }
    }
    
    /**
     * 根据表格数据动态计算各列宽度
     */
    private fun calculateColumnWidths(tableData: List<List<String>>, totalWidth: Float): FloatArray {
        // The column count comes from the first row, which after normalizeTable matches every row.
        val columnCount = tableData.firstOrNull()?.size ?: 0
        val maxWidths = FloatArray(columnCount) { 0f }
        
        tableData.forEach { row ->
            for (col in row.indices) {
                val text = row[col]
                val headerWidth = tableHeaderTextPaint.measureText(text)
                val dataWidth = textPaint.measureText(text)
                // Each cell is measured with both the header and body paints and floored at 40
                // points, so every raw column width ends up at least 40 + 16 = 56.
                val targetWidth = maxOf(headerWidth, dataWidth, 40f)
                if (targetWidth > maxWidths[col]) {
                    maxWidths[col] = targetWidth
                }
            }
        }
        
        val padding = 16f
        for (col in 0 until columnCount) {
            maxWidths[col] = maxWidths[col] + padding
        }
        
        // Raw widths are scaled to fill totalWidth in proportion. For example, raw widths 56 and
        // 216 (total 272) on 535 points become about 110.1 and 424.9.
        val totalMeasured = maxWidths.sum()
        if (totalMeasured <= 0f) {
            val averageWidth = totalWidth / columnCount
            return FloatArray(columnCount) { averageWidth }
        }
        
        val adjustedWidths = FloatArray(columnCount)
        for (i in 0 until columnCount) {
            adjustedWidths[i] = maxWidths[i] / totalMeasured * totalWidth
            // Each column is floored at 50 points, and this clamping can push the sum past
            // totalWidth.
            if (adjustedWidths[i] < 50f) {
                adjustedWidths[i] = 50f
            }
        }
        
        val adjustedTotal = adjustedWidths.sum()
        // Rescaling brings the sum back to totalWidth. For example, if clamping raised the total
        // to 545, every width is multiplied by 535 / 545.
        if (adjustedTotal != totalWidth) {
            val finalScale = totalWidth / adjustedTotal
            for (i in 0 until columnCount) {
                adjustedWidths[i] = adjustedWidths[i] * finalScale
            }
        }
        
        return adjustedWidths
    }

    /**
     * 计算当前行的高度，根据各列内容自适应
     */
    private fun calculateRowHeight(
        rowItems: List<String>,
        columnWidths: FloatArray,
        paint: Paint,
        padding: Float,
        minRowHeight: Float
    ): Float {
        // Rows use a fixed 14-point line step. With padding 8, a one-line cell needs 16 + 14 = 30,
        // above the 28-point minimum, and three lines need 16 + 42 = 58.
        val lineHeight = 14f
        var maxRequired = minRowHeight
        for (i in rowItems.indices) {
            val text = rowItems[i]
            // rowItems must not be longer than columnWidths, or this index goes out of range.
            val columnWidth = columnWidths[i]
            val usableWidth = columnWidth - padding * 2
            val lines = splitTextByWidth(text, paint, usableWidth)
            val requiredHeight = padding * 2 + lines.size * lineHeight
            if (requiredHeight > maxRequired) {
                maxRequired = requiredHeight
            }
        }
        return maxRequired
    }
    
    /**
     * 在指定矩形区域绘制文本
     */
    private fun drawCellText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        paint: Paint,
        padding: Float
    ) {
        val lineHeight = 14f
        val usableWidth = width - padding * 2
        val lines = splitTextByWidth(text, paint, usableWidth)
        val fontMetrics = paint.fontMetrics
        val textBlockHeight = fontMetrics.descent - fontMetrics.ascent
        // A single line is centred vertically in the cell. Multiple lines start at the top padding
        // and stack downward in 14-point steps.
        var currentTextY = if (lines.size == 1) {
            y + (height - textBlockHeight) / 2f - fontMetrics.ascent
        } else {
            y + padding - fontMetrics.ascent
        }
        
        lines.forEach { line ->
            if (currentTextY > y + height - padding + fontMetrics.descent) {
                return
            }
            canvas.drawText(line, x + padding, currentTextY, paint)
            currentTextY += lineHeight
        }
    }
    
    /**
     * 信息字段（标签: 内容）
     */
    private data class InfoField(val label: String, val content: String)
    
    private fun parseInfoField(field: String): InfoField {
        /**
         * Splits at the first colon-space pair only, so "Name: a: b" gives label "Name" and
         * content "a: b". A string without that pair becomes a label with empty content.
         */
        val colonIndex = field.indexOf(": ")
        return if (colonIndex >= 0) {
            val label = field.substring(0, colonIndex)
            val content = field.substring(colonIndex + 2)
            InfoField(label, content)
        } else {
            InfoField(field, "")
        }
    }
    
    /**
     * 计算信息字段项的高度
     */
    private fun calculateInfoItemHeight(
        field: InfoField,
        labelWidth: Float,
        fieldContentWidth: Float,
        padding: Float,
        lineHeight: Float,
        minHeight: Float
    ): Float {
        val labelLines = splitTextByWidth(field.label, infoLabelPaint, labelWidth - padding * 2)
        val contentLines = splitTextByWidth(field.content, infoContentPaint, fieldContentWidth - padding * 2)
        // The taller of label and content decides the height. With padding 6 and a 14-point line
        // step, one line gives 26, above the 24 minimum, and two lines give 40.
        val maxLines = maxOf(labelLines.size, contentLines.size, 1)
        return maxOf(minHeight, padding * 2 + maxLines * lineHeight)
    }
    
    /**
     * 绘制单个信息字段项
     */
    private fun drawInfoFieldItem(
        canvas: Canvas,
        field: InfoField,
        x: Float,
        rowTop: Float,
        width: Float,
        rowHeight: Float,
        labelWidth: Float,
        fieldContentWidth: Float,
        padding: Float,
        lineHeight: Float
    ) {
        // 绘制标签（左侧）
        drawInfoFieldText(canvas, field.label, x, rowTop, labelWidth, rowHeight, infoLabelPaint, padding, lineHeight)
        
        // 绘制内容（中间）
        val contentX = x + labelWidth
        // The content area starts right after the 90-point label area within the same column.
        drawInfoFieldText(canvas, field.content, contentX, rowTop, fieldContentWidth, rowHeight, infoContentPaint, padding, lineHeight)
        
        // 绘制底部虚线边框
        val rowBottom = rowTop + rowHeight
        // The dashed line spans the full column width at the row's bottom, so paired fields each
        // get their own underline, separated by the column gap.
        canvas.drawLine(x, rowBottom, x + width, rowBottom, infoDashedBorderPaint)
    }
    
    /**
     * 绘制信息字段文本（支持自动换行，从顶部内边距处开始）
     */
    private fun drawInfoFieldText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        paint: Paint,
        padding: Float,
        lineHeight: Float
    ) {
        val usableWidth = width - padding * 2
        val lines = splitTextByWidth(text, paint, usableWidth)
        
        // 计算首行基线
        val fontMetrics = paint.fontMetrics
        // Text starts at the top padding rather than being centred, so label and content tops line
        // up across the row.
        var currentTextY = y + padding - fontMetrics.ascent
        
        lines.forEach { line ->
            if (currentTextY + fontMetrics.descent > y + height - padding) {
                return  // 超出范围，停止绘制
            }
            canvas.drawText(line, x + padding, currentTextY, paint)
            currentTextY += lineHeight
        }
    }
    
    /**
     * 根据最大宽度对文本逐字符进行分行
     */
    private fun splitTextByWidth(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Empty text still yields one empty line, so height calculations always count at least one
        // line.
        if (text.isEmpty()) return listOf("")
        
        val result = mutableListOf<String>()
        // Explicit newlines always break, and an empty segment, such as between two consecutive
        // newlines, becomes an empty line.
        val rawLines = text.split("\n")
        
        for (rawLine in rawLines) {
            if (rawLine.isEmpty()) {
                result.add("")
                continue
            }
            
            var currentLine = ""
            for (char in rawLine) {
                val candidate = currentLine + char
                // Wrapping is per character, not per word, and each candidate line is measured
                // again in full.
                if (paint.measureText(candidate) <= maxWidth) {
                    currentLine = candidate
                } else {
                    if (currentLine.isNotEmpty()) {
                        result.add(currentLine)
                    }
                    // A character that is wider than maxWidth on its own still goes on a line by
                    // itself, so such a line can exceed the width.
                    currentLine = char.toString()
                }
            }
            if (currentLine.isNotEmpty()) {
                result.add(currentLine)
            }
        }
        
        return result
    }

    /**
     * 从本地路径解码按需缩放的位图，避免内存占用过大
     */
    private fun decodeSampledBitmapFromPath(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // The first pass reads only the dimensions into options. The second pass decodes the
            // pixels at the chosen sample size.
            BitmapFactory.decodeFile(path, options)
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // decodeFile returns null when the file cannot be decoded, and addImages treats that
            // as a skip.
            BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height: Int = options.outHeight
        val width: Int = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2
            // Doubles the factor while both halved sides stay at or above the request. For
            // 4000x3000 with 1200x1200, the halves 2000x1500 pass at factor 1, then 1000 fails at
            // factor 2, so the decode is 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * 按比例适配（fit）绘制位图到目标矩形，保持纵横比
     */
    private fun drawBitmapFitCenter(canvas: Canvas, bitmap: Bitmap, targetRect: RectF) {
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val targetWidth = targetRect.width()
        val targetHeight = targetRect.height()

        // The smaller ratio keeps the whole image inside the box. For example, a 2000x1500 image
        // in a 535x180 box scales by 0.12 to 240x180 and is centred with 147.5 points on each
        // side.
        val scale: Float = minOf(targetWidth / bitmapWidth, targetHeight / bitmapHeight)
        val drawWidth: Float = bitmapWidth * scale
        val drawHeight: Float = bitmapHeight * scale
        val left: Float = targetRect.left + (targetWidth - drawWidth) / 2f
        val top: Float = targetRect.top + (targetHeight - drawHeight) / 2f
        val dstRect: RectF = RectF(left, top, left + drawWidth, top + drawHeight)

        // A null source rectangle draws the whole bitmap into dstRect.
        canvas.drawBitmap(bitmap, null, dstRect, null)
    }
}
