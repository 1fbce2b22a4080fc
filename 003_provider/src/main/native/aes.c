/* hasAESInstruction of iaik.security.provider.NativeAESAddon: whether the processor has AES instructions. */
#include <jni.h>
#if defined(__x86_64__) || defined(__i386__)
#include <cpuid.h>
#elif defined(__aarch64__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

JNIEXPORT jboolean JNICALL Java_iaik_security_provider_NativeAESAddon_hasAESInstruction(JNIEnv *env, jclass cls) {
#if defined(__x86_64__) || defined(__i386__)
  unsigned int eax, ebx, ecx, edx;
  /* CPUID leaf 1: ECX bit 25 is AES-NI. */
  return __get_cpuid(1, &eax, &ebx, &ecx, &edx) && (ecx & (1u << 25)) ? JNI_TRUE : JNI_FALSE;
#elif defined(__aarch64__)
  return (getauxval(AT_HWCAP) & HWCAP_AES) ? JNI_TRUE : JNI_FALSE;
#else
  return JNI_FALSE;
#endif
}
