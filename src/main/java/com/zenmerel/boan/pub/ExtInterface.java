package com.zenmerel.boan.pub;

import java.util.Map;

/**
 * 扩展指令(cmd > 4), 由接入的游戏在 manifest meta-data 中配置实现类(key = 指令号)
 */
public interface ExtInterface {

	String execute(Map<String, Object> params);

	void execute(Map<String, Object> params, UnityCallBack callBack);
}
