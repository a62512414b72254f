package ru.gallazo.therat.i8085.decompiler

import java.io.FileInputStream
import ru.gallazo.compiler.utils.BinaryInputStream
import ru.gallazo.compiler.utils.RkrInputStream
import ru.gallazo.compiler.utils.RomInputStream
import ru.gallazo.therat.arch.i8085.I8085Cmd
import ru.gallazo.utils.hexWord

class I8085Decompiler(is8085: Boolean = false) {

    private val out = DecompilerOutput(this)
    private val disassembler = I8085Disassembler(is8085)
    /**
     * Every jump, call or RST target found in a processed procedure, whether it lies inside that
     * procedure or outside it.
     */
    private val labels = mutableSetOf<Int>()
    /**
     * Jump and call targets outside the loaded image's address range; they are never decoded.
     */
    private val extLabels = mutableSetOf<Int>()
    private val procedures = mutableMapOf<Int, Procedure>()
    private val variables = mutableMapOf<Int, Variable>()
    /**
     * Decoded instruction keyed by the address where it starts.
     */
    private val listing = mutableMapOf<Int, Instr>()
    /**
     * Immediate values loaded into HL by LXI. These are collected while handleInstr renders text,
     * not during decoding.
     */
    private val possibleAddresses = mutableListOf<Int>()
    private val ignorePoints = mutableSetOf<Int>() // points of data, no instructions
    private lateinit var src: BinaryInputStream
    private lateinit var options: Options


    fun loadFile(path: String, options: Options): List<String> {

        val lowerPath = path.lowercase()
        val inputStream = FileInputStream(path)
        // The extension check ignores case; .bin and .rom become raw images at romOffset (0 when
        // unset), and anything else is read as RKR.
        this.src = if (lowerPath.endsWith(".bin") || lowerPath.endsWith(".rom"))
            RomInputStream(inputStream, options.romOffset ?: 0)
        else
            RkrInputStream(inputStream)

        this.options = options
        ignorePoints.addAll(ignorePoints)

        // With no entry points given, decoding starts at the image's start address, which
        // createProcedure names "start".
        val entryPoints = if (options.entryPoints.isEmpty()) listOf(startAddress) else options.entryPoints

        return load(entryPoints)
    }

    private fun load(entryPoints: List<Int>): List<String> {

        for (entryPoint in entryPoints)
            processProcedure(entryPoint)

        // Each value is replaced under an existing key, so the key set does not change during the
        // loop; types other than BYTE and WORD keep their var_ name.
        for (addr in variables.keys) {
            val variable = variables[addr] ?: continue
            when(variable.detectType()) {
                VarType.BYTE -> variables[addr] = variable.renameTo("byte_" + variable.offset.hexWord())
                VarType.WORD -> variables[addr] = variable.renameTo("word_" + variable.offset.hexWord())
                else -> {}
            }
        }

        val resultOut = this.out.produceOutput()
        if (options.ratChains)
            simplifyOutput(resultOut)
        return resultOut
    }

    /**
     * Merges a copy with the assignment before it, e.g. "\tA = B" followed by "\tC = A" becomes
     * "\tC = A = B" and the second line is removed.
     */
    private fun simplifyOutput(out: MutableList<String>) {
        var last: String? = null
        var i = 0;
        while (i < out.size) {
            val line = out[i]
            if (last == null) {
                last = line;
                continue;
            } else {
                if (isSimpleAssign(line) && isSimpleAssign(last)) {
                    if (assignDest(last) == assignSrc(line)) {
                        out[i-1] = "\t" + assignDest(line) + " = " + out[i-1].trim()
                        out.removeAt(i)
                        last = null;
                        continue;
                    }
                }
                last = line;
            }

            i++;
        }
    }

    /**
     * A line counts only if it is tab-indented, has exactly one '=' and uses no compound operator.
     */
    private fun isSimpleAssign(s: String): Boolean {
        return s.startsWith("\t") && s.count { it == '=' } == 1 && !s.contains("+=") && !s.contains("-=") &&
                !s.contains("*=") && !s.contains("/=") && !s.contains("&=") && !s.contains("|=") && !s.contains("^=") &&
                !s.contains("<<=") && !s.contains(">>=")
    }

    private fun assignDest(s: String): String = s.substringBefore("=").trim()
    private fun assignSrc(s: String): String = s.substringAfter("=").trim()

    fun printResult(out: List<String>) {
        for (s in out)
            output(s)
    }

    private fun output(s: String) {
        println(s)
    }

