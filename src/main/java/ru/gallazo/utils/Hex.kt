package ru.gallazo.utils

// Four upper-case hex digits with no prefix, for example 0x0100 gives "0100".
fun Int.hexWord() = "%04X".format(this)
