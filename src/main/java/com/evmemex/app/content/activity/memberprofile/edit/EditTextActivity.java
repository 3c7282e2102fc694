package com.evmemex.app.content.activity.memberprofile.edit;

/**
 * Generic single-text editor with the contract of ProfileTextEditActivity: extras valName,
 * displayVal (and optional typeTitle); result typeName and typeVal.
 */
public class EditTextActivity extends ProfileTextEditActivity {
}
