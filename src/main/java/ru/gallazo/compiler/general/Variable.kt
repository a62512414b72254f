/*
 * Describes a declared variable by its data type and address, with an optional array size and
 * struct name.
 */
package ru.gallazo.compiler.general

enum class DataType { BYTE, WORD, PTR, PRGPTR, STRUCTURED }

data class Variable(val name: String, val dataType: DataType, val address: Int, val arraySize: Int? = null,
                    val structName: String? = null)
