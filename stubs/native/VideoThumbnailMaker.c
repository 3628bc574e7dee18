/*
 * Stand-in for the native media engine: the natives of com.solnotor.media.api.VideoThumbnailMaker.
 *
 * It decodes nothing. _open reads the facts of an MP4 file from its boxes: the duration from
 * moov/mvhd and the video track's width and height from its tkhd. A thumbnail is a solid opaque
 * frame whose hue follows the time's place in the video, so frames at different times differ.
 *
 * Java keeps an int handle from _create; handles index a mutex-guarded table of instances
 * (handle = slot + 1, so 0 is never valid).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "mutf8.h"

#define PIX_FMT_RGBA 28

struct maker {
	int opened;
	int64_t duration_ms;
	int width;
	int height;
	jobject surface;	/* global ref, or NULL */
	int render_width;
	int render_height;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static struct maker **g_slots;
static int g_nslots;

/* Call with g_lock held. */
static struct maker *lookup(jint handle)
{
	if (handle < 1 || handle > g_nslots)
		return NULL;
	return g_slots[handle - 1];
}

/* ---- MP4 boxes ---- */

static uint32_t be32(const unsigned char *p)
{
	return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3];
}

static uint64_t be64(const unsigned char *p)
{
	return ((uint64_t) be32(p) << 32) | be32(p + 4);
}

static int read_at(int fd, off_t pos, void *buf, size_t n)
{
	size_t done = 0;

	while (done < n) {
		ssize_t r = pread(fd, (char *) buf + done, n - done, pos + (off_t) done);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			return -1;
		done += (size_t) r;
	}
	return 0;
}

/*
 * Reads the header of the box at pos inside a parent ending at end. Sets its type, the start of
 * its body and its end. Returns -1 when no well-formed box starts there.
 */
static int box_at(int fd, off_t pos, off_t end, uint32_t *type, off_t *body, off_t *box_end)
{
	unsigned char h[16];
	uint64_t size;

	if (end - pos < 8 || read_at(fd, pos, h, 8) < 0)
		return -1;
	size = be32(h);
	*type = be32(h + 4);
	*body = pos + 8;
	if (size == 1) {
		if (end - pos < 16 || read_at(fd, pos + 8, h + 8, 8) < 0)
			return -1;
		size = be64(h + 8);
		*body = pos + 16;
	} else if (size == 0) {
		size = (uint64_t) (end - pos);
	}
	if (size < (uint64_t) (*body - pos) || size > (uint64_t) (end - pos))
		return -1;
	*box_end = pos + (off_t) size;
	return 0;
}

#define FOURCC(a, b, c, d) (((uint32_t) (a) << 24) | ((uint32_t) (b) << 16) | ((uint32_t) (c) << 8) | (uint32_t) (d))

/* Finds the first child box of the given type in [start, end). */
static int find_box(int fd, off_t start, off_t end, uint32_t want, off_t *body, off_t *box_end)
{
	off_t pos = start;
	uint32_t type;

	while (box_at(fd, pos, end, &type, body, box_end) == 0) {
		if (type == want)
			return 0;
		pos = *box_end;
	}
	return -1;
}

/* Reads a trak: its tkhd size (16.16 fixed point) and whether its handler is 'vide'. */
static void read_trak(int fd, off_t start, off_t end, int *width, int *height, int *is_video)
{
	unsigned char b[96];
	off_t body, box_end, mbody, mend;

	*width = 0;
	*height = 0;
	*is_video = 0;
	if (find_box(fd, start, end, FOURCC('t', 'k', 'h', 'd'), &body, &box_end) == 0
			&& box_end - body >= 84 && read_at(fd, body, b, 1) == 0) {
		size_t need = b[0] == 1 ? 96 : 84;
		if ((size_t) (box_end - body) >= need && read_at(fd, body, b, need) == 0) {
			*width = (int) (be32(b + need - 8) >> 16);
			*height = (int) (be32(b + need - 4) >> 16);
		}
	}
	if (find_box(fd, start, end, FOURCC('m', 'd', 'i', 'a'), &mbody, &mend) == 0
			&& find_box(fd, mbody, mend, FOURCC('h', 'd', 'l', 'r'), &body, &box_end) == 0
			&& box_end - body >= 12 && read_at(fd, body, b, 12) == 0)
		*is_video = be32(b + 8) == FOURCC('v', 'i', 'd', 'e');
}

/*
 * Reads the duration (ms) and the video track's size of the MP4 at path. Returns 0, or a
 * negative errno: the open error, or -EINVAL when the file holds no moov with an mvhd.
 */
