package ru.gallazo.therat.i8085.decompiler

import ru.gallazo.compiler.general.DataType
import ru.gallazo.therat.arch.i8085.I8085Cmd

typealias VarType = DataType

data class Options(val romOffset: Int? = null, val entryPoints: List<Int> = emptyList(), val ratChains: Boolean = false,
                   val optimizeZero: Boolean = false, val optimizeIncDec: Boolean = false)

/**
 * One decoded instruction. Its arguments are written as text, and an address or number also has
 * its value. An undefined opcode has no command.
 */
data class Instr(val cmd: I8085Cmd?, val size: Int, val arg1: String? = null, val arg2: String? = null,
                 val arg1Int: Int? = null, val arg2Int: Int? = null) {
    override fun toString() = cmd?.name?.lowercase() +
            listOfNotNull(arg1, arg2).joinToString(", ").let { if (it.isEmpty()) "" else "\t" + it }
}

data class Procedure(val name: String, val offset: Int, val size: Int, val uses: Set<Int>)

class Variable(val name: String, val offset: Int) {
    // The procedures that access the variable.
    val uses = mutableSetOf<Int>()
    var usedAsByteCnt = 0
    var usedAsWordCnt = 0
    var usedAsPtrCnt = 0

    // A pointer use wins. Byte and word uses mixed give no type.
    fun detectType(): VarType? = when {
        usedAsPtrCnt > 0 -> VarType.PTR
        usedAsWordCnt == 0 -> VarType.BYTE
        usedAsByteCnt == 0 -> VarType.WORD
        else -> null
    }

    fun renameTo(name: String) = Variable(name, offset).also {
        it.uses.addAll(uses)
        it.usedAsByteCnt = usedAsByteCnt
        it.usedAsWordCnt = usedAsWordCnt
        it.usedAsPtrCnt = usedAsPtrCnt
    }
}
