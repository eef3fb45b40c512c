/*
 * Static byte helpers. decodeString turns a prefix of a byte array into a String in a named
 * charset, and readFileBytes loads a whole file into memory. isElfFile tests whether the jelf
 * library can parse a file as ELF. readFileBytes and isElfFile report failure by returning null or
 * false instead of throwing.
 */
package cn.nornerio.codecheck.utils.binary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.fornwall.jelf.ElfFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryFileUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(BinaryFileUtils.class);

	/**
	 * 按照指定编码格式从byte[]中解析字符串
	 * @param buf 字节数组
	 * @param str_len 字节长度
	 * @param encode 字符编码，为空时使用系统默认编码
	 */
	public static String decodeString(byte[] buf, int str_len, String encode) {
		String name = "";
		// Only the empty string selects the platform default, and a null encode throws
		// NullPointerException here.
		if (encode.equals("")) {
			encode = System.getProperty("file.encoding");
		}

		try {
			// str_len counts bytes from the start of buf, so 4 of an 8-byte buffer decodes only
			// the first four, and a length beyond buf.length throws.
			name = new String(buf, 0, str_len, encode);
		} catch (UnsupportedEncodingException uee) {
			// An unknown charset name falls back to the platform default, so decoding still
			// produces a string.
			name = new String(buf, 0, str_len);
		}
		return name;
	}

	/**
	 * 读取指定文件的全部内容
	 * @param filePath 文件本地路径
	 * @return byte[]，读取失败时为null
	 */
	public static  byte[]  readFileBytes(String filePath){
		byte[] fileBytes = null;
		File file = new File(filePath);
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null ;
		try {
			fis = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Reads 1024-byte chunks until read returns -1, so the whole file ends up in memory.
			while ((len = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			fileBytes=bos.toByteArray();
		} catch (FileNotFoundException ex) {
			LOGGER.warn("文件不存在：{}", filePath);
		} catch (IOException e) {
			LOGGER.warn("{},IO错误：{}",filePath, e.getMessage());
		}finally{
			try {
				if (bos != null) {
					bos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				LOGGER.warn("IO错误：{}",ex.getMessage() );
			}

		}
		return fileBytes;
	}

	public static boolean isElfFile(File file) {
		try {
			// Any exception from parsing, including one for a missing file, counts as not ELF.
			ElfFile.from(file);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
