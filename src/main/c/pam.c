/* The native side of com.ibm.security.pam.Pam: Linux-PAM through JNI.
 * Each started Pam instance owns a slot of a table; its number is the Java index.
 * Return convention: 0 success, above 0 a PAM code, below 0 a failure without a PAM code. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <security/pam_appl.h>

#define SLOTS 64

typedef struct {
	int used;
	pam_handle_t *pamh;
	struct pam_conv conv;
	JNIEnv *env;   /* the JNIEnv and Pam object of the work method that is running */
	jobject pam;
} slot_t;

static slot_t slots[SLOTS];
static jclass itemClass;
static jmethodID itemInit, itemGetString2, conversationMethod, indexSetValue;

/* PAM's conversation function: hands the messages to Pam.conversationMethod. */
static int conversation(int num, const struct pam_message **msg, struct pam_response **resp, void *appdata)
{
	slot_t *s = appdata;
	JNIEnv *env = s->env;
	if ((*env)->ExceptionCheck(env))
		return PAM_CONV_ERR;
	jobjectArray items = (*env)->NewObjectArray(env, num, itemClass, NULL);
	for (int i = 0; items && i < num; i++) {
		jstring text = (*env)->NewStringUTF(env, msg[i]->msg);
		jobject item = (*env)->NewObject(env, itemClass, itemInit, (jint)msg[i]->msg_style, text);
		(*env)->SetObjectArrayElement(env, items, i, item);
	}
	if ((*env)->ExceptionCheck(env))
		return PAM_CONV_ERR;
	jint ret = (*env)->CallIntMethod(env, s->pam, conversationMethod, items);
	if ((*env)->ExceptionCheck(env))
		return PAM_CONV_ERR;
	if (ret != 0)
		return ret;
	struct pam_response *r = calloc(num, sizeof(struct pam_response));
	if (!r)
		return PAM_BUF_ERR;
	for (int i = 0; i < num; i++) {
		jobject item = (*env)->GetObjectArrayElement(env, items, i);
		jstring answer = (*env)->CallObjectMethod(env, item, itemGetString2);
		if (answer) {
			const char *chars = (*env)->GetStringUTFChars(env, answer, NULL);
			r[i].resp = strdup(chars);
			(*env)->ReleaseStringUTFChars(env, answer, chars);
		}
	}
	*resp = r;
	return PAM_SUCCESS;
}

/* The started slot that index names, made ready for a conversation; NULL for none. */
static slot_t *use(JNIEnv *env, jobject pam, jint index)
{
	if (index < 0 || index >= SLOTS || !slots[index].used)
		return NULL;
	slots[index].env = env;
	slots[index].pam = pam;
	return &slots[index];
}

JNIEXPORT void JNICALL Java_com_ibm_security_pam_Pam_nativeInitPam(JNIEnv *env, jclass cls)
{
	jclass item = (*env)->FindClass(env, "com/ibm/security/pam/PamConvItem");
	jclass index = (*env)->FindClass(env, "com/ibm/security/pam/PamDataIndex");
	if (!item || !index)
		return;
	indexSetValue = (*env)->GetMethodID(env, index, "setValue", "(I)V");
	itemClass = (*env)->NewGlobalRef(env, item);
	itemInit = (*env)->GetMethodID(env, item, "<init>", "(ILjava/lang/String;)V");
	itemGetString2 = (*env)->GetMethodID(env, item, "getString2", "()Ljava/lang/String;");
	conversationMethod = (*env)->GetMethodID(env, cls, "conversationMethod",
		"([Lcom/ibm/security/pam/PamConvItem;)I");
}

JNIEXPORT jint JNICALL Java_com_ibm_security_pam_Pam_nativeStart(JNIEnv *env, jobject pam,
	jstring serviceName, jstring userName, jobject index)
{
	int i = 0;
	while (i < SLOTS && !__sync_bool_compare_and_swap(&slots[i].used, 0, 1))
		i++;
	if (i == SLOTS)
		return -1;
	slot_t *s = &slots[i];
	s->conv.conv = conversation;
	s->conv.appdata_ptr = s;
	const char *service = (*env)->GetStringUTFChars(env, serviceName, NULL);
	const char *user = (*env)->GetStringUTFChars(env, userName, NULL);
	int ret = pam_start(service, user, &s->conv, &s->pamh);
	(*env)->ReleaseStringUTFChars(env, serviceName, service);
	(*env)->ReleaseStringUTFChars(env, userName, user);
	if (ret != PAM_SUCCESS) {
		s->used = 0;
		return ret;
	}
	(*env)->CallVoidMethod(env, index, indexSetValue, (jint)i);
	return 0;
}

#define WORK(name, call) \
JNIEXPORT jint JNICALL Java_com_ibm_security_pam_Pam_native##name(JNIEnv *env, jobject pam, \
	jint index, jint flags) \
{ \
	slot_t *s = use(env, pam, index); \
	return s ? call(s->pamh, flags) : -1; \
}

WORK(Authenticate, pam_authenticate)
WORK(AcctMgmt, pam_acct_mgmt)
WORK(ChAuthTok, pam_chauthtok)
WORK(OpenSession, pam_open_session)
WORK(CloseSession, pam_close_session)

JNIEXPORT jint JNICALL Java_com_ibm_security_pam_Pam_nativeEnd(JNIEnv *env, jobject pam, jint index, jint errNum)
{
	slot_t *s = use(env, pam, index);
	if (!s)
		return -1;
	int ret = pam_end(s->pamh, errNum);
	s->pamh = NULL;
	s->used = 0;
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_ibm_security_pam_Pam_nativeGetStrError(JNIEnv *env, jobject pam,
	jint index, jint errNum)
{
	slot_t *s = use(env, pam, index);
	return (*env)->NewStringUTF(env, pam_strerror(s ? s->pamh : NULL, errNum));
}
