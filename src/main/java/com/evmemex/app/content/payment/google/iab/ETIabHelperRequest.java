package com.evmemex.app.content.payment.google.iab;

public class ETIabHelperRequest {
}
