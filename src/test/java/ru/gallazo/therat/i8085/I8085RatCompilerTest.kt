/*
 * Compiles source lines with I8085RatCompiler and compares the returned assembly lines, or the
 * file:line:column and message of a CompilerException.
 */
package ru.gallazo.therat.i8085

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ru.gallazo.compiler.compiler.CompilerException

class I8085RatCompilerTest {

    private fun compile(vararg lines: String) = I8085RatCompiler().compile(lines.joinToString("\n"), "t.rat")

    @Test
    fun compilesStatements() {
        val asm = compile(
                "var byte x @ 0x2000 // a comment",
                "var word w @ 0x2002",
                "var byte buffer[16] @ 0x2010",
                "A = x", "x = A", "HL = w", "w = HL", "HL = buffer",
                "C = B = A", "[HL++] = A", "A += B + 1", "A = port[0x10]", "A = ~B", "A = B++", "A += 1 + 2")
        // A chain assigns right to left, [HL++] stores before inx, B++ copies before inr, an array
        // name loads its address, and 1 + 2 folds into adi 3.
        assertEquals(listOf("\tlda\t0x2000", "\tsta\t0x2000", "\tlhld\t0x2002", "\tshld\t0x2002", "\tlxi\tH, 0x2010",
                "\tmov\tB, A", "\tmov\tC, B", "\tmov\tM, A", "\tinx\tH", "\tadd\tB", "\tinr\tA", "\tin\t0x10",
                "\tmov\tA, B", "\tcma", "\tmov\tA, B", "\tinr\tB", "\tadi\t3"), asm)
    }

    @Test
    fun errors() {
        fun error(line: String) = assertThrows<CompilerException> { compile("var byte x @ 0x2000", line) }
                .let { "${it.location}: ${it.message}" }
        assertEquals("t.rat:2:5: Byte value expected", error("A = 256"))
        assertEquals("t.rat:2:14: Ports can only be read to A or written from A", error("port[0x10] = B"))
        // The 8085 stores to an address or through DE only from A (sta, stax), so another source
        // register is rejected.
        assertEquals("t.rat:2:1: Wrong expression", error("[0x2000] = B"))
        assertEquals("t.rat:2:1: Wrong expression", error("x = B"))
        assertEquals("t.rat:2:1: Wrong expression", error("[DE] = B"))
        // Columns point at the token that cannot be used, here DE, and past the line's end for a
        // missing operand.
        assertEquals("t.rat:2:2: Wrong expression", error("[DE] = 5"))
        assertEquals("t.rat:2:8: Wrong expression", error("[DE] = A++"))
        assertEquals("t.rat:2:9: Wrong expression", error("A = B + A"))
        assertEquals("t.rat:2:8: Unexpected end of line", error("A = B +"))
    }
}
