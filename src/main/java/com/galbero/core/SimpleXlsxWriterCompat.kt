/*
 * Writes comma- and newline-separated text as rows of cells into the first sheet of an .xlsx file,
 * either after the existing rows or into a new workbook. The whole workbook is rebuilt in memory
 * and written back, so overwriting drops any other sheets.
 */
package com.galbero.core

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.apache.poi.xssf.usermodel.XSSFWorkbook

object SimpleXlsxWriterCompat {

    @Throws(IOException::class)
    fun append(file: File, text: String?) {
        write(file, text, true)
    }

    @Throws(IOException::class)
    fun overwrite(file: File, text: String?) {
        write(file, text, false)
    }

    @Throws(IOException::class)
    fun write(file: File, text: String?, append: Boolean) {
        val content = text ?: ""

        val parent = file.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        // A zero-length file starts a new workbook instead of being parsed.
        val exists = file.exists() && file.length() > 0

        val workbook = if (append && exists) {
            FileInputStream(file).use { fileInputStream ->
                XSSFWorkbook(fileInputStream)
            }
        } else {
            XSSFWorkbook()
        }

        val sheet = if (workbook.numberOfSheets > 0) {
            workbook.getSheetAt(0)
        } else {
            workbook.createSheet("Sheet1")
        }

        // lastRowNum is 0 both for an empty sheet and for one holding only row 0, so row 0 is
        // checked to tell them apart.
        var rowIndex =
            if (append && exists && (sheet.lastRowNum != 0 || sheet.getRow(0) != null)) {
                sheet.lastRowNum + 1
            } else {
                0
            }

        // Quoting is not handled: "a,b\nc" gives row [a, b] then row [c]. Null or empty text still
        // adds one row with a single empty cell.
        val rows = content.split("\n")
        for (line in rows) {
            val row = sheet.createRow(rowIndex++)
            val cells = line.split(",")
            for (index in cells.indices) {
                val cell = row.createCell(index)
                cell.setCellValue(cells[index])
            }
        }

        FileOutputStream(file, false).use { outputStream ->
            workbook.write(outputStream)
            outputStream.flush()
        }

        workbook.close()
    }
}
