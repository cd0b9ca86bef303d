/*
 * Stand-in for the reader's native library MTJNI: not the device's own code. It implements the
 * eight native methods of syvivia.jpos113.io.MTIO and plays a reader from a text file named by the
 * environment variable MTJNI_DEVICE (unset or missing file: no reader attached).
 *   first line:     the reader's product id (2 for SyviVia_MSR-1, 17 for SyviVia_MSR-2)
 *   further lines:  pending swipes, oldest first, 31 tab-separated fields each
 * GetCardDataStr hands out the oldest swipe; ClearBuffer removes it from the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MTSCRA_ST_OK            0
#define MTSCRA_ST_FAILED        1
#define MTSCRA_ST_INVALID_PARAM 3

/* The whole device file, zero-terminated, or NULL when no reader is attached. */
static char *readDevice(void)
{
    const char *path = getenv("MTJNI_DEVICE");
    FILE *f;
    char *text;
    long size;

    if (path == NULL || (f = fopen(path, "rb")) == NULL)
        return NULL;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    text = malloc(size + 1);
    size = (long) fread(text, 1, size, f);
    text[size] = 0;
    fclose(f);
    return text;
}

/* Finds the oldest pending swipe: the first non-empty line after the product id. */
static char *findSwipe(char *text, size_t *len)
{
    char *line = strchr(text, '\n');

    while (line != NULL) {
        line++;
        *len = strcspn(line, "\r\n");
        if (*len > 0)
            return line;
        line = strchr(line, '\n');
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_OpenDevice(JNIEnv *env, jobject obj)
{
    char *text = readDevice();
    int attached = text != NULL;

    free(text);
    return attached;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_GetDeviceState(JNIEnv *env, jobject obj)
{
    return Java_syvivia_jpos113_io_MTIO_OpenDevice(env, obj);
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_GetPID(JNIEnv *env, jobject obj)
{
    char *text = readDevice();
    int pid = text != NULL ? atoi(text) : 0;

    free(text);
    return pid;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_GetCardDataState(JNIEnv *env, jobject obj)
{
    char *text = readDevice();
    size_t len;
    int ready = text != NULL && findSwipe(text, &len) != NULL;

    free(text);
    return ready;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_GetCardDataStr(JNIEnv *env, jobject obj,
        jcharArray resDataArray, jcharArray fieldDelimiter)
{
    char *text = readDevice();
    size_t len = 0, i;
    char *swipe = text != NULL ? findSwipe(text, &len) : NULL;
    jsize room = (*env)->GetArrayLength(env, resDataArray);
    jchar *res;

    if (swipe == NULL || room < 1) {
        free(text);
        return MTSCRA_ST_FAILED;
    }
    if (len > (size_t) room - 1)
        len = room - 1;
    res = (*env)->GetCharArrayElements(env, resDataArray, NULL);
    for (i = 0; i < len; i++)
        res[i] = (unsigned char) swipe[i];
    res[len] = 0;
    (*env)->ReleaseCharArrayElements(env, resDataArray, res, 0);
    free(text);
    return MTSCRA_ST_OK;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_ClearBuffer(JNIEnv *env, jobject obj)
{
    char *text = readDevice();
    char *swipe;
    size_t len;
    FILE *f;

    if (text == NULL)
        return MTSCRA_ST_FAILED;
    swipe = findSwipe(text, &len);
    if (swipe != NULL && (f = fopen(getenv("MTJNI_DEVICE"), "wb")) != NULL) {
        char *rest = swipe + len;

        if (*rest == '\r')
            rest++;
        if (*rest == '\n')
            rest++;
        fwrite(text, 1, swipe - text, f);
        fwrite(rest, 1, strlen(rest), f);
        fclose(f);
    }
    free(text);
    return MTSCRA_ST_OK;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_SendCommand(JNIEnv *env, jobject obj,
        jcharArray cmdDataArray, jint cmdDataLen, jcharArray resDataArray, jint resDataLen)
{
    jsize room = (*env)->GetArrayLength(env, resDataArray);
    jchar *cmd, *res;
    jint i;

    if (cmdDataLen <= 0)
        return MTSCRA_ST_INVALID_PARAM;
    if (cmdDataLen > room)
        cmdDataLen = room;
    cmd = (*env)->GetCharArrayElements(env, cmdDataArray, NULL);
    res = (*env)->GetCharArrayElements(env, resDataArray, NULL);
    for (i = 0; i < cmdDataLen; i++)
        res[i] = cmd[i];
    (*env)->ReleaseCharArrayElements(env, resDataArray, res, 0);
    (*env)->ReleaseCharArrayElements(env, cmdDataArray, cmd, JNI_ABORT);
    return MTSCRA_ST_OK;
}

JNIEXPORT jint JNICALL Java_syvivia_jpos113_io_MTIO_CloseDevice(JNIEnv *env, jobject obj)
{
    return MTSCRA_ST_OK;
}
