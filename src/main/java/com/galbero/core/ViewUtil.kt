/*
 * Finds a free numbered file name by checking the folder and counting up until a name is missing.
 */
package com.galbero.core

import java.io.File

object ViewUtil {
    // The first name prefix_N.suffix, N from 1, that the folder lacks
    fun getNextFileName(dir: File, prefix: String, suffix: String): String =
        generateSequence(1) { it + 1 }.map { "${prefix}_$it.$suffix" }.first { !File(dir, it).exists() }
}
