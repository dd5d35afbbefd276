/*
 * Native methods of zero.management.nativ.process.UnixProcessGlue: creating, binding to,
 * waiting for and signalling operating-system processes, and the user and group of this process.
 *
 * A handle (the long the Java side keeps) points to a proc_rec. Processes started by create()
 * are children of this JVM: their records are kept in one list, shared by every handle bound to
 * the same pid, and they are reaped with waitpid so that their exit code is known. Processes
 * bound by recreate() that are not such children, and this process itself (createSelf), are
 * watched with kill(pid, 0) and /proc; their exit code cannot be known.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <grp.h>
#include <limits.h>
#include <pthread.h>
#include <pwd.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/stat.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include "zpm.h"

extern char **environ;

typedef struct proc_rec {
    pid_t pid;
    int is_child;   /* started by create(): reaped with waitpid */
    int gone;       /* seen to have ended */
    int status;     /* wait status of a reaped child */
    int refs;       /* handles pointing here */
    struct proc_rec *next;
} proc_rec;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static proc_rec *children = NULL;

#define REC(h) ((proc_rec *)(intptr_t)(h))

/* ---------------------------------------------------------------- process state */

/* Reaps a child record if it has ended. Call with table_lock held. */
static void reap_locked(proc_rec *r)
{
    int st;
    pid_t p;

    if (!r->is_child || r->gone)
        return;
    do {
        p = waitpid(r->pid, &st, WNOHANG);
    } while (p < 0 && errno == EINTR);
    if (p == r->pid) {
        r->gone = 1;
        r->status = st;
    } else if (p < 0 && errno == ECHILD) {
        /* reaped outside this library: ended, exit code unknown */
        r->gone = 1;
        r->status = -1;
    }
}

/* True while a process that is not our child exists and is not a zombie. */
static int other_alive(pid_t pid)
{
    char path[64], buf[512];
    char *close_paren;
    int fd;
    ssize_t n;

    if (kill(pid, 0) != 0 && errno != EPERM)
        return 0;
    snprintf(path, sizeof path, "/proc/%d/stat", (int)pid);
    fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0)
        return 1; /* no /proc: trust kill() */
    n = read(fd, buf, sizeof buf - 1);
    close(fd);
    if (n <= 0)
        return 0;
    buf[n] = '\0';
    close_paren = strrchr(buf, ')');
    if (close_paren != NULL && close_paren[1] == ' ' && (close_paren[2] == 'Z' || close_paren[2] == 'X'))
        return 0;
    return 1;
}

static int is_alive(proc_rec *r)
{
    int alive;

    pthread_mutex_lock(&table_lock);
    if (r->is_child) {
        reap_locked(r);
    } else if (!r->gone && !other_alive(r->pid)) {
        r->gone = 1; /* once gone, a reused pid is not taken for this process */
    }
    alive = !r->gone;
    pthread_mutex_unlock(&table_lock);
    return alive;
}

/* Frees records of ended children that no handle points to. Call with table_lock held. */
static void sweep_locked(void)
{
    proc_rec **pp = &children;

    while (*pp != NULL) {
        proc_rec *r = *pp;
        if (r->refs == 0)
            reap_locked(r);
        if (r->refs == 0 && r->gone) {
            *pp = r->next;
            free(r);
        } else {
            pp = &r->next;
        }
    }
}

static proc_rec *new_other(pid_t pid)
{
    proc_rec *r = calloc(1, sizeof *r);

    if (r != NULL) {
        r->pid = pid;
        r->refs = 1;
    }
    return r;
}

static void sleep_ms(long ms)
{
    struct timespec ts;

    ts.tv_sec = ms / 1000;
    ts.tv_nsec = (ms % 1000) * 1000000L;
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR)
        ;
}

