/*
 * Shared constants; FILLWITHDBLATESTVERSION is the placeholder version that makes
 * ElfDependencyParser read the version from the binary.
 */
package cn.nornerio.common;

public class Constants {
	public static final String PYTHON_VERSION_2 = "python2";
	public static final String PYTHON_VERSION_3 = "python3";

	public static final String FILLWITHDBLATESTVERSION = "fillWithDBLatestVersion";

}
