package com.evmemex.app.request;

import com.evmemex.app.framework.connection.ConnectionBase;

/**
 * E-mail marketing (EDM) subscription request. The subscription is changed through
 * MemberRequest.updateMemberDetail("subscribeEDM", ...); this class only names the EDM request in
 * the error codes of AppGlobal.getRequestErrorCode (11).
 */
public class EDMRequest extends ConnectionBase {
}
