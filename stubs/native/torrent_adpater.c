/*
 * Stand-in for the torrent engine behind com.sybeNor.libTorrent (libtorrent_adpater.so): a plain
 * engine with no peers. It parses .torrent files (bencode; the id is the SHA-1 of the info
 * dictionary in hex) and magnet links for real, keeps the session's torrents with their file
 * priorities and paused state, and reports progress from the bytes of the selected files already
 * present under the download path. It fetches nothing, so a magnet stays at "downloading
 * metadata" until <download path>aDownloaderData/<id>.torrent holds its metadata.
 * Parse results are called back on the calling thread, progress on the thread that asks for it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

/* ---- SHA-1 ---- */
#define ROL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static void sha1_hex(const unsigned char *d, size_t n, char out[41])
{
	uint32_t h[5] = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
	size_t total = ((n + 8) / 64 + 1) * 64, i, j;
	uint64_t bits = (uint64_t)n * 8;
	for (i = 0; i < total; i += 64) {
		unsigned char blk[64];
		uint32_t w[80], a, b, c, e, f, k, t, dd;
		for (j = 0; j < 64; j++) {
			size_t p = i + j;
			blk[j] = p < n ? d[p] : p == n ? 0x80 : p >= total - 8 ? (unsigned char)(bits >> (8 * (total - 1 - p))) : 0;
		}
		for (j = 0; j < 16; j++)
			w[j] = (uint32_t)blk[4 * j] << 24 | (uint32_t)blk[4 * j + 1] << 16 | (uint32_t)blk[4 * j + 2] << 8 | blk[4 * j + 3];
		for (j = 16; j < 80; j++)
			w[j] = ROL(w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16], 1);
		a = h[0]; b = h[1]; c = h[2]; dd = h[3]; e = h[4];
		for (j = 0; j < 80; j++) {
			if (j < 20) { f = (b & c) | (~b & dd); k = 0x5A827999; }
			else if (j < 40) { f = b ^ c ^ dd; k = 0x6ED9EBA1; }
			else if (j < 60) { f = (b & c) | (b & dd) | (c & dd); k = 0x8F1BBCDC; }
			else { f = b ^ c ^ dd; k = 0xCA62C1D6; }
			t = ROL(a, 5) + f + e + k + w[j];
			e = dd; dd = c; c = ROL(b, 30); b = a; a = t;
		}
		h[0] += a; h[1] += b; h[2] += c; h[3] += dd; h[4] += e;
	}
	for (i = 0; i < 20; i++)
		sprintf(out + 2 * i, "%02x", (h[i / 4] >> (24 - 8 * (i % 4))) & 0xff);
}

/* ---- bencode: positions into a buffer, -1 when malformed ---- */
static long bstr(const char *b, long n, long p, const char **s)
{
	long len = 0, q = p;
	if (p < 0 || p >= n || b[p] < '0' || b[p] > '9')
		return -1;
	while (q < n && b[q] >= '0' && b[q] <= '9') {
		len = len * 10 + (b[q++] - '0');
		if (len > n)
			return -1;
	}
	if (q >= n || b[q] != ':' || q + 1 + len > n)
		return -1;
	*s = b + q + 1;
	return len;
}

static long bskip(const char *b, long n, long p, int depth)
{
	const char *s;
	long len, q;
	if (p < 0 || p >= n || depth > 64)
		return -1;
	if (b[p] == 'i') {
		q = p + 1;
		if (q < n && b[q] == '-')
			q++;
		len = q;
		while (q < n && b[q] >= '0' && b[q] <= '9')
			q++;
		return q > len && q < n && b[q] == 'e' ? q + 1 : -1;
	}
	if (b[p] == 'l' || b[p] == 'd') {
		for (q = p + 1; q >= 0 && q < n && b[q] != 'e';) {
			if (b[p] == 'd') {
				if ((len = bstr(b, n, q, &s)) < 0)
					return -1;
				q = s - b + len;
			}
			q = bskip(b, n, q, depth + 1);
		}
		return q >= 0 && q < n ? q + 1 : -1;
	}
	len = bstr(b, n, p, &s);
	return len < 0 ? -1 : s - b + len;
}

