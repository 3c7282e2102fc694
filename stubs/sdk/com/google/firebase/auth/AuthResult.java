// Stand-in for Firebase Auth's AuthResult (Firebase not reachable here).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
