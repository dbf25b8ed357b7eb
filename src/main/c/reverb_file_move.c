/*
 * The native half of NoReplaceMoveNative (library reverb_file_move): renames a file inside one folder
 * without replacing an existing target, through renameat2(RENAME_NOREPLACE). The caller passes the folder's
 * path and the two bare names as UTF-8 bytes. Returns 0 on success, 65536 when a name is too long, the
 * negated errno when the file system cannot rename without replacing, and the errno otherwise.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/syscall.h>
#include <linux/fs.h>

static char *utf8(JNIEnv *env, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *text = malloc(length + 1);
    if (text != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
        text[length] = 0;
    }
    return text;
}

JNIEXPORT jint JNICALL Java_app_garravan_reverb_NoReplaceMoveNative_renameNoReplace(
        JNIEnv *env, jobject self, jbyteArray parent, jbyteArray source, jbyteArray target) {
    char *folder = utf8(env, parent), *from = utf8(env, source), *to = utf8(env, target);
    int result = ENOMEM;
    if (folder != NULL && from != NULL && to != NULL) {
        int fd = open(folder, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
        if (fd < 0) {
            result = errno;
        } else {
            result = syscall(SYS_renameat2, fd, from, fd, to, RENAME_NOREPLACE) == 0 ? 0 : errno;
            close(fd);
        }
    }
    free(folder);
    free(from);
    free(to);
    if (result == ENAMETOOLONG) return 65536;
    if (result == ENOSYS || result == EINVAL) return -result;
    return result;
}
