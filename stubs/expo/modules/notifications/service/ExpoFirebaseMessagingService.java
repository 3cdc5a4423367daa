package expo.modules.notifications.service;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Stand-in for Expo's push service (Expo ships it as npm source, not as a Maven package). Messages
 * handed to it go to the real FirebaseMessagingService.
 */
public class ExpoFirebaseMessagingService extends FirebaseMessagingService {
}
