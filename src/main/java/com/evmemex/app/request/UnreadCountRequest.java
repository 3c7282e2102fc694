package com.evmemex.app.request;

import com.evmemex.app.framework.connection.ConnectionBase;

/**
 * Unread-count request. The badge counts are fetched by BadgeReloadHelper through ChatRequest,
 * NoticeRequest and MemberRequest; this class only names the unread-count request in the error
 * codes of AppGlobal.getRequestErrorCode (21).
 */
public class UnreadCountRequest extends ConnectionBase {
}
