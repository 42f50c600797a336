/*
 * A second key derivation of the same shape: pad the input to 20 bytes, XOR each of its five
 * little-endian words with its own fixed constant, and pack the words back into bytes; getKeyId
 * identifies it as key 2.
 */
package fendelor.apps.common;

public class ApplicationKeyEx extends ApplicationKeyBase {
	public static final int AUTO_CONST_3 = -124261242;

	public static int getKeyId() {
		return 2;
	}

	public static byte[] generate(final byte[] keyE) {
		final byte[] key = ensureKeyLength(keyE);
		int arr[] = byte2int(key);

		arr[0] = arr[0] ^ (13025865 + 71076778) + 264191241 ^ 0xd8f42406;
		arr[1] = arr[1] ^ -769361892 + -945594005 - 554063618 ^ 0x86d1e56a;
		arr[2] = arr[2] ^ 327477669 + 489221823 + 755728704 ^ 0x4f17d687;
		arr[3] = arr[3] ^ ((-481333823) ^ 884045958) - 939004277 ^ 0x10cbe94a;
		arr[4] = arr[4] ^ (934955514 ^ 81008134) - (-715198323) - 1109834703;

		final byte[] result = int2byte(arr);
		return result;
	}
}
