package dordevio.tool;

import java.security.MessageDigest;
import java.util.Base64;

public class myMD5 {

    /**
     * MD5摘要
     *
     * @param str
     * @return Base64编码的摘要
     * @throws java.lang.Exception
     */
    public static String EncoderByMd5(String str) throws Exception {
        //确定计算方法
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        //加密后的字符串
        String newstr = Base64.getEncoder().encodeToString(md5.digest(str.getBytes("utf-8")));
        return newstr;
    }

    /**
     * 确认新密码与旧密码是否一致
     *
     * @param key
     * @param newpasswd
     * @param oldpasswd
     * @return
     * @throws Exception
     */
    public static boolean checkpassword(int key, String newpasswd, String oldpasswd) throws Exception {
        return EncoderByMd5(key + newpasswd).equals(oldpasswd);
    }

    /**
     * 根据密钥与源密码取最终密码
     *
     * @param key
     * @param srcpwd
     * @return 最终密码
     * @throws java.lang.Exception
     */
    public static String getpassword(int key, String srcpwd) throws Exception {
        return EncoderByMd5(key + srcpwd);
    }

    /**
     * 盐值
     *
     * @return
     */
    public static String getSolt() {
        return "3.14159265358979";
    }

    /**
     * 判断由key与newcond计算的值是否与oldsalt一致
     *
     * @param key
     * @param newcond
     * @param oldsalt
     * @return
     * @throws Exception
     */
    public static boolean checkSalt(String key, String newcond, String oldsalt) throws Exception {
        return EncoderByMd5(key +"|"+ newcond).equals(oldsalt);
    }

    /**
     * 取身份认证值
     *
     * @param key
     * @param cond
     * @return
     * @throws Exception
     */
    public static String getSalt(String key, String cond) throws Exception {
        return EncoderByMd5(key+"|"+cond);
    }
}
