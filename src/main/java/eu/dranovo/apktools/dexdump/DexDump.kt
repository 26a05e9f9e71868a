package eu.dranovo.apktools.dexdump

class DexDump {

    companion object {

        // Used to load the 'native-lib' library.
        init {
            // Runs once when the companion is first used, so the native library is loaded before
            // dump or dumpHeader can run.
            System.loadLibrary("native-lib")
        }

        /**
         * De-compile dex file
         *
         * @param inDexFile Input dex file
         * @param outFile A file to save the result into
         */
        @JvmStatic
        external fun dump(inDexFile: String, outFile: String): String

        /**
         * Dump dex file header
         *
         * @param inDexFile Input dex file
         * @param outFile File to write the header dump into
         */
        @JvmStatic
        external fun dumpHeader(inDexFile: String, outFile: String): String
    }

    fun dump(inApk: String, outDumpFile: String, tmpDir: String) {

    }
}
