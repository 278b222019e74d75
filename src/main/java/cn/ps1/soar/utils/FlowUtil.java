/*
 * Returns the fixed department table name, FF_DEPT.
 */
package cn.ps1.soar.utils;

/**
 * FlowUtil
 */
public class FlowUtil {

	/**
	 * 部门表
	 * @return
	 */
	public static String dept() {
		return "FF_DEPT";
	}
}
