/*
 * Stand-in for the native media engine: the natives of com.solnotor.media.api.WXAppConfig,
 * ExecuteCommandMaker and WXTranscoder.
 *
 * It transcodes nothing. The command made by _grab_clip_ijkffmpeg has one argument per line
 * (paths may hold spaces):
 *
 *     -ss\n<startMs>\n-to\n<endMs>\n-i\n<source>\n[-logo\n<logo path>\n]<destination>
 *
 * where the -logo pair appears when WXAppConfig has a logo path. WXTranscoder._start reads such a
 * command and, on its own thread, copies the source file's bytes to the destination (the logo is
 * not drawn), reporting to WXTranscoder.NativeEvent: what 2 with the ms of output done (growing to
 * endMs - startMs), then what 0; or what -1 with a negative errno on failure.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "mutf8.h"

#define PORTRAIT_MASK 0x000F0000

static JavaVM *g_vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) reserved;
	g_vm = vm;
	return JNI_VERSION_1_6;
}

/* Copies a Java string as modified UTF-8 into malloc'd memory; NULL for a null string. */
static char *dup_jstring(JNIEnv *env, jstring s)
{
	const char *chars;
	char *copy;

	if (s == NULL)
		return NULL;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	if (chars == NULL)
		return NULL;
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

/* ---- WXAppConfig: one process-wide state ---- */

struct config_entry {
	char *key;
	char *value;
	struct config_entry *next;
};

static pthread_mutex_t g_config_lock = PTHREAD_MUTEX_INITIALIZER;
static struct config_entry *g_config;
static char *g_logo_path;

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_WXAppConfig__1set_1config(JNIEnv *env, jclass cls, jstring jkey, jstring jvalue)
{
	char *key = dup_jstring(env, jkey);
	char *value = dup_jstring(env, jvalue);
	struct config_entry *e;

	(void) cls;
	if (key == NULL || (jvalue != NULL && value == NULL)) {
		free(key);
		free(value);
		return -EINVAL;
	}
	pthread_mutex_lock(&g_config_lock);
	for (e = g_config; e != NULL && strcmp(e->key, key) != 0; e = e->next)
		;
	if (e != NULL) {
		free(e->value);
		e->value = value;
		free(key);
	} else if ((e = malloc(sizeof(*e))) != NULL) {
		e->key = key;
		e->value = value;
		e->next = g_config;
		g_config = e;
	}
	pthread_mutex_unlock(&g_config_lock);
	if (e == NULL) {
		free(key);
		free(value);
		return -ENOMEM;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_solnotor_media_api_WXAppConfig__1set_1logo_1path(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = dup_jstring(env, jpath);

	(void) cls;
	pthread_mutex_lock(&g_config_lock);
	free(g_logo_path);
	g_logo_path = path;
	pthread_mutex_unlock(&g_config_lock);
}

/* ---- ExecuteCommandMaker: int handles, slot + 1 in a table of used flags ---- */

static pthread_mutex_t g_cmd_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *g_cmd_used;
static int g_cmd_nslots;

static int cmd_handle_valid(jint handle)
{
	int valid;

	pthread_mutex_lock(&g_cmd_lock);
	valid = handle >= 1 && handle <= g_cmd_nslots && g_cmd_used[handle - 1];
	pthread_mutex_unlock(&g_cmd_lock);
	return valid;
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_ExecuteCommandMaker__1create(JNIEnv *env, jclass cls)
{
	jint handle = 0;
	int i;

	(void) env;
	(void) cls;
	pthread_mutex_lock(&g_cmd_lock);
	for (i = 0; i < g_cmd_nslots && g_cmd_used[i]; i++)
		;
	if (i == g_cmd_nslots) {
		int n = g_cmd_nslots ? g_cmd_nslots * 2 : 16;
		unsigned char *used = n > 0 && n < INT_MAX / 2 ? realloc(g_cmd_used, (size_t) n) : NULL;
		if (used != NULL) {
			memset(used + g_cmd_nslots, 0, (size_t) (n - g_cmd_nslots));
			g_cmd_used = used;
			g_cmd_nslots = n;
		}
	}
	if (i < g_cmd_nslots) {
		g_cmd_used[i] = 1;
		handle = i + 1;
	}
	pthread_mutex_unlock(&g_cmd_lock);
	return handle;
}

JNIEXPORT void JNICALL Java_com_solnotor_media_api_ExecuteCommandMaker__1destroy(JNIEnv *env, jclass cls, jint handle)
{
	(void) env;
	(void) cls;
	pthread_mutex_lock(&g_cmd_lock);
	if (handle >= 1 && handle <= g_cmd_nslots)
		g_cmd_used[handle - 1] = 0;
	pthread_mutex_unlock(&g_cmd_lock);
}

/*
 * The player's filters for showing [start, end] of the video: index 0 (video) and 1 (audio).
 * With end <= start the whole video plays unchanged ("null" / "anull"). The stand-in transcoder
 * copies the source unrotated, so the PORTRAIT_MASK field leaves the preview unrotated as well.
 */
JNIEXPORT jobjectArray JNICALL Java_com_solnotor_media_api_ExecuteCommandMaker__1grab_1clip_1ijkplayer(JNIEnv *env, jclass cls,
		jint handle, jstring input, jlong start_ms, jlong end_ms, jint grab_code)
{
	char video[128], audio[128];
	jclass string_class;
	jobjectArray result;
	jstring s;

	(void) cls;
	(void) input;
	(void) grab_code;
	if (!cmd_handle_valid(handle))
		return NULL;
	if (end_ms > start_ms && start_ms >= 0) {
		snprintf(video, sizeof(video), "trim=start=%lld.%03lld:end=%lld.%03lld,setpts=PTS-STARTPTS",
				(long long) (start_ms / 1000), (long long) (start_ms % 1000),
				(long long) (end_ms / 1000), (long long) (end_ms % 1000));
		snprintf(audio, sizeof(audio), "atrim=start=%lld.%03lld:end=%lld.%03lld,asetpts=PTS-STARTPTS",
				(long long) (start_ms / 1000), (long long) (start_ms % 1000),
				(long long) (end_ms / 1000), (long long) (end_ms % 1000));
	} else {
		strcpy(video, "null");
		strcpy(audio, "anull");
	}
	string_class = (*env)->FindClass(env, "java/lang/String");
	if (string_class == NULL)
		return NULL;
	result = (*env)->NewObjectArray(env, 2, string_class, NULL);
	if (result == NULL)
		return NULL;
	if ((s = (*env)->NewStringUTF(env, video)) == NULL)
		return NULL;
	(*env)->SetObjectArrayElement(env, result, 0, s);
	if ((s = (*env)->NewStringUTF(env, audio)) == NULL)
		return NULL;
	(*env)->SetObjectArrayElement(env, result, 1, s);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_solnotor_media_api_ExecuteCommandMaker__1grab_1clip_1ijkffmpeg(JNIEnv *env, jclass cls,
		jint handle, jstring jinput, jstring joutput, jlong start_ms, jlong end_ms, jint grab_code)
{
	char *input, *output, *logo = NULL, *cmd = NULL;
	jstring result = NULL;
	size_t len;

	(void) cls;
	(void) grab_code;
	if (!cmd_handle_valid(handle) || jinput == NULL || joutput == NULL)
		return NULL;
	input = dup_jstring(env, jinput);
	output = dup_jstring(env, joutput);
	pthread_mutex_lock(&g_config_lock);
	if (g_logo_path != NULL)
		logo = strdup(g_logo_path);
	pthread_mutex_unlock(&g_config_lock);
	if (input != NULL && output != NULL) {
		len = strlen(input) + strlen(output) + (logo != NULL ? strlen(logo) : 0) + 128;
		cmd = malloc(len);
	}
	if (cmd != NULL) {
		int n = snprintf(cmd, len, "-ss\n%lld\n-to\n%lld\n-i\n%s\n", (long long) start_ms, (long long) end_ms, input);
		if (logo != NULL)
			n += snprintf(cmd + n, len - (size_t) n, "-logo\n%s\n", logo);
		snprintf(cmd + n, len - (size_t) n, "%s", output);
		result = (*env)->NewStringUTF(env, cmd);
	}
	free(input);
	free(output);
	free(logo);
	free(cmd);
	return result;
}

/* ---- WXTranscoder: one process-wide state ---- */

#define WXTRANSCODE_ERROR (-1)
#define WXTRANSCODE_FINISHED 0
#define WXTRANSCODE_PROGRESS_INFO 2

static pthread_mutex_t g_tc_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_tc_ref;	/* global ref to the WeakReference given to _setup */
static jclass g_tc_class;	/* global ref to WXTranscoder */
static jmethodID g_tc_event;	/* WXTranscoder.NativeEvent */
static unsigned g_tc_stop_gen;	/* bumped by _stop; a job stops when it differs from its own */

struct transcode_job {
	jobject ref;
	jclass cls;
	jmethodID event;
	unsigned gen;
	char *cmd;	/* modified UTF-8, or NULL */
};

JNIEXPORT void JNICALL Java_com_solnotor_media_api_WXTranscoder__1setup(JNIEnv *env, jclass cls, jobject weak_this)
{
	jmethodID event = (*env)->GetStaticMethodID(env, cls, "NativeEvent", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
	jobject ref, old_ref;
	jclass klass, old_class;

	if (event == NULL)
		return;	/* NoSuchMethodError is pending */
	ref = weak_this != NULL ? (*env)->NewGlobalRef(env, weak_this) : NULL;
	klass = (*env)->NewGlobalRef(env, cls);
	pthread_mutex_lock(&g_tc_lock);
	old_ref = g_tc_ref;
	old_class = g_tc_class;
	g_tc_ref = ref;
	g_tc_class = klass;
	g_tc_event = event;
	pthread_mutex_unlock(&g_tc_lock);
	if (old_ref != NULL)
		(*env)->DeleteGlobalRef(env, old_ref);
	if (old_class != NULL)
		(*env)->DeleteGlobalRef(env, old_class);
}

static void post_event(JNIEnv *env, struct transcode_job *job, jint what, jint arg1)
{
	(*env)->CallStaticVoidMethod(env, job->cls, job->event, job->ref, what, arg1, (jint) 0, (jobject) NULL);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static int stopped(struct transcode_job *job)
{
	unsigned gen;

	pthread_mutex_lock(&g_tc_lock);
	gen = g_tc_stop_gen;
	pthread_mutex_unlock(&g_tc_lock);
	return gen != job->gen;
}

static int write_all(int fd, const char *buf, size_t n)
{
	while (n > 0) {
		ssize_t w = write(fd, buf, n);
		if (w < 0 && errno == EINTR)
			continue;
		if (w < 0)
			return -errno;
		buf += w;
		n -= (size_t) w;
	}
	return 0;
}

/* Runs the command; returns 0 or a negative errno. */
static int transcode(JNIEnv *env, struct transcode_job *job)
{
	const char *src_arg = NULL, *dst_arg = NULL;
	char *line, *next, *src = NULL, *dst = NULL, *end_ptr, buf[65536];
	long long start_ms = 0, end_ms = -1, span, copied = 0, total;
	int in = -1, out = -1, err = 0, reported = -1;
	struct stat st;

	if (job->cmd == NULL)
		return -EINVAL;
	for (line = job->cmd; line != NULL; line = next) {
		next = strchr(line, '\n');
		if (next != NULL)
			*next++ = 0;
		if (strcmp(line, "-ss") == 0 || strcmp(line, "-to") == 0) {
			long long v;
			if (next == NULL || (*next != '-' && (*next < '0' || *next > '9')))
				return -EINVAL;
			v = strtoll(next, &end_ptr, 10);
			if (end_ptr == next || (*end_ptr != '\n' && *end_ptr != 0))
				return -EINVAL;
			if (line[1] == 's')
				start_ms = v;
			else
				end_ms = v;
			next = *end_ptr ? end_ptr + 1 : NULL;
		} else if (strcmp(line, "-i") == 0 || strcmp(line, "-logo") == 0) {
			char *value = next;
			if (value == NULL)
				return -EINVAL;
			next = strchr(value, '\n');
			if (next != NULL)
				*next++ = 0;
			if (line[1] == 'i')
				src_arg = value;
			/* -logo: the stand-in copies bytes and draws no watermark */
		} else if (line[0] == '-' || line[0] == 0 || dst_arg != NULL) {
			return -EINVAL;
		} else {
			dst_arg = line;
		}
	}
	if (src_arg == NULL || dst_arg == NULL || end_ms < start_ms || start_ms < 0)
		return -EINVAL;
	span = end_ms - start_ms;
	if (span > INT_MAX)
		return -EINVAL;

	src = mutf8_to_utf8(src_arg);
	dst = mutf8_to_utf8(dst_arg);
	if (src == NULL || dst == NULL) {
		err = -ENOMEM;
		goto out;
	}
	in = open(src, O_RDONLY);
	if (in < 0 || fstat(in, &st) < 0) {
		err = -errno;
		goto out;
	}
	if (!S_ISREG(st.st_mode)) {
		err = -EINVAL;
		goto out;
	}
	total = (long long) st.st_size;
	out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	if (out < 0) {
		err = -errno;
		goto out;
	}
	for (;;) {
		ssize_t r = read(in, buf, sizeof(buf));
		int tenth;
		if (r < 0 && errno == EINTR)
			continue;
		if (r < 0) {
			err = -errno;
			break;
		}
		if (r > 0 && (err = write_all(out, buf, (size_t) r)) != 0)
			break;
		copied += r;
		/* progress at most every tenth of the file, and always at the end */
		tenth = r == 0 || total == 0 ? 10 : (int) (copied * 10 / total);
		if (tenth > reported && (tenth < 10 || r == 0)) {
			reported = tenth;
			post_event(env, job, WXTRANSCODE_PROGRESS_INFO,
					(jint) (r == 0 || total == 0 ? span : span * (copied < total ? copied : total) / total));
		}
		if (r == 0)
			break;
		if (stopped(job)) {
			err = -EINTR;
			break;
		}
	}
out:
	if (in >= 0)
		close(in);
	if (out >= 0 && close(out) < 0 && err == 0)
		err = -errno;
	if (err != 0 && out >= 0)
		unlink(dst);
	free(src);
	free(dst);
	return err;
}

static void *transcode_main(void *arg)
{
	struct transcode_job *job = arg;
	JNIEnv *env;

	if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) == JNI_OK) {
		int err = transcode(env, job);
		if (err != 0)
			post_event(env, job, WXTRANSCODE_ERROR, err);
		else
			post_event(env, job, WXTRANSCODE_FINISHED, 0);
		(*env)->DeleteGlobalRef(env, job->ref);
		(*env)->DeleteGlobalRef(env, job->cls);
		(*g_vm)->DetachCurrentThread(g_vm);
	}
	free(job->cmd);
	free(job);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_solnotor_media_api_WXTranscoder__1start(JNIEnv *env, jclass cls, jstring command)
{
	struct transcode_job *job = calloc(1, sizeof(*job));
	pthread_attr_t attr;
	pthread_t thread;
	int err;

	(void) cls;
	if (job == NULL)
		return -ENOMEM;
	pthread_mutex_lock(&g_tc_lock);
	if (g_tc_ref != NULL) {
		job->ref = (*env)->NewGlobalRef(env, g_tc_ref);
		job->cls = (*env)->NewGlobalRef(env, g_tc_class);
		job->event = g_tc_event;
		job->gen = g_tc_stop_gen;
	}
	pthread_mutex_unlock(&g_tc_lock);
	if (job->ref == NULL || job->cls == NULL || g_vm == NULL) {
		err = -EINVAL;	/* _setup not called: nobody to report to */
		goto fail;
	}
	job->cmd = dup_jstring(env, command);	/* NULL is reported by the worker as -EINVAL */
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	err = -pthread_create(&thread, &attr, transcode_main, job);
	pthread_attr_destroy(&attr);
	if (err == 0)
		return 0;
fail:
	if (job->ref != NULL)
		(*env)->DeleteGlobalRef(env, job->ref);
	if (job->cls != NULL)
		(*env)->DeleteGlobalRef(env, job->cls);
	free(job->cmd);
	free(job);
	return err;
}

JNIEXPORT void JNICALL Java_com_solnotor_media_api_WXTranscoder__1stop(JNIEnv *env, jclass cls)
{
	(void) env;
	(void) cls;
	pthread_mutex_lock(&g_tc_lock);
	g_tc_stop_gen++;
	pthread_mutex_unlock(&g_tc_lock);
}