    private fun ignoreRegion(address: Int, size: Int) {
        for (i in address until address + size)
            ignorePoints.add(i)
    }

    /**
     * Decodes straight-line code from offset until RET, JMP or RST, then recurses into targets
     * outside the decoded span; the containsKey check stops repeats and cycles.
     */
    private fun processProcedure(offset: Int) {
        if (procedures.containsKey(offset)) return
        if (offset < src.getStartAddress() || offset > src.getEndAddress()) return

        src.seek(offset)
        val procSubs = mutableListOf<Int>()
        while (!src.eof()) {
            val address = src.getAddress()
            val decodeInfo = disassembler.decompileNext(src) ?: break
            listing[address] = decodeInfo
            when(decodeInfo.cmd) {
                // RST n calls the fixed vector n*8, e.g. RST 7 goes to 0x38.
                I8085Cmd.RST -> procSubs.add(decodeInfo.arg1Int!! * 8)
                // usedFrom is the procedure's start offset, not the instruction's address.
                I8085Cmd.LDA, I8085Cmd.STA -> createOrUpdateVariable(decodeInfo.arg1Int!!, offset, VarType.BYTE)
                I8085Cmd.LHLD, I8085Cmd.SHLD -> createOrUpdateVariable(decodeInfo.arg1Int!!, offset, VarType.WORD)
                else -> {
                    // illegal instruction: the procedure is dropped
                    val cmd = decodeInfo.cmd ?: return
                    if (cmd.isJumpOrCall()) {
                        val destAddr = decodeInfo.arg1Int!!
                        // debugging hook for a fixed address
                        if (destAddr == 12302)
                            println()
                        when {
                            // The external check runs first, so an out-of-range target goes to
                            // extLabels even if it is in ignorePoints.
                            isExternalAddress(destAddr) -> extLabels.add(destAddr)
                            ignorePoints.contains(destAddr) -> {}
                            else -> procSubs.add(destAddr)
                        }
                    }
                }
            }
            // Conditional branches and calls fall through, so decoding continues past them.
            if (decodeInfo.cmd == I8085Cmd.RET || decodeInfo.cmd == I8085Cmd.JMP || decodeInfo.cmd == I8085Cmd.RST)
                break
        }

        // endOffset is the last byte decoded. For a procedure at 0x100 ending at 0x10F, a jump to
        // 0x108 stays an internal label and one to 0x200 goes into uses.
        val endOffset = src.getAddress() - 1
        val uses = procSubs.filter { it < offset || it > endOffset }.toSet()
        labels.addAll(procSubs)
        createProcedure(offset,
                src.getAddress() - offset,
                uses)

        for (subProc in procSubs) {
            // recursively for sub-procedures out of current procedure
            if (subProc < offset || subProc > endOffset)
                processProcedure(subProc)
        }
    }

    private fun isExternalAddress(r: Int): Boolean {
        return r < src.getStartAddress() || r > src.getEndAddress()
    }

    private fun createProcedure(offset: Int, size: Int, uses: Set<Int>) {

        // The procedure at the image start is named "start"; all others are named proc_ plus the
        // hex address.
        val procName = if (offset == startAddress) "start" else "proc_" + offset.hexWord()
        procedures[offset] = Procedure(procName, offset, size, uses)
    }

    private fun createOrUpdateVariable(offset: Int, usedFrom: Int, type: VarType): Variable {
        val name = "var_" + offset.hexWord()
        val v = variables[offset] ?: Variable(name, offset)
        v.uses.add(usedFrom)
        // Any type other than BYTE or WORD is counted as pointer use.
        when (type) {
            VarType.BYTE -> v.usedAsByteCnt++
            VarType.WORD -> v.usedAsWordCnt++
            else -> v.usedAsPtrCnt++
        }
        if (!variables.containsKey(offset)) variables[offset] = v
        return v
    }

