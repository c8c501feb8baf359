/*
 * Encrypts short strings and whole files with AES/CTR plus HMAC-SHA256, and generates RSA key
 * pairs. The string methods run deriveKeys, then hmac to get the IV, then ctr, and carry the bytes
 * as text through toHex and fromHex. The file methods stream data with a random salt and IV, keys
 * from deriveFileKeys, and a running HMAC over header and ciphertext. decryptFile reads the source
 * twice and checks the tag before it opens the destination. A null or empty file key turns both
 * file methods into plain copies through copyFile.
 */
package dordevio.tool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密解密工具：设置项、cookie、导出文件等的对称加密，及RSA秘钥对生成。
 * <p>
 * 字符串：确定性加密（同样的明文与秘钥得到同样的密文，调用方用 encrypt(x) 与已存值比较），
 * 输出为小写十六进制文本。格式为 SIV(16字节) + 密文，SIV = HMAC-SHA256(明文) 的前16字节，
 * 再用作 AES-256/CTR 的初始向量；解密时重新计算并核对，所以秘钥不对或不是本类生成的文本返回 null。
 * 两个秘钥都由秘钥字符串的 SHA-256 派生。
 * <p>
 * 文件：随机盐 + PBKDF2 派生秘钥，AES-256/CTR 加密，文件尾附 HMAC-SHA256 校验；
 * 秘钥不对时 decryptFile 抛出异常。
 */
public class EncryUtil {

    // 单参数方法使用的内置秘钥
    private static final String DEFAULT_KEY = "dordevio.EncryUtil#2f6c1a9e-mesa-default";

    /**
     * The IV at the head of every string ciphertext is the first 16 of the 32 HMAC bytes, since
     * the AES counter block must be 16 bytes.
     */
    private static final int SIV_LEN = 16;

    // 文件格式：MAGIC + salt(16) + iv(16) + 密文 + hmac(32)
    private static final byte[] FILE_MAGIC = "DVENCF01".getBytes(StandardCharsets.US_ASCII);
    /**
     * The PBKDF2 salt stored in each file header.
     */
    private static final int FILE_SALT_LEN = 16;
    private static final int FILE_IV_LEN = 16;
    /**
     * HMAC-SHA256 output length; the tag fills the last 32 bytes of an encrypted file.
     */
    private static final int FILE_MAC_LEN = 32;
    /**
     * The file does not store this count, so changing it makes files written before unreadable.
     */
    private static final int FILE_KDF_ITERATIONS = 65536;

    /**
     * Lower-case digits, so toHex emits lower case; fromHex accepts either case.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Static methods only.
     */
    private EncryUtil() {
    }

    /**
     * 用内置秘钥加密，明文为null时返回null
     */
    public static String encrypt(String str) {
        return encrypt(str, DEFAULT_KEY);
    }

    /**
     * 用指定秘钥加密（确定性），返回十六进制文本；明文为null时返回null
     */
    public static String encrypt(String str, String key) {
        // A null input comes back as null instead of being encrypted, so optional values pass
        // straight through.
        if (str == null) {
            return null;
        }
        try {
            // keys[0] is the AES key and keys[1] the HMAC key; both are derived again from the key
            // text on every call.
            byte[][] keys = deriveKeys(key);
            byte[] plain = str.getBytes(StandardCharsets.UTF_8);
            // The IV comes from the plaintext, so the same text and key always give the same
            // output, which lets callers compare encrypt(x) with a stored value.
            byte[] siv = Arrays.copyOf(hmac(keys[1], plain), SIV_LEN);
            byte[] enc = ctr(Cipher.ENCRYPT_MODE, keys[0], siv, plain);
            // The layout is 16 IV bytes followed by ciphertext as long as the UTF-8 plaintext,
            // because CTR adds no padding. For example, "ab" gives 18 bytes, or 36 hex characters.
            byte[] out = new byte[SIV_LEN + enc.length];
            System.arraycopy(siv, 0, out, 0, SIV_LEN);
            System.arraycopy(enc, 0, out, SIV_LEN, enc.length);
            return toHex(out);
        } catch (GeneralSecurityException e) {
            // JDK 自带算法，不会出现
            throw new IllegalStateException("加密失败：" + e.getMessage(), e);
        }
    }

    /**
     * 用内置秘钥解密；null、秘钥不对或不是加密文本时返回null
     */
    public static String decrypt(String str) {
        return decrypt(str, DEFAULT_KEY);
    }

