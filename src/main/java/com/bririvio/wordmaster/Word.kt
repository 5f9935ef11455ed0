package com.bririvio.wordmaster

/**
 * 一个单词。categoryId 是它所在的组（每20个单词一组，从1开始）。
 */
data class Word(
    val id: Int,
    val word: String,
    val chinese: String,
    val phonetic: String,
    val partOfSpeech: String,
    val categoryId: Int
)
