package ru.gallazo.therat.i8085.decompiler

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class I8085DecompilerTest {
    @TempDir
    lateinit var dir: File

    private fun decompile(name: String, bytes: List<Int>, options: Options, is8085: Boolean = false): String {
        val file = File(dir, name)
        file.writeBytes(ByteArray(bytes.size) { bytes[it].toByte() })
        return I8085Decompiler(is8085).loadFile(file.path, options).joinToString("\n")
    }

    @Test
    fun decompilesRkrImage() {
        val code = listOf(0x21, 0x15, 0x01, 0xCD, 0x0A, 0x01, 0xCD, 0x03, 0xF8, 0xC9,
                0x3A, 0x00, 0x20, 0x3D, 0xC2, 0x0D, 0x01, 0x32, 0x00, 0x20, 0xC9, 0x41)
        // start 0x0100, end 0x0115, the code, then a checksum that is ignored
        val rkr = listOf(0x01, 0x00, 0x01, 0x15) + code + listOf(0xE6, 0x00)
        assertEquals("""
            extern proc_F803 @ 0xF803
            var byte_2000 @ 0x2000

            proc start
            	HL = 0x0115
            	call	proc_010A
            	call	proc_F803
            	ret

            proc proc_010A
            	A = byte_2000
            lbl_010D:
            	A--
            	jnz	lbl_010D
            	byte_2000 = A
            	ret
            data_0115:
            	db 0x41""".trimIndent(), decompile("test.rkr", rkr, Options()))
    }

    @Test
    fun optionsAndRules() {
        // mov B,A; mov C,B; mvi A,0; adi 1; rim (8085 only); jmp 0x0100
        val bin = listOf(0x47, 0x48, 0x3E, 0x00, 0xC6, 0x01, 0x20, 0xC3, 0x00, 0x01)
        // Without --8085 RIM is undefined and drops its procedure: no proc line, the rest is data.
        assertEquals("\tB = A\n\tC = B\n\tmvi\tA, 0x00\n\tadi\t0x01\n\t<null>\n\tdb 0xC3\n\tdb 0x00\n\tdb 0x01",
                decompile("test.bin", bin, Options(romOffset = 0x100)))
        val all = Options(romOffset = 0x100, ratChains = true, optimizeZero = true, optimizeIncDec = true)
        assertEquals("\nproc start\n\tC = B = A\n\tA = 0x00\n\tA += 0x01\n\trim\n\tjmp\tstart",
                decompile("test.bin", bin, all, is8085 = true))
        // mov B,A; xra B; ret: an XOR is no plain copy and is never chained
        assertEquals("\nproc start\n\tB = A\n\tA ^= B\n\tret", decompile("x.bin", listOf(0x47, 0xA8, 0xC9), all))
    }
}
