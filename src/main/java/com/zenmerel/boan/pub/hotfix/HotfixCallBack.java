/*
 * Callback contract that the hotfix flow uses to report progress, network type, disk space, errors
 * and found updates to the host. Type labels the stage or network state given to progress and
 * netWorkStatus. Status decodes the server's numeric update status. Several methods take a
 * Runnable that the host runs to carry on with the chosen action, such as going to the market,
 * applying the hotfix or retrying after a CRC check fails.
 */
package com.zenmerel.boan.pub.hotfix;

import android.content.Context;

public interface HotfixCallBack {

	void toMarket(Runnable market, Status status);

	void diskOutOfSpace(long needMem);

	void error(Throwable e);

	void netWorkStatus(Type type);

	void noUpgradePatch();

	void init(Status status, Context ctx, Type networkType, Runnable hotfix, long totalSize, boolean outOfSpace);

	void backgroundFoundUpdate(Runnable finish, Status status);

	void progress(Type type, String name, int cur, int max);

	void crc32Fail(Runnable tryAgain);

	enum Type {
		NETWORK_WIFI, // wifi网络
		NETWORK_4G, // 4G网络
		NETWORK_CONNECTED, // 网络已连接上
		NETWORK_DISCONNECTED, // 网络未连接
		DOWNLOAD, // 下载中
		FILE_VALIDATE, // 文件验证中
		EXTRACT_ZIP, // 解压中
		DEL_RESOURCE, // 删除资源中
		RESOURCE_UN_ZIP,
		MERGE_APK
	}

	/**
	 * 更新状态表 0 可选热更新 1 强制热更新 2 可选去市场更新 3 强制去市场更新 4 测试可选热更新 5 测试强制热更新 6 测试可选去市场更新 7 测试强制去市场更新
	 */
	enum Status {
		OPTIONAL_HOTFIX, // 可选热更
		FORCES_HOTFIX, // 强制热更
		OPTIONAL_MARKET, // 可选市场更新
		FORCES_MARKET, // 强制市场更新
		TEST_OPTIONAL_HOTFIX, // 测试可选热更
		TEST_FORCES_HOTFIX, // 测试强制热更
		TEST_OPTIONAL_MARKET, // 测试可选市场更新
		TEST_FORCES_MARKET; // 测试强制市场更新

		/**
		 * Maps codes 0 to 7 onto the constants in declaration order; for example 1 gives
		 * FORCES_HOTFIX and 6 gives TEST_OPTIONAL_MARKET. Any other code, such as 8 or -1, returns
		 * null, so callers must allow for a null status.
		 */
		public static Status by(int code) {
			switch (code) {
			case 0:
				return OPTIONAL_HOTFIX;
			case 1:
				return FORCES_HOTFIX;
			case 2:
				return OPTIONAL_MARKET;
			case 3:
				return FORCES_MARKET;
			case 4:
				return TEST_OPTIONAL_HOTFIX;
			case 5:
				return TEST_FORCES_HOTFIX;
			case 6:
				return TEST_OPTIONAL_MARKET;
			case 7:
				return TEST_FORCES_MARKET;
			default:
				return null;
			}
		}
	}
}
