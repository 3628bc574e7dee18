/*
 * Stand-in for the native media engine: the openh264 library.
 *
 * The media wrappers load it before their own library and call nothing in it; the stand-in
 * engine encodes nothing, so it holds only this one symbol.
 */
#include <jni.h>

JNIEXPORT const char *openh264_stand_in_name(void)
{
	return "openh264 stand-in";
}
