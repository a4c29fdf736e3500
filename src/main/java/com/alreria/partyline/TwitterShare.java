package com.alreria.partyline;

/**
 * The Twitter share offer: opens the compose screen for a tweet with the given text.
 * Twitter sign-in is not part of this.
 */
public class TwitterShare {

    public TwitterShare(MainActivity activity, String message) {
        activity.goCompose(2, message);
    }
}
