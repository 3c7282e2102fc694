package com.evmemex.app.request;

public class YesNoSearch {
}
