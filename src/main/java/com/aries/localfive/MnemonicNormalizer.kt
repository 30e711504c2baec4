/*
 * Collapses a phrase to lowercase words joined by single spaces; blank input becomes an empty
 * string with zero words.
 */
package com.aries.localfive

/** Canonical BIP-39 phrase encoding: lowercase words separated by one space. */
object MnemonicNormalizer {
    fun normalize(input: String): String =
        input.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")

    fun wordCount(input: String): Int = normalize(input).let { if (it.isEmpty()) 0 else it.split(' ').size }
}
