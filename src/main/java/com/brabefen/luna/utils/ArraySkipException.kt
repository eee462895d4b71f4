package com.brabefen.luna.utils

/** A skip of [length] bytes from [startIndex] that runs past the end of an array of [arraySize]. */
class ArraySkipException(arraySize: Int, startIndex: Int, length: Int) :
    IndexOutOfBoundsException("Cannot skip $length bytes from index $startIndex of an array of size $arraySize")
