/*
 * Derives a 20-byte content key from a device id. The id is padded to key length, split into five
 * little-endian ints, each int is XOR-ed with a fixed per-word constant, and the words are packed
 * back into bytes. createContentKey falls back to the stored device id when none is given and
 * pairs the key with its XOR-folded id.
 */
package fendelor.apps.common;

public class ApplicationKey extends ApplicationKeyBase {
	public static final int AUTO_CONST_0 = -1767760563;

	public static int getKeyId() {
		return 1;
	}

	public static byte[] generate(final byte[] keyE) {
		final byte[] key = ensureKeyLength(keyE);
		int arr[] = byte2int(key);

		arr[0] = arr[0] ^ ((-525535371) + (-358238509) ^ (-35210323))
				+ (-1927361525);
		arr[1] = arr[1] ^ ((-588658455) + (-882210876)) - 457288094
				- 92012891;
		arr[2] = arr[2] ^ (384528075 ^ 725952453) - 579217713 + 808602011;
		arr[3] = arr[3] ^ ((-381322297) + 475567854) - (-529775232)
				- 370384889;
		arr[4] = arr[4] ^ ((-618184508) ^ 573242136) ^ 768442081 ^ 0x9f9aac45;

		final byte[] result = int2byte(arr);
		return result;
	}

	public static KeyPair createContentKey(byte[] device_id,
			final int remote_key_nr) throws Exception {
		if (device_id == null) {
			device_id = getDeviceId();
		}
		// Padding here means generate and key2id both receive a full-length key.
		device_id = ensureKeyLength(device_id);

		KeyPair ret = new KeyPair();
		ret.Key = generate(device_id);
		ret.KeyId = key2id(ret.Key);

		return ret;
	}
}
