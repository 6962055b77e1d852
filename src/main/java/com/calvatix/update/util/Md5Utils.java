package com.calvatix.update.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * md5工具类
 */
public final class Md5Utils {

    /* 输出用的小写十六进制符号 */
    private static final char[] HEX_DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 把byte[]数组转换成十六进制字符串表示格式
     *
     * @param b 字节数组
     * @return 十六进制字符串
     */
    private static String toHex(byte[] b) {
        // Each byte becomes two lowercase hex characters, for example 0x3F gives "3f", so a
        // 16-byte MD5 digest gives 32 characters.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // 高4位
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            // 低4位
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * 获得文件的md5值
     * @param path 文件路径
     * @return 文件的md5，失败时为null
     */
    public static String fileMd5(String path){
        InputStream fis = null;
        byte[] buffer = new byte[1024];
        MessageDigest md5;
        int numRead;
        try {
            fis = new FileInputStream(path);
            md5 = MessageDigest.getInstance("MD5");
            // The file is fed to the digest in 1024-byte chunks, so it is never held in memory
            // whole.
            while((numRead=fis.read(buffer))>0) {
                md5.update(buffer,0,numRead);
            }
            fis.close();
            return toHex(md5.digest());
        } catch (Exception e) {
            // Any failure, such as a missing file, a read error or a missing algorithm, yields
            // null instead of throwing, once the file is closed.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }
}