static int probe_mp4(const char *path, int64_t *duration_ms, int *width, int *height)
{
	unsigned char b[32];
	struct stat st;
	off_t moov, moov_end, body, box_end, pos;
	uint32_t type;
	uint64_t timescale, duration;
	int fd, found_video = 0, err = -EINVAL;

	*duration_ms = 0;
	*width = 0;
	*height = 0;
	fd = open(path, O_RDONLY);
	if (fd < 0)
		return -errno;
	if (fstat(fd, &st) < 0) {
		err = -errno;
		goto out;
	}
	if (find_box(fd, 0, st.st_size, FOURCC('m', 'o', 'o', 'v'), &moov, &moov_end) < 0
			|| find_box(fd, moov, moov_end, FOURCC('m', 'v', 'h', 'd'), &body, &box_end) < 0
			|| box_end - body < 20 || read_at(fd, body, b, 1) < 0)
		goto out;
	if (b[0] == 1) {
		if (box_end - body < 32 || read_at(fd, body, b, 32) < 0)
			goto out;
		timescale = be32(b + 20);
		duration = be64(b + 24);
		if (duration == UINT64_MAX)
			duration = 0;
	} else {
		if (read_at(fd, body, b, 20) < 0)
			goto out;
		timescale = be32(b + 12);
		duration = be32(b + 16);
		if (duration == UINT32_MAX)
			duration = 0;
	}
	if (timescale == 0)
		goto out;
	*duration_ms = (int64_t) (duration / timescale * 1000 + duration % timescale * 1000 / timescale);

	/* The first 'vide' track gives the size; without one, the first track with a size. */
	for (pos = moov; box_at(fd, pos, moov_end, &type, &body, &box_end) == 0; pos = box_end) {
		int w, h, is_video;
		if (type != FOURCC('t', 'r', 'a', 'k'))
			continue;
		read_trak(fd, body, box_end, &w, &h, &is_video);
		if (is_video && !found_video) {
			*width = w;
			*height = h;
			found_video = 1;
		} else if (!found_video && *width == 0 && *height == 0) {
			*width = w;
			*height = h;
		}
	}
	err = 0;
out:
	close(fd);
	return err;
}

/* ---- placeholder frames ---- */

/* An opaque colour whose hue runs from red (time 0) to magenta (the end) over the duration. */
static void frame_color(int64_t time_ms, int64_t duration_ms, unsigned char rgb[3])
{
	const int hi = 217, lo = 120;
	int hue, f, rise, fall;

	if (time_ms < 0)
		time_ms = 0;
	if (duration_ms > 0) {
		if (time_ms > duration_ms)
			time_ms = duration_ms;
		hue = (int) (time_ms * 300 / duration_ms);
	} else {
		hue = (int) (time_ms / 100 % 360);
	}
	f = hue % 60;
	rise = lo + (hi - lo) * f / 60;
	fall = hi - (hi - lo) * f / 60;
	switch (hue / 60) {
	case 0: rgb[0] = hi; rgb[1] = rise; rgb[2] = lo; break;
	case 1: rgb[0] = fall; rgb[1] = hi; rgb[2] = lo; break;
	case 2: rgb[0] = lo; rgb[1] = hi; rgb[2] = rise; break;
	case 3: rgb[0] = lo; rgb[1] = fall; rgb[2] = hi; break;
	case 4: rgb[0] = rise; rgb[1] = lo; rgb[2] = hi; break;
	default: rgb[0] = hi; rgb[1] = lo; rgb[2] = fall; break;
	}
}

/* ---- natives ---- */

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1create(JNIEnv *env, jclass cls)
{
	struct maker *m = calloc(1, sizeof(*m));
	jint handle = 0;
	int i;

	(void) env;
	(void) cls;
	if (m == NULL)
		return 0;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < g_nslots && g_slots[i] != NULL; i++)
		;
	if (i == g_nslots) {
		int n = g_nslots ? g_nslots * 2 : 16;
		struct maker **slots = n > 0 && n < INT_MAX / 2 ? realloc(g_slots, (size_t) n * sizeof(*slots)) : NULL;
		if (slots != NULL) {
			memset(slots + g_nslots, 0, (size_t) (n - g_nslots) * sizeof(*slots));
			g_slots = slots;
			g_nslots = n;
		}
	}
	if (i < g_nslots) {
		g_slots[i] = m;
		handle = i + 1;
	}
	pthread_mutex_unlock(&g_lock);
	if (handle == 0)
		free(m);
	return handle;
}

