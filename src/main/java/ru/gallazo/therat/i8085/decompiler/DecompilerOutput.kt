package ru.gallazo.therat.i8085.decompiler

import ru.gallazo.utils.hexWord

/**
 * Lays out the decompiled image: the external procedures and the variables, then the image from
 * start to end with its procedures, labels, instructions and the bytes that no procedure decoded.
 */
class DecompilerOutput(private val decompiler: I8085Decompiler) {

    fun produceOutput(): MutableList<String> {
        // Every instruction is rendered first, since rendering collects the possible data
        // addresses.
        val body = ArrayList<Pair<Int, String>>()
        var address = decompiler.startAddress
        while (address <= decompiler.endAddress) {
            val instr = decompiler.getInstructionFrom(address)
            if (instr != null) {
                body.add(address to "\t" + decompiler.handleInstr(instr, address))
                address += instr.size
            } else {
                body.add(address to "\tdb 0x%02X".format(decompiler.getByteFrom(address)))
                address++
            }
        }

        val res = ArrayList<String>()
        for (ext in decompiler.getExtLabels().sorted()) {
            res.add("extern proc_${ext.hexWord()} @ 0x${ext.hexWord()}")
        }
        for (variable in decompiler.getVariables().toSortedMap().values) {
            res.add("var ${variable.name} @ 0x${variable.offset.hexWord()}")
        }
        for ((addr, line) in body) {
            val proc = decompiler.getProcedure(addr)
            if (proc != null) {
                res.add("")
                res.add("proc " + proc.name)
            } else if (addr in decompiler.getLabels()) {
                res.add("lbl_${addr.hexWord()}:")
            }
            if (decompiler.isPossibleAddress(addr)) {
                res.add("data_${addr.hexWord()}:")
            }
            res.add(line)
        }
        return res
    }
}
