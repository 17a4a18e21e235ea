package com.zenmerel.boan.pub;

/**
 * 渠道登录结束后把渠道的 uid 和 sid 交给游戏, 由游戏到 Unity.GetURL() 校验,
 * 结果经 U3dToSdk cmd 4 (CHECK_TOKEN_RESULT) 回到 SdkManager.handleLoginResult
 */
public class CheckToken {

	private UnityCallBack callBack;

	public CheckToken(UnityCallBack callBack) {
		this.callBack = callBack;
	}

	public void check(String uid, String sid) {
		callBack.onResult(uid + SourceInterface.LYN_SEPARATE + sid);
	}
}