JNIEXPORT void JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1destroy(JNIEnv *env, jclass cls, jint handle)
{
	struct maker *m;

	(void) cls;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m != NULL)
		g_slots[handle - 1] = NULL;
	pthread_mutex_unlock(&g_lock);
	if (m == NULL)
		return;
	if (m->surface != NULL)
		(*env)->DeleteGlobalRef(env, m->surface);
	free(m);
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1open(JNIEnv *env, jclass cls, jint handle, jstring jpath)
{
	const char *raw;
	char *path;
	int64_t duration_ms = 0;
	int width = 0, height = 0, err;
	struct maker *m;

	(void) cls;
	if (jpath == NULL) {
		err = -EINVAL;
	} else {
		raw = (*env)->GetStringUTFChars(env, jpath, NULL);
		if (raw == NULL)
			return -ENOMEM;
		path = mutf8_to_utf8(raw);
		(*env)->ReleaseStringUTFChars(env, jpath, raw);
		if (path == NULL)
			return -ENOMEM;
		err = probe_mp4(path, &duration_ms, &width, &height);
		free(path);
	}

	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m == NULL) {
		err = -EBADF;
	} else {
		m->opened = err == 0;
		m->duration_ms = err == 0 ? duration_ms : 0;
		m->width = err == 0 ? width : 0;
		m->height = err == 0 ? height : 0;
	}
	pthread_mutex_unlock(&g_lock);
	return err;
}

JNIEXPORT void JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1close(JNIEnv *env, jclass cls, jint handle)
{
	jobject surface = NULL;
	struct maker *m;

	(void) cls;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m != NULL) {
		m->opened = 0;
		m->duration_ms = 0;
		m->width = 0;
		m->height = 0;
		surface = m->surface;
		m->surface = NULL;
	}
	pthread_mutex_unlock(&g_lock);
	if (surface != NULL)
		(*env)->DeleteGlobalRef(env, surface);
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1set_1render_1info(JNIEnv *env, jclass cls,
		jint handle, jobject surface, jint width, jint height)
{
	jobject ref = surface != NULL ? (*env)->NewGlobalRef(env, surface) : NULL;
	jobject old = NULL;
	struct maker *m;
	int err = 0;

	(void) cls;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m == NULL) {
		old = ref;
		err = -EBADF;
	} else {
		old = m->surface;
		m->surface = ref;
		m->render_width = width;
		m->render_height = height;
	}
	pthread_mutex_unlock(&g_lock);
	if (old != NULL)
		(*env)->DeleteGlobalRef(env, old);
	return err;
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1get_1video_1size(JNIEnv *env, jclass cls,
		jint handle, jintArray size)
{
	jint wh[2];
	struct maker *m;
	int err = 0;

	(void) cls;
	if (size == NULL || (*env)->GetArrayLength(env, size) < 2)
		return -EINVAL;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m == NULL || !m->opened) {
		err = -EBADF;
	} else {
		wh[0] = m->width;
		wh[1] = m->height;
	}
	pthread_mutex_unlock(&g_lock);
	if (err == 0)
		(*env)->SetIntArrayRegion(env, size, 0, 2, wh);
	return err;
}

JNIEXPORT jlong JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1get_1duration(JNIEnv *env, jclass cls, jint handle)
{
	struct maker *m;
	jlong duration = 0;

	(void) env;
	(void) cls;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m != NULL && m->opened)
		duration = m->duration_ms;
	pthread_mutex_unlock(&g_lock);
	return duration;
}

