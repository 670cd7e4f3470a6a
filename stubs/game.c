/* Stand-in for the engine's native library "game": no code, so that Texas can load it in a JVM. */
