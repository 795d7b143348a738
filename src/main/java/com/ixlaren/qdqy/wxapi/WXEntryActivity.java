package com.ixlaren.qdqy.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * 此类用于接收微信平台请求结果
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
