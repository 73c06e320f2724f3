/*
 * Holds one rule: display text, a mode index, a flag bit set and a list of integer codes. The
 * codes are kept in two forms: an int array and a big-endian byte array of four bytes per code.
 * setCodes and setRawBytes each refill both forms. The category queries scan the int codes for
 * fixed values, some of them only on a given build variant. toString renders the mode through a
 * label table and each set flag bit as a bracketed tag.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import variant.BuildVariant;
import app.device.UrlConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BlockRule {
	public String title = "";
	public String summary = "";
	/**
	 * Used as an index into UrlConfig.statusLabels in toString, so it must stay within that
	 * array's bounds.
	 */
	public int mode = 5;
	public long flags = 0;
	public boolean enabled = false;

	private byte[] rawBytes = null;
	private int[] codes = null;

	BlockRule() {
	}

	int[] getCodes() {
		return codes;
	}

	byte[] getRawBytes() {
		return rawBytes;
	}

	/**
	 * True when any code equals 62, the browser category; a null code list gives false.
	 */
	boolean hasBrowserCode() {
		if (codes != null) {
			for (int code : codes) {
				if (code == 62) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True unless the first code is -1, so a null or empty list counts as restricted; for example
	 * {-1, 62} gives false and {62} gives true.
	 */
	boolean isRestricted() {
		return codes == null || codes.length <= 0 || codes[0] != -1;
	}

	boolean shouldBlock() {
		if (BuildVariant.isVariantB()) {
			return true;
		}
		// Outside variant B, the only non-blocking case is an unrestricted rule whose 0x10 bit
		// (printed as SYSTEM) is set; for example codes {-1} with flags 0x10 gives false, and the
		// same codes with flags 0 gives true.
		return this.isRestricted() || (this.flags & 0x10) != 0x10;
	}

	boolean hasDeviceCode() {
		if (codes != null) {
			for (int code : codes) {
				// Which codes count depends on the variant: 158 on variant A, 152 or 153 on
				// variant B, and none on any other build.
				if (
					(BuildVariant.isVariantA() && code == 158) || (
						BuildVariant.isVariantB() && (
							code == 152 || code == 153
						)
					)
				) {
					return true;
				}
			}
		}
		return false;
	}

	boolean hasPrivacyCode() {
		if (codes != null) {
			for (int code : codes) {
				if (code == 155 || code == 156) {
					return true;
				}
			}
		}
		return false;
	}

	boolean hasSystemCode() {
		if (codes != null) {
			for (int code : codes) {
				// Code 159 counts on every variant; 154 counts only on variant B.
				if (code == 159 || (BuildVariant.isVariantB() && code == 154)) {
					return true;
				}
			}
		}
		return false;
	}

	void setCodes(int[] codes) {
		this.codes = codes;
		// ByteBuffer is big-endian by default, so three codes give twelve bytes with the most
		// significant byte of each code first; a null array fails at codes.length.
		ByteBuffer bb = ByteBuffer.allocate(codes.length * 4);
		bb.asIntBuffer().put(codes);
		rawBytes = bb.array();
	}

	void setRawBytes(byte[] rawBytes) {
		// A null array leaves both the previous codes and the previous bytes untouched.
		if (rawBytes == null) {
			return;
		}
		this.rawBytes = rawBytes;
		// Integer division drops trailing bytes that do not make up a whole int, so ten bytes give
		// two codes.
		codes = new int[rawBytes.length / 4];
		ByteBuffer bb = ByteBuffer.wrap(rawBytes);
		bb.asIntBuffer().get(codes);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		if ((flags & 0x1) == 0x1) {
			sb.append("[BILLING]");
		}
		if ((flags & 0x2) == 0x2) {
			sb.append("[TASKKILL]");
		}
		if ((flags & 0x4) == 0x4) {
			sb.append("[HOME]");
		}
		if ((flags & 0x8) == 0x8) {
			sb.append("[BROWSER]");
		}
		if ((flags & 0x10) == 0x10) {
			sb.append("[SYSTEM]");
		}
		if ((flags & 0x100) == 0x100) {
			sb.append("[CALL_PHONE]");
		}
		if ((flags & 0x200) == 0x200) {
			sb.append("[PROCESS_CALL]");
		}
		if ((flags & 0x400) == 0x400) {
			sb.append("[SEND_SMS]");
		}
		if ((flags & 0x2000) == 0x2000) {
			sb.append("[W_PROFILE]");
		}
		if ((flags & 0x4000) == 0x4000) {
			sb.append("[W_CALL_LOG]");
		}
		if ((flags & 0x8000) == 0x8000) {
			sb.append("[W_CALENDAR]");
		}
		if ((flags & 0x10000) == 0x10000) {
			sb.append("[W_BOOKMARK]");
		}
		if ((flags & 0x20000) == 0x20000) {
			sb.append("[W_DICTIONARY]");
		}
		if ((flags & 0x40000) == 0x40000) {
			sb.append("[W_SMS]");
		}
		if ((flags & 0x80000) == 0x80000) {
			sb.append("[ADD_VOICEMAIL]");
		}
		if ((flags & 0x100000) == 0x100000) {
			sb.append("[W_MEMORY]");
		}
		if ((flags & 0x800000) == 0x800000) {
			sb.append("[R_PROFILE]");
		}
		if ((flags & 0x1000000) == 0x1000000) {
			sb.append("[R_CALL_LOG]");
		}
		if ((flags & 0x2000000) == 0x2000000) {
			sb.append("[R_CALENDAR]");
		}
		if ((flags & 0x4000000) == 0x4000000) {
			sb.append("[R_BOOKMARK]");
		}
		if ((flags & 0x8000000) == 0x8000000) {
			sb.append("[R_LOGS]");
		}
		if ((flags & 0x10000000) == 0x10000000) {
			sb.append("[R_DICTIONARY]");
		}
		if ((flags & 0x20000000) == 0x20000000) {
			sb.append("[CAMERA]");
		}
		if ((flags & 0x40000000) == 0x40000000) {
			sb.append("[AUDIO]");
		}
		// From this bit upward the masks are long literals, because the int literal 0x80000000 is
		// negative and would sign-extend into the upper 32 bits of the long.
		if ((flags & 0x80000000L) == 0x80000000L) {
			sb.append("[LOCATION]");
		}
		if ((flags & 0x100000000L) == 0x100000000L) {
			sb.append("[R_SMS]");
		}
		if ((flags & 0x200000000L) == 0x200000000L) {
			sb.append("[GET_TASKS]");
		}
		if ((flags & 0x400000000L) == 0x400000000L) {
			sb.append("[FEEDS]");
		}
		if ((flags & 0x800000000L) == 0x800000000L) {
			sb.append("[INPUT]");
		}
		if ((flags & 0x1000000000L) == 0x1000000000L) {
			sb.append("[R_MEMORY]");
		}
		// Output is the mode label, title, summary, enabled flag, concatenated flag tags and the
		// code array, with "null" printed when codes is unset.
		return String.format("%s:%s,%s,%s,%s,%s",
			UrlConfig.statusLabels[this.mode],this.title,this.summary,this.enabled,sb.toString(),
			Arrays.toString(codes));
	}
}
