/*
 * Packs the entries of a source directory into an AES-256 encrypted zip at a destination path
 * using zip4j, and reports success as a boolean.
 */
package com.xm.xm_log_lib;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * zip文件压缩。
 */

public abstract class ZipUtil {

    /**
     * 使用带有密码的压缩算法，压缩文件到文件
     */
    public static boolean zipDirectory(String src, String dst, String pwd) {
        // Any exception, including a null password or a source that is not a readable directory,
        // is printed and turns into false.
        boolean ret = false;
        try {
            recursionZip(src, dst, pwd);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    private static void recursionZip(final String src, final String dst, final String pwd) throws ZipException {
        ZipFile zipFile = new ZipFile(dst, pwd.toCharArray());
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        // Entries use the deflate method at no-compression level, so content is encrypted but not
        // shrunk.
        parameters.setCompressionLevel(CompressionLevel.NO_COMPRESSION);
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        // Only direct children are listed; addFolder carries each subdirectory's whole tree, so
        // nesting needs no recursion here.
        File[] items = new File(src).listFiles();
        for (File item : items) {
            if (item.isDirectory()) {
                // 文件夹递归压缩
                zipFile.addFolder(new File(item.getPath()), parameters);
            } else {
                // 压缩文件
                zipFile.addFile(item, parameters);
            }
        }
    }
}
