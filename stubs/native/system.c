/*
 * Stand-in for the native library "system" behind com.github.shadowsocks.System (the bundled
 * library's own .so is not here): exec runs a command through /bin/sh and waits for it, getABI
 * names this machine's ABI the way Android names them.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>

JNIEXPORT void JNICALL Java_com_github_shadowsocks_System_exec(JNIEnv *env, jclass cls, jstring command)
{
    const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
    if (cmd == NULL)
        return;
    system(cmd);
    (*env)->ReleaseStringUTFChars(env, command, cmd);
}

JNIEXPORT jstring JNICALL Java_com_github_shadowsocks_System_getABI(JNIEnv *env, jclass cls)
{
    struct utsname u;
    const char *abi;
    if (uname(&u) != 0)
        return (*env)->NewStringUTF(env, "unknown");
    if (strcmp(u.machine, "aarch64") == 0 || strcmp(u.machine, "arm64") == 0)
        abi = "arm64-v8a";
    else if (strcmp(u.machine, "x86_64") == 0)
        abi = "x86_64";
    else if (strncmp(u.machine, "arm", 3) == 0)
        abi = "armeabi-v7a";
    else if (u.machine[0] == 'i' && strcmp(u.machine + 2, "86") == 0)
        abi = "x86";
    else
        abi = u.machine;
    return (*env)->NewStringUTF(env, abi);
}
