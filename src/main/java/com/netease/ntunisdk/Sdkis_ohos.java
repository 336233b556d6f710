/*
 * Checks at init whether the app runs on a HarmonyOS runtime and publishes the answer as the SDK
 * property "IS_OHOS", "1" or "0", so other code can read it from SdkMgr. The other account and
 * order hooks do nothing.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

public class Sdkis_ohos extends SdkBase {

    public Sdkis_ohos(Context aCtx) {
        super(aCtx);
        // Marks this channel as a second channel with no payment.
        this.setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        this.setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        boolean isOhos = isOhos();
        Log.d("Sdkis_ohos", "is_ohos : " + isOhos );
        SdkMgr.getInst().setPropStr("IS_OHOS", isOhos ? "1" : "0");
        // The listener is called without a null check, so callers must pass one.
        listener.finishInit(0);
    }

    /**
     * True only when the HarmonyOS Ability class loads and its class loader has a null parent. Any
     * exception, such as the class being absent, leaves the result false.
     */
    private boolean isOhos() {
        boolean is_ohos = false;
        try {
            Class abilityClass = Class.forName("ohos.aafwk.ability.Ability");
            ClassLoader abilityClassLoader = abilityClass.getClassLoader();
            if (null != abilityClassLoader) {
                ClassLoader abilityParentClassLoader = abilityClassLoader.getParent();
                if (null == abilityParentClassLoader) {
                    is_ohos = true;
                }
            }
        } catch (Exception e) {
        }
        return is_ohos;
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    protected String getUniSDKVersion() {
        return "1.0";
    }

    @Override
    public String getSDKVersion() {
        return "1.0";
    }

    @Override
    public String getChannel() {
        return "is_ohos";
    }
}
