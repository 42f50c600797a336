/* Stand-in for the native 3D renderer map3d that GLMap loads: it takes every native call of fendelor.map.GLMap and draws nothing. */
#include <jni.h>

/* the last position handed in, given back by the getters */
static jint loc_x = 0, loc_y = 0;
static jfloat loc_lat = 0, loc_lon = 0;

JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetJNIEnv(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeInitGL(JNIEnv *env, jobject self, jint w, jint h, jint x_offset) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeInitMap(JNIEnv *env, jobject self, jstring map_name, jint map_width, jint map_height,
	jint max_width, jint max_height, jdouble scale, jdouble tl_lat, jdouble tl_lon, jdouble br_lat, jdouble br_lon) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeInitAtlas(JNIEnv *env, jobject self, jstring map_name, jint map_width, jint map_height,
	jint max_width, jint max_height, jdouble scale, jdouble tl_lat, jdouble tl_lon, jdouble br_lat, jdouble br_lon, jint zoom, jint proj_type) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeInit3D(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeResize(JNIEnv *env, jobject self, jint width, jint height) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeDrawIteration(JNIEnv *env, jobject self, jdouble ax, jdouble ay, jdouble az, jint azimuth,
	jint texid, jint x, jint y, jint z) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetAcceleration(JNIEnv *env, jobject self, jdouble x, jdouble y, jdouble z, jint azimuth) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSendEvent(JNIEnv *env, jobject self, jobject e) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeScale(JNIEnv *env, jobject self, jint zoomlevel) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeNotifyImageTile(JNIEnv *env, jobject self, jobject bb) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeNotifyTile(JNIEnv *env, jobject self, jstring n, jstring p) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetLocation(JNIEnv *env, jobject self, jint x, jint y) { loc_x = x; loc_y = y; }
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetLocationLatLon(JNIEnv *env, jobject self, jfloat lat, jfloat lon) { loc_lat = lat; loc_lon = lon; }
JNIEXPORT jint JNICALL Java_fendelor_map_GLMap_nativeGetXLocation(JNIEnv *env, jobject self) { return loc_x; }
JNIEXPORT jint JNICALL Java_fendelor_map_GLMap_nativeGetYLocation(JNIEnv *env, jobject self) { return loc_y; }
JNIEXPORT jfloat JNICALL Java_fendelor_map_GLMap_nativeGetLocationLat(JNIEnv *env, jobject self) { return loc_lat; }
JNIEXPORT jfloat JNICALL Java_fendelor_map_GLMap_nativeGetLocationLon(JNIEnv *env, jobject self) { return loc_lon; }
JNIEXPORT jint JNICALL Java_fendelor_map_GLMap_nativeGetCameraHeight(JNIEnv *env, jobject self) { return 1; }
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetTrack(JNIEnv *env, jobject self, jfloatArray lats, jfloatArray lons, jobjectArray points) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeCloseTrack(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetTouch(JNIEnv *env, jobject self, jint x0, jint y0, jint type, jint clickCount,
	jfloat x1, jfloat y1, jint key) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetMultiTouch(JNIEnv *env, jobject self, jint pointerId, jint type, jint clickCount,
	jint isScreenTouch, jint screenButton) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeOnDestroy(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeOnPause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeOnResume(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeOnCreate(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_fendelor_map_GLMap_nativeSetMode(JNIEnv *env, jobject self, jint mode, jint key) {}