/* the start of the value under key in the dictionary at p */
static long bget(const char *b, long n, long p, const char *key)
{
	const char *k;
	long q, l;
	if (p < 0 || p >= n || b[p] != 'd')
		return -1;
	for (q = p + 1; q >= 0 && q < n && b[q] != 'e'; q = bskip(b, n, q, 0)) {
		if ((l = bstr(b, n, q, &k)) < 0)
			return -1;
		q = k - b + l;
		if (l == (long)strlen(key) && !memcmp(k, key, l))
			return q;
	}
	return -1;
}

static char *dupn(const char *s, long n)
{
	char *r = malloc(n + 1);
	memcpy(r, s, n);
	r[n] = 0;
	return r;
}

static char *bgetstr(const char *b, long n, long p, const char *key)
{
	const char *s;
	long l = bstr(b, n, bget(b, n, p, key), &s);
	return l < 0 ? NULL : dupn(s, l);
}

static int bgetint(const char *b, long n, long p, const char *key, long long *v)
{
	p = bget(b, n, p, key);
	if (p < 0 || b[p] != 'i')
		return -1;
	*v = strtoll(b + p + 1, NULL, 10);
	return *v < 0 ? -1 : 0;
}

/* ---- parsed metadata ---- */
typedef struct {
	char id[41];
	char *name, *desc;
	int nfiles;
	char **paths;        /* NULL for a magnet without metadata; multi-file paths are <name>/<sub/path> */
	long long *sizes;
} meta_t;

static void meta_free(meta_t *m)
{
	int i;
	for (i = 0; m->paths && i < m->nfiles; i++)
		free(m->paths[i]);
	free(m->paths);
	free(m->sizes);
	free(m->name);
	free(m->desc);
	memset(m, 0, sizeof(*m));
}

static int parse_torrent_file(const char *file, meta_t *m)
{
	FILE *f;
	struct stat st;
	char *b = NULL;
	long n = 0, info, files, q, pl, l;
	const char *s;
	int ok = -1;
	memset(m, 0, sizeof(*m));
	if (stat(file, &st) != 0 || !S_ISREG(st.st_mode) || !(f = fopen(file, "rb")))
		return -1;
	n = st.st_size;
	if ((b = malloc(n + 1)) != NULL && fread(b, 1, n, f) != (size_t)n)
		n = 0;
	fclose(f);
	if (!b || n <= 0 || b[0] != 'd' || bskip(b, n, 0, 0) < 0 || (info = bget(b, n, 0, "info")) < 0 || b[info] != 'd')
		goto out;
	sha1_hex((const unsigned char *)b + info, bskip(b, n, info, 0) - info, m->id);
	m->name = bgetstr(b, n, info, "name");
	m->desc = bgetstr(b, n, 0, "comment");
	if (!m->desc)
		m->desc = strdup("");
	if (!m->name)
		goto out;
	files = bget(b, n, info, "files");
	if (files < 0) {
		m->paths = calloc(1, sizeof(char *));
		m->sizes = calloc(1, sizeof(long long));
		m->nfiles = 1;
		m->paths[0] = strdup(m->name);
		ok = bgetint(b, n, info, "length", &m->sizes[0]);
		goto out;
	}
	if (b[files] != 'l')
		goto out;
	for (q = files + 1; b[q] != 'e'; q = bskip(b, n, q, 0))
		m->nfiles++;
	if (m->nfiles == 0)
		goto out;
	m->paths = calloc(m->nfiles, sizeof(char *));
	m->sizes = calloc(m->nfiles, sizeof(long long));
	for (q = files + 1, m->nfiles = 0; b[q] != 'e'; q = bskip(b, n, q, 0)) {
		char *path = strdup(m->name);
		int i = m->nfiles++;
		m->paths[i] = path;
		if (bgetint(b, n, q, "length", &m->sizes[i]) < 0 || (pl = bget(b, n, q, "path")) < 0 || b[pl] != 'l' || b[pl + 1] == 'e')
			goto out;
		for (pl++; b[pl] != 'e'; pl = s - b + l) {
			if ((l = bstr(b, n, pl, &s)) < 0)
				goto out;
			path = realloc(path, strlen(path) + l + 2);
			strcat(path, "/");
			strncat(path, s, l);
			m->paths[i] = path;
		}
	}
	ok = 0;
out:
	free(b);
	if (ok < 0)
		meta_free(m);
	return ok;
}