/* Bytes of a width x height frame in the format, or a negative errno. */
static int64_t frame_bytes(jint width, jint height, jint format)
{
	int64_t n;

	if (format != PIX_FMT_RGBA || width < 0 || height < 0)
		return -EINVAL;
	n = (int64_t) width * height * 4;
	return n > INT_MAX ? -EINVAL : n;
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1get_1thumbnail_1buffer_1size(JNIEnv *env, jclass cls,
		jint handle, jint width, jint height, jint format)
{
	(void) env;
	(void) cls;
	(void) handle;
	return (jint) frame_bytes(width, height, format);
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1get_1thumbnail_1data_1ex(JNIEnv *env, jclass cls,
		jint handle, jlong time_ms, jint width, jint height, jint format, jobject buffer)
{
	int64_t need = frame_bytes(width, height, format), duration_ms = 0, i;
	unsigned char rgb[3], *pixels;
	struct maker *m;
	int err = 0;

	(void) cls;
	if (need < 0)
		return (jint) need;
	pixels = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
	if (pixels == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < need)
		return -EINVAL;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m == NULL || !m->opened)
		err = -EBADF;
	else
		duration_ms = m->duration_ms;
	pthread_mutex_unlock(&g_lock);
	if (err != 0)
		return err;

	frame_color(time_ms, duration_ms, rgb);
	for (i = 0; i < need; i += 4) {
		pixels[i] = rgb[0];
		pixels[i + 1] = rgb[1];
		pixels[i + 2] = rgb[2];
		pixels[i + 3] = 0xFF;
	}
	return 0;
}

/* ---- drawing on the Surface ---- */

struct render_job {
	JavaVM *vm;
	jobject surface;	/* global ref owned by the job */
	int width;
	int height;
	int num;
	int64_t duration_ms;
};

/* Clears a pending Java exception; returns 1 if there was one. */
static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

/* Draws num frames side by side, frame i showing time duration * i / num, in one post. */
static void render(JNIEnv *env, struct render_job *job)
{
	jclass scls = (*env)->GetObjectClass(env, job->surface), ccls;
	jmethodID lock, unlock, save, clip, color, restore;
	jobject canvas;
	int i;

	lock = (*env)->GetMethodID(env, scls, "lockCanvas", "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;");
	if (failed(env))
		return;
	unlock = (*env)->GetMethodID(env, scls, "unlockCanvasAndPost", "(Landroid/graphics/Canvas;)V");
	if (failed(env))
		return;
	canvas = (*env)->CallObjectMethod(env, job->surface, lock, NULL);
	if (failed(env) || canvas == NULL)
		return;
	ccls = (*env)->GetObjectClass(env, canvas);
	save = (*env)->GetMethodID(env, ccls, "save", "()I");
	clip = failed(env) ? NULL : (*env)->GetMethodID(env, ccls, "clipRect", "(IIII)Z");
	color = failed(env) ? NULL : (*env)->GetMethodID(env, ccls, "drawColor", "(I)V");
	restore = failed(env) ? NULL : (*env)->GetMethodID(env, ccls, "restore", "()V");
	if (!failed(env) && save && clip && color && restore) {
		for (i = 0; i < job->num; i++) {
			unsigned char rgb[3];
			jint argb;
			frame_color(job->duration_ms * i / job->num, job->duration_ms, rgb);
			argb = (jint) (0xFF000000u | ((uint32_t) rgb[0] << 16) | ((uint32_t) rgb[1] << 8) | rgb[2]);
			(*env)->CallIntMethod(env, canvas, save);
			if (failed(env))
				break;
			(*env)->CallBooleanMethod(env, canvas, clip, job->width * i / job->num, 0,
					job->width * (i + 1) / job->num, job->height);
			if (!failed(env))
				(*env)->CallVoidMethod(env, canvas, color, argb);
			failed(env);
			(*env)->CallVoidMethod(env, canvas, restore);
			if (failed(env))
				break;
		}
	}
	(*env)->CallVoidMethod(env, job->surface, unlock, canvas);
	failed(env);
}

static void *render_main(void *arg)
{
	struct render_job *job = arg;
	JNIEnv *env;

	if ((*job->vm)->AttachCurrentThread(job->vm, (void **) &env, NULL) == JNI_OK) {
		render(env, job);
		(*env)->DeleteGlobalRef(env, job->surface);
		(*job->vm)->DetachCurrentThread(job->vm);
	}
	free(job);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_VideoThumbnailMaker__1render_1thumbnail_1async(JNIEnv *env, jclass cls,
		jint handle, jint num)
{
	struct render_job *job;
	struct maker *m;
	pthread_attr_t attr;
	pthread_t thread;
	int err = 0;

	(void) cls;
	if (num <= 0)
		return -EINVAL;
	job = calloc(1, sizeof(*job));
	if (job == NULL)
		return -ENOMEM;
	if ((*env)->GetJavaVM(env, &job->vm) != JNI_OK) {
		free(job);
		return -EINVAL;
	}
	job->num = num;
	pthread_mutex_lock(&g_lock);
	m = lookup(handle);
	if (m == NULL || !m->opened) {
		err = -EBADF;
	} else if (m->surface == NULL || m->render_width <= 0 || m->render_height <= 0) {
		err = -EINVAL;
	} else {
		job->surface = (*env)->NewGlobalRef(env, m->surface);
		job->width = m->render_width;
		job->height = m->render_height;
		job->duration_ms = m->duration_ms;
	}
	pthread_mutex_unlock(&g_lock);
	if (err == 0 && job->surface == NULL)
		err = -ENOMEM;
	if (err == 0) {
		pthread_attr_init(&attr);
		pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
		err = -pthread_create(&thread, &attr, render_main, job);
		pthread_attr_destroy(&attr);
		if (err == 0)
			return 0;
		(*env)->DeleteGlobalRef(env, job->surface);
	}
	free(job);
	return err;
}