    /**
     * Renders one decoded instruction as a pseudo-code line: jumps and calls get a procedure or
     * label name, and common data moves and arithmetic become assignments. Anything else keeps the
     * disassembler's own text.
     */
    fun handleInstr(instr: Instr, instrOffset: Int): String {
        val cmd = instr.cmd ?: return "<null>"
        if (cmd.isJumpOrCall()) {
            val offset = instr.arg1Int!!
            val proc = procedures[offset]
            val lbl: String
            if (proc != null) {
                lbl = proc.name
            } else {
                // A target with no procedure is named proc_ when it is outside the image, else
                // lbl_.
                lbl = if (isExternalAddress(offset)) "proc_" + offset.hexWord() else "lbl_" + offset.hexWord()
            }
            return cmd.name.lowercase() + '\t' + lbl
        } else {
            return when(cmd) {
                I8085Cmd.LDA-> {
                    val mem = variables[instr.arg1Int]?.name ?: "mem[" + instr.arg1 + "]"
                    "A = " + mem
                }
                I8085Cmd.STA -> {
                    val mem = variables[instr.arg1Int]?.name ?: "mem[" + instr.arg1 + "]"
                    mem + " = A"
                }
                I8085Cmd.LHLD -> {
                    val mem = variables[instr.arg1Int]?.name ?: "mem[" + instr.arg1 + "]"
                    "HL = " + mem
                }
                I8085Cmd.SHLD -> {
                    val mem = variables[instr.arg1Int]?.name ?: "mem[" + instr.arg1 + "]"
                    mem + " = HL"
                }
                I8085Cmd.MOV, I8085Cmd.LXI -> {
                    if (cmd == I8085Cmd.LXI && instr.arg1 == "HL")
                        // Side effect: HL immediates are remembered so isPossibleAddress can later
                        // report them.
                        possibleAddresses.add(instr.arg2Int!!)

                    if (cmd == I8085Cmd.MOV && instr.arg1 == "M") {
                        "mem[HL] = " + instr.arg2
                    } else if (cmd == I8085Cmd.MOV && instr.arg2 == "M") {
                        instr.arg1 + " = mem[HL]"
                    } else {
                        instr.arg1 + " = " + instr.arg2
                    }
                }
                I8085Cmd.MVI -> {
                    // The check compares the disassembler's text "0x00"; without optimizeZero the
                    // raw instruction is kept.
                    if (instr.arg1 == "A" && instr.arg2 == "0x00" && !options.optimizeZero)
                        instr.toString()
                    else
                        instr.arg1 + " = " + instr.arg2
                }
                // XRA A always clears A, so it is shown as a zero assignment.
                I8085Cmd.XRA -> if (instr.arg1 == "A") "A = 0" else "A ^= " + instr.arg1
                I8085Cmd.ORA -> "A |= " + instr.arg1
                I8085Cmd.ANA, I8085Cmd.ANI -> "A &= " + instr.arg1
                I8085Cmd.ORI -> "A |= " + instr.arg1
                I8085Cmd.XRI -> "A ^= " + instr.arg1
                I8085Cmd.RLC -> "A <<= 1"
                I8085Cmd.RRC -> "A >>= 1"
                I8085Cmd.DCR, I8085Cmd.DCX -> instr.arg1 + "--"
                I8085Cmd.INR, I8085Cmd.INX -> instr.arg1 + "++"
                I8085Cmd.LDAX -> "A = mem[" + instr.arg1 + "]"
                I8085Cmd.STAX -> "mem[" + instr.arg1 + "] = A"
                I8085Cmd.ADD, I8085Cmd.ADI -> {
                    // An add or subtract of "0x01" stays in raw form unless optimizeIncDec is set.
                    if (instr.arg1 == "0x01" && !options.optimizeIncDec)
                        instr.toString()
                    else {
                        "A += " + instr.arg1
                    }
                }
                I8085Cmd.SUB, I8085Cmd.SUI -> {
                    if (instr.arg1 == "0x01" && !options.optimizeIncDec)
                        instr.toString()
                    else {
                        "A -= " + instr.arg1
                    }
                }
                I8085Cmd.DAD -> "HL += " + instr.arg1
                I8085Cmd.SPHL -> "SP = HL"
                I8085Cmd.IN -> "A = port[" + instr.arg1 + "]"
                I8085Cmd.OUT -> "port[" + instr.arg1 + "] = A"
                I8085Cmd.CMA -> "A = ~A"
                else -> instr.toString()
            }
        }
    }

    /**
     * This reflects only the LXI HL instructions rendered so far by handleInstr.
     */
    internal fun isPossibleAddress(v: Int) = possibleAddresses.contains(v)
    internal fun getVariables(): Map<Int, Variable> = variables
    internal fun getProcedure(offset: Int) = procedures[offset]
    internal fun getExtLabels() = extLabels
    internal fun getLabels() = labels

    /**
     * These properties read src, so they fail until loadFile has set it.
     */
    internal val startAddress: Int
        get() = src.getStartAddress()

    internal val endAddress: Int
        get() = src.getEndAddress()

    internal fun getInstructionFrom(offset: Int): Instr? = listing[offset]

    internal fun getByteFrom(offset: Int): Int = src.getByte(offset)

}
