package fendelor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Turns a (java.io.Serializable) object into a hex text that fits a property value, and back. */
public class MyObjectSerializer {

	public static String doObject2String(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(obj);
		out.close();
		return StringHelper.bytes2hex(bos.toByteArray());
	}

	public static Object doString2Object(String str) throws Exception {
		if (str == null) {
			throw new Exception("doString2Object: no value");
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(StringHelper.hex2bytes(str)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