    /**
     * 用指定秘钥解密；null、秘钥不对或不是加密文本时返回null，不抛出异常
     */
    public static String decrypt(String str, String key) {
        if (str == null) {
            return null;
        }
        try {
            // fromHex drops whitespace and returns null for an odd count or for characters that
            // are not hex.
            byte[] data = fromHex(str);
            // Fewer than 16 bytes cannot hold the IV. Exactly 16 bytes decrypts to the empty
            // string if the check passes.
            if (data == null || data.length < SIV_LEN) {
                return null;
            }
            byte[][] keys = deriveKeys(key);
            byte[] siv = Arrays.copyOf(data, SIV_LEN);
            // CTR never fails on a wrong key; it only yields other bytes, so the HMAC check below
            // alone decides the result.
            byte[] plain = ctr(Cipher.DECRYPT_MODE, keys[0], siv, Arrays.copyOfRange(data, SIV_LEN, data.length));
            byte[] check = Arrays.copyOf(hmac(keys[1], plain), SIV_LEN);
            // Recomputing the IV from the decrypted bytes rejects a wrong key and altered text.
            // isEqual's timing does not depend on where the bytes differ.
            if (!MessageDigest.isEqual(siv, check)) {
                return null;
            }
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            // Runtime errors also map to null, so this method never throws.
            return null;
        }
    }

