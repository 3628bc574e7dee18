/*
 * The WeChat SDK opens this activity to deliver login and share results. onCreate builds the API
 * with WeixinLogin.APP_ID and hands the launching intent to handleIntent, with this activity as
 * the handler, so the result reaches onResp. onResp branches first on the error code and then on
 * the request type. It forwards a login code to WeixinLogin, reports a share result to
 * WeixinShare, and reports failures through WeixinLogin.notifyError. Every path finishes the
 * activity except a successful login, which does not call finish.
 */
package com.dormefen.videoclip.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dormefen.videoclip.util.WeixinLogin;
import com.dormefen.videoclip.util.WeixinShare;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WeixinLogin.APP_ID);
        api.handleIntent(getIntent(), this);
    }

    /**
     * Requests arriving from WeChat get no handling.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("strong", "微信 code " + resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        String code = ((SendAuth.Resp) resp).code;
                        // An empty code is dropped without an error report and without finishing.
                        if (!TextUtils.isEmpty(code)) {
                            Log.d("strong", "微信 code 已获取");
                            // The activity itself is passed along, and this branch does not call
                            // finish.
                            WeixinLogin.fetchAccessToken(code, this);
                        }
                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        Log.d("strong", "微信 分享成功");
                        WeixinShare.notifyShareResult(true);
                        finish();
                        break;
                    default:
                        finish();
                        break;
                }
                break;
            // Denied and send-failed results go to WeixinLogin.notifyError whatever the request
            // type, including shares.
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                WeixinLogin.notifyError("认证出错");
                finish();
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                WeixinLogin.notifyError("发送失败");
                finish();
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                // A cancelled login reports an error, while a cancelled share is only logged; both
                // then finish.
                switch (resp.getType()) {
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        WeixinLogin.notifyError("取消登录");
                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        Log.d("strong", "微信 取消分享");
                        break;
                }
                finish();
                break;
            default:
                finish();
                break;
        }
    }
}
