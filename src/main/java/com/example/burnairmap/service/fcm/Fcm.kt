package com.example.burnairmap.service.fcm

import com.google.firebase.messaging.FirebaseMessaging

/**
 * Asks Firebase Messaging for this install's push token and hands it to onSuccess, or the failure
 * to onError.
 */
fun listenTokenUpdate(onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
    FirebaseMessaging.getInstance().token
        .addOnSuccessListener { token -> onSuccess(token) }
        .addOnFailureListener { error -> onError(error) }
}
