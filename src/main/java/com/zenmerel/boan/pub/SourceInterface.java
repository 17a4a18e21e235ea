/*
 * Callbacks that a channel implementation supplies around initialisation, login, entering the
 * game, payment, logout, exit and upgrade, plus the command codes that Unity uses to route
 * requests.
 */
package com.zenmerel.boan.pub;

import java.util.Map;

public interface SourceInterface {
    /**
     * 初始化之前调用
     */
    void initBefore(Map<String,Object> configJO);

    /**
     * 初始化之后调用
     */
    void initAfter(Map<String,Object> configJO, String act);

    void login(CheckToken checkToken);

    void loginSuccess(String u3dParam);

    void loginFail(String errMsg);

    void enterGameSuccess(Map<String,Object> configJO,String token);

    void enterGameFail(Map<String,Object> configJO);

    void callPayBefore(Map<String,Object> u3dParam);

    void callPaySuccess(Map<String,Object> u3dParam, String u3dToThirdParam);

    void callPayFail(Map<String,Object> u3dParam,int code,String msg);

    void callPayClose(Map<String,Object> u3dParam);

    void logout();

    void exitApp();

    void upgradeSuccess(Map<String,Object> u3dParam, String u3dToThirdParam);

    void upgradeFail(Map<String,Object> u3dParam);

    boolean debugSDK();

    String getCheckURL();

    String LYN_SEPARATE = "[@*L_Y_N*@]";
    /**
     * Codes 1 to 4 are handled directly by Unity.U3dToSdk and asynU3dToSdk; any code above 4 is
     * sent to ExtDispatcher instead.
     */
    int ENTER_GAME = 1;
    int LEVEL_UP = 2;
    int CALL_PAY = 3;
    int CHECK_TOKEN_RESULT = 4;
}