static int hexval(int c)
{
	return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

static char *urldecode(const char *s, long n)
{
	char *r = malloc(n + 1);
	long i, j = 0;
	for (i = 0; i < n; i++) {
		if (s[i] == '+')
			r[j++] = ' ';
		else if (s[i] == '%' && i + 2 < n && hexval(s[i + 1]) >= 0 && hexval(s[i + 2]) >= 0) {
			r[j++] = (char)(hexval(s[i + 1]) * 16 + hexval(s[i + 2]));
			i += 2;
		} else
			r[j++] = s[i];
	}
	r[j] = 0;
	return r;
}

/* magnet:?xt=urn:btih:<40 hex or 32 base32>&dn=<name>&... */
static int parse_magnet(const char *uri, meta_t *m)
{
	const char *p = strchr(uri, '?');
	int i;
	memset(m, 0, sizeof(*m));
	while (p && *p) {
		const char *v, *end;
		p++;
		end = p + strcspn(p, "&");
		v = memchr(p, '=', end - p);
		if (v && v - p == 2 && !strncmp(p, "xt", 2) && end - v - 1 > 9 && !strncasecmp(v + 1, "urn:btih:", 9)) {
			const char *h = v + 10;
			if (end - h == 40) {
				for (i = 0; i < 40 && hexval(h[i]) >= 0; i++)
					m->id[i] = "0123456789abcdef"[hexval(h[i])];
				if (i < 40)
					m->id[0] = 0;
			} else if (end - h == 32) {
				uint64_t acc = 0;
				int nb = 0, o = 0;
				for (i = 0; i < 32; i++) {
					int c = h[i] | 0x20, x = c >= 'a' && c <= 'z' ? c - 'a' : h[i] >= '2' && h[i] <= '7' ? h[i] - '2' + 26 : -1;
					if (x < 0)
						break;
					acc = acc << 5 | x;
					for (nb += 5; nb >= 4; nb -= 4)
						m->id[o++] = "0123456789abcdef"[(acc >> (nb - 4)) & 15];
				}
				if (i < 32)
					m->id[0] = 0;
			}
		} else if (v && v - p == 2 && !strncmp(p, "dn", 2)) {
			free(m->name);
			m->name = urldecode(v + 1, end - v - 1);
		}
		p = *end ? end : NULL;
	}
	if (strlen(m->id) != 40) {
		meta_free(m);
		return -1;
	}
	if (!m->name)
		m->name = strdup(m->id);
	m->desc = strdup("");
	return 0;
}

static int parse_input(const char *path, meta_t *m)
{
	if (!path)
		return -1;
	return strncmp(path, "magnet:", 7) ? parse_torrent_file(path, m) : parse_magnet(path, m);
}

/* ---- the session ---- */
typedef struct torrent {
	char *id, *src;
	meta_t m;
	int *prio, paused, checking;
	struct torrent *next;
} torrent_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static torrent_t *g_torrents;
static char *g_dlpath, *g_details;
static int g_nranges;

static jclass g_cls;
static jmethodID g_onSync, g_onParse, g_onProgress, g_onFileProgress, g_onMeta;

static char *jdup(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s || !(c = (*env)->GetStringUTFChars(env, s, NULL)))
		return NULL;
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static char *dl_join(const char *rel)
{
	const char *dl = g_dlpath ? g_dlpath : "";
	size_t l = strlen(dl);
	char *r = malloc(l + strlen(rel) + 2);
	sprintf(r, "%s%s%s", dl, l && dl[l - 1] != '/' ? "/" : "", rel);
	return r;
}

static torrent_t *find(const char *id)
{
	torrent_t *t;
	for (t = g_torrents; id && t; t = t->next)
		if (!strcmp(t->id, id))
			return t;
	return NULL;
}

static void torrent_free(torrent_t *t)
{
	meta_free(&t->m);
	free(t->id);
	free(t->src);
	free(t->prio);
	free(t);
}

static void clear_session(void)
{
	while (g_torrents) {
		torrent_t *t = g_torrents;
		g_torrents = t->next;
		torrent_free(t);
	}
	free(g_details);
	g_details = NULL;
}

static void set_priorities(JNIEnv *env, torrent_t *t, jintArray prios)
{
	jsize n = prios ? (*env)->GetArrayLength(env, prios) : 0;
	int i;
	if (!t->m.paths)
		return;
	free(t->prio);
	t->prio = malloc(t->m.nfiles * sizeof(int));
	for (i = 0; i < t->m.nfiles; i++)
		t->prio[i] = 1;
	if (n > 0)
		(*env)->GetIntArrayRegion(env, prios, 0, n < t->m.nfiles ? n : t->m.nfiles, t->prio);
}

/* calls onSyncParseTorrentReady or onParseTorrentReady(path, title, id, desc, names, sizes) */
static void call_parsed(JNIEnv *env, jmethodID mid, jstring path, meta_t *m)
{
	jobjectArray names = NULL;
	jlongArray sizes = NULL;
	int i;
	if (m->paths) {
		names = (*env)->NewObjectArray(env, m->nfiles, (*env)->FindClass(env, "java/lang/String"), NULL);
		sizes = (*env)->NewLongArray(env, m->nfiles);
		for (i = 0; i < m->nfiles; i++) {
			jstring s = (*env)->NewStringUTF(env, m->paths[i]);
			jlong v = m->sizes[i];
			(*env)->SetObjectArrayElement(env, names, i, s);
			(*env)->DeleteLocalRef(env, s);
			(*env)->SetLongArrayRegion(env, sizes, i, 1, &v);
		}
	}
	(*env)->CallStaticIntMethod(env, g_cls, mid, path, (*env)->NewStringUTF(env, m->name),
			(*env)->NewStringUTF(env, m->id), (*env)->NewStringUTF(env, m->desc), names, sizes);
}

JNIEXPORT void JNICALL Java_com_sybeNor_libTorrent_classInitNative(JNIEnv *env, jclass cls)
{
	const char *parsed = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[J)I";
	/* the library binds to one class loader, so the class never changes: kept from the first call */
	if (g_cls)
		return;
	g_cls = (*env)->NewGlobalRef(env, cls);
	g_onSync = (*env)->GetStaticMethodID(env, cls, "onSyncParseTorrentReady", parsed);
	g_onParse = (*env)->GetStaticMethodID(env, cls, "onParseTorrentReady", parsed);
	g_onProgress = (*env)->GetStaticMethodID(env, cls, "onUpdateTorrentProgress", "(Ljava/lang/String;Ljava/lang/String;IJJFIIII)I");
	g_onFileProgress = (*env)->GetStaticMethodID(env, cls, "onUpdateTorrentFileProgress", "(Ljava/lang/String;Ljava/lang/String;IJJI)I");
	g_onMeta = (*env)->GetStaticMethodID(env, cls, "onTorrentMedtaDataReady", "(Ljava/lang/String;I)I");
}

JNIEXPORT jboolean JNICALL Java_com_sybeNor_libTorrent_initLib(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&g_lock);
	clear_session();
	g_nranges = 0;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_libShutdown(JNIEnv *env, jobject thiz, jstring torrentId, jint cleanSess)
{
	pthread_mutex_lock(&g_lock);
	clear_session();
	pthread_mutex_unlock(&g_lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_setTorrentPreferences(JNIEnv *env, jobject thiz, jstring defDownloadPath,
		jint downLimit, jint uploadLimit, jint maxActiveTorrent, jint maxSeeding, jint incomingPort, jint seedTimeLimit,
		jint enableDHT, jint maxConnections, jint enableIpFilter, jint logIpFilter, jstring logPath, jint enableEncryption,
		jint encryptLevel, jint encryptPreferRC4, jint encrytIn, jint encryptOut)
{
	char *dl = jdup(env, defDownloadPath);
	pthread_mutex_lock(&g_lock);
	free(g_dlpath);
	g_dlpath = dl;
	pthread_mutex_unlock(&g_lock);
	return 0;
}

static jint parse(JNIEnv *env, jstring path, jmethodID mid)
{
	char *p = jdup(env, path);
	meta_t m;
	int r = parse_input(p, &m);
	free(p);
	if (r < 0)
		return -1;
	call_parsed(env, mid, path, &m);
	meta_free(&m);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_ParseTorrentSync(JNIEnv *env, jobject thiz, jstring path)
{
	return parse(env, path, g_onSync);
}

/* "async": the result comes through onParseTorrentReady, called back here on the calling thread */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_ParseTorrent(JNIEnv *env, jobject thiz, jstring path)
{
	return parse(env, path, g_onParse);
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_IsTorrentFile(JNIEnv *env, jobject thiz, jstring path)
{
	char *p = jdup(env, path);
	meta_t m;
	int r = p && strncmp(p, "magnet:", 7) && parse_torrent_file(p, &m) == 0;
	if (r)
		meta_free(&m);
	free(p);
	return r;
}

/* Adding an id that the session holds updates its priorities and paused state (resume re-adds). */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_AddTorrentWithFilesSelected(JNIEnv *env, jobject thiz, jstring torrentId,
		jstring torrentFilePath, jintArray filePriorities, jint paused)
{
	char *id = jdup(env, torrentId), *src = jdup(env, torrentFilePath);
	torrent_t *t;
	meta_t m;
	if (parse_input(src, &m) < 0) {
		free(id);
		free(src);
		return -1;
	}
	if (!id || !*id) {
		free(id);
		id = strdup(m.id);
	}
	pthread_mutex_lock(&g_lock);
	if ((t = find(id)) != NULL) {
		meta_free(&m);
		free(id);
		free(src);
	} else {
		torrent_t **pp = &g_torrents;
		while (*pp)
			pp = &(*pp)->next;
		*pp = t = calloc(1, sizeof(*t));
		t->id = id;
		t->src = src;
		t->m = m;
	}
	t->paused = paused != 0;
	if (filePriorities || !t->prio)
		set_priorities(env, t, filePriorities);
	pthread_mutex_unlock(&g_lock);
	return 0;
}

static void delete_files(torrent_t *t)
{
	int i;
	for (i = 0; t->m.paths && i < t->m.nfiles; i++) {
		char *rel = strdup(t->m.paths[i]), *full = dl_join(rel), *s;
		unlink(full);
		free(full);
		/* then the folders up to <name>, each only when empty */
		while ((s = strrchr(rel, '/')) != NULL) {
			*s = 0;
			full = dl_join(rel);
			rmdir(full);
			free(full);
		}
		free(rel);
	}
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_RemoveTorrent(JNIEnv *env, jobject thiz, jstring torrentId, jint removeFiles)
{
	char *id = jdup(env, torrentId);
	torrent_t **pp, *t = NULL;
	pthread_mutex_lock(&g_lock);
	for (pp = &g_torrents; id && *pp; pp = &(*pp)->next)
		if (!strcmp((*pp)->id, id)) {
			t = *pp;
			*pp = t->next;
			break;
		}
	if (t && removeFiles == 1)
		delete_files(t);
	pthread_mutex_unlock(&g_lock);
	free(id);
	if (!t)
		return -1;
	torrent_free(t);
	return 0;
}

/*
 * The empty id is the session as a whole: the stand-in moves no data, so pausing or resuming it
 * changes nothing, and each torrent keeps the paused state its user set.
 */
static jint set_paused(JNIEnv *env, jstring torrentId, int paused)
{
	char *id = jdup(env, torrentId);
	torrent_t *t;
	int all = !id || !*id, found = all;
	pthread_mutex_lock(&g_lock);
	for (t = g_torrents; t && !all; t = t->next)
		if (!strcmp(t->id, id)) {
			t->paused = paused;
			found = 1;
		}
	pthread_mutex_unlock(&g_lock);
	free(id);
	return found ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_PauseTorrent(JNIEnv *env, jobject thiz, jstring torrentId)
{
	return set_paused(env, torrentId, 1);
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_ResumeTorrent(JNIEnv *env, jobject thiz, jstring torrentId)
{
	return set_paused(env, torrentId, 0);
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_IsTorrentInList(JNIEnv *env, jobject thiz, jstring torrentId)
{
	char *id = jdup(env, torrentId);
	int r;
	pthread_mutex_lock(&g_lock);
	r = find(id) != NULL;
	pthread_mutex_unlock(&g_lock);
	free(id);
	return r;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_GetTotalTorrentDownloads(JNIEnv *env, jobject thiz)
{
	torrent_t *t;
	int n = 0;
	pthread_mutex_lock(&g_lock);
	for (t = g_torrents; t; t = t->next)
		n++;
	pthread_mutex_unlock(&g_lock);
	return n;
}

/* The id is kept even before the torrent is added; 1 when the session holds it, or when cleared. */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_SetDetailsTorrent(JNIEnv *env, jobject thiz, jstring torrentId)
{
	char *id = jdup(env, torrentId);
	int r;
	pthread_mutex_lock(&g_lock);
	free(g_details);
	g_details = id;
	r = !id || find(id) != NULL;
	pthread_mutex_unlock(&g_lock);
	return r;
}

JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_UpdateFilePriority(JNIEnv *env, jobject thiz, jstring torrentId, jint fileIndex, jint priority)
{
	char *id = jdup(env, torrentId);
	torrent_t *t;
	int r = 0;
	pthread_mutex_lock(&g_lock);
	if ((t = find(id)) != NULL && t->prio && fileIndex >= 0 && fileIndex < t->m.nfiles) {
		t->prio[fileIndex] = priority;
		r = 1;
	}
	pthread_mutex_unlock(&g_lock);
	free(id);
	return r;
}

/* The next update reports the torrent as checking (state 1), then what is on disk. */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_ForceRecheck(JNIEnv *env, jobject thiz, jstring torrentId)
{
	char *id = jdup(env, torrentId);
	torrent_t *t;
	pthread_mutex_lock(&g_lock);
	if ((t = find(id)) != NULL)
		t->checking = 1;
	pthread_mutex_unlock(&g_lock);
	free(id);
	return t ? 0 : -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_sybeNor_libTorrent_GetTorrentFiles(JNIEnv *env, jobject thiz, jstring torrentId)
{
	char *id = jdup(env, torrentId);
	torrent_t *t;
	char **paths = NULL;
	int i, n = 0;
	jobjectArray r = NULL;
	pthread_mutex_lock(&g_lock);
	if ((t = find(id)) != NULL && t->m.paths) {
		n = t->m.nfiles;
		paths = malloc(n * sizeof(char *));
		for (i = 0; i < n; i++)
			paths[i] = strdup(t->m.paths[i]);
	}
	pthread_mutex_unlock(&g_lock);
	free(id);
	if (!paths)
		return NULL;
	r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, paths[i]);
		(*env)->SetObjectArrayElement(env, r, i, s);
		(*env)->DeleteLocalRef(env, s);
		free(paths[i]);
	}
	free(paths);
	return r;
}

static int parse_ipv4(const char *s, uint32_t *v)
{
	unsigned a, b, c, d;
	char end;
	if (!s || sscanf(s, "%u.%u.%u.%u%c", &a, &b, &c, &d, &end) != 4 || a > 255 || b > 255 || c > 255 || d > 255)
		return -1;
	*v = a << 24 | b << 16 | c << 8 | d;
	return 0;
}

/* counts the range (no peers to filter) and answers how many are counted, or -1 for a range that doesn't parse */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_ImportIpFilterData(JNIEnv *env, jobject thiz, jstring startIP, jstring endIP)
{
	char *a = jdup(env, startIP), *b = jdup(env, endIP);
	uint32_t from, to;
	int r = -1;
	if (parse_ipv4(a, &from) == 0 && parse_ipv4(b, &to) == 0) {
		pthread_mutex_lock(&g_lock);
		r = ++g_nranges;
		pthread_mutex_unlock(&g_lock);
	}
	free(a);
	free(b);
	return r;
}

/* ---- progress ---- */
typedef struct {
	char *id, *name;
	int state, index, prio;    /* index and prio: file reports */
	long long total, done;
} report_t;

/* a magnet's metadata, when <dl>aDownloaderData/<id>.torrent holds the torrent of that hash */
static int find_metadata(torrent_t *t)
{
	char rel[72], *full;
	meta_t m;
	int r;
	snprintf(rel, sizeof(rel), "aDownloaderData/%.40s.torrent", t->id);
	full = dl_join(rel);
	r = parse_torrent_file(full, &m);
	free(full);
	if (r < 0)
		return 0;
	if (strcasecmp(m.id, t->id)) {
		meta_free(&m);
		return 0;
	}
	meta_free(&t->m);
	t->m = m;
	set_priorities(NULL, t, NULL);
	return 1;
}

static long long present(const char *rel, long long size)
{
	char *full = dl_join(rel);
	struct stat st;
	long long r = stat(full, &st) == 0 && S_ISREG(st.st_mode) ? st.st_size : 0;
	free(full);
	return r < size ? r : size;
}

/*
 * Reports every torrent (3 downloading, 4 selected files complete, 8 paused, 2 magnet without
 * metadata), then the totals under id "", then each file of the details torrent. The session is
 * copied under the lock and the callbacks run after it is released.
 */
JNIEXPORT jint JNICALL Java_com_sybeNor_libTorrent_updateTorrentProgress(JNIEnv *env, jobject thiz, jstring torrentId)
{
	report_t *reps = NULL, *files = NULL, *metas = NULL;
	int nreps = 0, nfiles = 0, nmetas = 0, i, f, ret = 0;
	long long alltotal = 0, alldone = 0;
	torrent_t *t;
	pthread_mutex_lock(&g_lock);
	for (t = g_torrents; t; t = t->next)
		nreps++;
	reps = calloc(nreps + 1, sizeof(report_t));
	metas = calloc(nreps + 1, sizeof(report_t));
	for (t = g_torrents, i = 0; t; t = t->next, i++) {
		report_t *r = &reps[i];
		int details = g_details && !strcmp(g_details, t->id);
		if (!t->m.paths && find_metadata(t)) {
			metas[nmetas].id = strdup(t->id);
			metas[nmetas++].index = t->m.nfiles;
		}
		r->id = strdup(t->id);
		r->name = strdup(t->m.name);
		if (details && t->m.paths)
			files = calloc(t->m.nfiles, sizeof(report_t));
		for (f = 0; t->m.paths && f < t->m.nfiles; f++) {
			long long done = present(t->m.paths[f], t->m.sizes[f]);
			if (t->prio[f] > 0) {
				r->total += t->m.sizes[f];
				r->done += done;
			}
			if (files && details) {
				files[nfiles] = (report_t){strdup(t->id), strdup(t->m.paths[f]), 0, f, t->prio[f], t->m.sizes[f], done};
				nfiles++;
			}
		}
		r->state = t->paused ? 8 : t->checking ? 1 : !t->m.paths ? 2 : r->done == r->total ? 4 : 3;
		t->checking = 0;
		alltotal += r->total;
		alldone += r->done;
	}
	pthread_mutex_unlock(&g_lock);

	for (i = 0; i < nmetas && ret == 0; i++) {
		jstring id = (*env)->NewStringUTF(env, metas[i].id);
		(*env)->CallStaticIntMethod(env, g_cls, g_onMeta, id, metas[i].index);
		(*env)->DeleteLocalRef(env, id);
		ret = (*env)->ExceptionCheck(env) ? -1 : 0;
	}
	reps[nreps].id = strdup("");
	reps[nreps].name = strdup("");
	reps[nreps].total = alltotal;
	reps[nreps].done = alldone;
	for (i = 0; i <= nreps && ret == 0; i++) {
		report_t *r = &reps[i];
		jstring id = (*env)->NewStringUTF(env, r->id), name = (*env)->NewStringUTF(env, r->name);
		float progress = r->total > 0 ? (float)((double)r->done / (double)r->total) : r->state == 4 ? 1.0f : 0.0f;
		(*env)->CallStaticIntMethod(env, g_cls, g_onProgress, id, name, r->state, (jlong)r->total, (jlong)0, progress, 0, 0, 0, 0);
		(*env)->DeleteLocalRef(env, id);
		(*env)->DeleteLocalRef(env, name);
		ret = (*env)->ExceptionCheck(env) ? -1 : 0;
	}
	for (i = 0; i < nfiles && ret == 0; i++) {
		report_t *r = &files[i];
		jstring id = (*env)->NewStringUTF(env, r->id), name = (*env)->NewStringUTF(env, r->name);
		(*env)->CallStaticIntMethod(env, g_cls, g_onFileProgress, id, name, r->index, (jlong)r->total, (jlong)r->done, r->prio);
		(*env)->DeleteLocalRef(env, id);
		(*env)->DeleteLocalRef(env, name);
		ret = (*env)->ExceptionCheck(env) ? -1 : 0;
	}
	for (i = 0; i <= nreps; i++) {
		free(reps[i].id);
		free(reps[i].name);
		free(metas[i].id);
	}
	for (i = 0; i < nfiles; i++) {
		free(files[i].id);
		free(files[i].name);
	}
	free(reps);
	free(metas);
	free(files);
	return ret;
}
