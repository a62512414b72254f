/*
 * Compiles short bus sources for a named AVR device and compares the assembly, joined with
 * newlines, or a CompilerException's location and message; the option string picks how a partial
 * port is written.
 */
package ru.gallazo.therat.avr

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ru.gallazo.compiler.compiler.CompilerException
import ru.gallazo.therat.arch.avr.AvrDevice

class AvrRatCompilerTest {

    private fun compile(device: String, vararg lines: String) =
            AvrRatCompiler(AvrDevice(device)).compile(lines.joinToString("\n"), "t.rat").joinToString("\n")

    // PD3..PD0 from r17's low nibble, PB7..PB0 from r16
    private val twoPorts = "bus b = PD3, PD2, PD1, PD0, PB7, PB6, PB5, PB4, PB3, PB2, PB1, PB0"

    @Test
    fun writesWholePorts() {
        assertEquals("\tout\t5, r16", compile("atmega328p", "bus b = PB7, PB6, PB5, PB4, PB3, PB2, PB1, PB0",
                "write_bus(b->port, r16)"))
        // PORTH lies outside the range of out, so the data-space store sts is expected.
        assertEquals("\tsts\t258, r16", compile("atmega2560", "bus b = PH7, PH6, PH5, PH4, PH3, PH2, PH1, PH0",
                "write_bus(b->port, r16)"))
        // nibbles swapped, no temporary: the register is swapped back
        assertEquals("\tswap\tr16\n\tout\t5, r16\n\tswap\tr16", compile("atmega328p",
                "bus b = PB3, PB2, PB1, PB0, PB7, PB6, PB5, PB4", "write_bus(b->port, r16)"))
    }

    @Test
    fun writesPartOfPort() {
        // Under "T, atomic" PORTD is read into r20, r17's bits 3..0 move in one by one through the
        // T flag, and the write-back sits between cli and sei so an interrupt cannot change PORTD
        // in between.
        val keep = "\tcli\n\tin\tr20, 11\n" + (3 downTo 0).joinToString("") { "\tbst\tr17, $it\n\tbld\tr20, $it\n" } +
                "\tout\t11, r20\n\tsei\n\tout\t5, r16"
        assertEquals(keep, compile("atmega328p", twoPorts, "write_bus(b->port, r17:r16, \"T, atomic\", r20)"))
        // With "small" each pin is set or cleared by its own sbi or cbi, chosen by testing the
        // source bit, so no register is needed.
        val small = (3 downTo 0).joinToString("") { "\tsbrc\tr17, $it\n\tsbi\t11, $it\n\tsbrs\tr17, $it\n\tcbi\t11, $it\n" } +
                "\tout\t5, r16"
        assertEquals(small, compile("atmega328p", twoPorts, "write_bus(b->port, r17:r16, \"small\")"))
        // the first of r16..r31 that holds no bus bit is saved on the stack
        val stack = "\tpush\tr17\n\tin\tr17, 11\n\tandi\tr17, 240\n" +
                (3 downTo 0).joinToString("") { "\tsbrc\tr16, $it\n\tori\tr17, ${1 shl it}\n" } + "\tout\t11, r17\n\tpop\tr17"
        assertEquals(stack, compile("atmega328p", "bus b = PD3, PD2, PD1, PD0", "write_bus(b->port, r16, \"stack\")"))
    }

    @Test
    fun errors() {
        fun error(vararg lines: String) = assertThrows<CompilerException> { compile("atmega328p", *lines) }
                .let { "${it.location}: ${it.message}" }
        assertEquals("t.rat:1:11: Bus not found: b", error("write_bus(b->port, r16)"))
        assertEquals("t.rat:2:1: Size mismatch: 12 bits expected, 8 found", error(twoPorts, "write_bus(b->port, r16)"))
        // The option text is split at commas with its space kept, and column 29 is the opening
        // quote.
        assertEquals("t.rat:2:29: Unknown option: \" fastest\"", error(twoPorts, "write_bus(b->port, r17:r16, \"T, fastest\")"))
        assertEquals("t.rat:2:1: Temporary register expected", error(twoPorts, "write_bus(b->port, r17:r16, \"atomic\")"))
        assertEquals("t.rat:1:9: Wrong argument", error("bus b = PB8"))
    }
}
