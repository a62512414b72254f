package ru.gallazo.therat.arch.avr

import ru.gallazo.compiler.compiler.CompilerException

data class RegisterBit(val name: String, val number: Int)

/**
 * The I/O registers of a device, at the addresses its include file gives: I/O addresses up to
 * 0x3F, data addresses above.
 */
class AvrDevice(val name: String) {
    private val ioAddrs: Map<String, Int> = when (name) {
        "atmega328p" -> ports("BCD", 0x03)
        "atmega2560" -> ports("ABCDEFG", 0x00) + ports("HJKL", 0x100)
        else -> throw CompilerException("Unknown device: $name", null)
    }

    fun getIoAddr(register: String): Int =
            ioAddrs[register] ?: throw CompilerException("Unknown register of $name: $register", null)

    // Each port has PINx, DDRx and PORTx in a row.
    private fun ports(letters: String, base: Int): Map<String, Int> = letters.withIndex().flatMap { (i, letter) ->
        listOf("PIN", "DDR", "PORT").mapIndexed { j, prefix -> prefix + letter to base + 3 * i + j }
    }.toMap()
}
