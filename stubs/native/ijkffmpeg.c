/*
 * Stand-in for the native media engine: the ijkffmpeg library.
 *
 * The media wrappers load it before their own library and call nothing in it; the stand-in
 * engine decodes nothing, so it holds only this one symbol.
 */
#include <jni.h>

JNIEXPORT const char *ijkffmpeg_stand_in_name(void)
{
	return "ijkffmpeg stand-in";
}
