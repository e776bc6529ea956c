/* Stand-in for the MSA OAID SDK's native library msaoaidsec: empty, so that System.loadLibrary succeeds. */
