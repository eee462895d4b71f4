/*
 * String constants and two helpers: one joins names into readable English and one compares strings
 * while ignoring whitespace.
 */
@file:JvmName("StringUtilKt")

package com.brabefen.luna.utils

const val DEFAULT_DATE_TIME_STRING = "2005-03-25"
const val EMPTY_STRING = ""
const val PACKAGE = "package"
const val UTF_8 = "UTF-8"
const val TEXT_HTML = "text/html"
const val NEW_LINE = "\n"
const val NEW_LINE_ESCAPING = "\\n"
const val REDACTED = "REDACTED"
const val UNKNOWN = "UNKNOWN"

const val SYNC = "sync"
const val ASYNC = "async"
const val PERSISTENT = "persistent"

const val COMMA_STRING = ", "
const val SEMICOLON_STRING = "; "
const val AND_STRING = " and "

/**
 * For ["a","b","c"] the loop adds "a, b", then " and c" is appended, giving "a, b and c".
 * ["a","b"] gives "a and b", ["a"] gives "a", and an empty list gives "".
 */
fun getStringFromNameList(nameList: List<String>): String {
    if (nameList.isEmpty()) return EMPTY_STRING

    return buildString {
        for (i in 0..(nameList.size - 2)) {
            append(nameList[i])
            // Adds a comma after every name except the second-to-last.
            if (nameList.size > 2 && i < nameList.size - 2) {
                append(COMMA_STRING)
            }
        }

        if (nameList.size > 1) {
            append(AND_STRING)
        }

        append(nameList[nameList.size - 1])
    }
}

/**
 * Every whitespace character is dropped from both strings before they are compared, so "a b\n"
 * equals "ab".
 */
fun compareStringWithoutWhitespace(content1: String, content2: String): Boolean {
    val string1 = StringBuilder()
    content1.forEach {
        if (!it.isWhitespace()) string1.append(it)
    }
    val string2 = StringBuilder()
    content2.forEach {
        if (!it.isWhitespace()) string2.append(it)
    }
    return (string1.toString() == string2.toString())
}
