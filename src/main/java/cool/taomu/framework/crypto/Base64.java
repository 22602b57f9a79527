/*
 * Wraps one byte array and encodes or decodes it with java.util.Base64 on each call.
 */
package cool.taomu.framework.crypto;

/**
 * Base64 编码和解码, 由 {@link java.util.Base64} 完成
 */
public class Base64 {
	private final byte[] data;

	public Base64(byte[] data) {
		this.data = data;
	}

	public byte[] encode() {
		return java.util.Base64.getEncoder().encode(data);
	}

	public byte[] decode() {
		return java.util.Base64.getDecoder().decode(data);
	}
}
