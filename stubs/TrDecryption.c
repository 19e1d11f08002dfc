/*
 * Stand-in for the CA module maker's native library libTrDecryption and for the USB CA module
 * and smart card it drives, so that com.tr.mirira.Decryption runs on a machine that has neither.
 * The CA module is a file that must open for reading and writing; the smart card is the text file
 * named by the environment variable TR_SMARTCARD, one attribute a line, the card number first.
 * All state lives here and is forgotten by release(). 0 is success, as the Java side reads it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_STATE  -1 /* not initialised or not started */
#define ERR_DEVICE -2 /* the CA module can't be opened */
#define ERR_PARAM  -3 /* a parameter out of range */

#define CA_E04_INSERT_CARD 4
#define CA_E23_DECRYPTING  23
#define MAX_LINES 256
#define MAX_LINE  1024

static int initialised, started, mode, program = -1, usb_stat;
static char module_path[MAX_LINE];
static char vod_ip[MAX_LINE];
static int vod_port;
static char card[MAX_LINES][MAX_LINE];

/* Opens the CA module at path for reading and writing and remembers it; 0 or ERR_DEVICE. */
static int open_module(JNIEnv *env, jstring path)
{
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    FILE *f = p ? fopen(p, "r+") : NULL;
    if (f) {
        fclose(f);
        snprintf(module_path, sizeof module_path, "%s", p);
    }
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    return f ? 0 : ERR_DEVICE;
}

/* 1: the CA module is at path (see open_module); 0: there is none. 0 or an error code. */
static int set_module(JNIEnv *env, jint present, jstring path)
{
    if (present == 1)
        return open_module(env, path);
    if (present != 0)
        return ERR_PARAM;
    module_path[0] = '\0';
    return 0;
}

/* Reads the smart card into card; returns its line count, 0 when no card is in. */
static int read_card(void)
{
    const char *name = getenv("TR_SMARTCARD");
    FILE *f = name ? fopen(name, "r") : NULL;
    int n = 0;
    if (!f)
        return 0;
    while (n < MAX_LINES && fgets(card[n], MAX_LINE, f)) {
        card[n][strcspn(card[n], "\r\n")] = '\0';
        n++;
    }
    fclose(f);
    return n;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_init(JNIEnv *env, jobject thiz, jstring path, jint m)
{
    int ret = set_module(env, m, path);
    if (ret != 0)
        return ret;
    mode = m;
    initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_start(JNIEnv *env, jobject thiz)
{
    if (!initialised)
        return ERR_STATE;
    started = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_reset(JNIEnv *env, jobject thiz, jint pid)
{
    jmethodID send;
    if (!started)
        return ERR_STATE;
    program = pid;
    send = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "sendMessageNative", "(I)V");
    (*env)->CallVoidMethod(env, thiz, send, read_card() > 0 ? CA_E23_DECRYPTING : CA_E04_INSERT_CARD);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_release(JNIEnv *env, jobject thiz)
{
    initialised = started = mode = usb_stat = vod_port = 0;
    program = -1;
    module_path[0] = vod_ip[0] = '\0';
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_setUsbDeviceStat(JNIEnv *env, jobject thiz, jint stat, jstring path)
{
    int ret = set_module(env, stat, path);
    if (ret != 0)
        return ret;
    usb_stat = stat;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_printfLog(JNIEnv *env, jobject thiz, jstring s)
{
    const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (p) {
        fputs(p, stderr);
        (*env)->ReleaseStringUTFChars(env, s, p);
    }
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_tr_mirira_Decryption_TRCAControl(JNIEnv *env, jobject thiz, jint type,
                                                                         jintArray input, jintArray output)
{
    int n, first, count, i;
    jobjectArray result;
    if (!initialised || (n = read_card()) == 0)
        return NULL;
    if (type == 1) {
        first = 0;
        count = 1;
    } else if (type == 2) {
        jint index;
        if (!input || (*env)->GetArrayLength(env, input) < 1)
            return NULL;
        (*env)->GetIntArrayRegion(env, input, 0, 1, &index);
        if (index < 0 || index >= n)
            return NULL;
        first = index;
        count = 1;
    } else if (type == 3) {
        first = 0;
        count = n;
    } else {
        return NULL;
    }
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, card[first + i]));
    return result;
}

JNIEXPORT jint JNICALL Java_com_tr_mirira_Decryption_setVodServerPara(JNIEnv *env, jobject thiz, jstring ip, jint port)
{
    const char *p;
    if (!ip || (*env)->GetStringUTFLength(env, ip) == 0 || port < 1 || port > 65535)
        return ERR_PARAM;
    p = (*env)->GetStringUTFChars(env, ip, NULL);
    snprintf(vod_ip, sizeof vod_ip, "%s", p);
    (*env)->ReleaseStringUTFChars(env, ip, p);
    vod_port = port;
    return 0;
}
