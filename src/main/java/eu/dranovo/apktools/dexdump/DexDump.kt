/*
 * Reads a whole dex file into memory with dexlib2 and renders it as text in one of two ways: smali
 * disassembly of every class, written to a file, or a plain listing of the header fields. Both
 * public functions start from load, so each call reads and parses the file again and nothing is
 * kept between calls. The header listing mixes typed HeaderItem accessors with raw reads at fixed
 * header offsets.
 */
package eu.dranovo.apktools.dexdump

import com.android.tools.smali.baksmali.Adaptors.ClassDefinition
import com.android.tools.smali.baksmali.BaksmaliOptions
import com.android.tools.smali.baksmali.formatter.BaksmaliWriter
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile
import com.android.tools.smali.dexlib2.dexbacked.raw.HeaderItem
import java.io.File

class DexDump {

    companion object {

        /**
         * Reads the entire file into a byte array and parses it with the default opcode set; a
         * missing or unreadable path throws here, before any output file is opened.
         */
        private fun load(inDexFile: String) = DexBackedDexFile(Opcodes.getDefault(), File(inDexFile).readBytes())

        /**
         * De-compile dex file
         *
         * @param inDexFile Input dex file
         * @param outFile A file to save the result into
         */
        @JvmStatic
        fun dump(inDexFile: String, outFile: String): String {
            val dex = load(inDexFile)
            val options = BaksmaliOptions()
            // use closes the writer even if disassembling a class throws, leaving a partial file.
            File(outFile).bufferedWriter().use { out ->
                dex.classes.sortedBy { it.type }.forEach { classDef ->
                    val writer = BaksmaliWriter(out, classDef.type)
                    // Classes are written in ascending type-descriptor order, so repeated dumps of
                    // the same dex produce identical files.
                    ClassDefinition(options, classDef).writeTo(writer)
                    // Flushing keeps this class's text ahead of the separating newline, which is
                    // written straight to out rather than through the BaksmaliWriter.
                    writer.flush()
                    out.write("\n")
                }
            }
            // Returns the output path rather than the text, unlike dumpHeader, which returns the
            // summary itself.
            return outFile
        }

        /**
         * Dump dex file header
         *
         * @param inDexFile Input dex file
         * @param outFile File to write the header dump into
         */
        @JvmStatic
        fun dumpHeader(inDexFile: String, outFile: String): String {
            val dex = load(inDexFile)
            val header = HeaderItem(dex)
            val buffer = dex.buffer
            // Decodes the first 8 bytes with the platform charset and turns newline and NUL
            // characters into visible escapes so the line prints on one row.
            val magic = String(buffer.readByteRange(0, 8)).replace("\n", "\\n").replace("\u0000", "\\0")
            val summary = buildString {
                appendLine("magic: $magic")
                // The checksum is read as a signed Int, but %08x prints its raw bits, so -1
                // appears as ffffffff.
                appendLine("checksum: %08x".format(buffer.readInt(HeaderItem.CHECKSUM_OFFSET)))
                // %02x on a negative Byte prints its unsigned value, so -1 becomes ff and every
                // byte takes exactly two hex digits.
                appendLine("signature: " + header.signature.joinToString("") { "%02x".format(it) })
                appendLine("file_size: ${buffer.readSmallUint(HeaderItem.FILE_SIZE_OFFSET)}")
                appendLine("header_size: ${header.headerSize}")
                appendLine("endian_tag: %08x".format(buffer.readInt(HeaderItem.ENDIAN_TAG_OFFSET)))
                appendLine("string_ids_size: ${header.stringCount}, offset: ${header.stringOffset}")
                appendLine("type_ids_size: ${header.typeCount}, offset: ${header.typeOffset}")
                appendLine("proto_ids_size: ${header.protoCount}, offset: ${header.protoOffset}")
                appendLine("field_ids_size: ${header.fieldCount}, offset: ${header.fieldOffset}")
                appendLine("method_ids_size: ${header.methodCount}, offset: ${header.methodOffset}")
                appendLine("class_defs_size: ${header.classCount}, offset: ${header.classOffset}")
                appendLine("data_size: ${buffer.readSmallUint(HeaderItem.DATA_SIZE_OFFSET)}, offset: ${buffer.readSmallUint(HeaderItem.DATA_START_OFFSET)}")
            }
            // writeText overwrites any existing file. The same text is returned so the caller can
            // show it without reading the file back.
            File(outFile).writeText(summary)
            return summary
        }
    }

    fun dump(inApk: String, outDumpFile: String, tmpDir: String) {

    }
}
