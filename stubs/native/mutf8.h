/*
 * Part of the stand-in for the native media engine, shared by androidffmpeg.c and
 * VideoThumbnailMaker.c (each library is built alone and includes its own copy).
 *
 * JNI hands strings over as modified UTF-8, which writes a character outside the BMP as two
 * three-byte surrogates. File names on Linux are standard UTF-8, so paths are converted before
 * they are opened.
 */
#ifndef STAND_IN_MUTF8_H
#define STAND_IN_MUTF8_H

#include <stdlib.h>
#include <string.h>

/* Decodes the three-byte sequence at p (ED xx xx) into a surrogate code unit, or returns 0. */
static unsigned mutf8_surrogate(const unsigned char *p)
{
	if (p[0] != 0xED || (p[1] & 0xC0) != 0x80 || (p[2] & 0xC0) != 0x80)
		return 0;
	return 0xD000u | ((p[1] & 0x3Fu) << 6) | (p[2] & 0x3Fu);
}

/* Returns a malloc'd standard UTF-8 copy of in, or NULL when out of memory. */
static char *mutf8_to_utf8(const char *in)
{
	const unsigned char *p = (const unsigned char *) in;
	size_t len = strlen(in);
	unsigned char *out = malloc(len + 1);
	unsigned char *q = out;

	if (out == NULL)
		return NULL;
	while (*p) {
		unsigned hi = len - (size_t) (p - (const unsigned char *) in) >= 6 ? mutf8_surrogate(p) : 0;
		unsigned lo = hi ? mutf8_surrogate(p + 3) : 0;
		if (hi >= 0xD800 && hi <= 0xDBFF && lo >= 0xDC00 && lo <= 0xDFFF) {
			unsigned cp = 0x10000u + ((hi - 0xD800u) << 10) + (lo - 0xDC00u);
			*q++ = (unsigned char) (0xF0 | (cp >> 18));
			*q++ = (unsigned char) (0x80 | ((cp >> 12) & 0x3F));
			*q++ = (unsigned char) (0x80 | ((cp >> 6) & 0x3F));
			*q++ = (unsigned char) (0x80 | (cp & 0x3F));
			p += 6;
		} else {
			*q++ = *p++;
		}
	}
	*q = 0;
	return (char *) out;
}

#endif