static long now_ms(void)
{
    struct timespec ts;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* ---------------------------------------------------------------- create */

/* What the child failed at, reported to the parent through the error pipe. */
enum stage { ST_SESSION = 1, ST_PGROUP, ST_PRIORITY, ST_GROUP, ST_USER, ST_FILE, ST_CHDIR, ST_EXEC };

struct child_error {
    int stage;
    int err;
    int index; /* std file index for ST_FILE */
};

static void child_fail(int fd, int stage, int index)
{
    struct child_error ce;
    ssize_t n;

    ce.stage = stage;
    ce.err = errno;
    ce.index = index;
    do {
        n = write(fd, &ce, sizeof ce);
    } while (n < 0 && errno == EINTR);
    _exit(127);
}

/* Frees a NULL-terminated array of strings got from the JVM. */
static void free_strings(char **v)
{
    char **p;

    if (v == NULL)
        return;
    for (p = v; *p != NULL; p++)
        free(*p);
    free(v);
}

static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;

    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/*
 * Copies a String[] into a NULL-terminated array, with `first` (if not NULL) put before the
 * elements; null elements are skipped. Returns NULL when the array is null and first is NULL.
 */
static char **dup_jstrings(JNIEnv *env, jobjectArray a, const char *first)
{
    jsize n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    jsize i;
    int k = 0;
    char **v;

    if (a == NULL && first == NULL)
        return NULL;
    v = calloc((size_t)n + 2, sizeof *v);
    if (v == NULL)
        return NULL;
    if (first != NULL)
        v[k++] = strdup(first);
    for (i = 0; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, a, i);
        if (s != NULL) {
            v[k++] = dup_jstring(env, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    return v;
}

/* Finds an executable named without a slash on the PATH; NULL when there is none. */
static char *resolve_executable(const char *exe)
{
    const char *path;
    const char *p;
    char candidate[PATH_MAX];

    if (strchr(exe, '/') != NULL)
        return strdup(exe);
    path = getenv("PATH");
    if (path == NULL)
        path = "/bin:/usr/bin";
    for (p = path;; ) {
        const char *end = strchr(p, ':');
        size_t len = end == NULL ? strlen(p) : (size_t)(end - p);
        if (len == 0)
            snprintf(candidate, sizeof candidate, "%s", exe);
        else
            snprintf(candidate, sizeof candidate, "%.*s/%s", (int)len, p, exe);
        if (access(candidate, X_OK) == 0) {
            struct stat st;
            if (stat(candidate, &st) == 0 && S_ISREG(st.st_mode))
                return strdup(candidate);
        }
        if (end == NULL)
            break;
        p = end + 1;
    }
    return NULL;
}

static const char *exec_exception(int err)
{
    switch (err) {
    case ENOMEM:
        return "OutOfMemoryException";
    case EMFILE:
    case ENFILE:
        return "OutOfFileHandlesException";
    case E2BIG:
        return "ProcessOpException";
    default:
        return "InvalidExecutableException";
    }
}

/*
 * create: the parameters are, in the callers' order, the executable, its arguments, the
 * environment ("NAME=value", null: this process's), the working directory, the priority
 * (20 + the nice value, 0..39; 20 is normal), the names of stdin, stdout and stderr, the umask
 * (0: keep this process's), the group and user names to run as, the process group to join
 * (0: keep this process's), the name the program sees as argv[0] (null: the executable), whether
 * standard streams without a file name are this process's (else /dev/null), and whether the
 * process runs detached in a session of its own.
 */
JNIEXPORT jlong JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_create(JNIEnv *env, jclass cls,
        jstring jexe, jobjectArray jargs, jobjectArray jenv, jstring jdir, jint priority,
        jobjectArray jstd, jlong umaskValue, jstring jgroup, jstring juser, jint processGroup,
        jstring jname, jboolean inherit, jboolean detach)
{
    char *exe = NULL, *path = NULL, *dir = NULL, *name = NULL, *user = NULL, *group = NULL;
    char **argv = NULL, **envp = NULL;
    char *std[3] = { NULL, NULL, NULL };
    gid_t *groups = NULL;
    int ngroups = 0;
    uid_t uid = 0;
    gid_t gid = 0;
    int set_uid = 0, set_gid = 0, nice_value = 0, set_nice = 0;
    int pipefd[2] = { -1, -1 };
    jlong handle = 0;
    pid_t pid;
    int i;

    if (jexe == NULL) {
        zpm_throw(env, "InvalidExecutableException", "no executable given");
        return 0;
    }
    exe = dup_jstring(env, jexe);
    dir = dup_jstring(env, jdir);
    name = dup_jstring(env, jname);
    user = dup_jstring(env, juser);
    group = dup_jstring(env, jgroup);
    argv = dup_jstrings(env, jargs, name != NULL ? name : exe);
    envp = dup_jstrings(env, jenv, NULL);
    if (jstd != NULL) {
        jsize n = (*env)->GetArrayLength(env, jstd);
        for (i = 0; i < 3 && i < n; i++) {
            jstring s = (jstring)(*env)->GetObjectArrayElement(env, jstd, i);
            std[i] = dup_jstring(env, s);
            if (std[i] != NULL && std[i][0] == '\0') {
                free(std[i]);
                std[i] = NULL;
            }
        }
    }
    if ((*env)->ExceptionCheck(env))
        goto done;

    path = resolve_executable(exe);
    if (path == NULL) {
        zpm_throw_errno(env, "InvalidExecutableException", exe, ENOENT);
        goto done;
    }
    if (priority < 0 || priority > 39) {
        char msg[64];
        snprintf(msg, sizeof msg, "priority %d is not in 0..39", (int)priority);
        zpm_throw(env, "InvalidPriorityException", msg);
        goto done;
    }
    errno = 0;
    nice_value = getpriority(PRIO_PROCESS, 0);
    set_nice = (errno == 0 && nice_value != priority - 20);
    nice_value = priority - 20;
    if (processGroup < 0) {
        zpm_throw(env, "InvalidProcessGroupException", "the process group id is negative");
        goto done;
    }

    if (user != NULL) {
        struct passwd *pw;
        errno = 0;
        pw = getpwnam(user);
        if (pw == NULL) {
            zpm_throw(env, "InvalidUsernameException", user);
            goto done;
        }
        uid = pw->pw_uid;
        gid = pw->pw_gid;
        set_uid = set_gid = 1;
        ngroups = 64;
        groups = malloc(ngroups * sizeof *groups);
        if (getgrouplist(user, gid, groups, &ngroups) < 0) {
            groups = realloc(groups, ngroups * sizeof *groups);
            getgrouplist(user, gid, groups, &ngroups);
        }
    }
    if (group != NULL) {
        struct group *gr = getgrnam(group);
        if (gr == NULL) {
            zpm_throw(env, "InvalidGroupException", group);
            goto done;
        }
        gid = gr->gr_gid;
        set_gid = 1;
    }

    if (pipe2(pipefd, O_CLOEXEC) != 0) {
        zpm_throw_errno(env, errno == ENOMEM ? "OutOfMemoryException" : "OutOfFileHandlesException",
                        "pipe", errno);
        goto done;
    }

    pid = fork();
    if (pid < 0) {
        zpm_throw_errno(env, errno == ENOMEM || errno == EAGAIN ? "OutOfMemoryException" : "ProcessOpException",
                        "fork", errno);
        goto done;
    }
    if (pid == 0) {
        /* The child: only async-signal-safe calls from here to exec. */
        sigset_t all;
        int sig, fd;

        close(pipefd[0]);
        for (sig = 1; sig < NSIG; sig++) {
            if (sig != SIGKILL && sig != SIGSTOP)
                signal(sig, SIG_DFL);
        }
        sigemptyset(&all);
        sigprocmask(SIG_SETMASK, &all, NULL);
#ifdef SYS_close_range
        syscall(SYS_close_range, 3, ~0U, 4 /* CLOSE_RANGE_CLOEXEC */);
#endif
        if (detach && setsid() < 0)
            child_fail(pipefd[1], ST_SESSION, 0);
        if (!detach && processGroup > 0 && setpgid(0, processGroup) < 0)
            child_fail(pipefd[1], ST_PGROUP, 0);
        if (set_nice && setpriority(PRIO_PROCESS, 0, nice_value) < 0)
            child_fail(pipefd[1], ST_PRIORITY, 0);
        if (umaskValue != 0)
            umask((mode_t)umaskValue);
        if (set_gid) {
            if (groups != NULL && setgroups(ngroups, groups) < 0 && errno != EPERM)
                child_fail(pipefd[1], ST_GROUP, 0);
            if (setgid(gid) < 0)
                child_fail(pipefd[1], ST_GROUP, 0);
        }
        if (set_uid && setuid(uid) < 0)
            child_fail(pipefd[1], ST_USER, 0);
        for (i = 0; i < 3; i++) {
            if (std[i] != NULL) {
                if (i == 2 && std[1] != NULL && strcmp(std[1], std[2]) == 0) {
                    fd = dup(1);
                } else {
                    fd = open(std[i], i == 0 ? O_RDONLY : O_WRONLY | O_CREAT | O_APPEND, 0666);
                }
            } else if (!inherit) {
                fd = open("/dev/null", i == 0 ? O_RDONLY : O_WRONLY);
            } else {
                continue;
            }
            if (fd < 0)
                child_fail(pipefd[1], ST_FILE, i);
            if (fd != i) {
                if (dup2(fd, i) < 0)
                    child_fail(pipefd[1], ST_FILE, i);
                close(fd);
            }
        }
        if (dir != NULL && dir[0] != '\0' && chdir(dir) < 0)
            child_fail(pipefd[1], ST_CHDIR, 0);
        execve(path, argv, envp != NULL ? envp : environ);
        child_fail(pipefd[1], ST_EXEC, 0);
    }

    /* The parent: an error record from the child, or end of file once exec has succeeded. */
    close(pipefd[1]);
    pipefd[1] = -1;
    {
        struct child_error ce;
        ssize_t n;
        do {
            n = read(pipefd[0], &ce, sizeof ce);
        } while (n < 0 && errno == EINTR);
        if (n == (ssize_t)sizeof ce) {
            char what[PATH_MAX + 32];
            const char *exc = "ProcessOpException";
            int st;
            while (waitpid(pid, &st, 0) < 0 && errno == EINTR)
                ;
            switch (ce.stage) {
            case ST_SESSION:
                exc = "ProcessOpException";
                snprintf(what, sizeof what, "setsid");
                break;
            case ST_PGROUP:
                exc = "InvalidProcessGroupException";
                snprintf(what, sizeof what, "process group %d", (int)processGroup);
                break;
            case ST_PRIORITY:
                exc = "InvalidPriorityException";
                snprintf(what, sizeof what, "priority %d", (int)priority);
                break;
            case ST_GROUP:
                exc = ce.err == EPERM ? "AccessDeniedException" : "InvalidGroupException";
                snprintf(what, sizeof what, "group %d", (int)gid);
                break;
            case ST_USER:
                exc = ce.err == EPERM ? "AccessDeniedException" : "InvalidUsernameException";
                snprintf(what, sizeof what, "user %s", user);
                break;
            case ST_FILE:
                exc = ce.err == EMFILE || ce.err == ENFILE ? "OutOfFileHandlesException" : "InvalidFileException";
                snprintf(what, sizeof what, "%s", std[ce.index] != NULL ? std[ce.index] : "/dev/null");
                break;
            case ST_CHDIR:
                exc = "InvalidDirectoryException";
                snprintf(what, sizeof what, "%s", dir);
                break;
            case ST_EXEC:
                exc = exec_exception(ce.err);
                snprintf(what, sizeof what, "%s", path);
                break;
            }
            zpm_throw_errno(env, exc, what, ce.err);
            goto done;
        }
    }

    {
        proc_rec *r = calloc(1, sizeof *r);
        if (r == NULL) {
            zpm_throw(env, "OutOfMemoryException", "process record");
            goto done;
        }
        r->pid = pid;
        r->is_child = 1;
        r->refs = 1;
        pthread_mutex_lock(&table_lock);
        sweep_locked();
        r->next = children;
        children = r;
        pthread_mutex_unlock(&table_lock);
        handle = (jlong)(intptr_t)r;
    }

done:
    if (pipefd[0] >= 0)
        close(pipefd[0]);
    if (pipefd[1] >= 0)
        close(pipefd[1]);
    free(exe);
    free(path);
    free(dir);
    free(name);
    free(user);
    free(group);
    free(groups);
    for (i = 0; i < 3; i++)
        free(std[i]);
    free_strings(argv);
    free_strings(envp);
    return handle;
}

/* ---------------------------------------------------------------- binding */

/* recreate: a handle for the running process with this pid. */
JNIEXPORT jlong JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_recreate(JNIEnv *env, jclass cls, jstring jpid)
{
    char *text = dup_jstring(env, jpid);
    char *end = NULL;
    long value;
    proc_rec *r;

    if (text == NULL) {
        zpm_throw(env, "ProcessOpException", "no process id given");
        return 0;
    }
    errno = 0;
    value = strtol(text, &end, 10);
    if (errno != 0 || end == text || *end != '\0' || value <= 0 || value > INT_MAX) {
        char msg[128];
        snprintf(msg, sizeof msg, "not a process id: %.64s", text);
        free(text);
        zpm_throw(env, "ProcessOpException", msg);
        return 0;
    }
    free(text);

    pthread_mutex_lock(&table_lock);
    for (r = children; r != NULL; r = r->next) {
        if (r->pid == (pid_t)value) {
            reap_locked(r);
            if (!r->gone) {
                r->refs++;
                pthread_mutex_unlock(&table_lock);
                return (jlong)(intptr_t)r;
            }
        }
    }
    pthread_mutex_unlock(&table_lock);

    if (!other_alive((pid_t)value)) {
        char msg[64];
        snprintf(msg, sizeof msg, "process %ld has exited", value);
        zpm_throw(env, "ProcessHasExitedException", msg);
        return 0;
    }
    r = new_other((pid_t)value);
    if (r == NULL) {
        zpm_throw(env, "OutOfMemoryException", "process record");
        return 0;
    }
    return (jlong)(intptr_t)r;
}

/* createSelf: a handle for this process. */
JNIEXPORT jlong JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_createSelf(JNIEnv *env, jclass cls)
{
    proc_rec *r = new_other(getpid());

    if (r == NULL)
        zpm_throw(env, "OutOfMemoryException", "process record");
    return (jlong)(intptr_t)r;
}

JNIEXPORT jstring JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_id(JNIEnv *env, jclass cls, jlong h)
{
    char buf[32];

    snprintf(buf, sizeof buf, "%d", (int)REC(h)->pid);
    return (*env)->NewStringUTF(env, buf);
}

/* done: the Java object lets go of its handle. */
JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_done(JNIEnv *env, jclass cls, jlong h)
{
    proc_rec *r = REC(h);

    pthread_mutex_lock(&table_lock);
    if (--r->refs <= 0) {
        r->refs = 0;
        if (r->is_child)
            sweep_locked(); /* frees it once it has ended and is reaped */
        else
            free(r);
    }
    pthread_mutex_unlock(&table_lock);
}

/* ---------------------------------------------------------------- waiting */

static int waiting_for_self(JNIEnv *env, proc_rec *r)
{
    if (r->pid == getpid()) {
        zpm_throw(env, "WaitForSelfTerminationException", "a process cannot wait for its own termination");
        return 1;
    }
    return 0;
}

JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_waitForTermination(JNIEnv *env, jclass cls, jlong h)
{
    proc_rec *r = REC(h);

    if (waiting_for_self(env, r))
        return;
    if (r->is_child) {
        siginfo_t info;
        int gone;
        pthread_mutex_lock(&table_lock);
        reap_locked(r);
        gone = r->gone;
        pthread_mutex_unlock(&table_lock);
        if (!gone) {
            /* Block until it ends without reaping, so that other waiters see it too. */
            while (waitid(P_PID, r->pid, &info, WEXITED | WNOWAIT) < 0 && errno == EINTR)
                ;
            pthread_mutex_lock(&table_lock);
            reap_locked(r);
            pthread_mutex_unlock(&table_lock);
        }
        return;
    }
    while (is_alive(r))
        sleep_ms(50);
}

/* waitForTerminationWithTimeout: waits up to `seconds`; ProcessStillActiveException after. */
JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_waitForTerminationWithTimeout(JNIEnv *env, jclass cls,
        jlong h, jint seconds)
{
    proc_rec *r = REC(h);
    long deadline = now_ms() + (seconds > 0 ? seconds * 1000L : 0);
    long pause = 5;

    if (waiting_for_self(env, r))
        return;
    while (is_alive(r)) {
        long left = deadline - now_ms();
        if (left <= 0) {
            char msg[96];
            snprintf(msg, sizeof msg, "process %d is still active after %d seconds", (int)r->pid, (int)seconds);
            zpm_throw(env, "ProcessStillActiveException", msg);
            return;
        }
        sleep_ms(pause < left ? pause : left);
        if (pause < 100)
            pause *= 2;
    }
}

/* ping: 1 while the process runs, 0 once it has ended. */
JNIEXPORT jint JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_ping(JNIEnv *env, jclass cls, jlong h)
{
    return is_alive(REC(h)) ? 1 : 0;
}

/* getExitCode: the exit status, or 128 + the signal number for a process ended by a signal. */
JNIEXPORT jint JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_getExitCode(JNIEnv *env, jclass cls, jlong h)
{
    proc_rec *r = REC(h);
    char msg[128];

    if (is_alive(r)) {
        snprintf(msg, sizeof msg, "process %d is still active", (int)r->pid);
        zpm_throw(env, "ProcessStillActiveException", msg);
        return -1;
    }
    if (!r->is_child || r->status == -1) {
        snprintf(msg, sizeof msg, "the exit code of process %d is not known: this process did not start it",
                 (int)r->pid);
        zpm_throw(env, "ProcessOpException", msg);
        return -1;
    }
    if (WIFEXITED(r->status))
        return WEXITSTATUS(r->status);
    if (WIFSIGNALED(r->status))
        return 128 + WTERMSIG(r->status);
    return -1;
}

/* ---------------------------------------------------------------- signals */

static void send_signal(JNIEnv *env, proc_rec *r, int sig)
{
    char what[64];

    snprintf(what, sizeof what, "process %d", (int)r->pid);
    if (!is_alive(r)) {
        zpm_throw(env, "ProcessHasExitedException", what);
        return;
    }
    if (kill(r->pid, sig) != 0) {
        if (errno == ESRCH)
            zpm_throw_errno(env, "ProcessHasExitedException", what, errno);
        else if (errno == EPERM)
            zpm_throw_errno(env, "AccessDeniedException", what, errno);
        else
            zpm_throw_errno(env, "ProcessOpException", what, errno);
    }
}

/* stop: asks the process to end (SIGTERM). */
JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_stop(JNIEnv *env, jclass cls, jlong h)
{
    send_signal(env, REC(h), SIGTERM);
}

/* kill: ends the process at once (SIGKILL). */
JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_kill(JNIEnv *env, jclass cls, jlong h)
{
    send_signal(env, REC(h), SIGKILL);
}

/* pokeVMThreadDump: a JVM prints its thread dump on SIGQUIT. */
JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_pokeVMThreadDump(JNIEnv *env, jclass cls, jlong h)
{
    send_signal(env, REC(h), SIGQUIT);
}

/* ---------------------------------------------------------------- user and group */

JNIEXPORT jstring JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_getCurrentProcessUser(JNIEnv *env, jclass cls)
{
    struct passwd *pw = getpwuid(geteuid());
    char buf[32];

    if (pw != NULL)
        return zpm_new_string(env, pw->pw_name);
    snprintf(buf, sizeof buf, "%u", (unsigned)geteuid());
    return zpm_new_string(env, buf);
}

JNIEXPORT jstring JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_getCurrentProcessGroup(JNIEnv *env, jclass cls)
{
    struct group *gr = getgrgid(getegid());
    char buf[32];

    if (gr != NULL)
        return zpm_new_string(env, gr->gr_name);
    snprintf(buf, sizeof buf, "%u", (unsigned)getegid());
    return zpm_new_string(env, buf);
}

JNIEXPORT jstring JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_getCurrentProcessUserOSHomeDir(JNIEnv *env, jclass cls)
{
    struct passwd *pw = getpwuid(geteuid());

    return pw == NULL ? NULL : zpm_new_string(env, pw->pw_dir);
}

JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_setCurrentProcessUser(JNIEnv *env, jclass cls, jstring juser)
{
    char *user = dup_jstring(env, juser);
    struct passwd *pw;

    if (user == NULL) {
        zpm_throw(env, "InvalidUsernameException", "no user name given");
        return;
    }
    pw = getpwnam(user);
    if (pw == NULL) {
        zpm_throw(env, "InvalidUsernameException", user);
    } else if (geteuid() == 0 && initgroups(user, getegid()) != 0) {
        zpm_throw_errno(env, "AccessDeniedException", user, errno);
    } else if (setuid(pw->pw_uid) != 0) {
        zpm_throw_errno(env, errno == EPERM ? "AccessDeniedException" : "ProcessOpException", user, errno);
    }
    free(user);
}

JNIEXPORT void JNICALL
Java_zero_management_nativ_process_UnixProcessGlue_setCurrentProcessGroup(JNIEnv *env, jclass cls, jstring jgroup)
{
    char *group = dup_jstring(env, jgroup);
    struct group *gr;

    if (group == NULL) {
        zpm_throw(env, "InvalidGroupException", "no group name given");
        return;
    }
    gr = getgrnam(group);
    if (gr == NULL) {
        zpm_throw(env, "InvalidGroupException", group);
    } else if (setgid(gr->gr_gid) != 0) {
        zpm_throw_errno(env, errno == EPERM ? "AccessDeniedException" : "ProcessOpException", group, errno);
    }
    free(group);
}
