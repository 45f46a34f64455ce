package com.cn.vellarex.recordh264;

/**
 * 登陆信息，登陆时设置，上传时使用
 *
 */
public class CONSTANTS {
	/** 用户名 */
	public static String user = "";
	/** 密码 */
	public static String passwd = "";
	/** 服务器地址 */
	public static String server = "";
	/** 数据库名 */
	public static String database = "";
	/** 登陆成功后服务器返回的run_id */
	public static String run_id = "";
}