    /**
     * 加密文件，秘钥为空时原样复制
     */
    public static void encryptFile(File src, File dst, String key) throws Exception {
        // An empty key means the file is copied unchanged. decryptFile does the same, so both
        // sides must agree on whether the key is empty.
        if (key == null || key.isEmpty()) {
            copyFile(src, dst);
            return;
        }
        // A fresh salt and IV for each file make repeated encryptions differ, unlike the string
        // methods.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[FILE_SALT_LEN];
        byte[] iv = new byte[FILE_IV_LEN];
        random.nextBytes(salt);
        random.nextBytes(iv);
        byte[][] keys = deriveFileKeys(key, salt);

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));

        try (InputStream in = new BufferedInputStream(new FileInputStream(src));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(dst, false))) {
            out.write(FILE_MAGIC);
            out.write(salt);
            out.write(iv);
            // The header goes into the MAC as well, so a changed salt, IV or magic fails the check
            // in decryptFile.
            mac.update(FILE_MAGIC);
            mac.update(salt);
            mac.update(iv);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cipher.update may return null when it produces no output; the check skips such
                // cases.
                byte[] enc = cipher.update(buf, 0, n);
                if (enc != null && enc.length > 0) {
                    out.write(enc);
                    // The MAC is taken over the ciphertext, the same bytes decryptFile verifies
                    // before it decrypts.
                    mac.update(enc);
                }
            }
            // Any bytes doFinal emits are written and added to the MAC so the tag covers the whole
            // body.
            byte[] enc = cipher.doFinal();
            if (enc != null && enc.length > 0) {
                out.write(enc);
                mac.update(enc);
            }
            // The tag goes last, which is why decryptFile reads it from the end of the file.
            out.write(mac.doFinal());
        }
    }

    /**
     * 解密文件，秘钥为空时原样复制；秘钥不对或文件不是加密文件时抛出异常
     */
    public static void decryptFile(File src, File dst, String key) throws Exception {
        if (key == null || key.isEmpty()) {
            copyFile(src, dst);
            return;
        }
        // Knowing the total length lets the body length be computed without a trailer marker.
        long len = src.length();
        // The header is 8 magic bytes, a 16-byte salt and a 16-byte IV, 40 bytes in all. The
        // shortest valid file is 40 + 32 = 72 bytes, which is an encrypted empty file.
        int head = FILE_MAGIC.length + FILE_SALT_LEN + FILE_IV_LEN;
        if (len < head + FILE_MAC_LEN) {
            throw new Exception("不是加密的文件，或者文件已损坏！");
        }
        byte[] header = new byte[head];
        byte[] tag = new byte[FILE_MAC_LEN];
        try (InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            readFully(in, header);
        }
        // A file without the magic is rejected before the costly key derivation.
        if (!Arrays.equals(Arrays.copyOf(header, FILE_MAGIC.length), FILE_MAGIC)) {
            throw new Exception("不是加密的文件，或者文件已损坏！");
        }
        byte[] salt = Arrays.copyOfRange(header, FILE_MAGIC.length, FILE_MAGIC.length + FILE_SALT_LEN);
        byte[] iv = Arrays.copyOfRange(header, FILE_MAGIC.length + FILE_SALT_LEN, head);
        byte[][] keys = deriveFileKeys(key, salt);
        // For example, a 1000-byte source encrypts to 1072 bytes, and 1072 - 40 - 32 = 1000.
        long bodyLen = len - head - FILE_MAC_LEN;

        // 第一遍：校验，秘钥不对时不写目标文件
        Mac mac = Mac.getInstance("HmacSHA256");
        // The header bytes read earlier enter the MAC first, matching the order used in
        // encryptFile.
        mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
        mac.update(header);
        byte[] buf = new byte[8192];
        try (InputStream in = new BufferedInputStream(new FileInputStream(src))) {
            readFully(in, new byte[head]);
            long left = bodyLen;
            while (left > 0) {
                // At most the remaining body length is read, so the trailing tag is never fed into
                // the MAC.
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new Exception("文件不完整！");
                }
                mac.update(buf, 0, n);
                left -= n;
            }
            readFully(in, tag);
        }
        // A mismatch throws before dst is opened, so a wrong key leaves dst untouched.
        if (!MessageDigest.isEqual(mac.doFinal(), tag)) {
            throw new Exception("文件秘钥不正确，或者文件已损坏！");
        }

        // 第二遍：解密
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
        try (InputStream in = new BufferedInputStream(new FileInputStream(src));
                OutputStream out = new BufferedOutputStream(new FileOutputStream(dst, false))) {
            // The second pass skips the header again and decrypts only the body, leaving the tag
            // unread.
            readFully(in, new byte[head]);
            long left = bodyLen;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    throw new Exception("文件不完整！");
                }
                byte[] dec = cipher.update(buf, 0, n);
                if (dec != null && dec.length > 0) {
                    out.write(dec);
                }
                left -= n;
            }
            byte[] dec = cipher.doFinal();
            if (dec != null && dec.length > 0) {
                out.write(dec);
            }
        }
    }

    /**
     * 生成2048位RSA秘钥对：[0] 公钥（X.509 的 Base64），[1] 私钥（PKCS8 的 Base64）
     */
    public static List<String> generateRSAPairKeys() {
        // Returns the public key first and the private key second; a failure is wrapped in
        // IllegalStateException.
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, new SecureRandom());
            KeyPair pair = gen.generateKeyPair();
            List<String> keys = new ArrayList<>();
            keys.add(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            keys.add(Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            return keys;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("生成RSA秘钥失败：" + e.getMessage(), e);
        }
    }

    // [0] AES秘钥，[1] HMAC秘钥
    private static byte[][] deriveKeys(String key) throws GeneralSecurityException {
        // The master key is the SHA-256 of the UTF-8 key text; null and empty key text give the
        // same keys.
        byte[] master = MessageDigest.getInstance("SHA-256")
                .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        // HMACs of two different labels under the master give two separate 32-byte keys, one for
        // AES-256 and one for the HMAC.
        return new byte[][]{
            hmac(master, "enc".getBytes(StandardCharsets.US_ASCII)),
            hmac(master, "mac".getBytes(StandardCharsets.US_ASCII))};
    }

    private static byte[][] deriveFileKeys(String key, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 512 bits is 64 bytes: bytes 0 to 31 are the AES key and 32 to 63 the HMAC key. The
        // callers reject a null key before this point.
        byte[] k = f.generateSecret(new PBEKeySpec(key.toCharArray(), salt, FILE_KDF_ITERATIONS, 512)).getEncoded();
        return new byte[][]{Arrays.copyOfRange(k, 0, 32), Arrays.copyOfRange(k, 32, 64)};
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * The same call serves both directions, since CTR decryption differs only in mode.
     */
    private static byte[] ctr(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static String toHex(byte[] b) {
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // High nibble first, then low; for example 0xA5 gives 'a','5'. The mask after the
            // shift removes sign extension from negative bytes.
            c[i * 2] = HEX[(b[i] >> 4) & 0xf];
            c[i * 2 + 1] = HEX[b[i] & 0xf];
        }
        return new String(c);
    }

    // 忽略空白（文件或cookie中可能带换行），不是十六进制文本时返回null
    private static byte[] fromHex(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!Character.isWhitespace(ch)) {
                sb.append(ch);
            }
        }
        // An odd digit count left after removing whitespace cannot form whole bytes.
        if (sb.length() % 2 != 0) {
            return null;
        }
        byte[] b = new byte[sb.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // digit returns -1 for anything other than 0-9 and a-f/A-F, and that case makes the
            // whole text invalid.
            int hi = Character.digit(sb.charAt(i * 2), 16);
            int lo = Character.digit(sb.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }

    private static void readFully(InputStream in, byte[] b) throws Exception {
        int off = 0;
        while (off < b.length) {
            // read may return fewer bytes than asked, so the loop runs until the buffer is full;
            // end of stream throws.
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new Exception("文件不完整！");
            }
            off += n;
        }
    }

    private static void copyFile(File src, File dst) throws Exception {
        // A file is not copied onto itself; canonical paths catch the same file reached by
        // different names.
        if (src.getCanonicalFile().equals(dst.getCanonicalFile())) {
            return;
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
