/*
 * Shared helpers for building and comparing 20-byte keys: conversion between byte arrays and five
 * 32-bit words, length padding, XOR combination, a string-to-key mapping, and lookup of a device
 * id cached as hex in the property store. Subclass key derivations go through ensureKeyLength,
 * byte2int and int2byte, and key2id folds any key to a single int used as its id. The device-id
 * getters read the cached property first. Only when it is absent do they fall back to the DeviceID
 * application property or the Bluetooth address, and they store the result for later starts.
 */
package fendelor.apps.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;

import fendelor.util.PropertyManagerMe;
import fendelor.util.StringHelper;

public class ApplicationKeyBase {
	public static final int AUTO_CONST_1 = 1780358449;

	/**
	 * Pairs a derived key with the int id that key2id computes from it.
	 */
	public static class KeyPair {
		public byte[] Key;

		public int KeyId;
	}

	public final static int KEY_LEN = 20;

	/**
	 * Reads each group of four bytes little-endian, with byte z placed at bit 8*z, so bytes 01 02
	 * 03 04 give 0x04030201; the key needs at least 20 bytes.
	 */
	public static int[] byte2int(final byte[] key) {
		int[] ret = new int[KEY_LEN / 4];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = 0;
			for (int z = 0; z < 4; z++) {
				int a = key[i * 4 + z] & 0xff;
				ret[i] ^= a << (z * 4 * 2);
			}
		}
		return ret;
	}

	public static int byte2int(final byte[] key, final int offset) {
		int ret = 0;
		for (int z = 0; z < 4; z++) {
			int a = key[z] & 0xff;
			ret ^= a << (z * 4 * 2);
		}
		return ret;
	}

	/**
	 * Inverse of the array byte2int: each byte cast keeps only the low eight bits of its shift, so
	 * 0x04030201 becomes 01 02 03 04.
	 */
	public static byte[] int2byte(final int[] key) {
		byte[] ret = new byte[key.length * 4];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = 0;
		}
		for (int i = 0; i < key.length; i++) {
			ret[i * 4 + 0] ^= key[i] >>> 0;
			ret[i * 4 + 1] ^= key[i] >>> 8;
			ret[i * 4 + 2] ^= key[i] >>> 16;
			ret[i * 4 + 3] ^= key[i] >>> 24;
		}
		return ret;
	}

	/**
	 * Repeats one int in all five words, so the result is one 4-byte pattern five times; key2id of
	 * it gives back the int, since x^x^x^x^x = x.
	 */
	public static byte[] int2byte(int key) {
		int arr[] = {key, key, key, key, key};
		return int2byte(arr);
	}

	/**
	 * Pads the key, then XORs its five words together; an odd count of equal words folds back to
	 * that word.
	 */
	public static int key2id(byte[] key) {
		int[] keyi = byte2int(ensureKeyLength(key));
		int ret = 0;
		for (int i = 0; i < keyi.length; i++) {
			ret = ret ^ keyi[i];
		}
		return ret;
	}

	/**
	 * Returns the same array when it already has 20 bytes; otherwise it repeats the input
	 * cyclically, so a 6-byte id a..f becomes a..f a..f a..f a b.
	 */
	public static byte[] ensureKeyLength(final byte[] inputE) {
		byte[] input = inputE;
		if (input.length != KEY_LEN) {
			final int lenE = inputE.length;
			input = new byte[KEY_LEN];
			for (int i = 0; i < input.length; i++) {
				input[i] = inputE[i % lenE];
			}
		}
		return input;
	}

	/**
	 * Null or blank input is replaced by a fixed filler, and a shorter string is repeated
	 * cyclically up to exp_len characters; a longer string is returned untruncated.
	 */
	private static String padStringSpacy(String input, final int exp_len) {
		if (input == null || input.trim().length() == 0) {
			input = "xxxxx";
		}
		if (input.length() < exp_len) {
			StringBuffer ret = new StringBuffer();
			final int str_len = input.length();
			for (int i = 0; i < exp_len; i++) {
				ret.append(input.charAt(i % str_len));
			}
			input = ret.toString();
		}
		return input;
	}

	/**
	 * XORs byte by byte over the first 20 positions, so both keys must have at least 20 bytes.
	 */
	public static byte[] combineKeys(byte[] k1, byte[] k2) {
		byte[] ret = new byte[KEY_LEN];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) (k1[i] ^ k2[i]);
		}
		return ret;
	}

	/**
	 * Each char keeps only its low eight bits, and a user id longer than 20 characters contributes
	 * only its first 20.
	 */
	public static byte[] userid2key(final String user_id_str) {
		String padded_str = padStringSpacy(user_id_str, KEY_LEN);
		final byte[] user_id = new byte[KEY_LEN];
		for (int i = 0; i < user_id.length; i++) {
			user_id[i] = (byte) padded_str.charAt(i);
		}
		return user_id;
	}

	/**
	 * The signature is the XOR-fold of the padded user id XOR-ed with the hex-decoded content id,
	 * so the content id must decode to at least 20 bytes.
	 */
	public static int createContentSignature(final String user_id_str,
			final String content_id_str) {
		final byte user_id[] = userid2key(user_id_str);
		final byte content_id[] = StringHelper.hex2bytes(content_id_str);

		final int ret = key2id(combineKeys(user_id, content_id));
		return ret;
	}

	/**
	 * Reuses the stream when it already is a DataOutputStream, so no second wrapper is stacked.
	 */
	public static DataOutputStream convert2dataoutputstream(final OutputStream is) {
		return (is instanceof DataOutputStream) ? (DataOutputStream) is
				: new DataOutputStream(is);
	}

	public static DataInputStream convert2datainputstream(final InputStream is) {
		return (is instanceof DataInputStream) ? (DataInputStream) is
				: new DataInputStream(is);
	}

	/**
	 * The DeviceID application property takes precedence over the Bluetooth address; a failure to
	 * read the local device propagates to the caller.
	 */
	private static String getBluetoothId() throws Exception {
		String id = Application.getInstance().getMidletProperty("DeviceID");
		if (id == null) {
			final LocalDevice device = LocalDevice.getLocalDevice();
			id = device.getBluetoothAddress();
		}
		return id;
	}

	static final String PROPERTY_DEVICE_ID_BT = "PROP0001";

	/**
	 * Any failure, including one from the property store, is rethrown as a message asking the user
	 * to turn Bluetooth on and restart, with the cause appended.
	 */
	public static byte[] getDeviceIdBluetooth() throws Exception {
		try {
			final String prop = PropertyManagerMe.getInstance().getProperty(PROPERTY_DEVICE_ID_BT);

			final byte[] bt;
			if (prop != null) {
				bt = StringHelper.hex2bytes(prop);
			} else {
				final String id = getBluetoothId();
				bt = str2id(id);

				if (bt != null) {
					PropertyManagerMe.getInstance().setProperty(PROPERTY_DEVICE_ID_BT,
							StringHelper.bytes2hex(bt));
				}

			}
			return bt;
		} catch (Exception e) {
			throw new Exception(
					"0119 ape@map ben\u00f6tigt beim ersten Start eingeschaltenes Bluetooth.\n"
							+ "Bitte schalte Bluetooth ein und starte dann erneut." + e);
		}
	}

	/**
	 * Doubles the string until it has at least 20 characters and keeps the first 20 as bytes, so a
	 * 12-character address doubles to 24 and is cut to 20; null gives null.
	 */
	private static byte[] str2id(String address) {
		byte[] ret = null;
		if (address != null) {
			int len = address.length();
			while (len < ApplicationKeyBase.KEY_LEN) {
				address += address;
				len = address.length();
			}
			if (len > ApplicationKeyBase.KEY_LEN) {
				len = ApplicationKeyBase.KEY_LEN;
			}
			ret = new byte[len];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (byte) address.charAt(i);
			}
			ret = ApplicationKeyBase.ensureKeyLength(ret);
		}
		return ret;
	}
	static final String PROPERTY_DEVICE_ID = "PROP0002";

	/**
	 * A cached id is returned without touching Bluetooth. Otherwise an id shorter than two
	 * characters counts as missing and raises an exception, and a found id is cached as hex before
	 * it is returned.
	 */
	public static byte[] getDeviceId() throws Exception {
		byte[] ret = null;
		boolean did_fallback = false;
		try {
			if (!did_fallback) {
				final String prop = PropertyManagerMe.getInstance().getProperty(PROPERTY_DEVICE_ID);
				if (prop != null) {
					ret = StringHelper.hex2bytes(prop);
					return ret;
				}

				String address = getBluetoothId();
				if (address != null && address.length() < 2) {
					address = null;
				}
				if (address == null) {
					throw new Exception("no device id found!");
				}
				ret = str2id(address);
			}

			PropertyManagerMe.getInstance().setProperty(PROPERTY_DEVICE_ID,
					StringHelper.bytes2hex(ret));
		} catch (Throwable e) {
			throw new Exception(
					"0119 ape@map ben\u00f6tigt beim ersten Start eingeschaltenes Bluetooth.\n"
							+ "Bitte schalte Bluetooth ein und starte dann erneut.*" + e);
		}

		return ret;
	}

}
