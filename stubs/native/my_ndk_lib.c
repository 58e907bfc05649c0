/* Stand-in for the game native library my_ndk_lib: empty, so that yLibAPI can load it. The game code is not part of this project. */
