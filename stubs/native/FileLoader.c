/*
 * Stand-in for the native library libFileLoader, which implements the `native` methods of
 * air.extensions.ContentDataFunction: an outside part that can't be had here. Plain portable C
 * over JNI.
 *
 * It keeps every licence check in force and decodes nothing:
 *  - isValidDocument, isValidSignature and verifyAppEncoding refuse every input (they return
 *    REFUSED; the callers take 0 as "valid");
 *  - getAppEncoding gives "", which no check accepts;
 *  - loadFile returns a file's bytes exactly as stored;
 *  - getFormattedData returns its input, getUnformattedData recovers nothing ("");
 *  - getHashForString is a plain FNV-1a hash of the text, reduced to 0..max-1;
 *  - getRequestToken / formRequestToken make the local server's URL tokens "<seed>_<x>", where
 *    seed is a fresh non-negative int and x is the 8-digit hex FNV-1a hash of seed, URI and
 *    device token.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Any non-zero value is a refusal for the callers; 0 would mean "valid". */
#define REFUSED 1

#define FNV_OFFSET 2166136261u
#define FNV_PRIME 16777619u

/* Field separator inside the hashed token input, so "1"+"2/a" and "12"+"/a" differ. */
#define TOKEN_SEPARATOR '\x1f'

static uint32_t fnv1a(uint32_t hash, const char *bytes, size_t length)
{
	size_t i;

	for (i = 0; i < length; i++) {
		hash ^= (unsigned char) bytes[i];
		hash *= FNV_PRIME;
	}
	return hash;
}

/* Stands for a null string; never handed to ReleaseStringUTFChars. */
static const char EMPTY[] = "";

/* The characters of a Java string (modified UTF-8); "" for null. Free with release_chars. */
static const char *get_chars(JNIEnv *env, jstring str)
{
	const char *chars;

	if (str == NULL) {
		return EMPTY;
	}
	chars = (*env)->GetStringUTFChars(env, str, NULL);
	return chars == NULL ? EMPTY : chars;
}

static void release_chars(JNIEnv *env, jstring str, const char *chars)
{
	if (str != NULL && chars != EMPTY) {
		(*env)->ReleaseStringUTFChars(env, str, chars);
	}
}

static void throw_java(JNIEnv *env, const char *class_name, const char *message)
{
	jclass cls = (*env)->FindClass(env, class_name);

	if (cls != NULL) {
		(*env)->ThrowNew(env, cls, message);
	}
}

/* The token for one seed: it binds the seed, the whole URI and the device token. */
static jstring make_token(JNIEnv *env, jint seed, jstring uri, jstring device)
{
	char seed_text[16];
	char token[32];
	const char *uri_chars = get_chars(env, uri);
	const char *device_chars = get_chars(env, device);
	char separator = TOKEN_SEPARATOR;
	uint32_t hash = FNV_OFFSET;

	snprintf(seed_text, sizeof(seed_text), "%d", (int) seed);
	hash = fnv1a(hash, seed_text, strlen(seed_text));
	hash = fnv1a(hash, &separator, 1);
	hash = fnv1a(hash, uri_chars, strlen(uri_chars));
	hash = fnv1a(hash, &separator, 1);
	hash = fnv1a(hash, device_chars, strlen(device_chars));

	release_chars(env, uri, uri_chars);
	release_chars(env, device, device_chars);

	snprintf(token, sizeof(token), "%s_%08lx", seed_text, (unsigned long) hash);
	return (*env)->NewStringUTF(env, token);
}

/* A fresh non-negative seed: the time mixed with a call counter. */
static jint fresh_seed(void)
{
	static uint32_t counter = 0;
	uint32_t mix[2];
	uint32_t hash;

	mix[0] = (uint32_t) time(NULL);
	mix[1] = ++counter;
	hash = fnv1a(FNV_OFFSET, (const char *) mix, sizeof(mix));
	return (jint) (hash & 0x7fffffffu);
}

/* True for an optional sign followed by decimal digits only, as a bare content id. */
static int is_bare_id(const char *text)
{
	const char *p = text;

	if (*p == '+' || *p == '-') {
		p++;
	}
	if (*p == '\0') {
		return 0;
	}
	for (; *p != '\0'; p++) {
		if (*p < '0' || *p > '9') {
			return 0;
		}
	}
	return 1;
}

/* The path of content id `id` as the app itself names it: IconceptUtil.getFilePath(id, "/content/"). */
static jstring content_path(JNIEnv *env, const char *id)
{
	jclass util = (*env)->FindClass(env, "com/zallatia/util/IconceptUtil");
	jmethodID get_file_path;
	jstring uri;
	jstring path;

	if (util == NULL) {
		return NULL;
	}
	get_file_path = (*env)->GetStaticMethodID(env, util, "getFilePath",
			"(JLjava/lang/String;)Ljava/lang/String;");
	if (get_file_path == NULL) {
		return NULL;
	}
	uri = (*env)->NewStringUTF(env, "/content/");
	if (uri == NULL) {
		return NULL;
	}
	path = (jstring) (*env)->CallStaticObjectMethod(env, util, get_file_path,
			(jlong) strtoll(id, NULL, 10), uri);
	if ((*env)->ExceptionCheck(env)) {
		return NULL;
	}
	return path;
}

