/*
 * Decodes one i8080 instruction from a BinaryInputStream, or an i8085 instruction when RIM and SIM
 * are enabled. It splits the opcode into fields: y is bits 5 to 3, z is bits 2 to 0, and p is bits
 * 5 to 4 for a register pair. The register, pair, condition and ALU tables are indexed by those
 * fields in opcode order. The stream's position is the shared state, and a decoded instruction
 * leaves it just past its last byte.
 */
package ru.gallazo.therat.i8085.decompiler

import ru.gallazo.compiler.utils.BinaryInputStream
import ru.gallazo.therat.arch.i8085.I8085Cmd

/**
 * Index 6 is M, the memory operand addressed by HL.
 */
private val REGS = listOf("B", "C", "D", "E", "H", "L", "M", "A")
private val PAIRS = listOf("BC", "DE", "HL", "SP")
/**
 * PUSH and POP use PSW where the other pair instructions use SP.
 */
private val STACK_PAIRS = listOf("BC", "DE", "HL", "PSW")
private val CONDITIONS = listOf("NZ", "Z", "NC", "C", "PO", "PE", "P", "M")
private val ALU = listOf("ADD", "ADC", "SUB", "SBB", "ANA", "XRA", "ORA", "CMP")
private val ALU_IMMEDIATE = listOf("ADI", "ACI", "SUI", "SBI", "ANI", "XRI", "ORI", "CPI")
private val NO_ARGS = mapOf(0x00 to "NOP", 0x07 to "RLC", 0x0F to "RRC", 0x17 to "RAL", 0x1F to "RAR", 0x27 to "DAA",
        0x2F to "CMA", 0x37 to "STC", 0x3F to "CMC", 0x76 to "HLT", 0xC9 to "RET", 0xE3 to "XTHL", 0xE9 to "PCHL",
        0xEB to "XCHG", 0xF3 to "DI", 0xF9 to "SPHL", 0xFB to "EI")

class I8085Disassembler(private val is8085: Boolean) {

    /**
     * Decodes the instruction at the current address and moves past it. Gives null, and stays,
     * when the instruction runs past the end of the image.
     */
    fun decompileNext(src: BinaryInputStream): Instr? {
        val address = src.getAddress()
        val op = src.readByte()
        // For 0x3E, y = 7, z = 6 and p = 3, which decodes below as MVI on REGS[7] = A with one
        // immediate byte.
        val y = (op shr 3) and 7
        val z = op and 7
        val p = y shr 1
        var args = emptyList<String>()
        var immediateSize = 0
        val name: String? = when {
            // Checked first because 0x20 and 0x30 have z = 0, which the low block leaves
            // undecoded.
            op == 0x20 && is8085 -> "RIM"
            op == 0x30 && is8085 -> "SIM"
            // Comes before the range cases, so 0x76 is HLT rather than MOV M, M, and fixed opcodes
            // such as 0xC9 RET win over field decoding.
            op in NO_ARGS -> NO_ARGS[op]
            op < 0x40 -> when (z) {
                // An even y is LXI with a 2-byte immediate and an odd y is DAD: 0x21 is LXI HL,
                // and 0x29 is DAD HL.
                1 -> { args = listOf(PAIRS[p]); if (y % 2 == 0) "LXI".also { immediateSize = 2 } else "DAD" }
                // y from 4 to 7 indexes SHLD, LHLD, STA and LDA, each with a 2-byte address.
                2 -> when (y) {
                    0, 2 -> { args = listOf(PAIRS[p]); "STAX" }
                    1, 3 -> { args = listOf(PAIRS[p]); "LDAX" }
                    else -> { immediateSize = 2; listOf("SHLD", "LHLD", "STA", "LDA")[y - 4] }
                }
                3 -> { args = listOf(PAIRS[p]); if (y % 2 == 0) "INX" else "DCX" }
                4 -> { args = listOf(REGS[y]); "INR" }
                5 -> { args = listOf(REGS[y]); "DCR" }
                6 -> { args = listOf(REGS[y]); immediateSize = 1; "MVI" }
                else -> null
            }
            // Opcodes 0x40 to 0x7F are MOV y, z, so 0x78 is MOV A, B.
            op < 0x80 -> { args = listOf(REGS[y], REGS[z]); "MOV" }
            // Opcodes 0x80 to 0xBF apply ALU operation y to register z, so 0xA8 is XRA B.
            op < 0xC0 -> { args = listOf(REGS[z]); ALU[y] }
            else -> when (z) {
                0 -> "R" + CONDITIONS[y]
                // Odd y with z = 1 covers RET, PCHL and SPHL, which NO_ARGS has already taken, so
                // an opcode reaching here with odd y is undecoded.
                1 -> if (y % 2 == 0) { args = listOf(STACK_PAIRS[p]); "POP" } else null
                2 -> { immediateSize = 2; "J" + CONDITIONS[y] }
                3 -> when (op) {
                    0xC3 -> { immediateSize = 2; "JMP" }
                    0xD3 -> { immediateSize = 1; "OUT" }
                    0xDB -> { immediateSize = 1; "IN" }
                    else -> null
                }
                // The condition comes from y, so 0xC4 is CNZ and 0xFC is CM.
                4 -> { immediateSize = 2; "C" + CONDITIONS[y] }
                5 -> if (y % 2 == 0) { args = listOf(STACK_PAIRS[p]); "PUSH" }
                     else if (op == 0xCD) { immediateSize = 2; "CALL" } else null
                6 -> { immediateSize = 1; ALU_IMMEDIATE[y] }
                else -> return Instr(I8085Cmd.RST, 1, y.toString(), null, y)
            }
        }
        // An unknown opcode still takes one byte and has no command.
        if (name == null) {
            return Instr(null, 1)
        }
        // address + immediateSize is the instruction's last byte. For an LXI at 0x10FE in an image
        // ending at 0x10FF, that is 0x1100, so the stream is rewound to the opcode.
        if (address + immediateSize > src.getEndAddress()) {
            src.seek(address)
            return null
        }
        // Every name built above, including the condition forms such as RNZ, JPE and CM, is an
        // I8085Cmd constant.
        val cmd = I8085Cmd.valueOf(name)
        if (immediateSize == 0) {
            return Instr(cmd, 1, args.getOrNull(0), args.getOrNull(1))
        }
        // The immediate comes last, its low byte first.
        var value = src.readByte()
        // The bytes 0x00, 0x20 read as 0x2000.
        if (immediateSize == 2) value = value or (src.readByte() shl 8)
        val text = if (immediateSize == 2) "0x%04X".format(value) else "0x%02X".format(value)
        // With no register argument the immediate is the first operand text, as in JMP 0x2000;
        // otherwise it follows the register, as in MVI A, 0x05. The numeric value goes to Instr as
        // well.
        return if (args.isEmpty()) Instr(cmd, 1 + immediateSize, text, null, value)
               else Instr(cmd, 1 + immediateSize, args[0], text, null, value)
    }
}
