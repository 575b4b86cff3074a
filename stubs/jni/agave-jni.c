/*
 * Stand-in for the app's native library agave-jni, which is not part of the project (it holds the
 * app's keys). It makes no key and decodes none:
 *  - the licence key, the cloud API user name and password, and the two salts come back empty;
 *  - the two values that only encrypt this install's own stored settings, SecurePreferences' IV
 *    material and AgavePrefs' preference key, are derived at run time from this machine's id
 *    (/etc/machine-id, else /var/lib/dbus/machine-id, else the host name), so they differ from
 *    machine to machine and are written nowhere. Each is 32 hex characters, more than the 16
 *    bytes an AES IV takes.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void read_machine_value(char *out, size_t size)
{
    static const char *files[] = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
    size_t i, n;
    out[0] = '\0';
    for (i = 0; i < sizeof(files) / sizeof(files[0]) && out[0] == '\0'; i++) {
        FILE *f = fopen(files[i], "r");
        if (f == NULL) {
            continue;
        }
        if (fgets(out, (int) size, f) == NULL) {
            out[0] = '\0';
        }
        fclose(f);
    }
    if (out[0] == '\0' && gethostname(out, size) != 0) {
        out[0] = '\0';
    }
    out[size - 1] = '\0';
    n = strlen(out);
    while (n > 0 && (out[n - 1] == '\n' || out[n - 1] == '\r' || out[n - 1] == ' ')) {
        out[--n] = '\0';
    }
}

/* 64-bit FNV-1a over a then b. */
static unsigned long long fnv1a(const char *a, const char *b)
{
    unsigned long long h = 1469598103934665603ULL;
    const unsigned char *p;
    for (p = (const unsigned char *) a; *p; p++) {
        h = (h ^ *p) * 1099511628211ULL;
    }
    for (p = (const unsigned char *) b; *p; p++) {
        h = (h ^ *p) * 1099511628211ULL;
    }
    return h;
}

/* 32 hex characters from the machine value and a purpose label. */
static jstring derived(JNIEnv *env, const char *label)
{
    char machine[256];
    char out[33];
    read_machine_value(machine, sizeof(machine));
    snprintf(out, sizeof(out), "%016llx%016llx", fnv1a(label, machine), fnv1a(machine, label));
    return (*env)->NewStringUTF(env, out);
}

static jstring empty(JNIEnv *env)
{
    return (*env)->NewStringUTF(env, "");
}

/* com.lorrafen.apps.agave.utils.FeatureAuthManager (instance methods) */
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_FeatureAuthManager_getLicenseKey(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_FeatureAuthManager_getFeatureSalt(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_FeatureAuthManager_getAccountSalt(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_FeatureAuthManager_getAPIUserName(JNIEnv *env, jobject self) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_FeatureAuthManager_getAPIPassword(JNIEnv *env, jobject self) { return empty(env); }

/* com.lorrafen.apps.agave.utils.MOTD and AppVersionChecker (static methods) */
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_MOTD_getAPIUserName(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_MOTD_getAPIPassword(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_AppVersionChecker_getAPIUserName(JNIEnv *env, jclass cls) { return empty(env); }
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_AppVersionChecker_getAPIPassword(JNIEnv *env, jclass cls) { return empty(env); }

/* com.lorrafen.apps.agave.utils.AgavePrefs.getPreferenceKey (static) */
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agave_utils_AgavePrefs_getPreferenceKey(JNIEnv *env, jclass cls) { return derived(env, "preference-key"); }

/* com.lorrafen.apps.agaveshared.utils.SecurePreferences.getIvKey (static) */
JNIEXPORT jstring JNICALL Java_com_lorrafen_apps_agaveshared_utils_SecurePreferences_getIvKey(JNIEnv *env, jclass cls) { return derived(env, "iv"); }
