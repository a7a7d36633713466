/*
 * Derives a 256-bit AES key spec from member data. createKey joins a fixed prefix, the member id,
 * the invite code and whichever of phone and email are present. hashToKey then turns that text
 * into the key with SHA-256, so the same member data always gives the same key.
 */
package app.checkout;

import com.teltatro.alley.data.MemberInfo;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public class MemberKeys {
	// Derives an AES key from the SHA-256 hash of a fixed salt and the member's fields.
	public static Key createKey(MemberInfo member) throws Exception {
		// A null member has no fields to derive a key from, so the call fails with a bare
		// Exception.
		if (member == null) {
			throw new Exception();
		}
		String seed = "KEY_SALT_PLACEHOLDER" + member.getMemberId()
				+ member.getInviteCode();

		// Phone and email are appended only when they are non-null, so adding either one to a
		// member changes the derived key.
		if (member.getPhone() != null)
			seed += member.getPhone();
		if (member.getEmail() != null)
			seed += member.getEmail();

		return hashToKey(seed);
	}

	public static Key hashToKey(String seed)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(seed.getBytes("UTF-8"));
		byte[] key = md.digest();
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		return keySpec;
	}

}
