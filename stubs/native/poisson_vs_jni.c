/*
 * Stand-in for the native vector engine libJniPoissonEngineVS: each native method of
 * com.huawei.poisson.engine.PoissonEngineVS is handed on to the static method of the same name
 * of com.huawei.poisson.engine.VectorStoreStandIn (stubs/java), with the engine object first.
 */
#include <jni.h>

#define STORE "com/huawei/poisson/engine/VectorStoreStandIn"
#define ENGINE "Lcom/huawei/poisson/engine/PoissonEngineVS;"

static jmethodID find(JNIEnv *env, jclass *store, const char *name, const char *sig) {
    *store = (*env)->FindClass(env, STORE);
    return *store == NULL ? NULL : (*env)->GetStaticMethodID(env, *store, name, sig);
}

static jint call_int(JNIEnv *env, jobject self, const char *name) {
    jclass store;
    jmethodID method = find(env, &store, name, "(" ENGINE ")I");
    return method == NULL ? -1 : (*env)->CallStaticIntMethod(env, store, method, self);
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_save(JNIEnv *env, jobject self) {
    return call_int(env, self, "save");
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_close(JNIEnv *env, jobject self) {
    return call_int(env, self, "close");
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_clear(JNIEnv *env, jobject self) {
    return call_int(env, self, "clear");
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_load(JNIEnv *env, jobject self,
        jstring dir, jstring prefix, jobject options) {
    jclass store;
    jmethodID method = find(env, &store, "load",
            "(" ENGINE "Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)I");
    return method == NULL ? -1 : (*env)->CallStaticIntMethod(env, store, method, self, dir, prefix, options);
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_insert(JNIEnv *env, jobject self,
        jfloatArray vector, jstring id, jobject scalars, jobject arrays, jobject supports) {
    jclass store;
    jmethodID method = find(env, &store, "insert",
            "(" ENGINE "[FLjava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)I");
    return method == NULL ? -1
            : (*env)->CallStaticIntMethod(env, store, method, self, vector, id, scalars, arrays, supports);
}

JNIEXPORT jint JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_delete(JNIEnv *env, jobject self,
        jstring id) {
    jclass store;
    jmethodID method = find(env, &store, "delete", "(" ENGINE "Ljava/lang/String;)I");
    return method == NULL ? -1 : (*env)->CallStaticIntMethod(env, store, method, self, id);
}

JNIEXPORT jobject JNICALL Java_com_huawei_poisson_engine_PoissonEngineVS_searchMore(JNIEnv *env, jobject self,
        jobject query) {
    jclass store;
    jmethodID method = find(env, &store, "searchMore",
            "(" ENGINE "Lcom/huawei/poisson/beans/JniQuery;)Ljava/util/ArrayList;");
    return method == NULL ? NULL : (*env)->CallStaticObjectMethod(env, store, method, self, query);
}
