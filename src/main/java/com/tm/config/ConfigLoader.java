/*
 * Turns a packed config (from an APK asset or from a string picked by ConfigResolver) into a
 * validated NetPerformConfig. Bytes pass through unpack, which Base64-decodes them, reads a 4-byte
 * header and, by its algorithm field, transforms, decrypts or signature-checks the payload, then
 * may decompress it. parseJson makes JSON from the result, and parseConfig checks the OS and SDK
 * compatibility around ConfigParser. applyConfig then lets a remote config file, which goes
 * through the same steps, replace the embedded one, and records the embedded ID in the shared
 * static configId.
 */
package com.tm.config;

import android.content.Context;
import android.util.Base64;

import com.tm.monitoring.Monitor;
import com.tm.storage.ByteEncoder;
import com.tm.storage.FileUtils;
import com.tm.storage.Logger;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigLoader {
    /**
     * Masks the low 16 bits of the header, which hold the algorithm number; the bits above them
     * hold the flags.
     */
    private static final int ALGORITHM_MODE_MASK = 65535;
    /**
     * Passed to ByteEncoder.transformRange, both for whole payloads of algorithm 0 or 1 and for
     * the 32 key bytes of algorithm 3.
     */
    private static final long ENCODING_XOR_KEY = -8526607216885045059L;
    private static final String NETPERFORM_TAG = "RO.Config";

    /**
     * Process-wide and shared by every caller; applyConfig sets it from the embedded config, and
     * it keeps that ID even when a remote config is returned instead.
     */
    public static long configId;

    /**
     * Reads a flat key named "header.version", not a nested object; when the key is missing the
     * result is 0, which fails both isOsValid and isVersionValid.
     */
    public static int readVersion(JSONObject json) {
        return json.optInt("header.version");
    }

    /**
     * Needs version 2 or higher and a trimmed "header.os" equal to "android" in any case; a
     * missing key gives an empty string and therefore false.
     */
    public static boolean isOsValid(JSONObject json, int version) {
        if (version >= 2) {
            final String os = json.optString("header.os").trim();
            return os.equalsIgnoreCase("android");
        }
        
        return false;
    }

    /**
     * Needs version 3 or higher and a non-empty sdk compat value that is a prefix of
     * getVersionName(); with "7.0.4", a compat of "7.0" passes, "7.1" fails and "" fails.
     * Exceptions thrown while reading the values are logged and count as invalid.
     */
    public static boolean isVersionValid(final int version, final NetPerformConfig config) {
	if (config == null) {
	    return false;
	}
	
	if (version >= 3) {
	    try {
		final String schemeCompat = config.getSdkCompat().trim();	
		final String sdkVersionName = config.getVersionName().trim();
		    
		return (schemeCompat.length() > 0 && sdkVersionName.startsWith(schemeCompat));
	    } catch (Exception e) {
		Monitor.logException(e);	
	    }
	}
	
	return false;
    }
    
    public static long getConfigId() {
	return configId;
    }
    
    /**
     * Reads the raw asset bytes, unpacks them into JSON and applies them; an unreadable asset or a
     * failed unpack ends in an exception to the caller.
     */
    public static NetPerformConfig loadFromAsset(final Context context, final String assetName) throws Exception {
	final byte[] fileBytes = readAssetBytes(context, assetName);
		
        return applyConfig(context, parseJson(fileBytes));
    }

    /**
     * A null or empty string from the resolver, such as an unknown environment, gives null instead
     * of a config.
     */
    public static NetPerformConfig loadFromEnvironment(final Context context, final NetPerformContext.NetPerformEnvironment environment) throws Exception {
	final ConfigResolver configResolver = new ConfigResolver();   
	final String configString = configResolver.resolveConfig(context, environment);
		
	if (configString != null && configString.length() > 0) {
	    return applyConfig(context, parseJson(configString.getBytes()));
	}
	
	return null;
    }

    /**
     * Exceptions from the embedded config are not caught here and reach the caller, while any
     * failure in the remote step is logged, and the embedded config is then returned.
     */
    public static NetPerformConfig applyConfig(final Context context, final JSONObject json) {
	final NetPerformConfig config =	parseConfig(json);
	
	Logger.info(NETPERFORM_TAG, "Successfully loaded embedded config.");
		
	// Set before the remote file is tried, so the remote config's own ID never reaches configId.
	configId = config.getId();
	
	try {
	    // The remote file must pass the same OS and version checks; if it is invalid, parseConfig
	    // throws, and the catch below falls back to the embedded config.
	    final JSONObject remoteJson = loadRemoteConfig(context);
		
	    if (remoteJson != null) {
		final NetPerformConfig remoteConfig = parseConfig(remoteJson);
			
		Logger.info(NETPERFORM_TAG, "Successfully loaded remote config file and updated local config.");
		return remoteConfig;
	    }
	} catch (Exception e) {
	    Monitor.logException(e);
	}
	
	return config;
    }
	
    /**
     * The OS check runs on the raw JSON before parsing, while the version check must come after,
     * because it reads the sdk compat value from the parsed config.
     */
    public static NetPerformConfig parseConfig(JSONObject json) throws NetPerformException {
	final int version = readVersion(json);	
		
	if (!isOsValid(json, version)) {
	    throw new NetPerformException("Invalid OS for config.");
	}
	
	final NetPerformConfig config =	new ConfigParser().parseConfig(json);
		
	if (!isVersionValid(version, config)) {
	    throw new NetPerformException("Invalid config file version for NetPerform SDK");
	}
	
	return config;
    }
	
    /**
     * A null from unpack, which happens on empty input or a failed algorithm 3 signature, makes
     * the String constructor throw, so callers get an exception rather than a null object. The
     * bytes are decoded with the platform default charset.
     */
    public static JSONObject parseJson(final byte[] fileBytes) throws Exception {
	final byte[] unpackedBytes = unpack(fileBytes);    
	final String jsonString = new String(unpackedBytes);

	return new JSONObject(jsonString);
    }

    /**
     * Turns a null read into an IOException, so callers never receive null.
     */
    public static byte[] readAssetBytes(final Context context, final String assetName) throws Exception {
	final byte[] assetBytes = FileUtils.readBytes(context.getAssets().open(assetName));
        
	if (assetBytes == null) {
	    throw new IOException();
	}
		
	return assetBytes;
    }

    /**
     * Input is Base64 text made of a 4-byte big-endian header followed by the payload. For
     * example, header 0x00010002 selects algorithm 2 with flags 1, so the payload is decrypted and
     * then decompressed. Empty or null input returns null.
     */
    public static byte[] unpack(final byte[] configBytes) throws Exception {
        int algorithmParam = -1;
        int flags = 0;
	byte[] srcConfigBytes = null;
		
	if (configBytes != null && configBytes.length > 0) {
	    final byte[] decodedConfigBytes = Base64.decode(configBytes, Base64.NO_WRAP);
	    // The payload is everything after the 4 header bytes.
	    final int valueLength = decodedConfigBytes.length - 4;
	    final byte[] headerBytes = new byte[4];
	    System.arraycopy(decodedConfigBytes, 0, headerBytes, 0, 4);
	    final int headerBits = readInt(headerBytes, 0);
	    
	    // Header: the low 16 bits select the algorithm, the upper bits carry flags
	    if (headerBits >= 0) {
		// A negative header, meaning its top bit is set, leaves algorithmParam at -1, and the
		// payload then passes through unchanged.
		algorithmParam = headerBits & ALGORITHM_MODE_MASK; 
		
		if (algorithmParam >= 1 && algorithmParam <= 3) {
		    // Flags are kept only for algorithms 1 to 3; for 0x00010002 this gives (0x00010000) >>
		    // 16 = 1. For algorithm 0 they stay 0, so such payloads are never decompressed.
		    flags = (headerBits & ~ALGORITHM_MODE_MASK) >> 16;
		}
	    }
	    
	    srcConfigBytes = new byte[valueLength];
	    System.arraycopy(decodedConfigBytes, 4, srcConfigBytes, 0, valueLength);
	}
		
	if (srcConfigBytes != null && srcConfigBytes.length > 0) {
	    byte[] resultBytes;
			
	    if (algorithmParam >= 0 && algorithmParam <= 1) {
		// Algorithms 0 and 1 transform the payload in place, reusing the same array.
		resultBytes = srcConfigBytes;
		ByteEncoder.transformRange(resultBytes, 0, resultBytes.length, ENCODING_XOR_KEY);
	    }
	    else if (algorithmParam == 2) {
		// RSA-wrapped AES key, followed by the IV and the AES ciphertext
		final byte[] encKeyBytes = new byte[256];
					
		// Layout is a 256-byte RSA-wrapped AES key, then a 16-byte IV, then the AES ciphertext.
		System.arraycopy(srcConfigBytes, 0, encKeyBytes, 0, encKeyBytes.length);
					
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.UNWRAP_MODE, loadPublicKey());
		final Key secretKey = cipher.unwrap(encKeyBytes,"AES", Cipher.SECRET_KEY);

		final int encConfigSize = srcConfigBytes.length - encKeyBytes.length;
		
		// Decryption runs only when more than the 16 IV bytes follow the key block; if it fails,
		// the error is logged and srcConfigBytes keeps the undecrypted payload.
		if (encConfigSize > 16) {
		    try {
			final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
		        final byte[] initVector = new byte[16];
			
		        System.arraycopy(srcConfigBytes, encKeyBytes.length, initVector, 0, initVector.length);
		        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(initVector));
		        srcConfigBytes = aesCipher.doFinal(srcConfigBytes, encKeyBytes.length + initVector.length, encConfigSize - initVector.length);
		    } catch (Exception e) {
			Logger.error(NETPERFORM_TAG, e);
		    }
		}
			
		resultBytes = srcConfigBytes;
	    }
	    else if (algorithmParam == 3) {		
		// RSA signature over the obfuscated AES key, the IV and the AES ciphertext
		final byte[] encKeyBytes = new byte[256];
		final byte[] xorKeyBytes = new byte[32];
		final byte[] ivBytes = new byte[16];
		
		// Ciphertext length after the 256-byte signature, the 32-byte key and the 16-byte IV; a
		// 400-byte payload gives 400 - 32 - 256 - 16 = 96.
		final int encConfigSize = srcConfigBytes.length - xorKeyBytes.length - encKeyBytes.length - ivBytes.length;
			
		final Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(loadPublicKey());
		
		// The signed range is everything after the first 256 bytes (key, IV and ciphertext), and
		// the first 256 bytes are the signature checked below.
		signature.update(srcConfigBytes, encKeyBytes.length, encConfigSize + ivBytes.length + xorKeyBytes.length);
		
		// Verification comes before any key handling or decryption, so a payload that fails it
		// returns null and is never decrypted.
		if (!signature.verify(srcConfigBytes, 0, encKeyBytes.length)) {
		    return null;
		}
		
		System.arraycopy(srcConfigBytes, encKeyBytes.length, xorKeyBytes, 0, xorKeyBytes.length);
		// The key bytes are transformed only after they have been copied out of the verified
		// buffer, so the signed data stays unchanged.
		ByteEncoder.transformRange(xorKeyBytes, 0, xorKeyBytes.length, ENCODING_XOR_KEY);
		final SecretKeySpec keySpec = new SecretKeySpec(xorKeyBytes, "AES");
			
		if (encConfigSize > 0) {	
		    try {
			final Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			System.arraycopy(srcConfigBytes, encKeyBytes.length + xorKeyBytes.length, ivBytes, 0, ivBytes.length);
			aesCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
			srcConfigBytes = aesCipher.doFinal(srcConfigBytes, encKeyBytes.length + xorKeyBytes.length + ivBytes.length, encConfigSize);
		    } catch (Exception e) {
			Logger.error(NETPERFORM_TAG, e);
			return null;
		    }
		}
		
		resultBytes = srcConfigBytes;
	    }
	    else {
		// Header algorithms above 3, and negative headers, reach this branch and return the
		// payload bytes untouched.
		resultBytes = srcConfigBytes;
	    }
			
	    // Flag bit 0 marks compressed content
	    if ((flags & 1) != 0) {
		// Decompression runs after decryption, so compression applies to the plaintext.
		resultBytes = ByteEncoder.decompress(resultBytes);
	    }
	    
	    return resultBytes;
	}

	return null;
    }
	
    /**
     * Builds the RSA public key that checks algorithm 2 and 3 payloads from a Base64 modulus and
     * exponent; any failure is logged and null is returned.
     */
    public static PublicKey loadPublicKey() {
	String modulus = "7tydV3JxSRlo/yOCiCMi1v48udMGUw/wMQZm8LhlNAfSXv0JbIVHtgMETN+CKoec7oTwbWE5+0WuOn4+4y5qrhNSXbisHr9liBrk5c9cx+pJHYqQe7ECVWhJiCKihEhrWJ1Ick76VaBnG/JOTMNJaSP5OY57bl2r4PXqqaoEnmWvYu+NMr0oE2C/73bPFUiXisaBrOV0KhsprzIK4htPyX2Wz9ZTlZZmxCKmwB055dm0ZMAMbcH+kLgS1egyYVL+7OqcrgfnI48iPVYm8KZPo29d7FsACUqosq2cvDgL26aBjbr79t4y3dAK+daJqOGe6x8YpyN6yIzHSBpZrhMDvw==";
	String exponent = "AQAB";
	
	try {
	    final byte[] moduli = Base64.decode((modulus), Base64.NO_WRAP);
	    final byte[] exponents = Base64.decode((exponent), Base64.NO_WRAP);

	    // Signum 1 reads the bytes as an unsigned magnitude, so a leading byte with its high bit
	    // set does not make the value negative.
	    final BigInteger mod = new BigInteger (1, moduli);
	    final BigInteger exp = new BigInteger(1, exponents);
	
	    final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    final RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(mod, exp);	
	    return keyFactory.generatePublic(pubSpec);
	} catch (Exception e) {
	    Logger.error(NETPERFORM_TAG, e);
	    return null;	
	}
    }
    
    /**
     * Packs bytes most-significant first; unpack passes a 4-byte array with offset 0, so {0x00,
     * 0x01, 0x00, 0x02} gives 0x00010002 = 65538.
     */
    public static int readInt(byte[] bytes, int offset) {
	int v = 0;
		
	for (int i = 0; i < 4; i++) {
	    if (i + offset < bytes.length) {
	        v = (v << 8) | (bytes[i] & 0xFF);
		}
	}
		
	return v;
    }
    
    /**
     * Reads "ro_core_rem.cfg" through FileUtils and unpacks it like any other config; a missing
     * file or a parse error is logged and gives null.
     */
    public static JSONObject loadRemoteConfig(final Context context) {
	try {
	    final byte[] remoteBytes = FileUtils.readFile(context, "ro_core_rem.cfg");
		
	    if (remoteBytes != null) {
		return parseJson(remoteBytes);
	    }
	} catch (Exception e) {
	    Monitor.logException(e);
	}
		
	return null;
    }
}
