/*
 * Maps one server JSON object to a value of type T for the pull code.
 */
package com.bradanix.xdsdk.pull;

import org.json.JSONObject;

/**
 * 将服务器返回的JSON解析为对象
 */
public interface BeanParse<T> {
    T parser(JSONObject jsonObject);
}
