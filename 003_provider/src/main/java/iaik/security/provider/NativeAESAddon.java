package iaik.security.provider;

import iaik.utils.Util;

/**
 * Allows to used the processor implemented AES feature if available.
 */
final class NativeAESAddon {

	static {
		System.loadLibrary("aes" + Util.getJVMDataMode());
	}

	public String toString() {
		return "5.51";
	}

	static native boolean hasAESInstruction();

	NativeAESAddon() {
		// Construction succeeds only when the processor reports AES instruction support.
		if (!hasAESInstruction()) {
			throw new RuntimeException();
		}
	}

}
