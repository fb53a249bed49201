/* Stand-in for the native media engine library "TSMedia" that MCUApp loads with
 * System.loadLibrary. The engine's Java side is stood in for in stubs/src; this library
 * only has to exist so that the load succeeds. */
int ts_media_stand_in(void) { return 0; }
