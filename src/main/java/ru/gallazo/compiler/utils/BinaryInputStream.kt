package ru.gallazo.compiler.utils

import java.io.DataInputStream
import java.io.InputStream

/**
 * A binary image placed at its start address, read byte by byte from a current address.
 */
open class BinaryInputStream(private val data: ByteArray, private val startAddress: Int) {
    private var address = startAddress

    fun getStartAddress() = startAddress

    // The address of the last byte, inclusive.
    fun getEndAddress() = startAddress + data.size - 1

    fun seek(address: Int) {
        this.address = address
    }

    fun getAddress() = address

    fun eof() = address > getEndAddress()

    fun getByte(address: Int) = data[address - startAddress].toInt() and 0xFF

    fun readByte() = getByte(address++)
}

// Raw bytes placed at the offset.
class RomInputStream(input: InputStream, offset: Int) : BinaryInputStream(input.readBytes(), offset)

/**
 * The RKR tape format: the start and end addresses as big-endian words, then the bytes from start
 * to end inclusive. Whatever follows them is ignored.
 */
class RkrInputStream private constructor(input: DataInputStream, start: Int) :
        BinaryInputStream(ByteArray(input.readUnsignedShort() - start + 1).also { input.readFully(it) }, start) {

    constructor(input: InputStream) : this(DataInputStream(input))

    private constructor(input: DataInputStream) : this(input, input.readUnsignedShort())
}