/* Reads the whole file; NULL with a Java exception pending when it can't. */
static jbyteArray read_file(JNIEnv *env, const char *path)
{
	FILE *file = fopen(path, "rb");
	char *data = NULL;
	size_t length = 0;
	size_t capacity = 0;
	size_t count;
	jbyteArray result;

	if (file == NULL) {
		throw_java(env, "java/io/FileNotFoundException", path);
		return NULL;
	}
	for (;;) {
		if (length == capacity) {
			size_t new_capacity = capacity == 0 ? 65536 : capacity * 2;
			char *grown;

			if (new_capacity > 0x7fffffffu) {
				free(data);
				fclose(file);
				throw_java(env, "java/io/IOException", "file too large");
				return NULL;
			}
			grown = realloc(data, new_capacity);
			if (grown == NULL) {
				free(data);
				fclose(file);
				throw_java(env, "java/lang/OutOfMemoryError", "loadFile");
				return NULL;
			}
			data = grown;
			capacity = new_capacity;
		}
		count = fread(data + length, 1, capacity - length, file);
		length += count;
		if (count == 0) {
			break;
		}
	}
	if (ferror(file)) {
		free(data);
		fclose(file);
		throw_java(env, "java/io/IOException", path);
		return NULL;
	}
	fclose(file);

	result = (*env)->NewByteArray(env, (jsize) length);
	if (result != NULL && length > 0) {
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) data);
	}
	free(data);
	return result;
}

/*
 * byte[] loadFile(String name): the stored bytes of the file, unchanged. name is a file path, or a
 * bare content id, which names the content file the app's getFilePath gives for it. A null name or
 * an unreadable file throws (FileNotFoundException / IOException).
 */
JNIEXPORT jbyteArray JNICALL Java_air_extensions_ContentDataFunction_loadFile(JNIEnv *env, jobject self,
		jstring name)
{
	const char *name_chars;
	jstring path;
	const char *path_chars;
	jbyteArray result;

	(void) self;
	if (name == NULL) {
		throw_java(env, "java/io/FileNotFoundException", "null");
		return NULL;
	}
	name_chars = get_chars(env, name);
	if (!is_bare_id(name_chars)) {
		result = read_file(env, name_chars);
		release_chars(env, name, name_chars);
		return result;
	}
	path = content_path(env, name_chars);
	release_chars(env, name, name_chars);
	if (path == NULL) {
		if (!(*env)->ExceptionCheck(env)) {
			throw_java(env, "java/io/FileNotFoundException", "no path for content id");
		}
		return NULL;
	}
	path_chars = get_chars(env, path);
	result = read_file(env, path_chars);
	release_chars(env, path, path_chars);
	return result;
}

/* String getAppEncoding(String profile): no encoding; "" is accepted by no check. */
JNIEXPORT jstring JNICALL Java_air_extensions_ContentDataFunction_getAppEncoding(JNIEnv *env, jobject self,
		jstring profile)
{
	(void) self;
	(void) profile;
	return (*env)->NewStringUTF(env, "");
}

/* String getFormattedData(String data): the input, unchanged. */
JNIEXPORT jstring JNICALL Java_air_extensions_ContentDataFunction_getFormattedData(JNIEnv *env, jobject self,
		jstring data)
{
	(void) env;
	(void) self;
	return data;
}

/* int verifyAppEncoding(String xml, String encoding): always refuses. */
JNIEXPORT jint JNICALL Java_air_extensions_ContentDataFunction_verifyAppEncoding(JNIEnv *env, jobject self,
		jstring xml, jstring encoding)
{
	(void) env;
	(void) self;
	(void) xml;
	(void) encoding;
	return REFUSED;
}

/* String getUnformattedData(String data): recovers nothing, "". */
JNIEXPORT jstring JNICALL Java_air_extensions_ContentDataFunction_getUnformattedData(JNIEnv *env, jobject self,
		jstring data)
{
	(void) self;
	(void) data;
	return (*env)->NewStringUTF(env, "");
}

/* int isValidDocument(String document, String signature): always refuses. */
JNIEXPORT jint JNICALL Java_air_extensions_ContentDataFunction_isValidDocument(JNIEnv *env, jobject self,
		jstring document, jstring signature)
{
	(void) env;
	(void) self;
	(void) document;
	(void) signature;
	return REFUSED;
}

/* int isValidSignature(String data, String signature): always refuses. */
JNIEXPORT jint JNICALL Java_air_extensions_ContentDataFunction_isValidSignature(JNIEnv *env, jobject self,
		jstring data, jstring signature)
{
	(void) env;
	(void) self;
	(void) data;
	(void) signature;
	return REFUSED;
}

/*
 * int getHashForString(String text, int max): FNV-1a of the text reduced modulo max, so it lies in
 * 0..max-1 (0..15 for 16, 0..65534 for 65535); 0 when max <= 0. A null text hashes as "".
 */
JNIEXPORT jint JNICALL Java_air_extensions_ContentDataFunction_getHashForString(JNIEnv *env, jobject self,
		jstring text, jint max)
{
	const char *chars;
	uint32_t hash;

	(void) self;
	if (max <= 0) {
		return 0;
	}
	chars = get_chars(env, text);
	hash = fnv1a(FNV_OFFSET, chars, strlen(chars));
	release_chars(env, text, chars);
	return (jint) (hash % (uint32_t) max);
}

/* String formRequestToken(int seed, String uri, String device): the token for this seed. */
JNIEXPORT jstring JNICALL Java_air_extensions_ContentDataFunction_formRequestToken(JNIEnv *env, jobject self,
		jint seed, jstring uri, jstring device)
{
	(void) self;
	return make_token(env, seed, uri, device);
}

/* String getRequestToken(String uri, String device): the token for a fresh seed. */
JNIEXPORT jstring JNICALL Java_air_extensions_ContentDataFunction_getRequestToken(JNIEnv *env, jobject self,
		jstring uri, jstring device)
{
	(void) self;
	return make_token(env, fresh_seed(), uri, device);
}
