// Stand-in for Firebase Auth's AuthCredential (Firebase not reachable here).
package com.google.firebase.auth;

public abstract class AuthCredential {
}
