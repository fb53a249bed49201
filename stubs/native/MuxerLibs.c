/* Stand-in for the native libraries "proffmpeg" and "TSVideoDecoder" that the static block of
 * com.melraro.media.util.codec.MediaMuxer2 loads with System.loadLibrary; the build makes both
 * from this file. Nothing in the app calls the muxer, so the libraries only have to exist for
 * the class to load. */
int ts_muxer_stand_in(void) { return 0; }
