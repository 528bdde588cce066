package cn.cytatec.app.ui.auth

/** 注册手机号的结果回调，不做任何处理。 */
internal val RegisterPhoneCallback: (Boolean) -> Unit = {}
